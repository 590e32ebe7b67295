package com.altero.pugpig.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPLog;

/**
 * A simple alert in the style of iOS: a title, a message, a cancel button and up to two other
 * buttons, shown as an AlertDialog over the top activity.
 */
public class AlertView
{
    private final String title;
    private final String message;
    private final DialogInterface.OnClickListener listener;
    private final String cancelButtonTitle;
    private final String[] otherButtonTitles;

    /**
     * listener, when given, is told which button was pressed: DialogInterface.BUTTON_NEGATIVE for
     * the cancel button, BUTTON_POSITIVE and BUTTON_NEUTRAL for the first and second other
     * buttons. Null button titles are left out.
     */
    public AlertView(String title, String message, DialogInterface.OnClickListener listener, String cancelButtonTitle, String... otherButtonTitles)
    {
        this.title = title;
        this.message = message;
        this.listener = listener;
        this.cancelButtonTitle = cancelButtonTitle;
        this.otherButtonTitles = otherButtonTitles;
    }

    /**
     * May be called from any thread; the dialog is built and shown on the main thread. Without a
     * running activity the alert is only logged.
     */
    public void show()
    {
        Dispatch.mainQueue().post(new Runnable()
        {
            @Override
            public void run()
            {
                Activity activity = Application.topActivity();
                // A dialog cannot be shown over an activity that is finishing, so the alert is
                // only logged then.
                if (activity == null || activity.isFinishing())
                {
                    PPLog.Log("AlertView not shown, no activity: %s - %s", title, message);
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(cancelButtonTitle != null);
                if (cancelButtonTitle != null)
                    builder.setNegativeButton(cancelButtonTitle, clickListener());
                // A null varargs array is treated as no other buttons.
                String[] others = otherButtonTitles == null ? new String[0] : otherButtonTitles;
                int added = 0;
                for (String other : others)
                {
                    if (other == null)
                        continue;
                    // AlertDialog has one positive and one neutral slot, so only the first two
                    // non-null titles are shown and any further ones are dropped.
                    if (added == 0)
                        builder.setPositiveButton(other, clickListener());
                    else if (added == 1)
                        builder.setNeutralButton(other, clickListener());
                    ++added;
                }
                builder.create().show();
            }
        });
    }

    private DialogInterface.OnClickListener clickListener()
    {
        return new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The dialog is already dismissed when the listener runs.
                dialog.dismiss();
                if (listener != null)
                    listener.onClick(dialog, which);
            }
        };
    }
}
