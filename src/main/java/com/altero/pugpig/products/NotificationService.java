package com.altero.pugpig.products;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPLog;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationService extends Service {
    /**
     * Static, so the flag persists across service instances in the same process. It is never reset
     * to false.
     */
    private static boolean bound = false;
    private IBinder binder;
    /**
     * A concurrent set, because ids are added from notification callbacks while onTaskRemoved
     * iterates over them.
     */
    private static final Set<Integer> notificationIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer,Boolean>());
    private static ServiceConnection notificationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {}

        @Override
        public void onServiceDisconnected(ComponentName componentName) {}
    };

    public NotificationService() {
        binder = new Binder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service. onCreate then stops it if the
        // recreation did not come from bind().
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        PPLog.Log("NotificationService: onTaskRemoved");
        //Clear all notifications
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Only notifications marked ongoing are cancelled here. Finished ones stay for the user.
        for (Integer id : notificationIds) {
            PPLog.Log("NotificationService: cancel %s", id);
            nm.cancel(id);
        }
        notificationIds.clear();
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //If bind() hasn't been called here, it's a service restart caused by sticky service behaviour
        if(!bound) {
            PPLog.Log("NotificationService: onCreate - sticky restart");
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //Clean up remaining notifications
        PPLog.Log("NotificationService: onDestroy, cancel all");
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, including finished ones.
        nm.cancelAll();
    }

    /**
     * Starts this service and binds it to the app.
     * If this method is not called after the onCreate, then it is a restart due to sticky service behaviour.
     */
    public static void bind() {
        if(!bound) {
            PPLog.Log("NotificationService: bind");
            Context context = Application.context();
            if(context != null) {
                Intent service = new Intent(context, NotificationService.class);
                // The service is both started and bound, so it outlives unbinding and still gets
                // onTaskRemoved.
                context.startService(service);
                bound = context.bindService(service, notificationServiceConnection, Context.BIND_AUTO_CREATE);
                if(!bound) {
                    PPLog.Log("NotificationService: Failed to bind service");
                }
            }
        }
    }

    /**
     * Manages the adding and removal of the ids in the list of notificationIds maintained in this service
     */
    public static void notificationIds(int notificationId, boolean isOngoing) {
        if(isOngoing) {
            notificationIds.add(notificationId);
        } else {
            notificationIds.remove(notificationId);
        }
    }
}
