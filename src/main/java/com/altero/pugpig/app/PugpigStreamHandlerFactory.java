/*
 * Keeps a static registry from protocol names to handler classes and, when asked for a protocol,
 * builds a new handler from the registered class through its no-argument constructor. An unknown
 * protocol yields null. getInstance lazily creates one shared factory.
 */
package com.altero.pugpig.app;

class PugpigStreamHandlerFactory implements java.net.URLStreamHandlerFactory {

    private static PugpigStreamHandlerFactory instance;
    private static java.util.Map<String, Class <? extends java.net.URLStreamHandler> > handlers = new java.util.HashMap<String, Class <? extends java.net.URLStreamHandler> >();

    private PugpigStreamHandlerFactory() {}

    static PugpigStreamHandlerFactory getInstance() {

        if (instance == null)
            instance = new PugpigStreamHandlerFactory();
        return instance;
    }

    public static void registerProtocolHandler(String protocol, Class<? extends java.net.URLStreamHandler> cls) {

        // Lower-casing here is what makes the lookup in createURLStreamHandler case-insensitive.
        handlers.put(protocol.toLowerCase(), cls);
    }

    public static void unregisterProtocolHandler(String protocol) {

        // Keys are stored lower-cased
        handlers.remove(protocol != null ? protocol.toLowerCase() : null);
    }

    @Override
    public java.net.URLStreamHandler createURLStreamHandler(String protocol) {

        // A null protocol throws here, since it is lower-cased before the lookup.
        Class <? extends java.net.URLStreamHandler > handler = handlers.get(protocol.toLowerCase());
        java.net.URLStreamHandler ret = null;
        if (handler != null)
            try {
                // Each call creates a new instance; a failure to construct it is rethrown as an
                // Error rather than returned as null.
                ret = (java.net.URLStreamHandler) handler.newInstance();
            } catch (InstantiationException ex) {
                throw new Error(ex);
            } catch (IllegalAccessException ex) {
                throw new Error(ex);
            }

        return ret;
    }
}
