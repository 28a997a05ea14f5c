/*
 * Tests drive NativeTextHandler under Robolectric through its static init, update and destroy
 * calls, then inspect the views it hangs on the activity's content view. The helpers build JSON
 * records for views, texts and removals. The update helper joins each array into one list string
 * before handing all three to the handler. Each test gets a fresh GameHost and a fresh init, and
 * teardown destroys the handler before closing the host. The checks cover where masks, labels and
 * clip rectangles land, how styles are applied, and the measured size and encoded image outputs.
 */
package com.elbeza.nativetext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elbeza.GameHost;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeTextHandlerTest {
    /**
     * JSON members without braces, so callers can wrap or extend them. -65536 is 0xFFFF0000,
     * opaque red, which matches Color.RED. 17 is Gravity.CENTER (16 for vertical centre plus 1 for
     * horizontal centre), and single_line shows up as one max line.
     */
    private static final String STYLE = "\"text\":\"Hello\",\"font_size\":32,\"color\":-65536,\"gravity\":17,"
            + "\"single_line\":true,\"line_spacing\":1.5";
    private GameHost game;

    @Before
    public void setUp() {
        game = new GameHost();
        // The host must exist before init, because the overlay is looked up under the host
        // activity's content view.
        NativeTextHandler.init();
    }

    @After
    public void tearDown() {
        // The handler is destroyed while the host activity still exists, so the overlay can be
        // detached from it.
        NativeTextHandler.destroy();
        game.close();
    }

    /**
     * In these tests type 1 yields a MaskLayout, type 0 a NativeTextLayout and type 2 an entry in
     * the overlay's clipRect map. A parentId of 0 places the view directly on the overlay.
     */
    private static String view(int id, int parentId, int type, int x, int y, int w, int h, boolean fit) {
        return String.format("{\"id\":%d,\"parentId\":%d,\"type\":%d,\"x\":%d,\"y\":%d,\"w\":%d,\"h\":%d,\"fit\":%b}",
                id, parentId, type, x, y, w, h, fit);
    }

    private static String text(int id, boolean active) {
        return "{\"id\":" + id + ",\"active\":" + active + "," + STYLE + "}";
    }

    /**
     * A single removal record. Removal matches on both id and type, as the remove test shows.
     */
    private static String[] ids(int id, int type) {
        return new String[] {"{\"id\":" + id + ",\"type\":" + type + "}"};
    }

    /**
     * Arrays.toString gives "[a, b]" for two records and "[]" for an empty array, so each argument
     * reads as a JSON array.
     */
    private static void update(String[] remove, String[] views, String[] texts) {
        NativeTextHandler.update(Arrays.toString(remove), Arrays.toString(views), Arrays.toString(texts));
    }

    /**
     * Returns the first ClipLayout child of the content view, or null once destroy has taken it
     * away.
     */
    private ClipLayout overlay() {
        ViewGroup content = game.activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ClipLayout) {
                return (ClipLayout) content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Position is read from the left and top margins, and size from the layout params' width and
     * height.
     */
    private static void assertBox(View view, int x, int y, int w, int h) {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertArrayEquals(new int[] {x, y, w, h}, new int[] {p.leftMargin, p.topMargin, p.width, p.height});
    }

    @Test
    public void updatePlacesTextInMaskAndCutsClipRectangle() throws Exception {
        // Label 2 sits at absolute (100,60) inside mask 1 at (30,40), so it is placed at (70,20).
        // Clip 3 at (10,20) sized 50x60 becomes Rect(10,20,60,80).
        update(new String[0],
                new String[] {view(1, 0, 1, 30, 40, 400, 200, false), view(2, 1, 0, 100, 60, 300, 80, false),
                        view(3, 0, 2, 10, 20, 50, 60, false)},
                new String[] {text(2, true)});

        ClipLayout overlay = overlay();
        MaskLayout mask = overlay.findViewById(1);
        NativeTextLayout label = overlay.findViewById(2);
        assertSame(overlay, mask.getParent());
        assertSame(mask, label.getParent());
        assertBox(mask, 30, 40, 400, 200);
        assertBox(label, 70, 20, 300, 80);
        assertEquals("Hello", label.text.getText().toString());
        assertEquals(32f, label.text.getTextSize(), 0f);
        assertEquals(Color.RED, label.text.getCurrentTextColor());
        assertEquals(Gravity.CENTER, label.text.getGravity());
        assertEquals(1, label.text.getMaxLines());
        assertEquals(1.5f, label.text.getLineSpacingMultiplier(), 0f);
        assertEquals(new Rect(10, 20, 60, 80), overlay.clipRect.get(3));

        // An update from the game's thread during a pass is applied by the next pass.
        Thread engine = new Thread(() -> update(ids(3, 2), new String[0], new String[0]));
        // Removing mask 1 fires this listener while the handler's pass is still running. The
        // listener starts the second thread and waits at most 200 ms, so the pass continues even
        // if that thread's call has not returned.
        overlay.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                engine.start();
                try {
                    engine.join(200);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        // Removing mask 1 takes label 2 with it and triggers the listener above.
        update(ids(1, 1), new String[0], new String[0]);
        engine.join();
        // The clip removal queued from the other thread is expected only after this next frame.
        game.frame();
        assertTrue(overlay.clipRect.isEmpty());
    }

    @Test
    public void layoutRules() {
        // Mask 5 at absolute (50,70) under mask 1 at (30,40) lands at (20,30). Label 6 at
        // (100,100) lands at (50,30), relative to mask 5's absolute corner. Id 8 is sent twice
        // with different boxes.
        update(new String[0],
                new String[] {view(1, 0, 1, 30, 40, 400, 200, false), view(5, 1, 1, 50, 70, 300, 100, false),
                        view(6, 5, 0, 100, 100, 200, 50, false), view(7, 0, 0, 0, 300, 500, 80, true),
                        view(8, 0, 2, 0, 0, 10, 10, false), view(8, 0, 2, 5, 5, 20, 20, false)},
                new String[0]);
        ClipLayout overlay = overlay();

        // Nested masks: absolute positions become relative to every enclosing mask.
        assertBox(overlay.findViewById(5), 20, 30, 300, 100);
        assertBox(overlay.findViewById(6), 50, 30, 200, 50);
        // Fit mode keeps its wrapped height and ignores the given one.
        NativeTextLayout fit = overlay.findViewById(7);
        assertBox(fit, 0, 300, 500, RelativeLayout.LayoutParams.WRAP_CONTENT);
        assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, fit.text.getLayoutParams().height);
        // A clip rectangle is kept once per id, and the newest values win.
        assertEquals(1, overlay.clipRect.size());
        // The second record for id 8, at (5,5) sized 20x20, gives right and bottom edges of 25.
        assertEquals(new Rect(5, 5, 25, 25), overlay.clipRect.get(8));
    }

    @Test
    public void textRules() {
        // Text 9 has no matching view record.
        update(new String[0], new String[] {view(2, 0, 0, 0, 0, 300, 80, false)}, new String[] {text(2, true), text(9, true)});
        NativeTextLayout label = overlay().findViewById(2);
        // Text for an id with no view is dropped: no view appears for it.
        assertEquals(1, overlay().getChildCount());
        assertNull(overlay().findViewById(9));

        // The inactive record only hides the label: its new text is not applied, so "Hello" stays.
        update(new String[0], new String[0], new String[] {"{\"id\":2,\"active\":false,\"text\":\"Other\"}"});
        assertEquals(View.INVISIBLE, label.text.getVisibility());
        assertEquals("Hello", label.text.getText().toString());

        update(new String[0], new String[0], new String[] {text(2, true)});
        assertEquals(View.VISIBLE, label.text.getVisibility());
    }

    @Test
    public void removeTakesTheTypeIntoAccount() {
        update(new String[0], new String[] {view(1, 0, 1, 0, 0, 400, 200, false), view(2, 1, 0, 0, 0, 300, 80, false),
                view(3, 0, 2, 0, 0, 10, 10, false)}, new String[0]);
        ClipLayout overlay = overlay();

        // A type-0 removal aimed at mask 1 does not match, so the mask stays.
        update(ids(1, 0), new String[0], new String[0]);
        assertTrue(overlay.findViewById(1) instanceof MaskLayout);
        update(ids(2, 0), new String[0], new String[0]);
        assertNull(overlay.findViewById(2));
        update(ids(3, 2), new String[0], new String[0]);
        assertTrue(overlay.clipRect.isEmpty());
        // Removing the mask empties the overlay, because clip 3 and label 2 are already gone.
        update(ids(1, 1), new String[0], new String[0]);
        assertEquals(0, overlay.getChildCount());
    }

    @Test
    public void destroyRemovesTheOverlayOnlyAndInitStartsAfresh() {
        ViewGroup content = game.activity.findViewById(android.R.id.content);
        // A sibling view under the content view, used to check that destroy leaves it in place.
        View gameView = new View(game.activity);
        content.addView(gameView);
        String[] views = {view(1, 0, 1, 30, 40, 400, 200, false), view(2, 1, 0, 100, 60, 300, 80, false)};
        update(new String[0], views, new String[] {text(2, true)});
        ClipLayout first = overlay();

        NativeTextHandler.destroy();
        assertNull(overlay());
        assertSame(content, gameView.getParent());

        // A second init followed by the same records builds a new overlay, again nested as
        // overlay, then mask, then label.
        NativeTextHandler.init();
        update(new String[0], views, new String[] {text(2, true)});
        ClipLayout second = overlay();
        assertNotSame(first, second);
        NativeTextLayout label = second.findViewById(2);
        assertSame(second, ((View) label.getParent()).getParent());
        assertEquals("Hello", label.text.getText().toString());
    }

    @Test
    public void getDisplaySizeMeasuresWithinTheBounds() {
        String size = NativeTextHandler.getDisplaySize("{" + STYLE + "}", 300, 200);
        // The pattern accepts x from 1 to 300 and y from 1 to 200, so the size must be non-zero
        // and must not exceed the bounds passed in.
        assertTrue(size, size.matches("\\{\"x\":([1-9]\\d?|[12]\\d\\d|300),\"y\":([1-9]\\d?|1\\d\\d|200)\\}"));
        // Malformed JSON yields a zero size rather than an exception.
        assertEquals("{\"x\":0,\"y\":0}", NativeTextHandler.getDisplaySize("{broken", 300, 200));
    }

    @Test
    public void createViewImageGivesPngForNegativeQualityAndJpegOtherwise() {
        // -1 is 0xFFFFFFFF, opaque white.
        String json = "{" + STYLE + ",\"backgroundColor\":-1}";
        byte[] png = NativeTextHandler.createViewImage(json, 300, 200, -1);
        byte[] jpeg = NativeTextHandler.createViewImage(json, 300, 200, 80);
        // A PNG file starts with 0x89 followed by "PNG", and a JPEG file starts with the 0xFF 0xD8
        // start-of-image marker.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        // A zero width yields null instead of an image.
        assertNull(NativeTextHandler.createViewImage(json, 0, 200, 80));
        // Without a background colour nothing is rendered.
        assertNull(NativeTextHandler.createViewImage("{" + STYLE + "}", 300, 200, 80));
    }
}
