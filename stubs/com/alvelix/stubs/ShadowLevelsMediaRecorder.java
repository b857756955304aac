/*
 * Stand-in for the microphone, which Robolectric does not have: a Robolectric shadow of
 * MediaRecorder whose getMaxAmplitude returns the sound levels that a test or run sets, in order,
 * the last one lasting. prepare opens the output file. Between start and stop it keeps each level
 * it gave as two bytes, and stop writes them to the output file as the recording.
 */
package com.alvelix.stubs;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(MediaRecorder.class)
public class ShadowLevelsMediaRecorder extends ShadowMediaRecorder {

    private static final Queue<Integer> levels = new ConcurrentLinkedQueue<Integer>();

    private static volatile int lastLevel = 0;

    private final ByteArrayOutputStream recorded = new ByteArrayOutputStream();

    /**
     * The levels that the microphone hears next, for example noise, then voice, then silence.
     */
    public static void setLevels(int... values) {
        levels.clear();
        lastLevel = 0;
        for (int value : values) {
            levels.add(value);
        }
    }

    @Implementation
    protected int getMaxAmplitude() {
        Integer next = levels.poll();
        if (next != null) {
            lastLevel = next;
        }
        recorded.write(lastLevel >> 8);
        recorded.write(lastLevel);
        return lastLevel;
    }

    /** Opens the output file, as a device does, so a path that cannot be written fails here. */
    @Override
    @Implementation
    protected void prepare() {
        try {
            new FileOutputStream(getOutputPath()).close();
        } catch (IOException e) {
            // MediaRecorder.prepare throws IOException, which this override cannot declare.
            throw ShadowLevelsMediaRecorder.<RuntimeException>rethrow(e);
        }
        super.prepare();
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(Throwable e) throws E {
        throw (E) e;
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        recorded.reset();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            recorded.writeTo(out);
        } catch (IOException e) {
            throw new IllegalStateException("The recording cannot be written", e);
        }
    }
}
