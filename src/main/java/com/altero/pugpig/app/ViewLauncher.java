/*
 * Describes a ViewController to present. At construction it picks, by reflection, the first method
 * in getDeclaredMethods order whose name starts with "init" and whose parameters accept the given
 * arguments, and makes it accessible; if none matches it throws NoSuchMethodError. onInit and
 * onLoad store callbacks and return the launcher so the calls can be chained.
 * ViewControllerHelper.getIntent carries the class, method, arguments and callbacks in the intent.
 */
package com.altero.pugpig.app;

import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

public class ViewLauncher {

    Class <? extends ViewController > cls;
    Object[] args;
    RunnableWith onInitRunnable;
    RunnableWith onLoadRunnable;
    Method method;

    public static ViewLauncher launcherForClass(Class<? extends ViewController> cls, Object... args) {
        return new ViewLauncher(cls, args);
    }

    private ViewLauncher(Class <? extends ViewController> cls, Object[] args) {

        this.cls = cls;
        this.args = args;
        this.onInitRunnable = null;
        this.onLoadRunnable = null;
        method = null;

        Method[] methods = cls.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().startsWith("init")) {
                Class[] parmTypes = method.getParameterTypes();
                // Arity must match exactly, so varargs init methods are matched only by an
                // argument count equal to their declared parameter count.
                if (parmTypes.length == args.length) {
                    boolean match = true;
                    for (int i = 0; i < args.length ; i++) {
                        Object arg = args[i];
                        Class parmType = parmTypes[i];
                        // A primitive parameter takes its boxed argument, which invoke unboxes; the
                        // boxed type is that of an element of a one-element array of it.
                        if (parmType.isPrimitive()) {
                            // For example int gives Integer, so an Integer argument matches an int
                            // parameter.
                            parmType = Array.get(Array.newInstance(parmType, 1), 0).getClass();
                        }
                        // A null argument matches any parameter type.
                        if (arg != null && !parmType.isAssignableFrom(arg.getClass())) {
                            match = false;
                            break;
                        }
                    }
                    // The first matching method wins; setAccessible lets a private init method be
                    // invoked reflectively later.
                    if (match) {
                        this.method = method;
                        this.method.setAccessible(true);
                        break;
                    }
                }
            }
        }

        // Refers to the field, because the loop variable of the same name is out of scope here.
        if (method == null) {
            throw new java.lang.NoSuchMethodError(Dispatch.describeMethod(cls, "init"));
        }
    }

    public ViewLauncher onInit(RunnableWith<? extends ViewController> initRunnable) {

        this.onInitRunnable = initRunnable;
        return this;
    }

    public ViewLauncher onLoad(RunnableWith<? extends ViewController> loadRunnable) {

        this.onLoadRunnable = loadRunnable;
        return this;
    }
}
