/*
 * A toolbar with a search field that reports submitted queries and text changes to a listener.
 * Pressing the keyboard's search action hides the keyboard and calls startSearch. Every edit posts
 * a PPSearchQueryChanged notification and schedules searchText by name after a delay; searchText
 * then forwards to searchTextChanged. The field is looked up in onFinishInflate, so the other
 * methods need inflation to have finished.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;

public class PPSearchToolbar extends PPToolbar {

    /**
     * startSearch receives the submitted query, and searchTextChanged receives the text after the
     * delayed call.
     */
    public interface SearchToolbarTextListener {
        void startSearch(String text);
        void searchTextChanged(String text);
    }

    private SearchToolbarTextListener _searchListener;
    private EditText _searchEdit;

    public PPSearchToolbar(Context context) {
        super(context);
    }

    public PPSearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPSearchToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Every later method uses this field, so calls made before inflation completes would find
        // it null.
        _searchEdit = (EditText) findViewById(R.id.search_view);

        _searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    resignKeyboardFocus();

                    String s = _searchEdit.getText().toString();

                    if (_searchListener != null) {
                        _searchListener.startSearch(s);
                    }

                    PPLog.Log("Search for: %s", s);
                }

                // Returning false leaves the action unconsumed, so default editor handling still
                // runs.
                return false;
            }
        });

        _searchEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every keystroke; the search itself is scheduled by the method name
                // searchText with a delay of 0.5.
                NotificationCenter.postNotification("PPSearchQueryChanged", null);

                // Run the search after a short delay
                PPDispatchUtils.performNewSelectorAfterDelay(PPSearchToolbar.this, "searchText", s.toString(), 0.5);
                PPLog.Log("Search text: %s", s);
            }
        });
    }

    public void setSearchListener(SearchToolbarTextListener listener) {
        _searchListener = listener;
    }

    /**
     * Named by string in the delayed call above, so renaming it breaks that call.
     */
    void searchText(String text) {
        if (_searchListener != null) {
            _searchListener.searchTextChanged(text);
        }
    }

    public void takeFocus() {
        // Focus is requested through takeFocusAfterDelay, which is also named by string, after a
        // delay of 0.5.
        PPDispatchUtils.performNewSelectorAfterDelay(this, "takeFocusAfterDelay", null, 0.5);
    }

    private void takeFocusAfterDelay() {
        // The field is made focusable first, so requestFocus can succeed; the soft keyboard is
        // then requested with SHOW_IMPLICIT.
        _searchEdit.setFocusable(true);
        _searchEdit.setFocusableInTouchMode(true);
        _searchEdit.requestFocus();

        InputMethodManager imm = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(_searchEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    private void resignKeyboardFocus() {
        InputMethodManager imm = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's window token, so this only takes effect while the field is attached to
        // a window.
        imm.hideSoftInputFromWindow(_searchEdit.getWindowToken(), 0);
    }

    public void setTintColor(int color) {
        super.setTintColor(color);
        // Reads tintColor() back after super stores it. The hint gets the same color with alpha
        // 128.
        _searchEdit.setTextColor(tintColor());
        _searchEdit.setHintTextColor(PPColorUtils.colorWithAlpha(tintColor(), 128));
    }

    public void setSearchText(String text) {
        _searchEdit.setText(text);
    }
}
