/*
 * Checks ChatInputField on a 1080 x 2000 screen through GameHost, by comparing the lines it sends
 * to the game and the state of the views it builds. create() loads the requested pictures, calls
 * create, steps one frame so that the views exist, and then finds the footer and its text field by
 * fixed child positions. The helpers find the field holder and the right button by their position
 * counted from the end of the footer. rightButtonImage names the picture shown by comparing the
 * bitmap's source bytes with each resource. Every test reads or discards game.messages() before
 * the step it checks, so earlier lines do not leak into the assertion.
 */
package com.elbeza.input;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elbeza.GameHost;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h2000dp")
public class ChatInputFieldTest {
    /**
     * The order matters only where two resources are byte-identical: rightButtonImage returns the
     * first match.
     */
    private static final String[] LABELS = {"send", "voice", "send-disable", "voice-disable", "plus", "stamp", "thumbnail"};
    private GameHost game;
    private ViewGroup content;
    private ViewGroup footer;
    private EditText field;

    @Before
    public void setUp() {
        // Every test gets its own host. close() in tearDown restores System.out and unpauses the
        // choreographer.
        game = new GameHost();
        content = game.activity.findViewById(android.R.id.content);
    }

    @After
    public void tearDown() {
        game.close();
    }

    /**
     * A missing resource makes getResourceAsStream return null, and readAllBytes then throws.
     */
    static byte[] art(String label) throws Exception {
        try (InputStream in = ChatInputFieldTest.class.getResourceAsStream("/example/" + label + ".png")) {
            return in.readAllBytes();
        }
    }

    /** Creates a field with the given images, lets its layout pass build it, and finds its views. */
    private ChatInputField create(int boxMode, boolean isPlusMenu, String... labels) throws Exception {
        ChatInputField chat = new ChatInputField();
        for (String label : labels) {
            chat.setImage(label, art(label));
        }
        // The first create on a new instance returns true. A repeat on the same instance returns
        // false, as createBuildsTheFooterOnce shows.
        assertTrue(chat.create("Chat", 34, 100, boxMode, isPlusMenu));
        game.frame();
        // The newest footer layout is the last child of content, and the footer is its only or
        // first child. Calling create again therefore repoints the fields at the new footer.
        footer = (ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        // The field holder is second from the end, and the EditText is the first child of the
        // holder's second child.
        field = (EditText) ((ViewGroup) ((ViewGroup) child(-2)).getChildAt(1)).getChildAt(0);
        return chat;
    }

    private View child(int fromEnd) {
        // fromEnd is negative: -1 is the last child (the right button) and -2 is the field holder.
        return footer.getChildAt(footer.getChildCount() + fromEnd);
    }

    private void type(String text) {
        // commitText goes through the input connection as keyboard typing does, and the cursor
        // lands after the new text.
        field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
    }

    private String rightButtonImage() throws Exception {
        // Robolectric records the bytes a bitmap was decoded from. A bitmap made any other way has
        // no match, and the method then returns null.
        byte[] shown = shadowOf(((BitmapDrawable) ((ImageView) child(-1)).getDrawable()).getBitmap()).getCreatedFromBytes();
        for (String label : LABELS) {
            if (Arrays.equals(art(label), shown)) {
                return label;
            }
        }
        return null;
    }

    private static RelativeLayout.LayoutParams params(View view) {
        return (RelativeLayout.LayoutParams) view.getLayoutParams();
    }

    private int[] fieldMargins() {
        // These are the holder's left and right margins, which shift when the left-side buttons
        // hide or show.
        return new int[] {params(child(-2)).leftMargin, params(child(-2)).rightMargin};
    }

    @Test
    public void createBuildsTheFooterOnce() throws Exception {
        ChatInputField chat = create(1, true, LABELS);

        // Creation reports the footer height first and then OnCreated with an empty message.
        assertEquals(Arrays.asList("Chat OnHeightChanged 184", "Chat OnCreated "), game.messages());
        assertEquals(184, footer.getLayoutParams().height);
        // Background, round thumbnail (which takes the plus button's place), stamp, input field, right button.
        assertEquals(5, footer.getChildCount());
        // The thumbnail bitmap is 90 px wide, which is also the distance the field margins move
        // when it hides.
        assertEquals(90, ((BitmapDrawable) ((ImageView) footer.getChildAt(1)).getDrawable()).getBitmap().getWidth());
        assertEquals("voice", rightButtonImage());
        assertFalse(chat.create("Chat", 34, 100, 1, true));
    }

    @Test
    public void leftSideButtons() throws Exception {
        create(0, true, "plus", "stamp");
        game.messages();
        footer.getChildAt(1).performClick();
        footer.getChildAt(2).performClick();
        assertEquals(Arrays.asList("Chat OnPlusSelected ", "Chat OnStampSelected "), game.messages());

        // With neither thumbnail nor plus button the field starts further left once laid out.
        create(0, false);
        assertEquals(4, footer.getChildCount());
        game.frame();
        assertEquals(40, params(child(-2)).leftMargin);
    }

    @Test
    public void typingSwitchesTheRightButtonAndSendClearsTheText() throws Exception {
        create(0, false, LABELS);
        // In mode 0 an empty field shows send-disable. Typing any text switches it to send.
        assertEquals("send-disable", rightButtonImage());
        game.messages();

        type("Hi");
        assertEquals(Arrays.asList("Chat OnTextEdited Hi"), game.messages());
        assertEquals("send", rightButtonImage());

        child(-1).performClick();
        // A send reports the text, then clearing the field reports an empty edit and the footer
        // reports its height again.
        assertEquals(Arrays.asList("Chat OnSend Hi", "Chat OnTextEdited ", "Chat OnHeightChanged 184"), game.messages());
        assertEquals("", field.getText().toString());
        assertEquals("send-disable", rightButtonImage());
        child(-1).performClick();
        // A click on the disabled send button sends nothing.
        assertTrue(game.messages().isEmpty());
    }

    @Test
    public void voiceButtonFollowsTheBoxMode() throws Exception {
        create(1, false, LABELS);
        // The voice button of the mode 1 footer is kept and stays clickable after a mode 2 footer
        // is made over it.
        View voice = child(-1);
        assertEquals("voice", rightButtonImage());
        create(2, false, LABELS);
        assertEquals("voice-disable", rightButtonImage());
        game.messages();

        voice.performClick();
        child(-1).performClick();
        assertEquals(Arrays.asList("Chat OnVoiceSelected ", "Chat OnDisabledVoiceSelected "), game.messages());
    }

    @Test
    public void fieldGrowsUpToThreeLines() throws Exception {
        create(1, false);
        int line = field.getLineHeight();
        type("one\ntwo");
        // Two lines add one line height to the one-line height of 105. Five lines are capped at
        // three, so the holder grows by two line heights and the footer by the same amount.
        assertEquals(105 + line, child(-2).getLayoutParams().height);
        type("\nthree\nfour\nfive");
        assertEquals(105 + 2 * line, child(-2).getLayoutParams().height);
        assertEquals(184 + 2 * line, footer.getLayoutParams().height);
    }

    @Test
    public void footerFollowsTheKeyboard() throws Exception {
        create(1, true, LABELS);
        View thumbnail = footer.getChildAt(1);
        game.messages();

        // The display shrinks by 800 px. The footer sits 766 px up, which is 800 - 34. Its
        // reported height is 766 + 184 = 950.
        game.keyboard(800);
        assertEquals(Arrays.asList("Chat OnHeightChanged 950"), game.messages());
        assertEquals(766, params(footer).bottomMargin);
        // Margins drop from 130/210 to 40/120, a move of 90 px, because the thumbnail is hidden.
        assertArrayEquals(new int[] {40, 120}, fieldMargins());
        assertEquals(View.INVISIBLE, thumbnail.getVisibility());
        assertEquals("send-disable", rightButtonImage());

        // 15% of the 2000 px root is the line between a keyboard and a smaller strip.
        game.keyboard(250);
        // 250 is below 300, 15% of 2000, so the footer returns to the bottom with its
        // closed-keyboard height.
        assertEquals(Arrays.asList("Chat OnHeightChanged 184"), game.messages());
        assertEquals(0, params(footer).bottomMargin);
        assertArrayEquals(new int[] {130, 210}, fieldMargins());
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertEquals("voice", rightButtonImage());
    }

    @Test
    public void controlCalls() throws Exception {
        ChatInputField chat = create(1, false, LABELS);
        // The footer's parent is the layout added to content, and hide, show and dispose act on
        // it.
        View layout = (View) footer.getParent();
        game.messages();

        chat.setText("Hello");
        assertEquals(Arrays.asList("Chat OnTextEdited Hello"), game.messages());
        chat.focus();
        assertTrue(field.isFocused());
        chat.unFocus();
        assertFalse(field.isFocused());

        chat.hide();
        assertEquals(View.GONE, layout.getVisibility());
        game.keyboard(800);
        // While hidden, a keyboard change reports a height of 0.
        assertEquals(Arrays.asList("Chat OnHeightChanged 0"), game.messages());
        game.keyboard(0);
        chat.show();
        assertEquals(View.VISIBLE, layout.getVisibility());
        // Shown again with the keyboard closed, the footer reports its normal 184.
        assertEquals(Arrays.asList("Chat OnHeightChanged 184"), game.messages());

        chat.dispose();
        // dispose removes the layout from content and reports 0. The frame after it produces no
        // more lines.
        assertNull(layout.getParent());
        assertEquals(Arrays.asList("Chat OnHeightChanged 0"), game.messages());
        game.frame();
        assertTrue(game.messages().isEmpty());
    }
}
