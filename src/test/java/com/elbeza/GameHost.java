package com.elbeza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplay;

/**
 * The game's side in tests: a full-screen activity set on UnityPlayer.currentActivity, and the
 * messages that the UnityPlayer stand-in prints, read back as "gameObject method message" lines.
 */
public final class GameHost implements AutoCloseable {
    public final Activity activity;
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    public GameHost() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        activity = controller.setup().get();
        UnityPlayer.currentActivity = activity;
        // The input views ask for a new layout on every pass: frames are stepped one at a time.
        ShadowChoreographer.setPaused(true);
        System.setOut(new PrintStream(printed, true));
    }

    /** The messages sent since the last call. */
    public List<String> messages() {
        String text = printed.toString();
        printed.reset();
        return text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split("\n")));
    }

    public void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    /** A soft keyboard of this height over the content (0 closes it), then a layout pass. */
    public void keyboard(int height) {
        View content = activity.findViewById(android.R.id.content);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(content.getHeight() - height);
        content.requestLayout();
        frame();
    }

    @Override
    public void close() {
        System.setOut(console);
        ShadowChoreographer.setPaused(false);
    }
}
