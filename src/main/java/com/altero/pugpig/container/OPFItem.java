package com.altero.pugpig.container;

import java.net.URL;

/**
 * One item of an OPF package manifest; its href resolves against the package's base URL.
 */
public class OPFItem {

    protected final OPFPackage opf;
    protected final String id;
    protected final String href;
    protected final String mediaType;

    OPFItem(OPFPackage opf, String id, String href, String mediaType) {
        this.opf = opf;
        this.id = id;
        this.href = href;
        this.mediaType = mediaType;
    }

    /**
     * Resolved on every call, so a later setBaseURL on the package changes the result; null when
     * it does not resolve.
     */
    public URL href() {
        return ContainerIO.resolve(href, opf.baseURL());
    }
}
