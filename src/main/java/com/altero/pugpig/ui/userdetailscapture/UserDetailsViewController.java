/*
 * Builds a details form from the configured "Fields" list, validates it, and hands the values to
 * the push provider when that provider also stores user data. Each spec is a colon-separated
 * "behaviour:key:description" string, and viewDidLoad themes the screen, builds one input per
 * usable spec and wires up submit and skip. The fields container holds pairs of children, an input
 * tagged with its spec's index followed by its error label. validateUserDetails and
 * dictionaryFromUserDetails both walk the container two children at a time and rely on that order.
 * A successful submit or a skip reports to analytics and dismisses the form, while a save error
 * shows a retry dialog.
 */
package com.altero.pugpig.ui.userdetailscapture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserDetailsViewController extends AppCompatViewController
{
    /**
     * Raw field specs from the config, indexed by the tags on the input views; replaced in
     * viewDidLoad.
     */
    private ArrayList<String> fieldSpecs;
    private boolean canSkip;

    //--------------------------------------------------------------------------------------------
    // UserDetailsViewController default constructor
    //--------------------------------------------------------------------------------------------

    public UserDetailsViewController()
    {
        super(R.layout.userdetails);
        fieldSpecs = new ArrayList<String>();
    }

    @Override
    public void init()
    {

    }

    @Override
    public void viewDidLoad()
    {
        PPTheme theme = PPTheme.currentTheme();
        int color = theme.colorForKey("UserDetails.BackgroundColor");
        View v = findViewById(R.id.container);
        v.setBackgroundColor(color);

        // Different hosting apps may want different fields, so parse them out of the config
        Dictionary userDetails = PPConfig.sharedConfig().userDetails();
        fieldSpecs = (ArrayList<String>) userDetails.objectForKey("Fields");
        // Skipping is allowed only when the key exists and is true; this decides both the skip
        // button's visibility and whether the error dialog offers its own skip.
        this.canSkip = userDetails.objectForKey("Allow Skip") != null && userDetails.boolForKey("Allow Skip");

        int headerBgColor = theme.colorForKey("UserDetails.Header.BackgroundColor");
        View titleView = view().findViewById(R.id.userdetails_title_container);
        titleView.setBackgroundColor(headerBgColor);

        TextView tv = (TextView) view().findViewById(R.id.userdetails_title);

        // If hosting app has included an "userdetailslogo" drawable then display that in place of the
        // title text.
        int imageRes = getResources().getIdentifier("userdetailslogo", "drawable", getPackageName());
        if (imageRes != 0)
        {
            tv.setVisibility(View.GONE);
            ImageView imageView = (ImageView) view().findViewById(R.id.userdetails_title_image);
            imageView.setImageResource(imageRes);
            imageView.setVisibility(View.VISIBLE);
        }
        else
        {
            theme.styleTextViewWithName(tv, "UserDetails.Header", 16f, headerBgColor);
        }

        tv = (TextView) view().findViewById(R.id.userdetails_copy);
        String text = PPStringUtils.getLocalizedString("pugpig_copy_userdetails", "");
        // An empty localized string hides the view, so each of the three text blocks can be turned
        // off by leaving its string empty.
        if (text.length() == 0)
            tv.setVisibility(View.GONE);
        else
            theme.styleTextViewWithName(tv, "UserDetails.Copy");

        tv = (TextView) view().findViewById(R.id.userdetails_help_title);
        text = PPStringUtils.getLocalizedString("pugpig_heading_userdetailshelp", "");
        if (text.length() == 0)
            tv.setVisibility(View.GONE);
        else
            theme.styleTextViewWithName(tv, "UserDetails.HelpTitle", 16f, color);

        tv = (TextView) view().findViewById(R.id.userdetails_help_copy);
        text = PPStringUtils.getLocalizedString("pugpig_copy_userdetailshelp", "");
        if (text.length() == 0)
            tv.setVisibility(View.GONE);
        else
            theme.styleTextViewWithName(tv, "UserDetails.Help");

        Button submitButton = (Button) view().findViewById(R.id.userdetails_submitbutton);
        // color still holds the page background here and is used as the buttons' background; it is
        // reassigned just below for the fields area.
        PPTheme.currentTheme().styleButtonWithName(submitButton, "UserDetails.SubmitButton", color);
        Button skipButton = (Button) view().findViewById(R.id.userdetails_skipbutton);
        PPTheme.currentTheme().styleButtonWithName(skipButton, "UserDetails.SkipButton", color);
        skipButton.setVisibility(this.canSkip ? View.VISIBLE : View.GONE);

        LinearLayout ll = (LinearLayout) view().findViewById(R.id.userdetails_fields);
        View llparent = (View) ll.getParent();
        color = theme.colorForKey("UserDetails.Fields.BackgroundColor");
        llparent.setBackgroundColor(color);

        buildUserDetailsFields(ll);
        prepopulateUserDetailFields();

        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitUserDetails();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                skipUserDetails();
            }
        });
    }

    private void buildUserDetailsFields(LinearLayout ll)
    {
        int errorSpace = (int) PPTheme.currentTheme().scaleToDisplayDensity(8);
        // i counts every spec, including ones that produce no view, so each tag is the spec's
        // position in fieldSpecs: specs [text, checkbox, email] give children tagged 0, label, 2,
        // label.
        int i = 0;
        for (String field : this.fieldSpecs)
        {
            // Types are validated during creation
            View newField = fieldFromFieldSpec(field);
            if (newField != null)
            {
                newField.setTag(i);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                newField.setLayoutParams(lp);

                ll.addView(newField);

                // Each input gets its own error label directly after it, styled at 12pt on the
                // fields background, with 8 density-scaled pixels of bottom padding separating the
                // pairs.
                TextView errorField = PPTheme.currentTheme().labelWithName("UserDetails.Fields", 12f, PPTheme.currentTheme().colorForKey("UserDetails.Fields.BackgroundColor"));
                errorField.setTextColor(PPTheme.currentTheme().colorForKey("UserDetails.Fields.TextErrorColor"));
                errorField.setLines(1);
                // INVISIBLE rather than GONE keeps the label's line reserved, so showing an error
                // does not shift the fields below.
                errorField.setVisibility(View.INVISIBLE);
                errorField.setPadding(0, 0, 0, errorSpace);
                ll.addView(errorField);
            }
            i++;
        }
    }

    private void prepopulateUserDetailFields()
    {
    }

    private View fieldFromFieldSpec(String fieldSpec)
    {
        // Exactly three parts are required, so a description containing a colon splits into more
        // parts and the spec is dropped; "email:Email:Your email" gives behaviour "email", key
        // "Email" and hint "Your email".
        String[] parts = fieldSpec.split(":");
        if (parts.length == 3)
        {
            View newField = null;
            String description = parts[2];
            String behaviour = parts[0].toLowerCase(Locale.getDefault());

            List<String> edittextBehaviours = Arrays.asList("text", "email", "password", "number", "phone");
            if (edittextBehaviours.contains(behaviour))
            {
                EditText editText = new EditText(getContext());
                PPTheme.styleEditText(editText, "UserDetails.Fields.", 0, 12f, -1);
                editText.setSingleLine();
                editText.setHint(description);

                // "text" matches no case and keeps the EditText's default input type.
                switch (behaviour)
                {
                    case "email":
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        break;
                    case "number":
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;
                    case "phone":
                        editText.setInputType(InputType.TYPE_CLASS_PHONE);
                        break;
                    case "password":
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        break;
                }

                newField = editText;
            }
            else if (behaviour.equals("checkbox"))
            {
                // Checkbox fields are not supported yet
            }

            // Unknown behaviours and checkbox leave newField null, so buildUserDetailsFields adds
            // neither a field nor its label.
            return newField;
        }
        return null;
    }

    private PPUserData getUserDetailsDataProvider()
    {
        AppDelegate delegate = (AppDelegate) Application.delegate();
        KGPushProvider provider = delegate.pushProvider;
        // The push provider serves as the data store only when it also implements PPUserData;
        // otherwise null is returned, and submit does nothing beyond validation.
        if (provider != null && provider instanceof PPUserData)
            return (PPUserData) provider;
        return null;
    }

    private void submitUserDetails()
    {
        if (validateUserDetails())
        {
            Dictionary model = dictionaryFromUserDetails();
            PPUserData dataProvider = getUserDetailsDataProvider();
            if (dataProvider != null)
            {
                // The callback decides the outcome: an error keeps the form open behind a dialog,
                // while success reports the capture to analytics and closes the form.
                dataProvider.saveUserData(model, new RunnableWith<Exception>()
                {
                    @Override
                    public void run(Exception err)
                    {
                        if (err != null)
                            showUserDetailsError(err);
                        else
                        {
                            KGAnalyticsManager.sharedInstance().trackUserDataCapture();
                            dismissViewController();
                        }
                    }
                });
            }
        }
    }

    private void skipUserDetails()
    {
        // Skipping only reports to analytics and closes the form; nothing entered is saved.
        KGAnalyticsManager.sharedInstance().trackUserDataCaptureSkipped();
        dismissViewController();
    }

    private void showUserDetailsError(final Exception error)
    {
        AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
        ad.setTitle(PPStringUtils.getLocalizedString("pugpig_title_userdetails_failed", "Submission Failed"));
        ad.setMessage(PPStringUtils.getLocalizedString("pugpig_error_userdetails_failed", "Unable to submit your details"));
        // The retry button only closes the dialog, leaving the form and its entries in place for
        // another submit.
        ad.setPositiveButton(PPStringUtils.getLocalizedString("pugpig_button_userdetailsretry", ""), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Do nothing
            }
        });
        // The dialog's skip is added only when the form's own skip button is hidden, and it
        // reports a failed capture rather than a skip before dismissing.
        if (!this.canSkip)
        {
            ad.setNegativeButton(PPStringUtils.getLocalizedString("pugpig_button_userdetailsskip", ""), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    KGAnalyticsManager.sharedInstance().trackUserDataCaptureFailedWithError(error);
                    dismissViewController();
                }
            });
        }
        ad.show();
    }

    private boolean validateUserDetails()
    {
        boolean success = true;
        Pattern emailRegex = Pattern.compile("^[A-Za-z0-9._%+-]+@([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])(\\.([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9]))+$");

        if (view() != null)
        {
            ViewGroup vg = (ViewGroup) view().findViewById(R.id.userdetails_fields);

            if (vg != null)
            {
                // Children alternate between input field and its error label
                int i = 0;
                // Steps in pairs: child i is an input whose tag indexes fieldSpecs, and child i+1
                // is its error label, the order buildUserDetailsFields creates.
                while (i < vg.getChildCount())
                {
                    String error = null;
                    View child = vg.getChildAt(i);
                    Integer index = (Integer) child.getTag();

                    String[] fieldParts = this.fieldSpecs.get(index).split(":");
                    if (fieldParts.length == 3)
                    {
                        String behaviour = fieldParts[0].toLowerCase(Locale.getDefault());

                        // Only email and password fields are checked; text, number and phone
                        // inputs always pass.
                        if (behaviour.equals("email"))
                        {
                            EditText editText = (EditText) child;
                            Matcher m = emailRegex.matcher(editText.getText());
                            if (!m.matches())
                                error = PPStringUtils.getLocalizedString("pugpig_error_userdetails_bad_email", "Invalid email address");
                        }
                        else if (behaviour.equals("password"))
                        {
                            EditText editText = (EditText) child;
                            String text = editText.getText().toString();
                            if (text.length() == 0)
                                error = PPStringUtils.getLocalizedString("pugpig_error_userdetails_bad_password", "Password can't be empty");
                        }
                    }

                    TextView errorField = (TextView) vg.getChildAt(i + 1);
                    errorField.setText(error != null ? error : "");
                    errorField.setVisibility(error != null ? View.VISIBLE : View.INVISIBLE);

                    // Every field is checked and labelled even after a failure, so all errors show
                    // at once rather than only the first.
                    success &= (error == null);
                    i += 2;
                }
            }
        }

        return success;
    }

    private Dictionary dictionaryFromUserDetails()
    {
        Dictionary dict = new Dictionary();
        if (view() != null)
        {
            ViewGroup vg = (ViewGroup) view().findViewById(R.id.userdetails_fields);

            if (vg != null)
            {
                int i = 0;
                while (i < vg.getChildCount())
                {
                    View child = vg.getChildAt(i);
                    Integer index = (Integer) child.getTag();

                    String[] fieldParts = this.fieldSpecs.get(index).split(":");
                    if (fieldParts.length == 3)
                    {
                        String behaviour = fieldParts[0].toLowerCase(Locale.getDefault());
                        // The middle part of the spec becomes the key that the entered text is
                        // saved under.
                        String key = fieldParts[1];

                        List<String> edittextBehaviours = Arrays.asList("text", "email", "password", "number", "phone");
                        // Only these behaviours produce views, so every input reached here is an
                        // EditText.
                        if (edittextBehaviours.contains(behaviour))
                        {
                            EditText editText = (EditText) child;
                            String value = editText.getText().toString();
                            dict.setObject(value, key);
                        }
                    }

                    i += 2;
                }
            }
        }

        return dict;
    }

    //--------------------------------------------------------------------------------------------
    // UserDetailsViewController dispatchTouchEvent
    //--------------------------------------------------------------------------------------------

    @Override
    public boolean dispatchTouchEvent (MotionEvent ev)
    {
        // Every touch anywhere on the screen hides the soft keyboard before normal dispatch
        // continues.
        PPWindowUtils.hideKeyboard(this);
        return super.dispatchTouchEvent(ev);
    }

}
