/*
 * Overlays a native Android EditText on the Unity player's content view, configures it from a JSON
 * string and reports back to a Unity GameObject through UnitySendMessage. create parses the
 * settings, adds an empty full-screen RelativeLayout and builds the field itself later, on the
 * next global layout pass. Only then is isCreated set and "OnCreated" sent. A second layout
 * listener measures the soft keyboard on each pass to send its height and open and close events.
 * The remaining public methods post to the UI thread and return early until isCreated is true.
 */
package com.elbeza.input;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one field per instance: isCreated and isPreparing make create refuse to run again.
 * That lasts until the field is built and then disposed.
 */
@SuppressWarnings("unused")
public class NativeEditText {
    /**
     * Unity method that receives the keyboard height in pixels as a string; show, hide and dispose
     * send it "0".
     */
    private final String heightCallbackMethodName = "OnHeightChanged";
    private InputMethodManager inputMethodManager;
    /**
     * Set only at the end of the deferred build, once editText and editTextRoot exist, and cleared
     * first in dispose so work queued later returns early.
     */
    private boolean isCreated;
    /**
     * True between create registering its layout listener and that listener finishing, so a repeat
     * create is refused while the field is not yet built.
     */
    private boolean isPreparing;
    private EditText editText;
    private Activity activity;
    private RelativeLayout editTextRoot;
    /**
     * Keyboard height from the previous layout pass, starting at 0; compared with the current
     * height to detect the keyboard crossing the open/closed threshold.
     */
    private int prevKeyboardHeight;
    private String gameObjectName;
    private ViewGroup rootView;
    private RelativeLayout currentLayout;
    /**
     * 0 selects multi-line with a newline filter, 1 selects single-line with a Done action; any
     * other value gets neither.
     */
    private int editMode;
    /**
     * Kept so setCharacterLimit can rebuild the filter array with the same line limit.
     */
    private int lineLimit;
    private String placeHolder;
    /**
     * Color string for Color.parseColor, used for the highlight span over the hint and over the
     * typed text.
     */
    private String backGroundColor;
    /**
     * Kept so dispose can unregister the keyboard listener from the view tree observer.
     */
    ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    /**
     * Limits the number of lines by counting newlines in the text that would result from an edit.
     */
    private static class LineInputFilter implements InputFilter {
        private final int maxLines;

        LineInputFilter(int maxLines) {
            this.maxLines = maxLines;
        }

        /**
         * Counts the newlines that dest keeps outside the replaced range plus those in the inserted
         * range. The whole insertion is rejected once the total would exceed maxLines - 1; with
         * maxLines 3, the text may hold at most two newlines.
         */
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            int lineCount = 0;

            for (int i = 0; i < dest.length(); i++) {
                // Newlines inside [dstart, dend) are being replaced by the edit, so they are left
                // out of the count.
                if (dest.charAt(i) == '\n' && (i < dstart || i >= dend)) {
                    lineCount++;
                }
            }

            for (int i = start; i < end; i++) {
                if (source.charAt(i) == '\n') {
                    lineCount++;
                }
            }

            if (lineCount > maxLines - 1) {
                // An empty result drops the whole insertion, not only the surplus newlines:
                // pasting "a\nb" into a field already holding the maximum number of newlines
                // inserts nothing.
                return "";
            }

            // Null accepts the source text unchanged.
            return null;
        }
    }

    // get the keypad height by (display height - visible height)
    private int getKeypadHeight() {
        Rect screenBounds = new Rect();
        rootView.getWindowVisibleDisplayFrame(screenBounds);
        // The visible frame's bottom rises when the keyboard covers the window. For example, a
        // root height of 2000 and a visible bottom of 1200 give 800.
        return rootView.getHeight() - screenBounds.bottom;
    }
    /**
     * Replaces the whole filter array on each call, so the length filter and the line filter are
     * always installed together.
     */
    private void setEditTextFilters(int characterLimit, int lineLimit) {
        List<InputFilter> inputFilterList = new ArrayList<>();
        inputFilterList.add(new InputFilter.LengthFilter(characterLimit));

        // set cached text length same to character limit.
        String editTextString = editText.getText().toString();
        // The length filter only checks new edits, so text already longer than a reduced limit is
        // cut here and the cursor moved to its end.
        if(editTextString.length() > characterLimit) {
            editText.setText(editTextString.substring(0, characterLimit));
            editText.setSelection(characterLimit);
        }

        // setMaxLines only caps how many lines are shown; LineInputFilter caps how many newlines
        // can be entered.
        if(editMode == 0) { // multi line
            editText.setMaxLines(lineLimit);
            inputFilterList.add(new LineInputFilter(lineLimit));
        }
        InputFilter[] inputFilters = inputFilterList.toArray(new InputFilter[0]);
        editText.setFilters(inputFilters);
    }
    /**
     * Returns true as soon as the layout listener is registered, before the field exists; callers
     * must wait for "OnCreated" before relying on it.
     */
    public boolean create(String editTextSetting) throws JSONException
    {
        if (isCreated || isPreparing)
        {
            Log.d("UnityNativeEditText","Native edit text is already created");
            return false;
        }

        Log.d("UnityNativeEditText",editTextSetting);
        // A missing key throws JSONException here, before isPreparing is set, so a later create
        // call is not blocked.
        JSONObject jsonObject = new JSONObject(editTextSetting);
        gameObjectName = jsonObject.getString("gameObjectName");
        int x = jsonObject.getInt("x");
        int y = jsonObject.getInt("y");
        int width = jsonObject.getInt("width");
        int height = jsonObject.getInt("height");
        int fontSize = jsonObject.getInt("fontSize");
        int characterLimit = jsonObject.getInt("characterLimit");
        int gravity = jsonObject.getInt("gravity");
        editMode = jsonObject.getInt("editMode");
        lineLimit = jsonObject.getInt("lineLimit");
        placeHolder = jsonObject.getString("placeHolder");
        String fontColor = jsonObject.getString("fontColor");
        String placeHolderColor = jsonObject.getString("placeHolderColor");
        String acceptChars = jsonObject.getString("acceptChars");
        backGroundColor = jsonObject.getString("backGroundColor");

        activity = UnityPlayer.currentActivity;
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputMethodManager == null)
        {
            isCreated = false;
            Log.e("UnityChatInputField", "failed to get input method manager");
            return false;
        }

        // Set before the layout is posted, so a second create call made before the build finishes
        // is rejected.
        isPreparing = true;

        rootView = activity.findViewById(android.R.id.content);
        currentLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams rootViewLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
                );

        currentLayout.setLayoutParams(rootViewLayoutParams);
        // The view is added on the UI thread because create may be called from Unity's thread. The
        // listener below is registered immediately and fires on the layout pass this addition
        // triggers.
        activity.runOnUiThread(() -> rootView.addView(currentLayout));
        ViewTreeObserver vto = rootView.getViewTreeObserver();

        // Builds the field inside the first global layout callback after registration; the
        // callback unregisters itself once the views are attached.
        vto.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        editTextRoot = new RelativeLayout(activity);
                        ScrollView scrollView = new ScrollView(activity);
                        scrollView.setBackgroundColor(Color.TRANSPARENT);
                        scrollView.setPadding(0,0,0,0);
                        scrollView.setFillViewport(true);
                        RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                        editTextRoot.addView(scrollView, scrollViewParams);
                        editText = new EditText(activity);
                        RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                        editText.setLayoutParams(editTextParams);
                        // disable the fullscreen extract UI
                        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                        editText.setBackground(null);
                        // Size is in raw pixels, so Unity must pass a pixel value rather than sp.
                        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
                        editText.setTextColor(Color.parseColor(fontColor));
                        editText.setGravity(gravity);
                        editText.setPadding(0,0,0,0);
                        // Restricts typed characters to those in acceptChars. getInputType returns
                        // TYPE_CLASS_TEXT so a text keyboard appears instead of
                        // DigitsKeyListener's numeric one. An empty string keeps the default key
                        // listener.
                        if(acceptChars != null && !acceptChars.isEmpty()) {
                            editText.setKeyListener(new DigitsKeyListener() {
                                @Override
                                protected char[] getAcceptedChars() {
                                    return acceptChars.toCharArray();
                                }

                                @Override
                                public int getInputType() {
                                    // Override the input type here
                                    return InputType.TYPE_CLASS_TEXT;
                                }
                            });
                        }

                        // The hint carries a background span over its full length so it matches
                        // the highlight drawn behind typed text.
                        SpannableString ss = new SpannableString(placeHolder);
                        BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(Color.parseColor(backGroundColor));
                        ss.setSpan(backgroundColorSpan, 0, placeHolder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        editText.setHintTextColor(Color.parseColor(placeHolderColor));
                        editText.setHint(ss);
                        // Single-line mode scrolls horizontally and turns the keyboard's action
                        // key into Done, keeping the no-extract-UI flag.
                        editText.setHorizontallyScrolling(editMode == 1);
                        if(editMode == 1) {
                            editText.setSingleLine();
                            // change done button
                            editText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                        }

                        setEditTextFilters(characterLimit, lineLimit);

                        // Size and position are pixels; the margins place the box relative to the
                        // full-screen currentLayout's top-left corner.
                        RelativeLayout.LayoutParams editTextRootParams = new RelativeLayout.LayoutParams(width, height);
                        editTextRootParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        editTextRootParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        editTextRootParams.leftMargin = x;
                        editTextRootParams.topMargin = y;

                        scrollView.addView(editText);
                        currentLayout.addView(editTextRoot, editTextRootParams);
                        // Without removal this callback would run on every layout pass and add
                        // another field each time.
                        vto.removeOnGlobalLayoutListener(this);

                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Also fires for text set from Unity through setText, so non-empty
                                // text moves focus to a focusable field.
                                if(s.length() > 0 && editText.isFocusable() && !editText.isFocused()) {
                                    editText.requestFocus();
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // The span is reapplied over the whole text after each change.
                                // Every change, including those from setText, sends the full text
                                // to "OnTextEdited".
                                BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(Color.parseColor(backGroundColor));
                                s.setSpan(backgroundColorSpan, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                UnityPlayer.UnitySendMessage(gameObjectName, "OnTextEdited", editText.getText().toString());
                            }
                        });

                        // Runs on every layout pass while visible and sends the current height.
                        // The threshold is 15% of the root height: with a root of 2000 it is 300.
                        // Going from 0 to 800 sends "OnKeyboardOpen"; going from 800 back to 0
                        // clears focus and sends "OnKeyboardClosed". Open and close events are
                        // sent only while editText holds focus.
                        keyboardListener = () ->
                        {
                            if (currentLayout.getVisibility() != View.VISIBLE) {
                                // While hidden, no height is sent and prevKeyboardHeight is left
                                // unchanged.
                                return;
                            }
                            int keyboardHeight = getKeypadHeight();
                            UnityPlayer.UnitySendMessage(gameObjectName, heightCallbackMethodName, String.valueOf(keyboardHeight));

                            if(activity.getWindow().getCurrentFocus() == editText ) {
                                if(prevKeyboardHeight > rootView.getHeight() * 0.15 && keyboardHeight < rootView.getHeight() * 0.15) {
                                    // keyboard closed
                                    editText.clearFocus();
                                    UnityPlayer.UnitySendMessage(gameObjectName, "OnKeyboardClosed", editText.getText().toString());
                                } else if(prevKeyboardHeight < rootView.getHeight() * 0.15 && keyboardHeight > rootView.getHeight() * 0.15) {
                                    // keyboard opened
                                    UnityPlayer.UnitySendMessage(gameObjectName, "OnKeyboardOpen", editText.getText().toString());
                                }
                            }

                            // Updated whether or not the field had focus, so the next pass
                            // compares against the latest height.
                            prevKeyboardHeight = keyboardHeight;
                        };
                        vto.addOnGlobalLayoutListener(keyboardListener);

                        // Set last so the setters' isCreated guards pass only once editText and
                        // editTextRoot exist.
                        isCreated = true;
                        isPreparing = false;
                        UnityPlayer.UnitySendMessage(gameObjectName, "OnCreated", "");
                    }
                }
        );
        Log.d("UnityNativeEditText","native edit text created");
        return true;
    }
    /**
     * Focuses the field, moves the cursor past the last character and asks for the keyboard with
     * SHOW_IMPLICIT.
     */
    public void focus()
    {
        activity.runOnUiThread(() -> {
            if (!isCreated)
            {
                return;
            }
            editText.requestFocus();
            int positionOfCursor = editText.getText().length();
            editText.setSelection(positionOfCursor);
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        });
    }
    /**
     * Unregisters the keyboard listener, hides the keyboard, removes the overlay and reports a
     * height of 0. Afterwards both flags are false, so create can build a new field.
     */
    public void dispose()
    {
        Log.d("UnityChatInputField", "chat input field disposed");
        activity.runOnUiThread(() ->
        {
            if (!isCreated) {
                return;
            }
            // Cleared before teardown so UI actions queued after this one return early.
            isCreated = false;
            ViewTreeObserver vto = rootView.getViewTreeObserver();

            if (keyboardListener != null) {
                vto.removeOnGlobalLayoutListener(keyboardListener);
                keyboardListener = null;
            }
            editText.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            rootView.removeView(currentLayout);
            UnityPlayer.UnitySendMessage(gameObjectName, heightCallbackMethodName, String.valueOf(0));
    });
    }
    /**
     * Rebuilds the filters with the lineLimit stored by create, truncating existing text if it is
     * longer than the new limit.
     */
    public void setCharacterLimit(int characterLimit)
    {
        activity.runOnUiThread(() ->
        {
            if(isCreated && editText != null) {
                setEditTextFilters(characterLimit, lineLimit);
            }
        });
    }
    public void setFontSize(int fontSize)
    {
        activity.runOnUiThread(() ->
        {
            if(isCreated && editText != null) {
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
            }
        });
    }
    public void setFontColor(String color)
    {
        activity.runOnUiThread(() ->
        {
            if(isCreated && editText != null) {
                editText.setTextColor(Color.parseColor(color));
            }
        });
    }
    /**
     * Stores the color before the guard, so the text watcher, which reads this field on each edit,
     * picks up a change made before the field finished building.
     */
    public void setBackGroundColor(String color)
    {
        activity.runOnUiThread(() ->
        {
            backGroundColor = color;
            if(!isCreated || editText == null)
            {
                return;
            }
            // The hint is a new SpannableString, so the background span must be rebuilt with the
            // new color.
            SpannableString ss = new SpannableString(placeHolder);
            BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(Color.parseColor(backGroundColor));
            ss.setSpan(backgroundColorSpan, 0, placeHolder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            editText.setHint(ss);

            BackgroundColorSpan backgroundSpan = new BackgroundColorSpan(Color.parseColor(backGroundColor));
            // Recolors text already present; later edits get the color from the text watcher.
            editText.getText().setSpan(backgroundSpan, 0, editText.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        });
    }
    /**
     * Setting text fires the watcher, which sends "OnTextEdited" and may move focus to the field.
     */
    public void setText(String text)
    {
        activity.runOnUiThread(() ->
        {
            if(isCreated && editText != null) {
                editText.setText(text);
            }
        });
    }
    public void setGravity(int gravity)
    {
        activity.runOnUiThread(() ->
        {
            if(isCreated && editText != null) {
                editText.setGravity(gravity);
            }
        });
    }
    /**
     * Clears focus and hides the keyboard but leaves the field visible.
     */
    public void unFocus()
    {
        activity.runOnUiThread(() ->
        {
            if (!isCreated)
            {
                return;
            }
            editText.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        });
    }
    /**
     * Parses the rectangle on the calling thread and checks isCreated again on the UI thread,
     * because dispose may run between the two checks.
     */
    public void updateRect(String rectInfo) throws JSONException
    {
        if (!isCreated)
        {
            return;
        }
        final JSONObject jsonObject = new JSONObject(rectInfo);
        final int x = jsonObject.getInt("x");
        final int y = jsonObject.getInt("y");
        final int width = jsonObject.getInt("width");
        final int height = jsonObject.getInt("height");

        activity.runOnUiThread(() ->
        {
            if (!isCreated)
            {
                return;
            }
            RelativeLayout.LayoutParams editTextRootParams = new RelativeLayout.LayoutParams(width, height);
            editTextRootParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            editTextRootParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            editTextRootParams.leftMargin = x;
            editTextRootParams.topMargin = y;
            // New layout params replace the old ones, using the same pixel margins from the
            // top-left as in create.
            editTextRoot.setLayoutParams(editTextRootParams);
        });
    }
    /**
     * Makes the overlay visible and reports 0; the keyboard listener resumes sending heights on
     * the next layout pass.
     */
    public void show() {
        activity.runOnUiThread(() ->
        {
            if(!isCreated)
            {
                return;
            }
            currentLayout.setVisibility(View.VISIBLE);
            UnityPlayer.UnitySendMessage(gameObjectName, heightCallbackMethodName, String.valueOf(0));
        });
    }
    /**
     * Hides the keyboard before setting GONE, which makes the keyboard listener return early until
     * show is called.
     */
    public void hide()
    {
        activity.runOnUiThread(() ->
        {
            if(!isCreated)
            {
                return;
            }
            editText.clearFocus();
            inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            currentLayout.setVisibility(View.GONE);
            UnityPlayer.UnitySendMessage(gameObjectName, heightCallbackMethodName, String.valueOf(0));
        });
    }
}
