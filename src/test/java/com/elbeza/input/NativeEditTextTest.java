/*
 * Checks NativeEditText on a 1080 x 2000 screen by reading the field's style and filters and the
 * lines sent to the game. settings() builds the create JSON from a fixed base plus edit mode, line
 * limit and accepted characters. create() asserts that a second create is refused before the
 * layout pass, steps one frame and finds the box and its EditText by position. Typing goes through
 * the input connection, and key events go through dispatchKeyEvent, so the field's filters and key
 * listener both run. Each test starts from a new GameHost and a new NativeEditText.
 */
package com.elbeza.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.elbeza.GameHost;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h2000dp")
public class NativeEditTextTest {
    private GameHost game;
    private ViewGroup content;
    private NativeEditText edit;
    private ViewGroup box;
    private EditText field;

    @Before
    public void setUp() {
        game = new GameHost();
        content = game.activity.findViewById(android.R.id.content);
        edit = new NativeEditText();
    }

    @After
    public void tearDown() {
        game.close();
    }

    /**
     * acceptChars is placed between quotes as it stands, so it must not contain a quote or a
     * backslash.
     */
    private static String settings(int editMode, int lineLimit, String acceptChars) {
        return "{\"gameObjectName\":\"Box\",\"x\":100,\"y\":200,\"width\":600,\"height\":120,"
                + "\"fontSize\":40,\"characterLimit\":20,\"gravity\":16,\"editMode\":" + editMode + ",\"lineLimit\":" + lineLimit
                + ",\"placeHolder\":\"Name\",\"fontColor\":\"#112233\",\"placeHolderColor\":\"#888888\","
                + "\"acceptChars\":\"" + acceptChars + "\",\"backGroundColor\":\"#FFFFFF\"}";
    }

    private void create(int editMode, int lineLimit, String acceptChars) throws Exception {
        assertTrue(edit.create(settings(editMode, lineLimit, acceptChars)));
        // A second create is refused while the first waits for its layout pass.
        assertFalse(edit.create(settings(editMode, lineLimit, acceptChars)));
        game.frame();
        // The newest layout is the last child of content, with the box as its first child and the
        // field inside the box's first child.
        box = (ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        field = (EditText) ((ViewGroup) box.getChildAt(0)).getChildAt(0);
    }

    private void type(String text) {
        field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    private void assertBox(int x, int y, int width, int height) {
        // The box's position is carried in its left and top margins, and its size in the layout
        // width and height.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) box.getLayoutParams();
        assertArrayEquals(new int[] {x, y, width, height}, new int[] {p.leftMargin, p.topMargin, p.width, p.height});
    }

    @Test
    public void createPlacesTheStyledBoxOnce() throws Exception {
        create(0, 3, "");
        assertEquals(Arrays.asList("Box OnCreated "), game.messages());
        assertBox(100, 200, 600, 120);
        // The fontSize of 40 reaches the field as 40 px.
        assertEquals(40f, field.getTextSize(), 0f);
        assertEquals(Color.parseColor("#112233"), field.getCurrentTextColor());
        assertEquals(Color.parseColor("#888888"), field.getCurrentHintTextColor());
        assertEquals("Name", field.getHint().toString());
        // The settings pass gravity 16, and the field ends up with START added to the vertical
        // part.
        assertEquals(Gravity.START | Gravity.CENTER_VERTICAL, field.getGravity());
        assertEquals(3, field.getMaxLines());

        type("Bob");
        assertEquals(Arrays.asList("Box OnTextEdited Bob"), game.messages());
        // create stays refused once the box exists, not only while it waits for layout.
        assertFalse(edit.create(settings(0, 3, "")));
    }

    @Test
    public void lineAndCharacterLimits() throws Exception {
        create(0, 2, "");
        type("one\ntwo");
        // A third line is refused with all that came with it.
        type("\nthree");
        assertEquals("one\ntwo", field.getText().toString());

        // The limit is applied to the text already there: "one\ntwo" (7 chars) is cut to "one\nt",
        // and the cursor is moved to the new end, 5.
        edit.setCharacterLimit(5);
        assertEquals("one\nt", field.getText().toString());
        assertEquals(5, field.getSelectionEnd());
        // At the limit, any further character is dropped.
        type("w");
        assertEquals("one\nt", field.getText().toString());

        // The line filter is rebuilt together with the new length filter.
        edit.setCharacterLimit(10);
        // At a limit of 10 this would make a third line, so all of "\nx" is refused. "wo" then
        // fits, giving 7 characters.
        type("\nx");
        type("wo");
        assertEquals("one\ntwo", field.getText().toString());
        // A selected newline may be replaced by another.
        field.setSelection(3, 5);
        // Replacing the selected "\nt" with "\nT" leaves the line count at 2, so the edit is kept.
        type("\nT");
        assertEquals("one\nTwo", field.getText().toString());
    }

    @Test
    public void singleLineBoxTakesOnlyAcceptedCharacters() throws Exception {
        create(1, 1, "0123456789");
        assertTrue(field.isSingleLine());
        // A single-line box gets the Done action, and the full-screen extract view is turned off.
        assertEquals(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI, field.getImeOptions());
        // Only the length filter: the line filter belongs to multi-line boxes.
        assertEquals(1, field.getFilters().length);

        // Each key is sent as a down and an up. A and space are not in acceptChars and are
        // dropped, so only 7 and 2 remain.
        for (int key : new int[] {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_2}) {
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("72", field.getText().toString());
    }

    @Test
    public void keyboardReportsForTheFocusedBox() throws Exception {
        create(0, 3, "");
        edit.setText("Hi");
        edit.unFocus();
        game.messages();

        // The box is unfocused: the new height is still reported, but no open line is sent.
        game.keyboard(800);
        assertEquals(Arrays.asList("Box OnHeightChanged 800"), game.messages());
        game.keyboard(0);
        edit.focus();
        game.messages();

        game.keyboard(800);
        // When focused, the open line carries the field's current text.
        assertEquals(Arrays.asList("Box OnHeightChanged 800", "Box OnKeyboardOpen Hi"), game.messages());
        game.keyboard(700);
        // A change in height while the keyboard is already open reports only the height.
        assertEquals(Arrays.asList("Box OnHeightChanged 700"), game.messages());
        // Below 15% of the 2000 px root the keyboard counts as closed.
        game.keyboard(250);
        assertEquals(Arrays.asList("Box OnHeightChanged 250", "Box OnKeyboardClosed Hi"), game.messages());
    }

    @Test
    public void changeCalls() throws Exception {
        create(0, 3, "");
        View layout = (View) box.getParent();
        game.messages();

        edit.setText("Hello");
        assertEquals(Arrays.asList("Box OnTextEdited Hello"), game.messages());
        edit.setFontSize(50);
        edit.setFontColor("#FF0000");
        edit.setGravity(Gravity.END);
        edit.setBackGroundColor("#00FF00");
        // x, y, width and height become the box's margins and size, as assertBox reads them.
        edit.updateRect("{\"x\":10,\"y\":20,\"width\":300,\"height\":90}");
        assertEquals(50f, field.getTextSize(), 0f);
        assertEquals(Color.RED, field.getCurrentTextColor());
        // Setting END also replaces the vertical part with TOP.
        assertEquals(Gravity.END | Gravity.TOP, field.getGravity());
        BackgroundColorSpan[] spans = field.getText().getSpans(0, 5, BackgroundColorSpan.class);
        // The colour is kept as a background span over the text. The last span found over the five
        // characters is the newest one.
        assertEquals(Color.GREEN, spans[spans.length - 1].getBackgroundColor());
        // The hint gets the same span, so it stays on the colour while the field is empty.
        assertEquals(Color.GREEN, ((Spanned) field.getHint()).getSpans(0, 4, BackgroundColorSpan.class)[0].getBackgroundColor());
        assertBox(10, 20, 300, 90);

        edit.focus();
        assertTrue(field.isFocused());
        // focus puts the cursor at the end of "Hello".
        assertEquals(5, field.getSelectionStart());
        edit.unFocus();
        assertFalse(field.isFocused());

        edit.hide();
        assertEquals(View.GONE, layout.getVisibility());
        game.keyboard(800);
        // While hidden, the keyboard height is reported as 0.
        assertEquals(Arrays.asList("Box OnHeightChanged 0"), game.messages());
        edit.show();
        assertEquals(View.VISIBLE, layout.getVisibility());
        // Shown while the 800 px keyboard is still open, the box reports 0 again.
        assertEquals(Arrays.asList("Box OnHeightChanged 0"), game.messages());

        edit.dispose();
        assertNull(layout.getParent());
        // dispose detaches the layout and reports 0, and the next frame sends nothing.
        assertEquals(Arrays.asList("Box OnHeightChanged 0"), game.messages());
        game.frame();
        assertTrue(game.messages().isEmpty());
    }
}
