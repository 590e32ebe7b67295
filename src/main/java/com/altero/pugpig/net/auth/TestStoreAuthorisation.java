/*
 * Development-only store that fakes purchases by asking the user to press "Buy" in a dialog,
 * recording bought identifiers in an in-memory list. enableIfInConfigAndDebugMode must run first:
 * it finds the "teststore" provider entry in the shared config and, optionally, a named proxy
 * PugpigAuthorisation whose credentials are returned as if from a card company. A purchase request
 * goes to buyItem directly, or first through a proxy login dialog when a proxy exists but is not
 * logged in. Successful purchases and subscription attempts are announced through
 * NotificationCenter.
 */
package com.altero.pugpig.net.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;

import java.util.ArrayList;

/**
 * Simulate a CC purchase system by getting the user to hit "Buy".
 */

public class TestStoreAuthorisation implements Authorisation {

    /**
     * Product identifiers must start with this prefix to be sold here. The prefix itself is also
     * the product that subscribe buys and isSubscribed checks.
     */
    protected String skuPrefix = "";
    /**
     * Purchases exist only in this instance's list, so a new instance starts with nothing bought.
     */
    protected ArrayList<String> purchased = new ArrayList<String>();

    /**
     * Static, so every instance shares the proxy found by enableIfInConfigAndDebugMode; it stays
     * null until then or when no proxy is configured.
     */
    private static PPPugpigAuthorisation proxyAuthorisation;
    private static boolean initialised = false;
    private static Dictionary providerConfig = null;

    public TestStoreAuthorisation(String skuPrefix)
    {
        super();
        // Construction fails outright outside development mode, so no instance can exist in a
        // release configuration.
        if( !PPConfig.isDevelopmentMode()){
            throw new RuntimeException("TestStore authorisation only works when 'Enable Development Mode' is true.");
        }

        this.skuPrefix = skuPrefix;
    }
    public static void enableIfInConfigAndDebugMode(){

        // The flag is set before any work, so later calls return immediately even if the first
        // call found no config or was not in development mode.
        if(!initialised){
            initialised = true;
        }else{
            return;
        }

        if(PPConfig.isDevelopmentMode()){

            // Find a config with Store "teststore"
            for(int i=0;i<PPConfig.sharedConfig().authProviders().size();i++){
                Dictionary provider = (Dictionary)PPConfig.sharedConfig().authProviders().get(i);
                String store = (String)provider.objectForKey("Store");
                if(store != null && store.equalsIgnoreCase("teststore")){
                    providerConfig = provider;
                }
            }

            if(providerConfig != null){

                PPConfig.showDevelopmentOnlyWarning("Warning! The test store is being used. It is for testing only. Do not release this version of the app.");

                String proxyAuthName = (String)providerConfig.objectForKey("Proxy Auth Provider Name");
                // A missing or empty proxy name is allowed: the store then runs without a proxy,
                // and buyItem completes with null credentials.
                if(proxyAuthName == null || proxyAuthName.isEmpty()){
                    return;
                }

                for(int i=0;i<PPConfig.sharedConfig().authProviders().size();i++){
                    Dictionary provider = (Dictionary)PPConfig.sharedConfig().authProviders().get(i);
                    String name = (String)provider.objectForKey("Name");
                    if(proxyAuthName.equalsIgnoreCase(name)){

                        // Stops at the first provider whose Name matches case-insensitively.
                        proxyAuthorisation = PPPurchasesManager.initPugpigAuthorisation(provider);
                        break;
                    }
                }

                if(proxyAuthorisation == null){
                    PPLog.Log("TestStore: In order to proxy credential requests, the config requires a 'Proxy Auth Provider Name' and an auth provider with this name. It can work without a proxy if the OPDS server doesn't check for credentials.");
                }
            }

        }

    }

    public boolean canPurchaseProductIdentifier(String productIdentifier){
        // Any identifier is reported as purchasable in development mode, regardless of the prefix
        // check applied later in requestCredentialsForProductIdentifier.
        return PPConfig.isDevelopmentMode();
    }

    public boolean hasPurchasedProductIdentifier(String productIdentifier){
        return purchased.contains(productIdentifier);
    }

    public void requestCredentialsForProductIdentifier(final String productIdentifier, final AuthCompletionHandler completion)
    {
        // With an empty prefix every identifier passes. Otherwise a non-matching identifier
        // completes at once with AuthError(-1) and no dialog.
        if( productIdentifier.startsWith(skuPrefix)){
            // The proxy login is skipped when there is no proxy or it is already logged in.
            if(proxyAuthorisation == null || proxyAuthorisation.hasLoggedIn()){
                buyItem(productIdentifier, completion);
            }else{
                logIntoProxyThenBuyItem(productIdentifier, completion);
            }
        }else{
            AuthError error = new AuthError(-1);
            completion.run(productIdentifier, null, null, null, error);
        }
    }

    private void logIntoProxyThenBuyItem(final String productIdentifier, final AuthCompletionHandler completion){

        // Show a login form.
        final ViewGroup containerView = (ViewGroup) Application.topActivity().getLayoutInflater()
                .inflate(R.layout.teststore_login, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(Application.topViewController().getContext())
                .setTitle("Test Store: Proxy Login")
                .setMessage("Authenticate with the proxy auth provider (playing the role of 'credit card company')")
                .setCancelable(true)
                .setView(containerView)
                .setPositiveButton("Log In", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String userID = ((TextView)containerView.findViewById(R.id.userID)).getText().toString();
                        String password = ((TextView)containerView.findViewById(R.id.password)).getText().toString();
                        Dictionary credentials = new Dictionary();
                        // Each field is keyed by the proxy's configured parameter name and is left
                        // out when that name is null.
                        if(proxyAuthorisation.userIDParameter != null){
                            credentials.setObject(userID, proxyAuthorisation.userIDParameter);
                        }
                        if(proxyAuthorisation.passwordParameter != null){
                            credentials.setObject(password, proxyAuthorisation.passwordParameter);
                        }

                        proxyAuthorisation.loginWithSubscriberData(credentials, new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler() {
                            @Override
                            public void run(AuthError error) {
                                if(error != null){
                                    completion.run(productIdentifier, null, null, null, error);
                                    return;
                                }

                                // A login that reports no error but leaves the proxy logged out
                                // still fails, with AuthError(-7), instead of going on to the buy
                                // dialog.
                                if(!proxyAuthorisation.hasLoggedIn()){
                                    completion.run(productIdentifier, null,null,null, new AuthError(-7));
                                }else{
                                    buyItem(productIdentifier, completion);
                                }
                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling reports AuthError(-3), the same code used for cancelling the
                        // buy dialog.
                        completion.run(productIdentifier, null, null, null, new AuthError(-3));
                    }
                }
                );

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    private void buyItem(final String productIdentifier, final AuthCompletionHandler completion){
        AlertDialog.Builder builder = new AlertDialog.Builder(Application.topViewController().getContext())
                .setTitle("Test Store")
                .setMessage("Do you want to buy " + productIdentifier)
                .setCancelable(true)
                .setPositiveButton("Buy", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int which) {
                           dialog.dismiss();
                           // Without a proxy, the purchase is recorded and completed with null
                           // userid, password and headers.
                           if(proxyAuthorisation == null) {
                               // No proxy configured: complete the purchase without credentials.
                               purchased.add(productIdentifier);
                               completion.run(productIdentifier, null, null, null, null);
                               NotificationCenter.postNotification("KGAuthChangeNotification", TestStoreAuthorisation.this, buildNotificationDictionary(ChangeType.purchase, productIdentifier, 100));
                               return;
                           }
                           // The proxy is asked for credentials for the same identifier; its
                           // callback parameter shadows the outer productIdentifier.
                           proxyAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, new AuthCompletionHandler() {
                               @Override
                               public void run(String productIdentifier, String userid, String password, Dictionary headers, AuthError error) {

                                   if(error != null) {
                                       // A proxy error is passed through unchanged and nothing is
                                       // recorded as purchased.
                                       completion.run(productIdentifier, null, null, null, error);
                                       return;
                                   }

                                   // The identifier is recorded before the completion runs, so
                                   // hasPurchasedProductIdentifier is already true inside the
                                   // callback. The notification is posted after the completion.
                                   purchased.add(productIdentifier);
                                   completion.run(productIdentifier, userid, password, headers, null);
                                   NotificationCenter.postNotification("KGAuthChangeNotification", TestStoreAuthorisation.this, buildNotificationDictionary(ChangeType.purchase, productIdentifier, 100));
                               }
                           });
                       }
                   }
                )
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                completion.run(productIdentifier, null, null, null, new AuthError(-3));
                            }
                        }
                );

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public String key()
    {
        // Returns a fixed identifier string, the same for every instance.
        return "http://schema.pugpig.com/productid/teststore";
    }

    public void subscribe(){
        // Subscribing is a purchase of the prefix itself, so it follows the same proxy and dialog
        // flow as any product.
        this.requestCredentialsForProductIdentifier(this.skuPrefix, new AuthCompletionHandler() {

            public void run(String productIdentifier, String userid, String password, Dictionary headers, AuthError error) {
                if(error != null){
                    // Errors, including a user cancel, are shown to the user through AuthHelper.
                    AuthHelper.displayAuthError(error);
                }

                // The subscribe notification, with extra value 101, is posted whether or not the
                // request failed.
                NotificationCenter.postNotification("KGAuthChangeNotification", TestStoreAuthorisation.this, buildNotificationDictionary(ChangeType.subscribe, productIdentifier, 101));
            }
        });

    }

    public boolean isSubscribed(){
        // True only after a purchase of exactly the prefix identifier succeeded on this instance.
        return hasPurchasedProductIdentifier(skuPrefix);
    }


    /**
     * price string of the product to purchase
     */
    public String price(String productIdentifier){
        // A fixed value for every identifier; no lookup is made.
        return "£1.23";
    }

    /**
     * price value of the product to purchase
     */
    public double priceValue(String productIdentifier){
        return 1.23;
    }
    /**
     * price currency code of the product to purchase
     */
    public String priceCurrency(String productIdentifier){
        return "GBP";
    }



    // Adds the configured test store provider to the list unless one is already present.
    public static void addTestStoreToProviders(ArrayList<Dictionary> providers){
        // Does nothing until enableIfInConfigAndDebugMode has found a "teststore" provider.
        if (providerConfig != null){
            boolean testStoreInFeed = false;
            for(Dictionary d : providers){
                // The key is looked up case-insensitively, so a feed entry using a different
                // capitalisation of "Store" still counts as present and no duplicate is added.
                String store = (String)d.objectForCaseInsensitiveStringKey("Store");
                if(store != null && store.equalsIgnoreCase("teststore") ){
                    testStoreInFeed = true;
                    break;
                }
            }
            if(!testStoreInFeed){
                providers.add(providerConfig);
            }
        }
    }


    /**
     * Builds the NotificationCenter payload. The "provider" and "type" keys are always set. A null
     * identifier or extra leaves that key out instead of storing null; for example, a purchase
     * yields provider "TestStore", the identifier, ChangeType.purchase and extra 100.
     */
    private Dictionary buildNotificationDictionary(ChangeType type, String identifier, Object extra){
        Dictionary notificationDictionary = new Dictionary();

        notificationDictionary.setObject("TestStore", "provider");
        if (identifier != null) notificationDictionary.setObject(identifier, "identifier");
        notificationDictionary.setObject(type, "type");
        if (extra != null) notificationDictionary.setObject(extra, "extra");
        return notificationDictionary;
    }


}
