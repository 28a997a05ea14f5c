/*
 * A relative layout that adds itself to the given parent on construction. updateLayout places and
 * sizes it through margins and layout params, and destroy detaches it and its children.
 */
package com.elbeza.nativetext;

import android.content.Context;
import android.widget.RelativeLayout;

public class MaskLayout  extends RelativeLayout {
    RelativeLayout parent;

    public MaskLayout(Context context, RelativeLayout parent){
        super(context);
        this.parent = parent;
        parent.addView(this);
    }

    public void destroy() {
        removeAllViews();
        parent.removeView(this);
    }

    public void updateLayout(int x, int y, int w, int h) {
        RelativeLayout.LayoutParams param = (LayoutParams) getLayoutParams();
        param.leftMargin = x;
        param.topMargin = y;
        param.width = w;
        param.height = h;
        setLayoutParams(param);
    }
}
