/*
 * Robolectric tests that ring an alarm with one disabler (0, 1, 2 or 3), open its screen and press
 * Stop, then satisfy that disabler through its views. Each test ends in assertStopped, which
 * checks that the screen is finishing, the started service got message 1, and isringing reads 0
 * after delivery. The run is stopped after every test.
 */
package com.alvelix.solidalarmextpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DisablersTest {
    private final AlarmRun run = new AlarmRun();
    private long id;

    @After
    public void tearDown() {
        run.stop();
    }

    /** A ringing alarm with this disabler, its screen open and Stop clicked. */
    private void stopThrough(int turnoffId) {
        id = run.insert(0, turnoffId, "0000000", 0);
        run.ring(id, 0).click(R.id.btnStopAlarm);
    }

    private String text(int viewId) {
        return ((TextView) run.screen.get().findViewById(viewId)).getText().toString();
    }

    private void answer(String value) {
        ((EditText) run.screen.get().findViewById(R.id.edtAnswer)).setText(value);
        run.click(R.id.btnAnswer);
    }

    /** Answers the problem shown, "a + b =" or "a - b =", rightly; gives the numbers. */
    private String[] solve() {
        // The problem splits on spaces, so "12 - 7 =" gives "12", "-", "7", and the answer sent is
        // 5.
        String[] parts = text(R.id.txtProblem).split(" ");
        int a = Integer.parseInt(parts[0]), b = Integer.parseInt(parts[2]);
        answer("" + (parts[1].equals("+") ? a + b : a - b));
        return parts;
    }

    /** The alarm was solved: the screen closes and the service, given message 1, ends the ringing. */
    private void assertStopped() {
        assertTrue(run.screen.get().isFinishing());
        // -1 is the default, so a missing extra fails here rather than passing as 1.
        assertEquals(1, shadowOf(run.app).peekNextStartedService().getIntExtra("EXTRA_MSG", -1));
        run.deliver();
        assertEquals(0, run.column(id, "isringing"));
    }

    @Test
    public void mathStopsTheAlarmOnlyAfterRightAnswersInARow() {
        stopThrough(0);
        String problem = text(R.id.txtProblem);
        // An empty answer only shows a toast and keeps the same problem on screen.
        answer("");
        assertEquals(run.app.getString(R.string.math_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(problem, text(R.id.txtProblem));

        solve();
        answer("100000");
        assertEquals(run.app.getString(R.string.math_wrong), ShadowToast.getTextOfLatestToast());
        // The wrong answer started the count again.
        solve();
        solve();
        // Two right answers since the wrong one are not enough; the screen closes on the third.
        assertFalse(run.screen.get().isFinishing());
        solve();
        assertStopped();
    }

    @Test
    public void cameraWithoutPictureFallsBackToFiveTwoDigitProblemsThatOutlastTurning() {
        stopThrough(3);
        // The camera disabler asked for landscape, so Android recreates the upright screen.
        run.screen.recreate();
        // Before each of the five answers the screen must still be open, so none can be skipped,
        // and both numbers always have two digits.
        for (int i = 0; i < 5; i++) {
            assertFalse(run.screen.get().isFinishing());
            String[] numbers = solve();
            assertEquals(2, numbers[0].length());
            assertEquals(2, numbers[2].length());
        }
        assertStopped();
    }

    @Test
    public void mazeWalkedToItsExitStopsTheAlarm() {
        stopThrough(1);
        String maze = text(R.id.txtMaze);
        run.click(R.id.btnUp);
        assertEquals("the outer wall stops the marker", maze, text(R.id.txtMaze));

        // Finds the way from '@' to 'E' in the text, then walks it with the buttons.
        String[] lines = maze.split("\n");
        int width = lines[0].length();
        // Newlines are removed so that a cell at row r, column c sits at index r * width + c; with
        // width 9, index 20 is row 2, column 2.
        int start = maze.replace("\n", "").indexOf('@'), exit = maze.replace("\n", "").indexOf('E');
        Map<Integer, Integer> from = new HashMap<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(start);
        from.put(start, start);
        // Offsets for up, down, left and right, in button order.
        int[] steps = {-width, width, -1, 1};
        while (!queue.isEmpty()) {
            int at = queue.poll();
            for (int step : steps) {
                int to = at + step;
                if (lines[to / width].charAt(to % width) != '#' && !from.containsKey(to)) {
                    from.put(to, at);
                    queue.add(to);
                }
            }
        }
        ArrayDeque<Integer> moves = new ArrayDeque<>();
        // The walk goes back two cells at a time, because each button press moves the marker two
        // cells, over the open cell between.
        for (int at = exit; at != start; at = from.get(from.get(at))) {
            // Pushing puts the moves in order from start to exit; with width 9 a move of -18 is
            // Up.
            moves.push(at - from.get(from.get(at)));
        }
        int[] buttons = {R.id.btnUp, R.id.btnDown, R.id.btnLeft, R.id.btnRight};
        for (int move : moves) {
            assertFalse(run.screen.get().isFinishing());
            for (int i = 0; i < 4; i++) {
                if (move == 2 * steps[i]) {
                    run.click(buttons[i]);
                }
            }
        }
        assertStopped();
    }

    @Test
    public void noDisablerStopsAtOnce() {
        // With disabler 2, Stop alone ends the alarm.
        stopThrough(2);
        assertStopped();
    }
}
