package com.altero.pugpig.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.shopping.ShoppingUtils;
import com.altero.pugpig.shopping.WishlistManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingViewController extends AppCompatViewController {

	// PRODUCTS REFRESH STATE

	private static boolean isRefreshingProducts = false;


	// VIEW ELEMENTS

	private PPProgressBar loadingView;
	private android.webkit.WebView webView;

	// DATA

	private final PPTheme theme = PPTheme.currentTheme();

	private URL launchURL;
	private URL productsURL;
	/**
	 * Filled by loadProductsJSONTask on a pool thread. It is null until that task finishes, and
	 * stays null if the file cannot be read or is not valid JSON.
	 */
	private JSONObject products;

    /**
     * Used for analytics screen views, for the base URL passed with shared and wishlisted
     * products, and in log messages.
     */
    private Document sourceDocument;


	// INITIALISE

	public void initWithURL(Document document, URL productsURL, URL launchURL) {
        // Must be called before the view loads, because viewDidLoad substitutes productsURL and
        // launchURL into the page.
        this.sourceDocument = document;
		this.productsURL = normalizeFileURL(productsURL);
		this.launchURL = launchURL;

        // Async load of productsURL file
        new loadProductsJSONTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	// VIEW LIFECYCLE

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();

		// Set up the view

		FrameLayout contentView = new FrameLayout(getContext());
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view().addView(contentView);

		loadingView = new PPProgressBar(getContext());

        // The spinner takes the wishlist icon height in both directions and is centred by the
        // FrameLayout gravity.
        int iconSize = PPTheme.dimenResourceValueInPixels(R.dimen.shopping_wishlist_icon_height);
		FrameLayout.LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(iconSize, iconSize);
		loadingLayoutParams.gravity = Gravity.CENTER;
        loadingView.setLayoutParams(loadingLayoutParams);
        loadingView.setBackgroundColor(Color.TRANSPARENT);

		contentView.addView(loadingView);

		webView = new WebView(getContext());
        FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webViewLayoutParams.topMargin = PPTheme.dimenResourceValueInPixels(R.dimen.status_bar_height);
        webView.setLayoutParams(webViewLayoutParams);
        // The page is hidden while it initialises; handleUrl swaps it with the spinner on /ready.
        webView.setVisibility(View.GONE);
		contentView.addView(webView);

		configureWebView();

		// Load the shopping app

		String urlString = "file:///android_asset/shopping/index.html";
		URL url = URLUtils.URLWithString(urlString);

		// If the bundled page cannot be read, nothing is loaded and the spinner stays visible.
		String pageContents = StringUtils.stringWithContentsOfURL(url);

		if (pageContents != null) {
			String defaultBackgroundColor = "#4a6eb4";
			// Only a String theme entry replaces the default colour; an entry of any other type is
			// ignored.
			Object backgroundColor = theme.entryForKey("Document.Products.BackgroundColor");
			if ((backgroundColor != null) && (String.class.isAssignableFrom(backgroundColor.getClass()))) {
				defaultBackgroundColor = (String) backgroundColor;
			}

			int backgroundAndroidColor = PPColorUtils.colorFromString(defaultBackgroundColor);
			// 65793 (0x010101) is treated as "no colour"
			if (backgroundAndroidColor != 65793) {
				int foregroundColor = PPColorUtils.textColorForBackgroundColor(backgroundAndroidColor);
				// The spinner is tinted with a text colour picked for contrast against the
				// background, and SRC_ATOP recolours only the drawable's own pixels.
				loadingView.getIndeterminateDrawable().setColorFilter(foregroundColor, PorterDuff.Mode.SRC_ATOP);

				contentView.setBackgroundColor(backgroundAndroidColor);
				webView.setBackgroundColor(backgroundAndroidColor);
			}

			// Each $NAME$ token is replaced with literal text. $THEME$ takes the key/value
			// fragment from shoppingThemeJSON, and the wishlist index goes in through its toString
			// form.
			pageContents = pageContents.replace("$THEME$", shoppingThemeJSON());
			pageContents = pageContents.replace("$PRODUCTSURL$", productsURL.toString());
			pageContents = pageContents.replace("$LAUNCHURL$", launchURL.toString()).replace("$DOCUMENT_PRODUCTS_BACKGROUND_COLOR$", defaultBackgroundColor);
			pageContents = pageContents.replace("$PRODUCTSINWISHLIST$", WishlistManager.sharedManager().loadProductsIndex().toString());

			// With the asset path as the base URL, relative references in the page resolve inside
			// assets/shopping. A null MIME type makes the WebView treat the data as text/html.
			webView.loadDataWithBaseURL(urlString, pageContents, null, null, null);
		}
	}

	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
	}

	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();
	}


	// WEB VIEW HANDLING

	private void configureWebView() {
		// Web contents debugging exists only from KitKat. The call is static, so it enables
		// debugging for every WebView in the process.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Context context = getContext();
			if (context != null) {
				context = context.getApplicationContext();

				if (context != null) {
					ApplicationInfo appInfo = context.getApplicationInfo();

					// only in debug
					if (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
						WebView.setWebContentsDebuggingEnabled(true);
					}
				}
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    // Lets the page, loaded under a file: base URL, read other file: URLs, while access
		    // from it to other origins stays off.
		    webView.getSettings().setAllowFileAccessFromFileURLs(true);
		    webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
	    }

		// This client routes every navigation the page starts through handleUrl.
		webView.setWebViewClient(new ShoppingWebViewClient());
	}

	private class ShoppingWebViewClient extends WebViewClient {

		@Override
		@TargetApi(24)
		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest webResourceRequest) {
			// On API 24 and later the framework calls this request-based overload.
			return handleUrl(webResourceRequest.getUrl().toString());
		}

		@Override
		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String urlString) {
		    // Below N this is the only callback, so it delegates to handleUrl. On N and later it
		    // returns false and leaves the work to the request overload.
		    return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) && handleUrl(urlString));
		}

		private boolean handleUrl(String urlString) {
			boolean isHandled = false;

			if ((urlString != null) && (urlString.startsWith("pugpig://shopping/"))) {
				URL url = URLUtils.URLWithString(urlString);
				if (url != null) {
					Dictionary queryStringDict = URLUtils.URLQueryParameters(url);
					if (url.getFile().equals("/ready")) {
						// JS initialized
						webView.setVisibility(View.VISIBLE);
						loadingView.setVisibility(View.GONE);
					} else if (url.getFile().startsWith("/close")) {
						dismissViewController();
					} else if (url.getFile().startsWith("/share")) {
						shareProduct((String) queryStringDict.objectForKey("productID"), (String) queryStringDict.objectForKey("variant"));
					} else if (url.getFile().startsWith("/buy")) {
						buyProduct((String) queryStringDict.objectForKey("productID"));
					} else if (url.getFile().startsWith("/analytics/screenview")) {
						String screenName = (String) queryStringDict.objectForKey("screenName");
						if (screenName != null) {
							KGAnalyticsManager.sharedInstance().setScreen(screenName, sourceDocument);
						}
					} else if (url.getFile().startsWith("/analytics/event")) {
						String eventAction = (String) queryStringDict.objectForKey("eventAction");
						String eventCategory = (String) queryStringDict.objectForKey("eventCategory");
						if ((eventAction != null) && (eventCategory != null)) {
							String eventLabel = (String) queryStringDict.objectForKey("eventLabel");
							// Tracked only when both action and category are present. The
							// parameter list is then either empty or holds just the label.
							ArrayList<String> parameters = new ArrayList<String>();
							if (eventLabel != null) {
								parameters.add(eventLabel);
							}
							KGAnalyticsManager.sharedInstance().trackCurrentScreenEvent(eventAction, eventCategory, parameters);
						}
					} else if (url.getFile().startsWith("/addToWishlist")) {
						addToWishlist((String) queryStringDict.objectForKey("productID"), (String) queryStringDict.objectForKey("variant"));
					} else if (url.getFile().startsWith("/removeFromWishlist")) {
						removeFromWishlist((String) queryStringDict.objectForKey("productID"), (String) queryStringDict.objectForKey("variant"));
					}
				}

				isHandled = true;
			}

			return isHandled;
		}

	}


	// SHOPPING THEME

	private String shoppingThemeJSON() {
		// The result is stored in a static field, so every later instance reuses the first one
		// built without reading the theme again.
		if (cachedThemeJSON == null) {
			StringBuilder buffer = new StringBuilder();

			addColorToThemeJSON(buffer, "Document.Products.Title.TextColor");
			addFontToThemeJSON(buffer, "Document.Products.Title");

			addColorToThemeJSON(buffer, "Document.Products.Subtitle.TextColor");
			addFontToThemeJSON(buffer, "Document.Products.Subtitle");

			addColorToThemeJSON(buffer, "Document.Products.Price.TextColor");
			addFontToThemeJSON(buffer, "Document.Products.Price");

			addColorToThemeJSON(buffer, "Document.Products.Description.TextColor");
			addFontToThemeJSON(buffer, "Document.Products.Description");

			addColorToThemeJSON(buffer, "Document.Products.BackgroundColor");
			addColorToThemeJSON(buffer, "Document.Products.InformationBackgroundColor");

			addColorToThemeJSON(buffer, "Document.Products.Toolbar.BackgroundColor");
			addColorToThemeJSON(buffer, "Document.Products.Toolbar.TintColor");

			addColorToThemeJSON(buffer, "Document.Products.NavigationTintColor");
			addColorToThemeJSON(buffer, "Document.Products.NavigationBackgroundColor");

			addColorToThemeJSON(buffer, "Document.Products.IconColor");
			addColorToThemeJSON(buffer, "Document.Products.IconBackgroundColor");

			addColorToThemeJSON(buffer, "Document.Products.Gallery.BackgroundColor");
			addColorToThemeJSON(buffer, "Document.Products.Gallery.SelectedColor");

			addColorToThemeJSON(buffer, "Document.Products.BorderColor");
			addColorToThemeJSON(buffer, "Document.Products.BorderWidth");

			addColorToThemeJSON(buffer, "Document.Products.Overlay.TextColor");
			addFontToThemeJSON(buffer, "Document.Products.Overlay");

			addAssetToThemeJSON(buffer, "Document.Products.Icon.Close");
			addAssetToThemeJSON(buffer, "Document.Products.Icon.Forward");
			addAssetToThemeJSON(buffer, "Document.Products.Icon.Back");
			addAssetToThemeJSON(buffer, "Document.Products.Icon.Share");
			addAssetToThemeJSON(buffer, "Document.Products.Icon.Wishlist");
			addAssetToThemeJSON(buffer, "Document.Products.Icon.Buy");
			addAssetToThemeJSON(buffer, "Document.Products.Icon.Gallery");
			addAssetToThemeJSON(buffer, "Document.Products.Icon.Delete");

			// Appended last and always, whatever the theme holds. The whole result is a run of
			// single-quoted key/value pairs, each followed by a separator.
			buffer.append("'Document_Products_IconDisplay_Wishlist': 'block',");

			cachedThemeJSON = buffer.toString();
		}

		return cachedThemeJSON;
	}
	private static String cachedThemeJSON = null;

	private void addColorToThemeJSON(StringBuilder buffer, String key) {
		Object colorValue = theme.entryForKey(key);
		if ((colorValue != null) && (String.class.isAssignableFrom(colorValue.getClass()))) {
			// For example, key "Document.Products.IconColor" with value "#ffffff" appends
			// 'Document_Products_IconColor' : '#ffffff', and a missing or non-String value appends
			// nothing. BorderWidth goes through here too and is copied as any other string.
			buffer.append('\'').append(key.replace('.', '_')).append("' : '").append((String) colorValue).append("', ");
		}
	}

	private void addFontToThemeJSON(StringBuilder buffer, String key) {
		// With Font "Serif" and FontSize "14" under "Document.Products.Title", this adds
		// 'Document_Products_Title' : 'Serif' and then 'Document_Products_Title_FontSize' : '14'.
		// The size is only looked at when a font is present.
		Object fontValue = theme.entryForKey(key + ".Font");
		if ((fontValue != null) && (String.class.isAssignableFrom(fontValue.getClass()))) {
			buffer.append('\'').append(key.replace('.', '_')).append("' : '").append((String) fontValue).append("' ,");

			Object fontSizeValue = theme.entryForKey(key + ".FontSize");
			if ((fontSizeValue != null) && (String.class.isAssignableFrom(fontSizeValue.getClass()))) {
				buffer.append('\'').append((key + ".FontSize").replace('.', '_')).append("' : '").append((String) fontSizeValue).append("', ");
			}

		}
	}

	private void addAssetToThemeJSON(StringBuilder buffer, String key) {
        key = key.replace('.', '_');

        String resourceName = key.toLowerCase(Locale.getDefault());
        int resourceId = getResources().getIdentifier(resourceName, "drawable", getPackageName());
        if (resourceId != 0) {
            buffer.append('\'').append(key.replace("_Icon_", "_IconFile_")).append("' : '").append("file:///android_res/drawable/").append(resourceName).append(".png").append("', ");
		}
	}

	private URL normalizeFileURL(URL url) {
		// rebuild file URLs in the form "file://" + path
		if ((url != null) && (url.getProtocol().equals("file"))) {
			url = URLUtils.URLWithString("file://" + url.getFile());
		}
		return url;
	}


	// LOAD PRODUCTS JSON

	private class loadProductsJSONTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			try {
				// Invalid JSON is only logged. It leaves products null, which the command handlers
				// treat as "not loaded".
				String productsString = StringUtils.stringWithContentsOfURL(productsURL);
				if (productsString != null) {
					products = new JSONObject(productsString);
				}
			} catch (JSONException e) {
				PPLog.Log("Products JSON invalid for document %s", sourceDocument.uuid());
			}
			return null;
		}
	}


	// JS CALLS TO NATIVE CODE

	private JSONObject productJSON(String productID) {
		JSONObject product = null;

		if ((products != null) && (productID != null)) {
			try {
				// getJSONObject throws when the ID is absent or not an object; the catch turns
				// that into a null result.
				product = products.getJSONObject(productID);
			} catch (JSONException e) {
			}
		}

		return product;
	}

	private void shareProduct(String productID, String variant) {
        if ((products != null) && (productID != null)) {
            ShoppingUtils.shareProduct(productID, variant, productJSON(productID), documentBaseURL());
        }
	}

	@Nullable
    private URL documentBaseURL() {
        // Maps the document's source URL to its locally cached file path, makes that a file URL
        // and drops the file name, giving the containing directory.
        return URLUtils.URLByDeletingLastPathComponent(URLUtils.fileURLWithPath(sourceDocument.cache().filePathForURL(sourceDocument.sourceURL())));
    }

    private void buyProduct(String productID) {
        if ((products != null) && (productID != null)) {
            JSONObject product = productJSON(productID);
            if (product != null) {
                // Opens the product's "link" item externally. An unknown product, or a link that
                // does not parse to a URL, does nothing.
                URL link = URLUtils.URLWithString(ShoppingUtils.getProductItem(product, "link"));
                if (link != null) {
	                PPBrowserHelper.openURL(link);
                }
            }
        }
	}

	private void addToWishlist(String productID, String variant) {
        if ((products != null) && (productID != null)) {
            WishlistManager.sharedManager().addToWishlist(productID, variant, productJSON(productID), documentBaseURL());
        }
	}

	private void removeFromWishlist(String productID, String variant) {
		if ((products != null) && (productID != null)) {
			// Only productID and variant are passed on, but the call is still skipped until
			// products has loaded.
			WishlistManager.sharedManager().removeFromWishlist(productID, variant);
		}
	}


	// BACKGROUND PRODUCTS DATA REFRESH

    public static URL productURLFromDocument(Document document) {
        URL productsURL = null;

        // Reads the products link relation from the first page's Atom entry. The result stays null
        // when the data source has no such entry.
        AtomEntry atomEntry = PPDataSourceUtils.entryForPageNumber(document.dataSource(), 0);
        if (atomEntry != null) {
            productsURL = atomEntry.urlFromQuery("//atom:link[@rel=\'http://type.pugpig.com/things/products\']/@href");
        }

        return productsURL;
    }

    public static void refreshProductsForDocument(Document document) {
        // The static flag allows one refresh at a time across all documents, and a call made
        // during a refresh is simply ignored. Every path in RefreshProductTask clears the flag
        // again.
        if (!isRefreshingProducts) {
            URL productsURL = productURLFromDocument(document);
            // Only products files already on the device are refreshed.
            if ((productsURL != null) && (productsURL.getProtocol() != null) && (productsURL.getProtocol().equals("file"))) {
                isRefreshingProducts = true;
                new RefreshProductTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, document, productsURL);
            }
        }
    }

    private static class RefreshProductTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            Document document = (Document) params[0];
            URL productsURL = (URL) params[1];

            try {
                String productsString = StringUtils.stringWithContentsOfURL(productsURL);
                if (productsString != null) {
                    JSONObject productsJSON = new JSONObject(productsString);
                    // A missing RefreshURL object or refreshlink string throws JSONException. The
                    // catch then clears the flag, and the wishlist update below is skipped.
                    JSONObject refreshURL = productsJSON.getJSONObject("RefreshURL");
                    String refreshURLString = refreshURL.getString("refreshlink");
                    URL url = URLUtils.URLWithString(refreshURLString);
                    // When DocumentManager.useCacheAge() is false the refresh link is always
                    // downloaded. Otherwise it is downloaded only when the cache reports it stale.
                    if ((url != null) && (!DocumentManager.useCacheAge() || document.cache().isURLStale(url))) {
                        document.cache().downloadURL(url, new RunnableWith<Boolean>() {
                            @Override
                            public void run(Boolean param) {
                                PPLog.Log("Products %srefreshed", param ? "" : "failed to ");
                                // When a download starts, the flag is cleared only once this
                                // callback runs, whether the download succeeded or failed.
                                isRefreshingProducts = false;
                            }
                        });
                    } else {
						isRefreshingProducts = false;
					}

                    // Runs as soon as parsing succeeds, before any download completes, with the
                    // products file's directory as the base URL.
                    WishlistManager.sharedManager().updateWishlist(productsJSON, URLUtils.URLByDeletingLastPathComponent(productsURL));
                } else {
					isRefreshingProducts = false;
				}
            } catch (JSONException e) {
                PPLog.Log("Products JSON invalid for document %s", document.uuid());
	            isRefreshingProducts = false;
            }

            return null;
        }

    }

}
