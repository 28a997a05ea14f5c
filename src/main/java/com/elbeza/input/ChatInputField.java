/*
 * Builds a native chat input bar over a Unity activity's content view and reports back to a Unity
 * game object through UnityPlayer.UnitySendMessage. create adds a full-screen RelativeLayout, then
 * on the first global layout pass builds the footer, an optional thumbnail or plus button, the
 * stamp button, the rounded text box and the right-hand button, and swaps in a listener that
 * measures the keyboard on every later layout pass. adjustKeypad uses that measurement to lift the
 * footer above the keyboard, change margins and the right button's mode, and report the new
 * height. Plus, stamp and thumbnail bitmaps from setImage are read only when the views are built,
 * while the right button's four bitmaps are read on every mode change.
 */
package com.elbeza.input;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.unity3d.player.UnityPlayer;

/**
 * Holds a single input bar; the isCreated flag makes a second create fail until dispose has run.
 */
public class ChatInputField {
    //----------------------------------------------------------
    // Inner Classes: Overriding LayoutParams
    //----------------------------------------------------------
    class AspectRatioLayoutParams extends RelativeLayout.LayoutParams {
        /**
         * Width divided by height, used to derive one dimension from the other.
         */
        private float aspectRatio;

        public AspectRatioLayoutParams(int w, int h, float aspectRatio) {
            super(w, h);
            this.aspectRatio = aspectRatio;
        }

        /**
         * Android calls this only when params are inflated from XML attributes, not from the int
         * constructor used in createThumbIcon, so the 90 by 90 given there is used as is.
         */
        @Override
        protected void setBaseAttributes(TypedArray a,
                                         int widthAttr, int heightAttr) {
            // With ratio 1.5, a width of 300 gives height 200; with ratio 1, a height of 90 gives
            // width 90.
            if (a.hasValue(widthAttr)) {
                width = a.getLayoutDimension(widthAttr, "layout_width");
                height = (int) (width / aspectRatio);
            } else if (a.hasValue(heightAttr)) {
                height = a.getLayoutDimension(heightAttr, "layout_height");
                width = (int) (height * aspectRatio);
            }
        }
    }

    //----------------------------------------------------------
    // Inner Classes: Custom button with scaling effect when pressed
    //----------------------------------------------------------
    public class CustomButton extends ImageButton {
        public CustomButton(Context context) {
            super(context);
        }

        /**
         * Pressing shrinks the button to 90% about its centre over 150 ms, and releasing grows it
         * back; setFillAfter keeps the shrunken size while the finger stays down.
         */
        @Override
        public void setPressed(boolean pressed) {
            ScaleAnimation scaleAnimation;
            if (pressed) {
                scaleAnimation = new ScaleAnimation(1f, 0.9f, 1f, 0.9f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            } else {
                scaleAnimation = new ScaleAnimation(0.9f, 1f, 0.9f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            }
            scaleAnimation.setDuration(150);
            scaleAnimation.setRepeatCount(0);
            scaleAnimation.setFillAfter(true);
            startAnimation(scaleAnimation);
            super.setPressed(pressed);
        }
    }

    /**
     * Plain white rectangle that fills its bounds, used as the footer's background.
     */
    public class ColoredRectangleView extends View {

        private Paint paint;

        public ColoredRectangleView(Context context) {
            super(context);
            paint = new Paint();
            paint.setColor(Color.WHITE);

        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }

    //----------------------------------------------------------
    // Inner Enums
    //----------------------------------------------------------
    enum RightButtonMode {
        /**
         * On click, SEND sends the text and VOICE and VOICE_DISABLE each send their own message,
         * while SEND_DISABLE does nothing.
         */
        SEND, SEND_DISABLE, VOICE, VOICE_DISABLE
    }

    //----------------------------------------------------------
    // Member Variables
    //----------------------------------------------------------
    private boolean isCreated = false;
    /**
     * Pixel height below the visible window frame, -1 until the keyboard listener first measures
     * it.
     */
    private int currentKeyboardHeight = -1;
    /**
     * Extra left margin the input box gets while the keyboard is closed; set to 0 at build, then
     * 90 once a thumbnail or plus button takes the bottom-left corner.
     */
    private int leftInputFieldMarginDelta = 90;
    /**
     * boxMode from create; values 0 and 2 change what a VOICE request turns into in
     * changeRightButtonState.
     */
    private int editMode;
    /**
     * Safe-area inset in pixels, truncated from a float, e.g. 59.7 becomes 59; added to the footer
     * height and to every button's bottom margin.
     */
    private int safeAreaBottomHeight;
    private String gameObjectName;
    private String sendCallbackMethodName;
    private String heightCallbackMethodName;
    private Activity activity;
    private InputMethodManager inputMethodManager;
    private ViewGroup rootView;
    private RelativeLayout currentLayout;
    private EditText editText;
    private RelativeLayout inputLayout;
    private RelativeLayout footerLayout;
    private CustomButton rightButton;
    private ImageView thumbImageView;
    private Bitmap sendImage;
    private Bitmap voiceImage;
    private Bitmap sendDisableImage;
    private Bitmap voiceDisableImage;
    private Bitmap plusImage;
    private Bitmap stampImage;
    private Bitmap thumbImage;

    /**
     * Pixel sizes: textHeight is the one-line input box, footerHeight is the footer without the
     * safe area, and maxLines caps how far both grow.
     */
    private final int textHeight = 105;
    private final int footerHeight = 150;
    private final int maxLines = 3;
    
    /**
     * Registered once the UI is built and removed in dispose.
     */
    ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    /**
     * Read by the right button's click handler to decide what a tap does.
     */
    private RightButtonMode rightButtonMode = RightButtonMode.VOICE;

    //----------------------------------------------------------
    // Member Methods
    //----------------------------------------------------------
    private void changeRightButtonState(RightButtonMode mode) {
        // A VOICE request becomes SEND_DISABLE when editMode is 0 and VOICE_DISABLE when it is 2;
        // other requests pass through unchanged. For example, with boxMode 0, closed keyboard and
        // empty text, adjustKeypad asks for VOICE and gets SEND_DISABLE.
        if (mode == RightButtonMode.VOICE && editMode == 0) {
            mode = RightButtonMode.SEND_DISABLE;
        } else if (mode == RightButtonMode.VOICE && editMode == 2) {
            mode = RightButtonMode.VOICE_DISABLE;
        }

        rightButtonMode = mode;

        Bitmap image = null;

        switch (mode) {
            case SEND:
                image = sendImage;
                break;
            case VOICE:
                image = voiceImage;
                break;
            case SEND_DISABLE:
                image = sendDisableImage;
                break;
            case VOICE_DISABLE:
                image = voiceDisableImage;
                break;
            default:
                return;
        }

        // If setImage never supplied the bitmap for this mode, image is null here.
        rightButton.setImageBitmap(image);
    }

    /**
     * Treats the keyboard as open when its measured height exceeds 15% of the root height: for a
     * 2000 px root the threshold is 300 px, so an 800 px keyboard counts as open and 0 counts as
     * closed.
     */
    private void adjustKeypad() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) footerLayout.getLayoutParams();
        RelativeLayout.LayoutParams inputLayoutParam = (RelativeLayout.LayoutParams) inputLayout.getLayoutParams();

        if (currentKeyboardHeight > rootView.getHeight() * 0.15) {
            changeRightButtonState(editText.getText().length() > 0 ? RightButtonMode.SEND : RightButtonMode.SEND_DISABLE);
            params.bottomMargin = currentKeyboardHeight - safeAreaBottomHeight;
            inputLayoutParam.leftMargin = 40;
            inputLayoutParam.rightMargin = 120;

            if (thumbImageView != null) {
                thumbImageView.setVisibility(View.INVISIBLE);
            }
            UnityPlayer.UnitySendMessage(gameObjectName, heightCallbackMethodName, String.valueOf(footerLayout.getLayoutParams().height - safeAreaBottomHeight + currentKeyboardHeight));
            editText.requestFocus();
        } else {
            // Closed keyboard: the footer drops back to the bottom, and the left margin again
            // clears the thumbnail or plus button (130 px when the delta is 90).
            changeRightButtonState(editText.getText().length() > 0 ? RightButtonMode.SEND : RightButtonMode.VOICE);
            params.bottomMargin = 0;
            inputLayoutParam.leftMargin = leftInputFieldMarginDelta + 40;
            inputLayoutParam.rightMargin = 210;
            editText.clearFocus();

            if (thumbImageView != null) {
                thumbImageView.setVisibility(View.VISIBLE);
            }
            UnityPlayer.UnitySendMessage(gameObjectName, heightCallbackMethodName, String.valueOf(footerLayout.getLayoutParams().height));
        }

        // The params are mutated in place; setting them back requests a layout so the new margins
        // apply.
        footerLayout.setLayoutParams(params);
        inputLayout.setLayoutParams(inputLayoutParam);
    }

    /**
     * Grows the input box and footer by one line height for each line past the first, up to
     * maxLines. With a 45 px line height and 3 lines, the box is 105 + 90 = 195 and the footer is
     * 150 + safe area + 90; 5 lines still count as 3 and the ScrollView scrolls the rest. The
     * footer params are changed in place and picked up because requestLayout travels up through
     * the parents.
     */
    private void adjustTextEditHeight() {
        EditText textEdit = editText;

        // max with 1 covers a line count of 0 before the text has been laid out.
        int maxLineCount = Math.max(1, Math.min(textEdit.getLineCount(), maxLines));

        ViewGroup.LayoutParams inputParams = inputLayout.getLayoutParams();
        inputParams.height = textHeight + (textEdit.getLineHeight() * (maxLineCount - 1));

        ViewGroup.LayoutParams footerParams = footerLayout.getLayoutParams();
        footerParams.height = footerHeight + safeAreaBottomHeight + ((maxLineCount - 1) * textEdit.getLineHeight());

        inputLayout.requestLayout();
    }

    /**
     * Builds the rounded input box inside a ScrollView, adds the stamp button to the footer, and
     * wires the text watcher that drives the right button and height updates.
     */
    private void createEditText(int maxTextCount) {
        inputLayout = new RelativeLayout(activity);

        // Eight values, an x and y radius of 50 px for each of the four corners.
        float[] cornerRadii = {50, 50, 50, 50, 50, 50, 50, 50};
        RoundRectShape roundRectShape = new RoundRectShape(cornerRadii, null, null);
        ShapeDrawable inputBackground = new ShapeDrawable(roundRectShape);
        inputBackground.getPaint().setColor(Color.parseColor("#ECEDF1"));

        // Added before the ScrollView, so the grey rounded shape is drawn behind the text.
        ImageView view = new ImageView(activity);
        view.setBackground(inputBackground);
        inputLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The stamp button goes into the footer, not the input box, so it keeps its place when the
        // box grows.
        ImageButton button = new CustomButton(activity);
        button.setImageBitmap(stampImage);
        button.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 100);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.rightMargin = 100;
        lp.bottomMargin = safeAreaBottomHeight + 25;
        footerLayout.addView(button, lp);

        button.setOnClickListener(v -> UnityPlayer.UnitySendMessage(gameObjectName, "OnStampSelected", ""));

        // Lets text beyond the box's fixed height scroll inside it.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        scrollView.setPadding(20, 0, 20, 0);
        scrollView.setFillViewport(true);
        RelativeLayout.LayoutParams scrollViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        inputLayout.addView(scrollView, scrollViewParams);

        editText = new EditText(activity);
        editText.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Stops the keyboard from replacing the screen with its full-screen extract editor, which
        // would hide this bar.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setBackground(null);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 38);
        editText.setPadding(20, 0, 20, 0);
        editText.setHint("Aa");

        // Caps the text at maxTextCount characters, including text set through setText.
        InputFilter[] filterArray = {new InputFilter.LengthFilter(maxTextCount)};
        editText.setFilters(filterArray);

        // currentLayout has a measured width here because this runs inside a global layout
        // callback. The left margin is overwritten by adjustKeypad on the first keyboard pass.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(currentLayout.getWidth(), textHeight);

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.topMargin = 25;
        layoutParams.leftMargin = 130;
        layoutParams.rightMargin = 210;

        scrollView.addView(editText);
        footerLayout.addView(inputLayout, layoutParams);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // Picks SEND or SEND_DISABLE from the text alone, whatever the keyboard state.
                changeRightButtonState(cs.length() > 0 ? RightButtonMode.SEND : RightButtonMode.SEND_DISABLE);

                // Text set from Unity while the field is unfocused pulls focus to it.
                if (cs.length() > 0 && editText.isFocusable() && !editText.isFocused()) {
                    editText.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Reports the full text on every change, including the empty string after a send
                // clears the box.
                adjustTextEditHeight();
                UnityPlayer.UnitySendMessage(gameObjectName, "OnTextEdited", editText.getText().toString());
            }
        });
    }

    /**
     * Footer spans the width at the bottom, e.g. 150 + 60 = 210 px tall; the white rectangle is
     * added first so later children draw over it.
     */
    private void createFooterRect() {
        footerLayout = new RelativeLayout(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,  // Width
                footerHeight + safeAreaBottomHeight
        );

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        currentLayout.addView(footerLayout, params);

        ColoredRectangleView rect = new ColoredRectangleView(activity);

        RelativeLayout.LayoutParams rectParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,  // Width
                ViewGroup.LayoutParams.MATCH_PARENT   // Height
        );

        footerLayout.addView(rect, rectParams);
    }
    
    /**
     * Plus button in the bottom-left corner; create adds it only when there is no thumbnail, since
     * both use that spot.
     */
    private void createPlusMenu() {
        ImageButton button = new CustomButton(activity);
        button.setImageBitmap(plusImage);
        button.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 100);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.leftMargin = 20;
        lp.bottomMargin = safeAreaBottomHeight + 25;
        footerLayout.addView(button, lp);

        leftInputFieldMarginDelta = 90;

        button.setOnClickListener(v -> UnityPlayer.UnitySendMessage(gameObjectName, "OnPlusSelected", ""));
    }

    /**
     * Right-hand button whose tap is decided by rightButtonMode at click time.
     */
    private void createSendButton() {
        CustomButton button = new CustomButton(activity);
        button.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 100);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.rightMargin = 25;
        lp.bottomMargin = safeAreaBottomHeight + 25;
        footerLayout.addView(button, lp);

        button.setOnClickListener(v -> {
            String methodName;
            switch (rightButtonMode) {
                case SEND:
                    // OnSend goes out before setText("") fires the watcher, so Unity receives the
                    // message before the empty OnTextEdited; adjustKeypad then picks the mode from
                    // the keyboard state.
                    String sendingMessage = editText.getText().toString();
                    UnityPlayer.UnitySendMessage(gameObjectName, sendCallbackMethodName, sendingMessage);
                    editText.setText("");
                    adjustKeypad();
                    return;
                case VOICE:
                    methodName = "OnVoiceSelected";
                    break;
                case VOICE_DISABLE:
                    methodName = "OnDisabledVoiceSelected";
                    break;
                default:
                    return;
            }

            UnityPlayer.UnitySendMessage(gameObjectName, methodName, "");
        });

        // Must be assigned before changeRightButtonState, which sets the image on rightButton.
        rightButton = button;
        // Initial VOICE request, mapped through editMode.
        changeRightButtonState(RightButtonMode.VOICE);
    }

    /**
     * Circular thumbnail in the bottom-left corner; adjustKeypad hides it while the keyboard is
     * open.
     */
    private void createThumbIcon() {
        if (thumbImage == null) return;
        
        thumbImageView = new ImageView(activity);
        thumbImageView.setImageBitmap(getRoundedBitmap(thumbImage));
        
        RelativeLayout.LayoutParams layoutParams = new AspectRatioLayoutParams(90, 90, 1);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.leftMargin = 20;
        layoutParams.bottomMargin = safeAreaBottomHeight + 30;
        footerLayout.addView(thumbImageView, layoutParams);
        leftInputFieldMarginDelta = 90;
    }

    /**
     * Root height minus the bottom of the visible frame: root 2000 with frame bottom 1200 gives
     * 800. Anything below the frame counts, so adjustKeypad treats it as a keyboard only above its
     * 15% threshold.
     */
    private int getKeypadHeight() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        return rootView.getHeight() - r.bottom;
    }

    /**
     * The bitmap is scaled, not cropped, to a square of its shorter side, so 200x100 is squashed
     * to 100x100. It is then painted as a circle of radius half the side through a BitmapShader;
     * the corners stay transparent because a new ARGB_8888 bitmap starts clear.
     */
    private Bitmap getRoundedBitmap(Bitmap inputBitmap) {
        // Clamp to square
        int squareSize = Math.min(inputBitmap.getWidth(), inputBitmap.getHeight());
        inputBitmap = Bitmap.createScaledBitmap(inputBitmap, squareSize, squareSize, false);

        // Create a mutable bitmap with rounded corners
        Bitmap roundedBitmap = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundedBitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(inputBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        float cornerRadius = squareSize / 2.0f;
        RectF rect = new RectF(0, 0, squareSize, squareSize);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        return roundedBitmap;
    }

    /**
     * Empty, so setImage can be called before create.
     */
    public ChatInputField() {
    }

    /**
     * Returns false if already created or if no input method manager is available; otherwise
     * returns true at once while the UI is still built later on a layout pass, with OnCreated sent
     * when that finishes.
     */
    public boolean create(String gameObjectName, float safeAreaBottomHeight, int maxTextCount, int boxMode, boolean isPlusMenu) {
        if (isCreated) {
            Log.d("UnityChatInputField", "Chat input field is already created");
            return false;
        }
        isCreated = true;
        editMode = boxMode;
        this.gameObjectName = gameObjectName;
        sendCallbackMethodName = "OnSend";
        heightCallbackMethodName = "OnHeightChanged";
        this.safeAreaBottomHeight = (int) safeAreaBottomHeight;

        //------------------------------------------------------
        // Get activity and important objects
        //------------------------------------------------------
        activity = UnityPlayer.currentActivity;
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) {
            isCreated = false;
            Log.e("UnityChatInputField", "failed to get input method manager");
            return false;
        }
        // The activity's content view, which receives the overlay layout.
        rootView = activity.findViewById(android.R.id.content);

        //------------------------------------------------------
        // Create current layout
        //------------------------------------------------------
        currentLayout = new RelativeLayout(activity);
        currentLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Posted to the UI thread; the listener below runs on the layout pass that follows.
        activity.runOnUiThread(() -> rootView.addView(currentLayout));

        //------------------------------------------------------
        // Create UI
        //------------------------------------------------------
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        // Order matters here: the footer comes first because the other builders add into it, and
        // the keyboard listener is registered only after every view it touches exists.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                createFooterRect();
                // Reset before the optional corner views, which set it back to 90.
                leftInputFieldMarginDelta = 0;

                if (thumbImage != null) {
                    createThumbIcon();
                }

                if (thumbImage == null && isPlusMenu) {
                    createPlusMenu();
                }

                createEditText(maxTextCount);
                createSendButton();

                UnityPlayer.UnitySendMessage(gameObjectName, heightCallbackMethodName, String.valueOf(footerLayout.getLayoutParams().height));

                // Remove this one-shot creation listener
                viewTreeObserver.removeOnGlobalLayoutListener(this);

                // Keyboard register
                keyboardListener = () -> {
                    if (currentLayout.getVisibility() != View.VISIBLE) return;

                    currentKeyboardHeight = getKeypadHeight();

                    adjustKeypad();
                };

                viewTreeObserver.addOnGlobalLayoutListener(keyboardListener);

                // After creation
                UnityPlayer.UnitySendMessage(gameObjectName, "OnCreated", "");
            }
        });

        Log.d("UnityChatInputField", "chat input field created");
        return true;
    }

    /**
     * With the keyboard active, clears focus, hides the keyboard and keeps reporting footer plus
     * keyboard height on each layout pass until the keyboard is gone, then removes the layout and
     * reports 0. Otherwise it removes the layout and reports 0 at once. Resetting isCreated lets
     * create run again.
     */
    public void dispose() {
        Log.d("UnityChatInputField", "chat input field disposed");
        activity.runOnUiThread(() -> {
            if (!isCreated) return;
            isCreated = false;

            ViewTreeObserver observer = rootView.getViewTreeObserver();
            if (keyboardListener != null) {
                observer.removeOnGlobalLayoutListener(keyboardListener);
                keyboardListener = null;
            }

            // True when editText is the view the input method is serving.
            if (inputMethodManager.isActive(editText)) {
                editText.clearFocus();
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int keypadHeight = getKeypadHeight();

                        if (keypadHeight <= 0) {
                            rootView.removeView(currentLayout);
                            // Remove this listener after execution
                            observer.removeOnGlobalLayoutListener(this);
                            UnityPlayer.UnitySendMessage(gameObjectName, heightCallbackMethodName, String.valueOf(0));
                        } else {
                            UnityPlayer.UnitySendMessage(gameObjectName, heightCallbackMethodName, String.valueOf(footerLayout.getLayoutParams().height + keypadHeight));
                        }
                    }
                });
                // Hide the keyboard if it's visible
                inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            } else {
                rootView.removeView(currentLayout);
                UnityPlayer.UnitySendMessage(gameObjectName, heightCallbackMethodName, String.valueOf(0));
            }
        });
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard; once it appears the keyboard listener lifts the footer.
     */
    public void focus() {
        activity.runOnUiThread(() -> {
            if (!isCreated) return;

            editText.requestFocus();
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Leaves the views in place, so show can bring them back without rebuilding.
     */
    public void hide() {
        activity.runOnUiThread(() -> {
            if (!isCreated) return;

            // Clear focus from EditText
            editText.clearFocus();

            // Hide the keyboard if it's visible
            inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

            // Hide the input field and footer
            currentLayout.setVisibility(View.GONE);

            // Notify Unity of the height change
            UnityPlayer.UnitySendMessage(gameObjectName, heightCallbackMethodName, String.valueOf(0));
        });
    }

    /**
     * Decodes the bytes and stores them under the label; unknown labels are ignored, and bytes
     * that fail to decode store null.
     */
    public void setImage(String label, byte[] byteArray) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        switch (label) {
            case "send":
                this.sendImage = bitmap;
                break;
            case "voice":
                this.voiceImage = bitmap;
                break;
            case "send-disable":
                this.sendDisableImage = bitmap;
                break;
            case "voice-disable":
                this.voiceDisableImage = bitmap;
                break;
            case "plus":
                this.plusImage = bitmap;
                break;
            case "stamp":
                this.stampImage = bitmap;
                break;
            case "thumbnail":
                this.thumbImage = bitmap;
            default:
                break;
        }
    }

    /**
     * Runs the text watcher, so it also updates the right button, resizes the box and sends
     * OnTextEdited.
     */
    public void setText(String text) {
        activity.runOnUiThread(() -> {
            if (!isCreated) return;
            if (editText != null) {
                editText.setText(text);
            }
        });
    }

    /**
     * Reports only the footer height; the keyboard listener adds the keyboard height on the next
     * layout pass if the keyboard is open.
     */
    public void show() {
        activity.runOnUiThread(() -> {
            if (!isCreated) return;
            currentLayout.setVisibility(View.VISIBLE);
            UnityPlayer.UnitySendMessage(gameObjectName, heightCallbackMethodName, String.valueOf(footerLayout.getLayoutParams().height));
        });
    }

    /**
     * Closing the keyboard triggers the listener's closed branch, which moves the footer back down
     * and restores the margins.
     */
    public void unFocus() {
        activity.runOnUiThread(() -> {
            if (!isCreated) return;

            editText.clearFocus();
            // Hide the keyboard if it's visible
            inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        });
    }
}
