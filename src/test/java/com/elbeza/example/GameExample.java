/*
 * Runs one Robolectric test from a main method and drives each plug-in class the way the game
 * would, printing every result to standard output. The test makes a full-screen activity and
 * stores it in UnityPlayer.currentActivity. It pauses the choreographer and then calls four
 * helpers in a fixed order: native text images, the chat footer, the single edit box and the video
 * recorder. The helpers share the activity and the paused choreographer. Views that the plug-in
 * creates are only laid out when frame() advances the main looper by one frame, so each helper
 * steps a frame before it looks at or changes those views. Images and the recording are written
 * under target/.
 */
package com.elbeza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.elbeza.input.ChatInputField;
import com.elbeza.input.NativeEditText;
import com.elbeza.media.VideoEncoder;
import com.elbeza.nativetext.NativeTextHandler;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Plays the Unity game's part under Robolectric: it makes the game's activity, calls each class of
 * the plug-in as the game does, and prints what comes back. The game's messages are the lines
 * that the UnityPlayer stand-in prints. Start it with: mvn -q test-compile exec:exec
 */
public class GameExample {
    /**
     * The exit status is 0 only when the single test class passed without failures; otherwise it
     * is 1.
     */
    public static void main(String[] args) {
        // runClasses honours Game's RunWith annotation, so the test runs inside Robolectric's
        // Android environment rather than on the bare JVM.
        Result result = JUnitCore.runClasses(Game.class);
        for (Failure failure : result.getFailures()) {
            // getTrace holds the whole stack trace, which shows where a failing plug-in call
            // threw.
            System.out.println(failure.getTrace());
        }
        // Robolectric leaves a non-daemon thread behind, so the JVM is ended here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Game {
        /**
         * Both sides are even, which the recorder requires; the odd-size case throws
         * IllegalArgumentException.
         */
        private static final int WIDTH = 64;
        private static final int HEIGHT = 48;

        @Test
        public void play() throws Exception {
            // buildActivity creates no activity yet: the theme has to be set on the controller's
            // instance before setup creates the window.
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
            // A game's activity is full screen, with no action bar.
            controller.get().setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
            // setup takes the activity through create, start and resume, so it is in the resumed
            // state before any plug-in call reads currentActivity.
            UnityPlayer.currentActivity = controller.setup().get();
            // The chat footer asks for a new layout on every layout pass: frames are stepped by hand.
            ShadowChoreographer.setPaused(true);

            // Each helper builds its own object, but all of them add views to the same activity.
            nativeText();
            chatInputField();
            nativeEditText();
            videoEncoder();
        }

        private void nativeText() throws Exception {
            // init comes before update, and destroy ends the run at the bottom of the helper.
            NativeTextHandler.init();
            // The style has no braces so that it can be spliced into the entry objects below and
            // wrapped in its own object for the size and image calls.
            String style = "\"text\":\"Hello, world\",\"font_size\":32,\"color\":-16777216,\"gravity\":17,"
                    + "\"single_line\":false,\"line_spacing\":1.0";
            // The first array is empty. In the second, node 2 names node 1 as its parent and the
            // others have parentId 0. The third array gives text entries only for ids 2 and 3.
            NativeTextHandler.update("[]",
                    "[{\"id\":1,\"parentId\":0,\"type\":1,\"x\":30,\"y\":40,\"w\":400,\"h\":200,\"fit\":false},"
                            + "{\"id\":2,\"parentId\":1,\"type\":0,\"x\":100,\"y\":60,\"w\":300,\"h\":80,\"fit\":false},"
                            + "{\"id\":3,\"parentId\":0,\"type\":0,\"x\":0,\"y\":300,\"w\":500,\"h\":80,\"fit\":true},"
                            + "{\"id\":4,\"parentId\":0,\"type\":2,\"x\":0,\"y\":0,\"w\":100,\"h\":100,\"fit\":false}]",
                    "[{\"id\":2,\"active\":true," + style + "},{\"id\":3,\"active\":true," + style + "}]");
            // 500 and 200 are passed as the width and height that the size is measured in.
            System.out.println("getDisplaySize: " + NativeTextHandler.getDisplaySize("{" + style + "}", 500, 200));
            String image = "{" + style + ",\"backgroundColor\":-1}";
            // The same image is asked for twice, differing only in the last argument (-1 here, 90
            // next), and each result is saved under a file name whose extension matches it.
            writeImage("target/example-text.png", NativeTextHandler.createViewImage(image, 500, 200, -1));
            writeImage("target/example-text.jpg", NativeTextHandler.createViewImage(image, 500, 200, 90));
            NativeTextHandler.destroy();
        }

        private void writeImage(String path, byte[] bytes) throws Exception {
            // Files.write creates the file or truncates an existing one. It throws if the target
            // directory does not exist.
            Files.write(new File(path).toPath(), bytes);
            System.out.println(path + ": " + bytes.length + " bytes");
        }

        private void chatInputField() throws Exception {
            ChatInputField chat = new ChatInputField();
            for (String label : new String[] {"send", "voice", "send-disable", "voice-disable", "plus", "stamp", "thumbnail"}) {
                // getResourceAsStream returns null when a picture is missing from the test
                // resources, and readAllBytes would then throw a NullPointerException.
                try (InputStream in = GameExample.class.getResourceAsStream("/example/" + label + ".png")) {
                    chat.setImage(label, in.readAllBytes());
                }
            }
            // The views are built on the next layout pass, not inside create, so frame() must run
            // before the field can be found.
            System.out.println("create: " + chat.create("ChatFooter", 34, 100, 1, true));
            frame();
            EditText field = findEditText(UnityPlayer.currentActivity.findViewById(android.R.id.content));
            // Typing arrives through the input connection, as from the soft keyboard.
            field.onCreateInputConnection(new EditorInfo()).commitText("Hello from the game", 1);
            // The field sits inside a container, which sits inside the footer's field holder, so
            // three steps up reach the footer.
            ViewGroup footer = (ViewGroup) field.getParent().getParent().getParent();
            // The right (send) button is the last one the footer builds.
            footer.getChildAt(footer.getChildCount() - 1).performClick();
            // This lets the layout pass that follows the send run.
            frame();
        }

        private void nativeEditText() throws Exception {
            NativeEditText edit = new NativeEditText();
            // The box also waits for a layout pass, which frame() supplies.
            System.out.println("create: " + edit.create("{\"gameObjectName\":\"NameBox\",\"x\":100,\"y\":200,"
                    + "\"width\":600,\"height\":120,\"fontSize\":40,\"characterLimit\":20,\"gravity\":16,"
                    + "\"editMode\":1,\"lineLimit\":1,\"placeHolder\":\"Your name\",\"fontColor\":\"#000000\","
                    + "\"placeHolderColor\":\"#888888\",\"acceptChars\":\"\",\"backGroundColor\":\"#FFFFFF\"}"));
            frame();
            edit.setText("Player One");
            // The new rectangle takes effect on the following frame.
            edit.updateRect("{\"x\":120,\"y\":260,\"width\":640,\"height\":120}");
            frame();
        }

        private void videoEncoder() throws Exception {
            // A device lists its AVC encoder; the shadow codecs pass the bytes through.
            String codecName = "example.avc.encoder";
            // The encoder is found through this listing, which offers a planar and a semi-planar
            // YUV colour format.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(codecName).setIsEncoder(true)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createVideoFormat("video/avc", WIDTH, HEIGHT))
                            .setIsEncoder(true)
                            .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Planar,
                                    CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                            .build())
                    .build());
            // YUV 4:2:0 keeps a full luma plane plus two quarter-size chroma planes, so 64 x 48 x
            // 1.5 = 4608 bytes per frame.
            int frameBytes = WIDTH * HEIGHT * 3 / 2;
            // Input and output buffers both hold one frame, and the lambda copies input to output
            // unchanged.
            ShadowMediaCodec.addEncoder(codecName, new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes, (in, out) -> out.put(in)));
            // Each 1024-sample block becomes 2048 bytes of 16-bit PCM at one channel, which
            // matches these buffer sizes.
            ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> out.put(in)));

            String path = "target/example-recording.mp4";
            VideoEncoder encoder = new VideoEncoder(30, WIDTH, HEIGHT, 44100, 1, path);
            // RGBA uses four bytes per pixel: 64 x 48 x 4 = 12288.
            byte[] rgba = new byte[WIDTH * HEIGHT * 4];
            float[] samples = new float[1024];
            for (int n = 0; n < 5; n++) {
                for (int i = 0; i < rgba.length; i += 4) {
                    // Only the red byte changes per frame (0, 50, 100, 150, 200). Green and blue
                    // stay 0, and alpha is set to opaque.
                    rgba[i] = (byte) (n * 50);
                    rgba[i + 3] = (byte) 255;
                }
                for (int i = 0; i < samples.length; i++) {
                    // The sample index keeps running across blocks (n * 1024 + i), so the 440 Hz
                    // tone has no break between frames.
                    samples[i] = (float) Math.sin((n * samples.length + i) * 2 * Math.PI * 440 / 44100);
                }
                encoder.appendVideoFrame(rgba, 33);
                // The timestamp is in microseconds: block 1 gives 1024 * 1000000 / 44100 = 23219.
                // The long literal keeps 4 * 1024 * 1000000 from overflowing an int.
                encoder.appendAudioFrame(samples, n * 1024L * 1000000 / 44100);
            }
            // release writes the frames still held by the encoder and finishes the file, so its
            // length is only read afterwards.
            encoder.release();
            System.out.println(path + ": " + new File(path).length() + " bytes");
        }

        private static void frame() {
            // With the choreographer paused, idling for one frame delay runs exactly the callbacks
            // due in one frame.
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        }

        /**
         * The search is depth-first in child order and returns the first EditText it meets, or
         * null when the tree has none.
         */
        private static EditText findEditText(View view) {
            if (view instanceof EditText) {
                return (EditText) view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    EditText found = findEditText(group.getChildAt(i));
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }
}
