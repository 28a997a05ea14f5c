/*
 * Keeps rectangles keyed by integer id and cuts them out of the area where its children may draw.
 * setRect adds or reshapes a rectangle and removeRect drops one, and each change triggers a
 * redraw. dispatchDraw subtracts every stored rectangle from the canvas clip before the children
 * are drawn.
 */
package com.elbeza.nativetext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class ClipLayout extends RelativeLayout {
    boolean initialized = false;

    HashMap<Integer, Rect> clipRect = new HashMap<>();

    public ClipLayout(Context context) {
        super(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            ArrayList<Rect> rects = new ArrayList<>(clipRect.values());
            for (Rect rect: rects) {
                // Each rectangle is subtracted from the clip, so overlapping rectangles simply
                // merge into one hole.
                canvas.clipRect(rect, Region.Op.DIFFERENCE);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Runs in finally so the children are still drawn, unclipped or partly clipped, when
            // clipping throws.
            super.dispatchDraw(canvas);
        }
    }

    public void removeRect(int id) {
        if (!clipRect.containsKey(id)) {
            return;
        }
        clipRect.remove(id);
        invalidate();
    }

    public void setRect(int id, int x, int y, int width, int height) {
            Rect rect = clipRect.get(id);
            if (rect == null) {
                rect = new Rect();
                clipRect.put(id, rect);
            }
            // Width and height become right and bottom edges, e.g. x=10, width=30 gives left 10,
            // right 40.
            rect.set(x, y, x + width, y + height);
            invalidate();
    }

}
