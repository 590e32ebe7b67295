/*
 * Stores cached resources as plain files under a "Cache" directory beneath the path given to
 * initWithPath, naming each file after the URL's path alone. Every read, write, move, copy and
 * delete first maps the URL through filePathForURL, so URLs that differ only in host or query
 * share one file. Header fields live beside each file in a sibling with "plist" appended, and the
 * file's own modification time holds the last-modified date. Writes go through
 * prepareToSaveAssetURL, and removeURL deletes the file and its plist and then prunes emptied
 * directories up to the cache root. initWithPath must run first, because it sets basePath.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class FileURLCache extends DocumentCache 
{
	/**
	 * Root directory for every cached file; null until initWithPath runs.
	 */
	protected String basePath;
	
	//--------------------------------------------------------------------------
	//- (instancetype)initWithPath:(NSString*)path
	//--------------------------------------------------------------------------
	@Override
	public Object initWithPath(String path)
	{
		if (this != null)
		{
			// The given path gets a "Cache" child, e.g. "/data/app" becomes "/data/app/Cache".
			setBasePath(StringUtils.stringByAppendingPathComponent(path, "Cache"));
		}
		return this;
	}
	
	//--------------------------------------------------------------------------
	//- (void)setBasePath:(NSString*)basePath
	//--------------------------------------------------------------------------
	private void setBasePath(String newBasePath) 
	{
		basePath = newBasePath;
		// Creating the root here means isEmpty and later writes find the directory present.
		FileManager.createDirectoryAtPath(basePath, true);
	}
	
	//--------------------------------------------------------------------------
	//- (NSString*)basePath
	//--------------------------------------------------------------------------
	private String basePath() 
	{
		return basePath;
	}
	
	//--------------------------------------------------------------------------
	//- (BOOL)isEmpty
	//--------------------------------------------------------------------------
	@Override
	public boolean isEmpty() 
	{
		// Only direct entries of the root are counted, so an empty subdirectory left in the root
		// still makes the cache non-empty.
		ArrayList files = FileManager.contentsOfDirectoryAtPath(basePath);
		return files.size() == 0;
	}
	
	//--------------------------------------------------------------------------
	//- (NSURL*)cacheURLForURL:(NSURL*)url
	//--------------------------------------------------------------------------
	@Override
	public URL cacheURLForURL(URL url) 
	{
		String path = filePathForURL(url);
		// Returns a file URL for the local path, so callers can load the cached copy as a URL.
		return URLUtils.fileURLWithPath(path);
	}
	
	//--------------------------------------------------------------------------
	//- (NSString*)filePathForURL:(NSURL*)url
	//--------------------------------------------------------------------------
	@Override
	public String filePathForURL(URL url) 
	{
		String expandedPath;
		try
		{
			// toURI().getPath() decodes percent escapes, so "/a%20b.html" is stored as "/a
			// b.html"; the raw getPath() fallback keeps the escapes and is used only when the URL
			// is not a valid URI.
			expandedPath = url.toURI().getPath();
		}
		catch (URISyntaxException e)
		{
			expandedPath = url.getPath();
		}		
		return StringUtils.stringByAppendingPathComponent(basePath, normalizedPath(expandedPath));
	}
	
	//--------------------------------------------------------------------------
	// resolves "." and ".." segments so the path stays below the cache root
	//--------------------------------------------------------------------------
	private static String normalizedPath(String path)
	{
		// A null path is passed through as null.
		if (path == null)
		{
			return null;
		}
		ArrayList<String> kept = new ArrayList<String>();
		// The -1 limit keeps empty leading and trailing segments, so "/a/" splits into "", "a", ""
		// and rejoins as "/a/".
		for (String segment : path.split("/", -1))
		{
			// A ".." drops the last kept segment and is ignored when nothing is kept: "/a/../b"
			// gives "/b", while "/../../etc" loses its leading empty segment and gives "etc".
			if (segment.equals(".."))
			{
				if (!kept.isEmpty())
				{
					kept.remove(kept.size() - 1);
				}
			}
			else if (!segment.equals("."))
			{
				// Single dots are dropped, but empty segments from doubled slashes are kept, so
				// "a//b" stays "a//b".
				kept.add(segment);
			}
		}
		StringBuilder result = new StringBuilder();
		// Segments are rejoined with one slash between each pair, so leading or trailing slashes
		// come back only from kept empty segments.
		for (int i = 0; i < kept.size(); i++)
		{
			if (i > 0)
			{
				result.append('/');
			}
			result.append(kept.get(i));
		}
		return result.toString();
	}
		
	//--------------------------------------------------------------------------
	//- (NSData*)dataForURL:(NSURL*)url
	//--------------------------------------------------------------------------
	@Override
	public byte[] dataForURL(URL url) 
	{
		String path = filePathForURL(url);
		// Reads whatever file sits at the mapped path, with the same host-free mapping as the
		// writers.
		return DataUtils.dataWithContentsOfFile(path);
	}
	
	//--------------------------------------------------------------------------
	//- (BOOL)setData:(NSData*)data forURL:(NSURL*)url
	//--------------------------------------------------------------------------
	@Override
	public boolean setData(byte[] data, URL url) 
	{
		// prepareToSaveAssetURL runs before the write, so the parent directory exists and any old
		// copy is gone first.
		String path = prepareToSaveAssetURL(url);
		return DataUtils.writeToFile(data, path);
	}
	
	//--------------------------------------------------------------------------
	//- (BOOL)setDataFromFile:(NSString*)srcPath forURL:(NSURL*)url
	//--------------------------------------------------------------------------
	@Override
	public boolean setDataFromFile(String srcPath, URL url) 
	{
		String path = prepareToSaveAssetURL(url);
		// Unlike copyDataFromFile, which calls copyItemAtPath, this moves the source into the
		// cache path.
		return FileManager.moveItemAtPath(srcPath, path);		
	}
	
	//--------------------------------------------------------------------------
	//- (BOOL)copyDataFromFile:(NSString*)srcPath forURL:(NSURL*)url
	//--------------------------------------------------------------------------
	@Override
	public boolean copyDataFromFile(String srcPath, URL url) 
	{
		String path = prepareToSaveAssetURL(url);
		// Uses the same preparation as setData, so the target path is free before the copy.
		return FileManager.copyItemAtPath(srcPath, path);		
	}
	
	//--------------------------------------------------------------------------
	//- (NSDictionary*)headerFieldsForURL:(NSURL*)url
	//--------------------------------------------------------------------------
	@Override
	public Dictionary headerFieldsForURL(URL url) 
	{
		// Headers use the data file's path with "plist" appended, e.g. "/d/Cache/img/a.png"
		// becomes "/d/Cache/img/a.png.plist".
		String headersPath = StringUtils.stringByAppendingPathExtension(filePathForURL(url), "plist");
		
		return Dictionary.withContentsOfFile(headersPath);
	}
	
	//--------------------------------------------------------------------------
	//- (void)setHeaderFields:(NSDictionary*)headerFields forURL:(NSURL*)url
	//--------------------------------------------------------------------------
	@Override
	public void setHeaderFields(Dictionary headerFields, URL url) 
	{
		// A null argument writes an empty dictionary, so any earlier headers for the URL are
		// replaced rather than kept.
		if (headerFields == null) {
			headerFields = new Dictionary();
		}
		
		String path = StringUtils.stringByAppendingPathExtension(filePathForURL(url), "plist");
		// No directory is created here, so the data file's directory must already exist, as it
		// does after setData.
		headerFields.writeToFile(path);		
	}
	
	//--------------------------------------------------------------------------
	//- (NSDate*)lastModifiedDateForURL:(NSURL*)url
    //--------------------------------------------------------------------------
	@Override
	public Date lastModifiedDateForURL(URL url)
	{
		String path = filePathForURL(url);
		// The date comes from the file's modification time, not from the stored headers.
		return FileManager.modificationDateOfItemAtPath(path);
	}
	
	//--------------------------------------------------------------------------
	//- (void)setLastModifiedDate:(NSDate *)date forURL:(NSURL*)url
    //--------------------------------------------------------------------------
    @Override
    public void setLastModifiedDate(Date date, URL url)
    {
    	// a null date leaves the file untouched
    	if (date != null)
    	{
    		String path = filePathForURL(url);
    		// Stamps the file itself, which is what lastModifiedDateForURL reads back.
    		FileManager.setModificationDateOfItemAtPath(path, date);
    	}
    }

	//--------------------------------------------------------------------------
	//- (NSString*)prepareToSaveAssetURL:(NSURL*)assetURL
	//--------------------------------------------------------------------------
	private String prepareToSaveAssetURL(URL assetURL) 
	{
		String localPath = filePathForURL(assetURL);
		// Nested paths such as "img/icons/a.png" need their parent directories before anything can
		// be written or moved into them.
		FileManager.createDirectoryAtPath(StringUtils.stringByDeletingLastPathComponent(localPath), true);
		// An existing file at the target is deleted so the caller's write, move or copy starts
		// from a free path.
		if (FileManager.isFileAtPath(localPath))
		{
			FileManager.removeItemAtPath(localPath);
		}			
		return localPath;
	}
    
	//--------------------------------------------------------------------------
	//- (BOOL)removeURL:(NSURL*)url
	//--------------------------------------------------------------------------
	@Override
	public boolean removeURL(URL url) 
	{
		String localPath = filePathForURL(url);
		String metaDataPath = StringUtils.stringByAppendingPathExtension(localPath, "plist");
		String localDir = StringUtils.stringByDeletingLastPathComponent(localPath);
		// Tracks whether this call deleted anything, so directory pruning runs only after a real
		// change.
		boolean hasChangedDirectory = false;
		if (FileManager.isFileAtPath(localPath))
		{
			hasChangedDirectory = FileManager.removeItemAtPath(localPath);
		}
				
		if (FileManager.isFileAtPath(metaDataPath)) {
			// The |= keeps the flag true if either the data file or its plist was removed.
			hasChangedDirectory |= FileManager.removeItemAtPath(metaDataPath);
		}
		
		if (hasChangedDirectory) {
			ArrayList contents = FileManager.contentsOfDirectoryAtPath(localDir);
			// Walks upward deleting each empty directory; the length check stops at basePath, so
			// the root is never removed. Removing "/d/Cache/a/b/x.png" when a and b hold nothing
			// else deletes b, then a, and stops at "/d/Cache".
			while (contents != null && contents.size() == 0 && (localDir.length() > basePath.length())) {
				FileManager.removeItemAtPath(localDir);
				localDir = StringUtils.stringByDeletingLastPathComponent(localDir);
				contents = FileManager.contentsOfDirectoryAtPath(localDir);
			}
		}
		// Reports true even when neither file existed.
		return true;
	}
}
