/*
 * Keeps one shared registry from MIME type to delegate class and makes a delegate object for a
 * type on request. Delegate classes add themselves from static initialisers through
 * sharedManager(), which creates the registry on first use.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;

import java.util.ArrayList;

public class DocumentTypeManager {

    public Object init() {
        if (this != null) {

            // Custom initialization
            setInternalTypes(new Dictionary());

        }

        return this;
    }


    // Internal properties of <<< DocumentTypeManager >>>
    private static DocumentTypeManager StaticSharedManager = null;

    // DocumentTypeManager ivars
    protected Dictionary internalTypes;
    private void setInternalTypes(Dictionary newInternalTypes) { internalTypes = newInternalTypes; }
    private Dictionary internalTypes() { return internalTypes; }


    // Property methods
    public static DocumentTypeManager sharedManager() {
        // Created on the first call via init(), which supplies the empty type map that
        // registerClass needs.
        if (StaticSharedManager == null) {
            StaticSharedManager = (DocumentTypeManager)new DocumentTypeManager().init();
        }
        return StaticSharedManager;
    }


    // Instance methods
    public boolean registerClass(Class delegateClass, String MIMEType) {
        boolean retval;

        // A subclass takes its superclass's type over (the superclass registers first, when the
        // subclass is initialised); any other second class is refused.
        Class registeredClass = (Class)internalTypes.objectForKey(MIMEType);
        // isAssignableFrom also holds for the same class, so registering a class again succeeds.
        if (registeredClass != null && !registeredClass.isAssignableFrom(delegateClass))
            retval = false;
        else {
            internalTypes.setObject(delegateClass, MIMEType);
            retval = true;
        }

        return retval;
    }

    /**
     * Returns null for an unregistered type; otherwise returns what Helper.constructClass makes
     * from the registered class.
     */
    public DocumentTypeDelegate delegateForType(String MIMEType) {
        DocumentTypeDelegate retval = null;
        Class delegateClass = (Class)internalTypes.objectForKey(MIMEType);
        if (delegateClass == null)
            retval = null;
        else {
            Object obj = Helper.constructClass(delegateClass);
            retval = (DocumentTypeDelegate)obj;
        }
        return retval;
    }
    
    /**
     * Lists the MIME types that currently have a registered class.
     */
    public ArrayList registeredTypes() {
        return internalTypes.allKeys();
    }




}
