/*
 * Disk image store for scrapbook pages that names cached images by the page URL's path instead of
 * by page number. keyForPageNumber turns a position into a URL through the scrapbook's data
 * source, so when pages are inserted, removed or reordered an image stays with its page.
 */
package com.altero.pugpig.scrapbooking;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DiskImageStore;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;

public class ScrapbookDiskImageStore extends DiskImageStore {
    protected DocumentExtendedDataSource   dataSource;
 
    // Initializers
    
    @Override
    public Object init() {
        return super.init();
    }
    
    /**
     * The data source is attached only when the parent initializer succeeds; keyForPageNumber
     * needs it.
     */
    Object initWithPath(String path, DocumentExtendedDataSource ds) {
        Object result = super.initWithPath(path);
        
        if (result != null)
            this.setDataSource(ds);
        
        return result;
    }
    
    // Methods
    
    void setDataSource(DocumentExtendedDataSource newDataSource) {
        this.dataSource = newDataSource;
    }
    
    DocumentExtendedDataSource dataSource() {
        return this.dataSource;
    }
    
    @Override
    protected String keyForPageNumber(int pageNumber, String variant) {
        // For variant "thumb" the key is the MD5 hex digest of the page URL's path followed by
        // "-thumb".
        URL    url     = this.dataSource().urlForPageNumber(pageNumber);
        String pageID  = uniqueNameFromString(url.getPath());
        
        return String.format("%s-%s", pageID, variant);
    }

    /**
     * Equal paths always give the same name, so one page keeps one key whatever its position.
     */
    private static String uniqueNameFromString(String string) {
        byte[] data = StringUtils.stringDataUsingEncoding(string, "UTF-8");
        return DataUtils.MD5DigestString(data);
    }
}
