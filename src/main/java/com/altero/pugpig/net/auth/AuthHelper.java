/*
 * Turns an AuthError into a localized message, shows it in an alert when allowed, and always logs
 * it. The message is chosen by error code, and any code without a branch gets no message. The
 * DocumentManager can veto the alert through a shouldDisplayError method that is looked up by
 * reflection.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AuthHelper {
    public static void displayAuthError(com.altero.pugpig.net.auth.AuthError error) {
        String title = null;
        String message = null;
        
        // Codes -2, -4, -5, -6, -8 and -9 map to fixed texts. Any other code, such as -3 or 0,
        // leaves message null, so nothing is shown.
        if (error.code() == -2) {
            message = StringUtils.getLocalizedString("pugpig_autherror_networkfailure", "We were unable to connect to the network.");
        } else if (error.code() == -4) {
            message = StringUtils.getLocalizedString("pugpig_autherror_subscriptionexpired", "Your subscription has expired.");
        } else if (error.code() == -5) {
            message = StringUtils.getLocalizedString("pugpig_autherror_productunavailable", "This item is not yet available for purchase.");
        } else if (error.code() == -6) {
            message = StringUtils.getLocalizedString("pugpig_autherror_productaccessexpired", "You do not have access to this item.");
        } else if (error.code() == -8) {
            message = StringUtils.getLocalizedString("pugpig_autherror_purchasingdisabled", "In-App purchasing has been disabled.");
        } else if (error.code() == -9) {
            message = StringUtils.getLocalizedString("pugpig_error_no_internet_connection", "No internet connection available. Please connect to a Wi-Fi or mobile data network.");
        } else if (error.code() == -1) {
            // For -1 a custom message is preferred, then the underlying exception's localized
            // message. Example: a custom message "Server down" yields "There was a problem with
            // the authorisation service: Server down".
            String errorMessage = error.customMessage();
            if (errorMessage == null) {
                Exception underlyingError = error.originalError();
                if (underlyingError != null) {
                    errorMessage = underlyingError.getLocalizedMessage();
                }
            }
            if (errorMessage == null) {
                message = StringUtils.getLocalizedString("pugpig_autherror_unknown", "There was a problem with the authorisation service.");
            } else {
                message = String.format(StringUtils.getLocalizedString("pugpig_autherror_unknown_detailed", "There was a problem with the authorisation service: %s"), errorMessage);
            }
        }
        
        // An alert needs both conditions, so suppressed errors and codes without a message are
        // only logged.
        if (!error.shouldSuppressDisplay() && message != null) {
            title = StringUtils.getLocalizedString("pugpig_title_authorisation_failed", "Authorisation Failed");
            
            // Starts as true so that the alert is still shown when the reflective lookup fails.
            boolean display = true;
            try {
                DocumentManager documentManager = DocumentManager.sharedManager();
                // getDeclaredMethod finds only methods declared on the runtime class itself, not
                // inherited ones. A missing method or a failed invoke is ignored and leaves
                // display true.
                Method method = documentManager.getClass().getDeclaredMethod("shouldDisplayError", Exception.class, String.class, String.class);
                method.setAccessible(true);
                display = (Boolean) method.invoke(documentManager, error, title, message);
            } catch (NoSuchMethodException e) {
            
            } catch (IllegalAccessException e) {
            
            } catch (InvocationTargetException e) {
            
            }
            
            if (display) {
                String buttonTitle ;
                buttonTitle = StringUtils.getLocalizedString("pugpig_button_ok", "OK");
                AlertView alert = new AlertView(title, message, null, buttonTitle);
                alert.show();
            }
        }
        
        
        // Logs even when no alert was shown. The title stays null in that case, so the ", "
        // separator is left out too.
        Helper.Log("Authorisation error: %s, [%s%s%s]", error.getLocalizedMessage(), (title == null ? "" : title), (title == null ? "" : ", "), (message == null ? "" : message));
    }
}
