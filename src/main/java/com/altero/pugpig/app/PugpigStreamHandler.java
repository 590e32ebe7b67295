/*
 * Stream handler that stores a class loader, either its own class's or one passed in, while
 * openConnection returns null for every URL.
 */
package com.altero.pugpig.app;

class PugpigStreamHandler extends java.net.URLStreamHandler {

    private final ClassLoader classLoader;

    public PugpigStreamHandler() {
        this.classLoader = this.getClass().getClassLoader();
    }

    public PugpigStreamHandler(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    protected java.net.URLConnection openConnection(java.net.URL u) {

        return null;
    }
}
