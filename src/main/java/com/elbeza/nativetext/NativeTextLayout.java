/*
 * Wraps one TextView in a relative layout that adds itself to the given parent and takes the given
 * id. In fit mode the text's height wraps its content and updateLayout leaves the container's
 * height alone. Otherwise the text fills the container, and updateLayout sets its height. update
 * hides the text when "active" is false and otherwise applies the JSON through the static
 * updateText, which the handler also uses for its off-screen measuring views.
 */
package com.elbeza.nativetext;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class NativeTextLayout extends RelativeLayout {
    RelativeLayout parent;
    TextView text;
    boolean fit;

    public NativeTextLayout(Context context, RelativeLayout parent, int id, boolean isFit){
        super(context);
        this.parent = parent;
        this.fit = isFit;
        setId(id);
        text = new TextView(getContext());
        parent.addView(this);
        RelativeLayout.LayoutParams params = isFit ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(text, params);
    }

    public static void updateText(TextView view, JSONObject json, float systemFontScale) {
        try {
            view.setVisibility(View.VISIBLE);
            view.setText(json.getString("text"));
            // The size is taken in raw pixels, not scaled units.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)json.getDouble("font_size"));
            view.setTextColor(json.getInt("color"));
            view.setGravity(json.getInt("gravity"));
            view.setSingleLine(json.getBoolean("single_line"));
            // line_spacing is a multiplier of the normal line height, with no extra spacing added.
            view.setLineSpacing(0.0f, (float)json.getDouble("line_spacing"));
            view.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            view.setEllipsize(TextUtils.TruncateAt.END);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroy() {
        removeView(text);
        parent.removeView(this);
    }

    public void update(JSONObject json, float systemFontScale) {
        try {
            boolean active = json.getBoolean("active");
            if (!active) {
                // The view is hidden, not removed, and keeps its layout; the next active update
                // makes it visible again through updateText.
                text.setVisibility(View.INVISIBLE);
                return;
            }
            updateText(text, json, systemFontScale);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateLayout(int x, int y, int w, int h) {
        RelativeLayout.LayoutParams p = (LayoutParams) getLayoutParams();
        p.leftMargin = x;
        p.topMargin = y;
        p.width = w;
        // In fit mode the container keeps whatever height its layout params already had.
        if(!fit) {
            p.height = h;
        }
        setLayoutParams(p);
    }
}
