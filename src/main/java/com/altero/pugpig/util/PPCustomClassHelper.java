/*
 * Resolves a class by name, falling back to other packages when the bare name does not load, and
 * checks that it is assignable to a required type. It can also create an instance through the
 * class's no-argument constructor. instanceFromName relies on classFromName for loading and type
 * checking, so failures are logged and end in a null result rather than an exception.
 */
package com.altero.pugpig.util;

public class PPCustomClassHelper {
    public static <TargetClass> TargetClass instanceFromName(String className, String packageOverride, Class requiredType) {
        TargetClass instance = null;
        try {
            // A null class means loading or the type check already failed and was logged, so the
            // instance stays null. The cast to the generic type is unchecked, so the caller's
            // expected type has to match requiredType.
            Class c = classFromName(className, packageOverride, requiredType);
            if (c != null)
                instance = (TargetClass) c.newInstance();
        }
        catch (IllegalAccessException iae) {
            PPLog.Log("PPCustomClassHelper: IllegalAccessException in classFromName (%s): %s", className, iae.getMessage());
        }
        catch (InstantiationException ie) {
            PPLog.Log("PPCustomClassHelper: InstantiationException in classFromName (%s): %s", className, ie.getMessage());
        }
        return instance;
    }

    public static <TargetClass> TargetClass instanceFromName(String className, Class requiredType) {
        // Passing no package override makes classFromName fall back to requiredType's own package.
        return instanceFromName(className, null, requiredType);
    }

    public static Class classFromName(String className, String packageOverride, Class requiredType) {

        Class c = null;

        if (className != null && !className.isEmpty()) {
            try {
                c = Class.forName(className);
            } catch (ClassNotFoundException cnfe) {
                if (packageOverride != null) {
                    try {
                        c = Class.forName(packageOverride + "." + className);
                    }
                    catch (ClassNotFoundException cnfe2) {
                        PPLog.Log("PPCustomClassHelper: ClassNotFoundException: %s", cnfe2.getMessage());
                    }
                } else {
                    // Example: className "Foo" with a requiredType in package com.a is retried as
                    // "com.a.Foo". A name that already contains "com.a." is not retried, and the
                    // first failure is logged instead.
                    String packagePrefix = requiredType.getPackage().getName() + ".";
                    if (!className.contains(packagePrefix))
                        try {
                            c = Class.forName(packagePrefix + className);
                        }
                        catch (ClassNotFoundException cnfe3) {
                            PPLog.Log("PPCustomClassHelper: ClassNotFoundException: %s", cnfe3.getMessage());
                        }
                    else
                        PPLog.Log("PPCustomClassHelper: ClassNotFoundException in classFromName(%s): %s", className, cnfe.getMessage());
                }
            }
        }

        // When requiredType is given, a class not assignable to it is logged and replaced by null,
        // so callers get either a matching class or nothing.
        if (c != null && requiredType != null) {
            if (!requiredType.isAssignableFrom(c)) {
                PPLog.Log("PPCustomClassHelper: Unexpected class type: %s isn't a %s", c.getCanonicalName(), requiredType.getCanonicalName());
                c = null;
            }
            else
                PPLog.Log("PPCustomClassHelper: Loaded: %s", c.getCanonicalName());
        }

        return c;
    }
}
