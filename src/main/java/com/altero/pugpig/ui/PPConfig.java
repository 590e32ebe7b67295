package com.altero.pugpig.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

/**
 * Manage the application configuration, as laid out in a property list file named Config.plist.
 *
 * Config.plist supports the following fields:
 * - Authorisation
 * - Urban Airship Key
 * - Urban Airship Secret
 * - Google Analytics Tracking ID
 * - Push Provider
 * - Accounts
 * - Settings
 * - Features
 *   - Font Sizes
 *   - Enable Annotations
 *   - Enable Scrapbooking
 *   - Enable Wishlist
 *   - Toolbar Visibility
 *   - Enable Text Resize
 *   - Enable Night Mode
 *   - Enable Reset
 *   - Enable Search
 *   - Enable Background Downloads
 *   - Enable Sandbox Reset
 *   - Enable Storefront
 *   - Enable Progressive Download
 *   - Enable Analytics Optout
 *   - Enable Zoomed Pages
 *
 */

// Make the config object a singleton
public class PPConfig {
    private static PPConfig PPSharedConfig = null; // make the config object a singleton
    private Dictionary _configDict;
    
    private static String appVersionName = null;
    private static int appVersionCode = 0;
    private static Boolean developmentMode = null;
    
    /**
     * Starting id for warning notifications; it goes up by one after each warning so later
     * notifications don't replace earlier ones.
     */
    private static int developmentWarningIndex = 13000;
    
    private static String googlePlayPublicKey = null;
    
    /// Init method for PPConfig. Sets the configuration dictionary using the values in Config.plist
    private PPConfig init() {
        return initWithListNamed("Config");
    }

    /// Init method for PPConfig. Sets the configuration dictionary using the values in the plist file with the given name
    public PPConfig initWithListNamed(String name) {
        // The name is taken as it is and ".plist" is added, so "Config" reads Config.plist from
        // the app's assets.
        URL file = URLUtils.URLWithString("file:///android_asset/" + name + ".plist");
        _configDict = (Dictionary) PropertyList.withContentsOfURL(file);

        // If the file is missing or can't be parsed, an empty dictionary is used, so every lookup
        // returns its default rather than failing on null.
        if (_configDict == null) {
            _configDict = new Dictionary();
        }
        return this;
    }
    
    /// Singleton accessor method for PPConfig
    public static PPConfig sharedConfig() {
        // Lazy creation with no lock; two threads making the first call could each build an
        // instance.
        if (PPSharedConfig == null) {
            // NOTE: Not thread-safe. Create singleton hook first to ensure this.
            PPConfig.setSharedConfig((new PPConfig()).init());
        }
    
        return PPSharedConfig;
    }

    public static void setSharedConfig(PPConfig sharedConfig) {
        PPSharedConfig = sharedConfig;
    }
    

    public ArrayList endpoints() {
        return arrayForKey("OPDS Feeds");
    }
        
    public ArrayList authProviders()
    {   
        // The clone is shallow, so the defaults written below also change the provider
        // dictionaries held in the loaded config.
        ArrayList<Dictionary> authProviders = (ArrayList<Dictionary>)arrayForKey("Authorisation").clone();

        for (Dictionary authProvider : authProviders)
        {
            // Apply default store settings
            String store = (String)authProvider.objectForKey("Store");
            // Only providers with no "Store" or with Store "pugpig" (any case) get defaults; other
            // stores are left as they are.
            if (store != null && !store.equalsIgnoreCase("pugpig"))
                continue;
            // Existing values are kept; only keys that are absent are filled in, so an explicit
            // false stays false.
            if (authProvider.objectForKey("Should POST") == null)
                authProvider.setBool(true, "Should POST");
            
            // Apply methods
            Dictionary methods = (Dictionary)authProvider.objectForKey("Methods");
            // An empty Methods dictionary is made here and written back at the end, so the
            // provider always has one afterwards.
            if (methods == null)
                methods = new Dictionary();
            if (methods.objectForKey("Sign In") == null)
                methods.setObject("sign_in", "Sign In");
            if (methods.objectForKey("Renew Token") == null)
                methods.setObject("renew_token", "Renew Token");
            if (methods.objectForKey("Verify Subscription") == null)
                methods.setObject("verify_subscription", "Verify Subscription");
            if (methods.objectForKey("Edition Credentials") == null)
                methods.setObject("edition_credentials", "Edition Credentials");
            authProvider.setObject(methods, "Methods");
            
            // Apply parameters
            Dictionary params = (Dictionary)authProvider.objectForKey("Parameters");
            if (params == null)
                params = new Dictionary();
            if (params.objectForKey("Token") == null)
                params.setObject("token", "Token");
            if (params.objectForKey("Product ID") == null)
                params.setObject("product_id", "Product ID");
            if (params.objectForKey("Device ID") == null)
                params.setObject("uuid", "Device ID");
            authProvider.setObject(params, "Parameters");
        }
        
        return authProviders;
    }

    /// Returns the Google Play Public Key
    public String googlePlayPublicKey() {
        // The result is cached in a static field for the whole process, so a later setSharedConfig
        // does not change it. If no provider has a key, the lookup runs again on every call.
        if (googlePlayPublicKey == null)
        {
            ArrayList<Dictionary> providers = authProviders();
            
            if (providers != null)
            {
                for (Dictionary providerDictionary: providers) {
                    String store = (String)providerDictionary.objectForKey("Store");
                    // Uses the first provider whose Store is "google" in any case; later ones are
                    // ignored.
                    if ("google".equalsIgnoreCase(store)) {
                        googlePlayPublicKey = (String)providerDictionary.objectForKey("Key");
                        break;
                    }
                }
            }
        }
        return googlePlayPublicKey;
    }

    public Dictionary userDetails() {
        return dictionaryForKey("Capture User Details");
    }
    
    /// Returns the Urban Airship Key
    private String urbanAirshipKey() {
        return stringForKey("Urban Airship Key");
    }

    /// Returns the Urban Airship Secret
    private String urbanAirshipSecret() {
        return stringForKey("Urban Airship Secret");
    }

    /// Returns the Google Analytics Tracking ID
    private String googleAnalyticsTrackingID() {
        String str = stringForKey("Google Analytics Tracking ID");
        if (str == null || str.equals(""))
            str = null;
        return str;
    }
  
    /**
     * Returns the analytics Dictionary
     */
    public Dictionary analyticsDictionary() {
        Dictionary dictionary = dictionaryForKey("Analytics");
        // A missing or empty "Analytics" section falls back to the root-level tracking ID, stored
        // under "KGGoogleAnalytics".
        if (dictionary == null || dictionary.map().isEmpty()) {    
            dictionary = new Dictionary();
            String trackingID = googleAnalyticsTrackingID();
            
            if (trackingID != null && !trackingID.equals("")) {
                Log.w("WARNING", "Storing the Google Analytics tracking ID at the root level is deprecated, please make the key a child of a \\\"GoogleAnalytics\\\" dictionary inside the root level \\\"Analytics\\\" dictionary");
                
                Dictionary googleDictionary = new Dictionary();
                googleDictionary.setObject(trackingID, "Google Analytics Tracking ID");
                dictionary.setObject(googleDictionary, "KGGoogleAnalytics");
            }
        }
        
        // Always added, and it overwrites any "KGLogAnalytics" entry from the config with an empty
        // dictionary.
        dictionary.setObject(new Dictionary(), "KGLogAnalytics");
        
        return dictionary;
    }
  
  /**
   * Returns the push provider Dictionary
   */
  public Dictionary pushProviderDictionary() {
    return dictionaryForKey("Push Provider");
  }

  /**
   * Returns the Config.plist Accounts section.
   *
   * @return an ArrayList of account providers
   */
  public ArrayList<Dictionary> accountProviders() {
    return (ArrayList<Dictionary>) objectForKey(_configDict, "Accounts");
  }

  /**
   * @return an ArrayList of settings providers
   */
  public ArrayList<Dictionary> settingsProviders() {
    return (ArrayList<Dictionary>) objectForKey(_configDict, "Settings");
  }

  /**
   * @return an ArrayList of filter providers
   */
  public ArrayList<Dictionary> filterProviders() {
    return (ArrayList<Dictionary>) objectForKey(_configDict, "Filters");
  }

  public Dictionary tocProviders() {
    return (Dictionary) objectForKey(_configDict, "TableOfContentsProviders");
  }

  /**
   * @return "Enable Annotations" or false if not specified
   */
  public boolean enableAnnotations() {
    return castBoolean(featureForKey("Enable Annotations"));
  }

  /**
   * @return "Enable Scrapbooking" or false if not specified
   */
  public boolean enableScrapbooking() {
    return castBoolean(featureForKey("Enable Scrapbooking"));
  }

  /**
   * Returns the Enable Wishlist flag or false if not specified
   *
   * @return the status of the "Enable Wishlist" flag
   */
  public boolean enableWishlist() {
    return castBoolean(featureForKey("Enable Wishlist"));
  }

  /**
   * @return "Enable Text Resize" or false if not specified
   */
  public boolean enableTextResize() {

    return castBoolean(featureForKey("Enable Text Resize"));
  }

  /**
   * Returns the Enable Night Mode flag or false if not specified
   *
   * @return the status of the "Enable Night Mode" flag
   */
  public boolean enableNightMode() {
    return castBoolean(featureForKey("Enable Night Mode"));
  }

  public boolean enableReset() {
    return castBoolean(featureForKey("Enable Reset"));
  }

  /**
   * Returns the Enable Search flag or false if not specified
   *
   * @return the status of the "Enable Search" flag
   */
  public boolean enableSearch() {
    // Turning on online search turns on search as well, whatever "Enable Search" says.
    return enableOnlineSearch() || castBoolean(featureForKey("Enable Search"));
  }

  public boolean enableOnlineSearch() {
    return castBoolean(featureForKey("Enable Online Search"));
  }

  /**
   * The toolbar margin is always disabled
   */
  public boolean enableToolbarMargin() { return false; }


  public boolean enableBackgroundDownloads() {
    return castBoolean(featureForKey("Enable Background Downloads"));
  }

  public boolean enableSandboxReset() {
    return castBoolean(featureForKey("Enable Sandbox Reset"), true);
  }

  public boolean enableDocPicker() {
    return castBoolean(featureForKey("Enable Storefront"), true);
  }

  public boolean enableProgressiveDownload() {
    return castBoolean(featureForKey("Enable Progressive Download"), false);
  }

  public boolean enableAnalyticsOptOut() {
    return castBoolean(featureForKey("Enable Analytics Optout"), true);
  }

  public boolean enableCanZoomPages() {
    return castBoolean(featureForKey("Enable Zoomed Pages"), true);
  }

  public boolean enableAutoOpenToC() {
    return castBoolean(featureForKey("Enable Auto Open TOC"), false);
  }

  public boolean enablePullToRefresh() {
    return castBoolean(featureForKey("Enable Pull To Refresh TOC"), false);
  }

  public boolean enableAutoDocumentOpen() {
    // Has no effect unless the storefront is also on; "Enable Storefront" defaults to true.
    return castBoolean(featureForKey("Enable Auto Open Document"), false) && enableDocPicker();
  }

  public boolean enableLatestNews() {
    return castBoolean(featureForKey("Enable Latest News"));
  }

  public boolean openLinksInExternalBrowser() {
    return castBoolean(featureForKey("Open External Links In Browser"), true);
  }

  public boolean enableDownloadNotifications() {
    return castBoolean(featureForKey("Enable Download Notifications"), true);
  }

  public boolean hidePoweredByPugpig() {
    // Read from the root of the config, not from the "Features" section like the flags above.
    return booleanForKey("Hide Powered By Pugpig");
  }

  /**
   * Returns the toolbar visibility
   * @return A PPToolbarVisibility
   */
  public PPToolbarVisibility toolbarVisibility() {
    PPToolbarVisibility visibility = PPToolbarVisibility.Auto;
    Object value = featureForKey("Toolbar Visibility");
    if (value != null) {
      // A numeric value is used as an enum ordinal and cast to Integer; values outside the enum
      // range throw.
      if (Number.class.isAssignableFrom(value.getClass())) {
        visibility = PPToolbarVisibility.values()[((Integer)value).intValue()];
      }
      else if (String.class.isAssignableFrom(value.getClass())) {
        // Unrecognised strings and other types leave the default of Auto.
        if (((String)value).toUpperCase(Locale.getDefault()).equals("AUTO")) {
          visibility = PPToolbarVisibility.Auto;
        }
        else if (((String)value).toUpperCase(Locale.getDefault()).equals("AUTOTOP")) {
          visibility = PPToolbarVisibility.AutoTop;
        }
        else if (((String)value).toUpperCase(Locale.getDefault()).equals("ALWAYS")) {
          visibility = PPToolbarVisibility.Always;
        }
      }
    }
    return visibility;
  }

  static ArrayList<Float> cachedFontSizes = null;

  /**
   * Returns the "Font Sizes" section
   *
   * @return the "Font Sizes" section
   */
  public ArrayList<Float> fontSizes() {
    // Cached in a static field, so the first config read wins for the life of the process.
    if (cachedFontSizes == null) {
      cachedFontSizes = (ArrayList<Float>)featureForKey("Font Sizes");
      if (cachedFontSizes != null) {
        // Make sure every entry is stored as a Float
        for (int i = 0; i < cachedFontSizes.size(); i++) {
          Number f = (Number) cachedFontSizes.get(i);
          cachedFontSizes.set(i, Float.valueOf(f.floatValue()));
        }
      }
      else {
        Float[] defaultSizes = {1.0f, 1.5f, 2.0f};
        cachedFontSizes = new ArrayList<Float>(Arrays.asList(defaultSizes));
      }
    }
    return cachedFontSizes;
  }


  static int cachedAutoArchiveDurations[] = null;

  /**
   * Returns the "Automatic archive durations" section
   *
   * @return the "Automatic archive durations" section
   */
  public int[] autoArchiveDurations() {
    // Cached statically like the font sizes; the numbers are in days.
    if (cachedAutoArchiveDurations == null) {
      ArrayList<Integer> auto = (ArrayList<Integer>)featureForKey("Automatic archive durations");
      if (auto != null) {
        cachedAutoArchiveDurations = new int[auto.size()];
        for (int i = 0; i < auto.size(); i++) {
          Number f = (Number) auto.get(i);
          cachedAutoArchiveDurations[i] = (f.intValue());
        }
      }
      else {
        cachedAutoArchiveDurations = new int[] {31, 93, 186}; // default to 1 month, 3 months, 6 months
      }
    }
    return cachedAutoArchiveDurations;
  }

  /**
   * Returns the "Default Automatic Archive Duration" section
   *
   * @return the "Default Automatic Archive Duration" section or 0 if not specified
   */
  public int defaultAutoArchiveDuration() {
    // Throws ClassCastException if the value is not an Integer, for example a real number in the
    // plist.
    Integer f = ( Integer) featureForKey("Default Automatic Archive Duration");
    return f != null ? f.intValue() : 0;
  }

  public int returnToFrontPageTimeoutInSeconds() {
    Object value = featureForKey("Return to front page timeout");
    return value != null ? ((Integer)value).intValue() : 0;
  }

  public Class paneManagerClassForDocument(Document item) {
    Class managerClass = SinglePanePartitioning.class;
    String paneDefinition = item.categoryWithScheme("http://schema.pugpig.com/pane_model");
    if (paneDefinition != null) {
      // Comparison ignores case; any other value, or no category, gives a single pane.
      paneDefinition = paneDefinition.toUpperCase(Locale.ROOT);
      if (paneDefinition.equals("HORIZONTAL")) {
        managerClass = VariablePanePartitioning.class;
      }
      else if (paneDefinition.equals("VERTICAL")) {
        managerClass = VerticalVariablePanePartitioning.class;
      }
    }
    return managerClass;
  }

  public Class paneManagerForDatasource(DocumentExtendedDataSource datasource) {
    return paneManagerForModel(paneModelForDataSource(datasource));
  }

  private Class paneManagerForModel(PPPaneModel model) {
    Class managerClass =  SinglePanePartitioning.class;
    if (model == PPPaneModel.Horizontal) {
      managerClass = VariablePanePartitioning.class;
    }
    else if (model == PPPaneModel.Vertical) {
      managerClass = VerticalVariablePanePartitioning.class;
    }
    return managerClass;
  }

  private PPPaneModel paneModelForDataSource(DocumentExtendedDataSource datasource) {
    if (datasource != null) {
      int horizontalPanes = 0;
      int verticalPanes = 0;
      for (int i = 0; i < datasource.numberOfPages(); i++) {
        PPPaneModel model = paneModelForPage(i, datasource);
        if (model == PPPaneModel.Horizontal) {
          horizontalPanes++;
        }
        else if (model == PPPaneModel.Vertical) {
          verticalPanes++;
        }
      }
      // Vertical wins only with strictly more pages; a tie with at least one horizontal page gives
      // Horizontal. Example: 3 vertical and 3 horizontal gives Horizontal.
      if (verticalPanes > horizontalPanes) {
        return PPPaneModel.Vertical;
      }
      else if (horizontalPanes > 0) {
        return PPPaneModel.Horizontal;
      }
    }

    return PPPaneModel.Scrolling; // no horizontal or vertical pages found
  }

  private PPPaneModel paneModelForPage(int pageIndex, DocumentExtendedDataSource dataSource) {
    PPPaneModel model = PPPaneModel.Scrolling;
    if (dataSource != null) {
      ArrayList values = dataSource.propertiesForPageNumber(pageIndex, "http://schema.pugpig.com/pane_model");
      if (values != null && values.size() > 0) {
        Object value = values.get(0);
        if (value != null) {
          // See what type it is
          if (Number.class.isAssignableFrom(value.getClass())) {
              // Numbers are taken as ordinals; an out-of-range value throws.
              model = PPPaneModel.values()[((Integer)value).intValue()];
          }
          else if (String.class.isAssignableFrom(value.getClass())) {
            if (((String) value).toUpperCase(Locale.ROOT).equals("HORIZONTAL")) {
                model = PPPaneModel.Horizontal;
            } else if (((String) value).toUpperCase(Locale.ROOT).equals("VERTICAL")) {
                model = PPPaneModel.Vertical;
            }
          }
        }
      }
    }
    return model;
  }

  /**
   * Returns the version name without the build suffix
   */
  public static String versionString() {
      // Drops the build suffix: "1.14.1 (17963b40)" becomes "1.14.1".
      return versionName().split(" \\(")[0];
  }

  public static String versionBuild() {
      return "17963b40";
  }

  public static String versionName() {
      return "1.14.1 (17963b40)";
  }

  private static void initAppVersionInfo() {
      // "n/a" is set before the lookup so that a failed lookup is not retried; appVersionCode then
      // stays 0.
      if (appVersionName == null) {
          appVersionName = "n/a";
          try {
              PackageInfo pInfo = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0);
              appVersionName = pInfo.versionName;
              appVersionCode = pInfo.versionCode;
          } catch (PackageManager.NameNotFoundException ex) {
              PPLog.Log("Could not get version info: %s", ex.getMessage());
          }
      }
  }
  
  private static int appVersionCode() {
      initAppVersionInfo();

      return appVersionCode;
  }
  
  public static String appVersionName() {
      initAppVersionInfo();
      
      return appVersionName;
  }

  private static String targetGitHash() {
      String result = "";
      try {
          String versionName = appVersionName();
          if (versionName != null) {
              String[] components = versionName.split("\\.");
              if (components.length > 3) {
                  result = "000" + Integer.toHexString(Integer.parseInt(components[components.length - 2]));
                  result = "Target " + result.substring(result.length() - 3);
              }
          }
      } catch (Exception e) { }

      return result;
  }
  
  public static String appVersionExpanded() {
      String version = PPStringUtils.machineFormat("%s (%s)", appVersionName(), appVersionCode());
      if (!targetGitHash().isEmpty()) {
          version = PPStringUtils.machineFormat("%s [%s]", version, targetGitHash());
      }
      return version;
  }

  // Searching in dictionary for key with override specified
  // For a key "Key", we search the following:
  // "Key~phone" or "Key~tablet" depending on the target device
  // "Key"
  // If we don't find a value at one level nor the next, return null
  // Note: the calling code should ensure the key is valid. If it returns null,
  // then the user could be debugging a misspelled key
  private Object objectForKey(Dictionary dictionary, String key) {
    Object object = null;
    if (dictionary != null && key != null) {
      // A device-specific key, "Key~phone" or "Key~tablet", takes precedence over the plain key.
      String specializedKey = PPStringUtils.machineFormat(PPTheme.currentTheme().isPhone() ?  "%s~phone" : "%s~tablet", key);
      object = dictionary.objectForKey(specializedKey);
      if (object == null) {
        object = dictionary.objectForKey(key);
      }
    }
    return object;
  }

  private String castString(Object object) {
    return object == null ? null : (String) object;
  }

  private boolean castBoolean(Object object) {
    return castBoolean(object, false);
  }

  private boolean castBoolean(Object object, boolean defaultIfNotSpecified) {
    // Throws ClassCastException if the value is not a Boolean, for example the string "YES".
    return object != null ? ((Boolean) object).booleanValue() : defaultIfNotSpecified;
  }

  private Dictionary castDictionary(Object object) {
    // Null becomes an empty dictionary, so callers can chain lookups without null checks.
    return object == null ? (new Dictionary()) : (Dictionary) object;
  }

  /**
   * Convenience method for returning a String from the configuration list
   */
  public String stringForKey(String key) {
    return castString(objectForKey(_configDict, key));
  }

  /**
   * Convenience method for returning a boolean from the configuration dictionary
   */
  public boolean booleanForKey(String key) {
    return castBoolean(objectForKey(_configDict, key));
  }

  /**
   * Convenience method for returning a Dictionary from the configuration dictionary
   */
  public Dictionary dictionaryForKey(String key) {
    return  castDictionary(objectForKey(_configDict, key));
  }

  private String stringFromDictionaryForKey(String dictionaryKey, String valueKey) {
    Dictionary paramsDict = dictionaryForKey(dictionaryKey);
    Object value = paramsDict.objectForKey(valueKey);
    // An empty string is returned as null; a value that is not a String throws.
    return value != null && ((String)value).length() != 0 ? (String)value : null;
  }

  private Object featureForKey(String key) {
    return castDictionary(objectForKey(_configDict, "Features")).objectForKey(key);
  }

  /**
   * Convenience method for returning an ArrayList from the configuration dictionary
   */
    public ArrayList arrayForKey(String key) {
        Object object = objectForKey(_configDict, key);
        return (object == null ? (new ArrayList()) : (ArrayList)object);
  }

  /**
   * Returns true if Development Mode is enabled
   */
  public static boolean isDevelopmentMode() {
      // Before the files directory exists, the value is not cached and true is returned; it is
      // read and cached once that directory is available.
      if (developmentMode == null && Application.filesDir() != null) {
          developmentMode = PPConfig.sharedConfig().booleanForKey("Enable Development Mode");
          if (developmentMode) {
            PPLog.Log("Development mode enabled");
          }
      }
      return (developmentMode == null ? true : developmentMode);
  }

  /**
   * Returns true if Development Mode is enabled
   * @deprecated Use isDevelopmentMode() instead
   */
  @Deprecated
  public static boolean showDebugLog() {
    return isDevelopmentMode();
  }
  
  public static void showDevelopmentOnlyWarning(String message) {
      // Outside development mode, as in a release build, nothing is shown.
      if (!isDevelopmentMode()) {
          return;
      }

      Toast.makeText(Application.context(), message, Toast.LENGTH_LONG).show();
      PPAppUtils.showNotification(developmentWarningIndex, "Warning!", "", message);

      developmentWarningIndex++;
  }
}
