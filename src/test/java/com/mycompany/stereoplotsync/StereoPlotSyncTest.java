/*
 * Starts the whole application once, then drives its window from outside. One test plays a short
 * stereo tone and watches the window's private sample list fill. The other test reads the plot's
 * private horizontal offset to check that it drifts, and that clicking the sync button holds it
 * near zero. Private fields are reached by reflection.
 */
package com.mycompany.stereoplotsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Needs a display and a capture line that hears what is played (stubs/sound-device).
class StereoPlotSyncTest {
    private static StereoPlotSync frame;
    private static JButton syncButton;

    @BeforeAll
    static void start() throws Exception {
        StereoPlotSync.main(new String[0]);
        // Waits for event-thread work already queued, such as building the window, before the
        // frames are searched.
        SwingUtilities.invokeAndWait(() -> { });
        for (Frame f : Frame.getFrames()) {
            frame = f instanceof StereoPlotSync ? (StereoPlotSync) f : frame;
        }
        // Index 1 of the content pane is taken as the sync button; index 0 is the plot panel whose
        // width is checked below.
        syncButton = (JButton) frame.getContentPane().getComponent(1);
    }

    @AfterAll
    static void dispose() throws Exception {
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void opensWindowAndCapturesPlayedFrames() throws Exception {
        assertEquals("Stereo Plot with Sync", frame.getTitle());
        assertEquals("Synchronize", syncButton.getText());

        AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        // Holds 4410 frames of two channels times two bytes; every frame repeats left -300 and
        // right 1000.
        ByteBuffer frames = ByteBuffer.allocate(4410 * 4).order(ByteOrder.LITTLE_ENDIAN);
        while (frames.hasRemaining()) {
            frames.putShort((short) -300).putShort((short) 1000); // low bytes 0xD4 and 0xE8
        }
        @SuppressWarnings("unchecked")
        List<int[]> samples = (List<int[]>) field(frame, "samples").get(frame);
        boolean heard = false;
        int kept = 0;
        try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
            line.open(format);
            line.start();
            // Plays up to 50 buffers and stops as soon as the captured list holds the played pair;
            // the list is read under its own lock.
            for (int tries = 0; !heard && tries < 50; tries++) {
                line.write(frames.array(), 0, frames.capacity()); // a tenth of a second
                synchronized (samples) {
                    heard = samples.stream().anyMatch(pair -> pair[0] == -300 && pair[1] == 1000);
                    kept = samples.size();
                }
            }
        }
        assertTrue(heard);
        // Only what one paint can draw is kept, however long it captures.
        assertTrue(kept <= frame.getContentPane().getComponent(0).getWidth(), "kept " + kept);
    }

    @Test
    void synchronizeKeepsOffsetNearZero() throws Exception {
        // Waits up to about five seconds for the offset to reach 10 or more before any click.
        assertTrue(offsetReaches(10, Integer.MAX_VALUE), "drifts without a click");
        SwingUtilities.invokeAndWait(syncButton::doClick);
        assertTrue(offsetReaches(0, 4), "a tick resets the offset");
        // Samples the offset 50 times, 20 ms apart, over roughly one second, keeping the largest
        // value seen.
        int most = 0;
        for (int i = 0; i < 50; i++, Thread.sleep(20)) {
            most = Math.max(most, offset());
        }
        assertTrue(most <= 4, "offset reached " + most);
    }

    private static boolean offsetReaches(int low, int high) throws Exception {
        // Polls up to 500 times with a 10 ms sleep after each miss, about five seconds in all.
        for (int tries = 0; tries < 500; tries++, Thread.sleep(10)) {
            int offset = offset();
            if (offset >= low && offset <= high) {
                return true;
            }
        }
        return false;
    }

    private static int offset() throws Exception {
        Object panel = field(frame, "plotPanel").get(frame);
        // The read runs on the event thread, so it is ordered with painting there; invokeAndWait
        // blocks until it has run.
        FutureTask<Integer> read = new FutureTask<>(() -> field(panel, "horizontalOffset").getInt(panel));
        SwingUtilities.invokeAndWait(read);
        return read.get();
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on the object's own runtime class, not
        // inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
