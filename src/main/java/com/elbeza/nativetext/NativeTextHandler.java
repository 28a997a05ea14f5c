/*
 * Static bridge that keeps native Android text views and mask layouts over the activity content,
 * driven by JSON strings from the Unity player. init builds two off-screen measuring views and, on
 * the UI thread, adds a full-screen ClipLayout root. update parses three JSON arrays of removals,
 * layout changes and text changes and applies them in that order on the UI thread. Type codes are
 * 0 for a text, 1 for a mask that can parent texts and masks, and 2 for a rectangle cut out of the
 * root's drawing. getDisplaySize and createViewImage measure or render text with the off-screen
 * views.
 */
package com.elbeza.nativetext;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeTextHandler {

    /**
     * Texts and masks that exist, keyed by the ids from the JSON; clip rectangles live inside the
     * root ClipLayout instead.
     */
    private static final HashMap<Integer, NativeTextLayout> texts = new HashMap<>();
    private static final HashMap<Integer, MaskLayout> maskLayouts = new HashMap<>();

    /**
     * Pending work, replaced on each update and set to null once the UI pass has applied it.
     */
    private static JSONArray textArray;
    private static JSONArray layoutArray;
    private static JSONArray removeArray;

    private static Activity activity;
    private static ClipLayout viewLayout;
    private static ViewGroup group;
    private static TextView tempText;
    private static TextView tempImageText;
    private static float systemFontScale;
    /**
     * Non-null while a UI pass is queued or running, which makes further update calls skip
     * scheduling.
     */
    private static Runnable runnable;

    public static void init() {
        // group is set only by the UI-thread step below and cleared by destroy, so this returns
        // while a root exists.
        if (group != null) {
            return;
        }
        activity = UnityPlayer.currentActivity;
        tempText = new TextView(activity);
        // Color 0 is fully transparent ARGB.
        tempText.setTextColor(0);
        tempText.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tempImageText = new TextView(activity);
        tempImageText.setTextColor(0);
        tempImageText.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // View hierarchy changes must run on the UI thread; until this runs group stays null and
        // update does nothing.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // android.R.id.content is the activity's content frame, so the root overlays the
                // whole activity view.
                group = activity.findViewById(android.R.id.content);
                viewLayout = new ClipLayout(activity);
                group.addView(viewLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });

    }

    public static void destroy() {
        if (group == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the maps are cleared; removing the root detaches every text and mask with
                // it, and update stops until init runs again.
                texts.clear();
                maskLayouts.clear();
                viewLayout.removeAllViews();
                group.removeView(viewLayout);
                viewLayout = null;
                group = null;
            }
        });
    }

    /**
     * Only the newest JSON of each kind is kept; if a runnable is already queued, it applies
     * whatever arrays are present when it runs, so repeated calls between frames coalesce into one
     * UI pass. A call made while a pass runs waits for it to end, then schedules the next.
     */
    public static synchronized void update(String removeString, String viewsString, String textString) {
        if (group == null) return;
        // Arrays are parsed one by one, so if viewsString is invalid, removeArray is already
        // replaced while layoutArray and textArray keep their earlier pending values or null.
        try {
            removeArray = new JSONArray(removeString);
            layoutArray = new JSONArray(viewsString);
            textArray = new JSONArray(textString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (runnable != null) return;
        runnable = new Runnable() {
            @Override
            public void run() {
                // Same lock as the synchronized update, so no update can swap the arrays in the
                // middle of a pass.
                synchronized (NativeTextHandler.class) {
                    try {
                        // Removals go first, then layouts, then texts, because updateText skips
                        // ids that updateView has not created yet.
                        if (removeArray != null) {
                            for (int i = 0; i < removeArray.length(); i++) {
                                // Each element is a string holding a JSON object, so it is parsed
                                // a second time here.
                                removeView(new JSONObject(removeArray.getString(i)));
                            }
                            removeArray = null;
                        }
                        if (layoutArray != null) {
                            for (int i = 0; i < layoutArray.length(); i++) {
                                updateView(new JSONObject(layoutArray.getString(i)));
                            }
                            layoutArray = null;
                        }
                        if (textArray != null) {
                            // Read fresh on each text pass; the measuring methods use the value
                            // from the latest pass.
                            systemFontScale = activity.getResources().getConfiguration().fontScale;
                            for (int i = 0; i < textArray.length(); i++) {
                                updateText(new JSONObject(textArray.getString(i)));
                            }
                            textArray = null;
                        }
                    }catch (Exception e)  {
                        // An exception ends the pass; the array that failed and the ones after it
                        // are not cleared.
                        e.printStackTrace();
                    } finally {
                        // Clearing this lets the next update schedule a new pass.
                        runnable = null;
                    }
                }
            }
        };
        activity.runOnUiThread(runnable);
    }

    /**
     * An id with no matching object is ignored; destroying a mask also removes every view inside
     * it.
     */
    private static void removeView(JSONObject json) throws JSONException {
        int id = json.getInt("id");
        int type = json.getInt("type");

        if(type == 0) {
            if(!texts.containsKey(id)) return;
            texts.get(id).destroy();
            texts.remove(id);
        } else if(type == 1) {
            if(!maskLayouts.containsKey(id)) return;
            maskLayouts.get(id).destroy();
            maskLayouts.remove(id);
        } else if(type == 2) {
            viewLayout.removeRect(id);
        }
    }

    /**
     * Text data for an unknown id is dropped, so an object only shows text once a layout entry has
     * created it.
     */
    private static void updateText(JSONObject json) throws JSONException {
        int id = json.getInt("id");
        if (!texts.containsKey(id)) {
            return;
        }
        NativeTextLayout textObject = texts.get(id);
        textObject.update(json, systemFontScale);
    }

    /**
     * x and y arrive relative to the root and are turned into margins inside the parent; e.g. a
     * mask with margins 100,50 under the root and a text at 130,60 inside it gets margins 30,10.
     */
    private static void updateView(JSONObject json) throws JSONException {
        int id = json.getInt("id");
        int parentId = json.getInt("parentId");
        int type = json.getInt("type");
        int x = json.getInt("x");
        int y = json.getInt("y");
        int w = json.getInt("w");
        int h = json.getInt("h");
        boolean isFit = json.getBoolean("fit");

        if(type == 2) {
            viewLayout.setRect(id, x, y, w, h);
        } else if(type == 0) {
            NativeTextLayout container = texts.get(id);
            if (container == null) {
                // parentId and fit are read only here; later entries for the same id cannot move
                // it to another parent or change fit mode.
                container = new NativeTextLayout(activity, getParent(parentId), id, isFit);
                texts.put(id, container);
            }
            // The constructor has already attached the container, so its parent chain can be
            // walked.
            Point p = getParentPosition(container);
            container.updateLayout(x - p.x, y - p.y, w, h);
        } else if(type == 1) {
            MaskLayout mask = maskLayouts.get(id);
            if (mask == null) {
                mask = new MaskLayout(activity, getParent(parentId));
                // The view id is set to the mask id, just as NativeTextLayout does for texts.
                mask.setId(id);
                maskLayouts.put(id, mask);
            }
            Point p = getParentPosition(mask);
            mask.updateLayout(x - p.x, y - p.y, w, h);
        }
    }

    private static RelativeLayout getParent(int id) {
        // An id of 0 or one that names no mask falls back to the root.
        if(id == 0 || !maskLayouts.containsKey(id)) {
            return viewLayout;
        } else {
            return maskLayouts.get(id);
        }
    }

    // Sums the margins of all enclosing layouts up to the root clip layout.
    private static Point getParentPosition(RelativeLayout view) {
        Point point = new Point(0, 0);
        try {
            ViewParent v = view.getParent();
            // For a direct child of the root the loop never runs and (0,0) is returned; if the
            // chain never reaches the root, the exception is printed and the sum so far is
            // returned.
            while (v != viewLayout) {
                RelativeLayout r = (RelativeLayout) v;
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) r.getLayoutParams();
                point.x += p.leftMargin;
                point.y += p.topMargin;
                v = r.getParent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return point;
    }

    /**
     * Measures the text within the given bounds and returns its size as JSON, e.g.
     * {"x":120,"y":40}; any failure gives zeros.
     */
    public static String getDisplaySize(String json, float width, float height) {
        try {
            JSONObject tags = new JSONObject(json);
            NativeTextLayout.updateText(tempText, tags, systemFontScale);
            // Overrides the JSON color with transparent, since this view is only measured.
            tempText.setTextColor(0);
            // AT_MOST lets the text be smaller than the bounds, which are truncated to whole
            // pixels.
            tempText.measure(View.MeasureSpec.makeMeasureSpec((int) width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec((int) height, View.MeasureSpec.AT_MOST));
            // Undoes the VISIBLE set by updateText.
            tempText.setVisibility(View.INVISIBLE);
            int x = tempText.getMeasuredWidth();
            int y = tempText.getMeasuredHeight();
            return String.format("{\"x\":%d,\"y\":%d}", x, y);
        } catch (Exception e) {
            e.printStackTrace();
            return "{\"x\":0,\"y\":0}";
        }
    }

    /**
     * Renders the text to a compressed image at its measured size, or returns null when that size
     * is empty or any step fails.
     */
    public static byte[] createViewImage(String json, float width, float height, int quality) {
        try {
            JSONObject tag = new JSONObject(json);
            NativeTextLayout.updateText(tempImageText, tag, systemFontScale);
            // backgroundColor is required; without it the call throws and returns null.
            tempImageText.setBackgroundColor(tag.getInt("backgroundColor"));

            tempImageText.measure(View.MeasureSpec.makeMeasureSpec((int) width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec((int) height, View.MeasureSpec.AT_MOST));
            int x = tempImageText.getMeasuredWidth();
            int y = tempImageText.getMeasuredHeight();

            if (x > 0 && y > 0) {
                // The view is never attached, so it needs explicit bounds before draw can paint
                // it.
                tempImageText.layout(0, 0, x, y);
                Bitmap b = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                tempImageText.layout(tempImageText.getLeft(), tempImageText.getTop(), tempImageText.getRight(), tempImageText.getBottom());
                tempImageText.draw(c);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // A negative quality selects PNG output instead of JPEG.
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                if (quality < 0) {
                    format = Bitmap.CompressFormat.PNG;
                    // PNG is lossless and ignores the quality value.
                    quality = 0;
                }
                b.compress(format, quality, stream);
                byte[] result = stream.toByteArray();
                stream.reset();
                stream.close();
                // Frees the bitmap's pixels once the bytes have been copied out.
                b.recycle();

                tempImageText.setVisibility(View.INVISIBLE);
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
