/*
 * Robolectric tests of the phrase screens over the phrases content provider. Rows are seeded and
 * read straight through the ContentResolver, while PhrasesActivity is driven through its list,
 * menu items and buttons. Playback is checked on the shadow media players that TestSupport
 * collects. start must run before any helper that reads the activity field. It also waits until
 * the activity has added its own vocabulary, so the row counts in each test are that vocabulary
 * plus the rows the test adds. Recording is scripted by feeding sound levels to the shadow
 * recorder and then reading back the working file the activity writes.
 */
package com.alvelix.audiotest;

import static com.alvelix.TestSupport.clickMenu;
import static com.alvelix.TestSupport.players;
import static com.alvelix.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvelix.TestSupport;
import com.alvelix.audiotest.model.PhrasesContract;
import com.alvelix.audiotest.view.PhrasesActivity;
import com.alvelix.solidalarmextpro.R;
import com.alvelix.stubs.ShadowLevelsMediaRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhrasesTest {
    private static final Uri URI = PhrasesContract.Phrases.CONTENT_URI;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Set by start; tests that pause and resume the activity go through it.
     */
    private ActivityController<PhrasesActivity> controller;
    private PhrasesActivity activity;

    @Before
    public void setUp() {
        TestSupport.setUpDevice();
    }

    /**
     * Upserts by word: it updates every row whose phrase equals word and inserts a new row only
     * when none matched, so calling it twice with "cat" leaves one row. A null audio stores the
     * row without audio.
     */
    private void put(String word, byte[] audio) {
        ContentValues values = new ContentValues();
        values.put("phrase", word);
        values.put("audio_data", audio);
        if (resolver.update(URI, values, "phrase=?", new String[]{word}) == 0) {
            resolver.insert(URI, values);
        }
    }

    /** The audio of each row with this word; null for a row without audio. */
    private List<byte[]> audioOf(String word) {
        // An empty list means no row has the word; more than one entry means the word is stored
        // twice.
        List<byte[]> audio = new ArrayList<>();
        try (Cursor cur = resolver.query(URI, null, "phrase=?", new String[]{word}, null)) {
            while (cur.moveToNext()) {
                audio.add(cur.getBlob(cur.getColumnIndex("audio_data")));
            }
        }
        return audio;
    }

    /**
     * Builds and fully sets up a new activity, then waits until the list holds at least the 63
     * words the activity adds by itself, among them hours, minutes and numbers up to 60.
     */
    private ListView start() {
        controller = Robolectric.buildActivity(PhrasesActivity.class).setup();
        activity = controller.get();
        ListView list = list();
        waitFor(() -> list.getCount() >= 63);
        return list;
    }

    private ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * Each list item is a cursor positioned on its row, so the phrase column is read from the item
     * itself.
     */
    private String wordAt(ListView list, int position) {
        Cursor cur = (Cursor) list.getItemAtPosition(position);
        return cur.getString(cur.getColumnIndex("phrase"));
    }

    /**
     * Searches only the views the list has laid out, not its whole adapter, so the word must be
     * among the visible rows; otherwise this fails with an AssertionError naming the word.
     */
    private View row(ListView list, String word) {
        waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (word.equals(((TextView) row.findViewById(R.id.txtWord)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + word);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return activity.getString(id);
    }

    /**
     * The file the recording screen records into; record reads it back and tests compare saved
     * blobs with its bytes.
     */
    private File workFile() {
        return new File(Environment.getExternalStorageDirectory(), "newAudio.3gp");
    }

    /** Records noise, then voice, then silence, and gives the bytes recorded. */
    private byte[] record() throws Exception {
        // Fifteen readings of 1000, one of 3000 and a final 100; the recording test below drops
        // from 1000 straight to 100 with no 3000 reading and ends with the noise message instead.
        ShadowLevelsMediaRecorder.setLevels(1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
                1000, 1000, 1000, 1000, 1000, 3000, 100);
        activity.findViewById(R.id.btn_rec).performClick();
        // Waits on the message text because recording ends on its own schedule; play becomes
        // enabled once the phrase is complete.
        waitFor(() -> text(R.id.txt_msg).equals(string(R.string.phrase_completed)));
        assertTrue(activity.findViewById(R.id.btn_play).isEnabled());
        return Files.readAllBytes(workFile().toPath());
    }

    @Test
    public void listHoldsTheTimeVocabularyOnceSortedWithPlayOnlyForAudio() {
        put("zebra", new byte[]{1});
        ListView list = start();
        // The 63 seeded words plus zebra.
        waitFor(() -> list.getCount() == 64);
        HashSet<String> words = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            words.add(wordAt(list, i));
            // Each word must compare greater than or equal to the next, so the list runs in
            // descending string order: as strings "9" comes before "60", and "60" before "5".
            assertTrue(i == 0 || wordAt(list, i - 1).compareTo(wordAt(list, i)) >= 0);
        }
        assertTrue(words.containsAll(Arrays.asList("hours", "minutes", "0", "37", "60")));
        // 64 distinct words in a 64-row list means no word appears twice.
        assertEquals(64, words.size());
        // zebra was stored with audio and the seeded minutes without, so only zebra's play button
        // is enabled.
        assertTrue(row(list, "zebra").findViewById(R.id.btnPlay).isEnabled());
        assertFalse(row(list, "minutes").findViewById(R.id.btnPlay).isEnabled());

        // A second resume adds only what is missing.
        resolver.delete(URI, "phrase=?", new String[]{"5"});
        // Pausing and resuming runs the activity's seeding again without building a new activity.
        controller.pause().resume();
        // Exactly one row for 5 shows it was put back once; one row for hours shows that existing
        // words were not added again.
        waitFor(() -> audioOf("5").size() == 1);
        assertEquals(1, audioOf("hours").size());
    }

    @Test
    public void recordThenOkInsertsThePhraseWithItsAudio() throws Exception {
        start();
        clickMenu(activity, "New");
        View play = activity.findViewById(R.id.btn_play);
        // A new phrase has nothing to play until a recording completes.
        assertFalse(play.isEnabled());

        // The level falls under the noise: no recording.
        ShadowLevelsMediaRecorder.setLevels(1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
                1000, 1000, 1000, 1000, 1000, 100);
        activity.findViewById(R.id.btn_rec).performClick();
        waitFor(() -> text(R.id.txt_msg).equals(string(R.string.phrase_noise)));
        assertFalse(play.isEnabled());

        byte[] audio = record();
        assertTrue(audio.length > 0);
        // A completed recording is played back at once.
        assertEquals(DataSource.toDataSource(workFile().getPath()), players.get(0).getDataSource());
        assertTrue(players.get(0).isReallyPlaying());

        ((EditText) activity.findViewById(R.id.phrase_word)).setText("hello");
        // OK saves the typed word with the bytes of the working file.
        clickMenu(activity, "OK");
        assertArrayEquals(audio, audioOf("hello").get(0));
        // Saving returns to the list.
        assertNotNull(list());

        // An empty word with no recording is saved as it is, without audio, even after a phrase
        // with audio was opened for editing and left.
        ListView back = list();
        // The 63 seeded words plus hello.
        waitFor(() -> back.getCount() == 64);
        View hello = row(back, "hello");
        back.performItemClick(hello, back.indexOfChild(hello), 0);
        // Clicking a row opens it for editing; idling the main looper lets that screen come up
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        clickMenu(activity, "New");
        clickMenu(activity, "OK");
        // The empty word got its own row with null audio, so hello's audio did not carry over into
        // the new phrase.
        assertNull(audioOf("").get(0));

        // The working file cannot be written: the recorder gives up and says so.
        clickMenu(activity, "New");
        // A directory at the working file's path keeps the recorder from writing there; mkdir
        // succeeds only if nothing was at that path.
        assertTrue(workFile().mkdir());
        activity.findViewById(R.id.btn_rec).performClick();
        waitFor(() -> text(R.id.txt_msg).equals(string(R.string.phrase_noise)));
        // The delete succeeds only while the directory is still there and empty.
        assertTrue(workFile().delete());
    }

    @Test
    public void editUpdatesWordAndAudioAndDeleteRemovesIt() throws Exception {
        put("cat", new byte[]{1, 2, 3});
        ListView list = start();
        View cat = row(list, "cat");
        list.performItemClick(cat, list.indexOfChild(cat), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The editor shows the stored word and, because the row has audio, enables play.
        assertEquals("cat", text(R.id.phrase_word));
        assertTrue(activity.findViewById(R.id.btn_play).isEnabled());

        byte[] audio = record();
        ((EditText) activity.findViewById(R.id.phrase_word)).setText("dog");
        clickMenu(activity, "OK");
        // Renaming edits the same row, so no row is left under the old word.
        assertTrue(audioOf("cat").isEmpty());
        assertArrayEquals(audio, audioOf("dog").get(0));

        // Saving a phrase that has no audio, without recording, leaves it without audio.
        put("bird", null);
        ListView back = list();
        // The 63 seeded words, dog and bird.
        waitFor(() -> back.getCount() == 65);
        View bird = row(back, "bird");
        back.performItemClick(bird, back.indexOfChild(bird), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // OK is pressed without recording.
        clickMenu(activity, "OK");
        assertNull(audioOf("bird").get(0));

        ListView again = list();
        waitFor(() -> again.getCount() == 65);
        View dog = row(again, "dog");
        again.performItemClick(dog, again.indexOfChild(dog), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Delete on the open phrase removes its row and returns to the list.
        clickMenu(activity, "Delete");
        assertTrue(audioOf("dog").isEmpty());
        assertNotNull(list());
    }

    @Test
    public void rowButtonPlaysThatRowsAudio() throws Exception {
        put("cat", new byte[]{1, 2, 3});
        ListView list = start();
        row(list, "cat").findViewById(R.id.btnPlay).performClick();
        // The row's blob is written to this fixed file before playback, so its bytes must equal
        // what put stored.
        File played = new File(Environment.getExternalStorageDirectory(), "tempAudio.3gp");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(played.toPath()));
        assertEquals(DataSource.toDataSource(played.getPath()), players.get(0).getDataSource());
        assertTrue(players.get(0).isReallyPlaying());

        // Playing again after the clip has finished releases the finished player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row(list, "cat").findViewById(R.id.btnPlay).performClick();
        // The first player is in the END state, which a MediaPlayer reaches only once released,
        // and a second player plays.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertTrue(players.get(1).isReallyPlaying());
    }

    @Test
    public void playTimePlaysHourHoursMinuteMinutesInOrder() throws Exception {
        start();
        // The time is read before Play time is pressed. The minute may move on while the test
        // runs, so both that minute and the next are stored, with the next wrapping: at minute 59
        // the words stored are 59 and 0.
        Calendar before = Calendar.getInstance();
        for (String word : new String[]{"hours", "minutes", "" + before.get(Calendar.HOUR_OF_DAY),
                "" + before.get(Calendar.MINUTE), "" + ((before.get(Calendar.MINUTE) + 1) % 60)}) {
            // Each clip's bytes are its own word, so the files read back can be compared as text.
            put(word, word.getBytes());
        }
        clickMenu(activity, "Play time");
        List<String> clips = new ArrayList<>();
        // Four clips, written as 0.3gp through 3.3gp.
        for (int i = 0; i < 4; i++) {
            File clip = new File(Environment.getExternalStorageDirectory(), i + ".3gp");
            clips.add(new String(Files.readAllBytes(clip.toPath())));
            // Each clip starts when the one before it completes.
            assertEquals(i + 1, players.size());
            assertEquals(DataSource.toDataSource(clip.getPath()), players.get(i).getDataSource());
            // One second of looper time completes the current clip.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The expected order is the hour number, hours, the minute number, then minutes.
        assertEquals("" + before.get(Calendar.HOUR_OF_DAY), clips.get(0));
        assertEquals(Arrays.asList("hours", "minutes"), Arrays.asList(clips.get(1), clips.get(3)));
        assertTrue(clips.get(2).equals("" + before.get(Calendar.MINUTE))
                || clips.get(2).equals("" + ((before.get(Calendar.MINUTE) + 1) % 60)));
        // The player removes its clips once the last one completes.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "0.3gp").exists());
    }

    @Test
    public void playTimeWithAClipMissingOrUnwritableShowsTheErrorAndPlaysNothing() {
        start();
        // hours now has audio but minutes has none, so the time cannot be spoken and no player is
        // created.
        put("hours", new byte[]{1});
        put("minutes", null);
        clickMenu(activity, "Play time");
        assertEquals(string(R.string.phrase_play_error), ShadowToast.getTextOfLatestToast());
        assertTrue(players.isEmpty());

        // Every clip is stored, but the hour's clip file cannot be written.
        put("minutes", new byte[]{1});
        // With every number from 0 to 59 stored, each clip that any time needs exists.
        for (int i = 0; i < 60; i++) {
            put("" + i, new byte[]{1});
        }
        File first = new File(Environment.getExternalStorageDirectory(), "0.3gp");
        // A directory at 0.3gp blocks writing the first clip.
        assertTrue(first.mkdir());
        // Clears the earlier toast so the check below sees only the one from this attempt.
        ShadowToast.reset();
        clickMenu(activity, "Play time");
        assertTrue(first.delete());
        assertEquals(string(R.string.phrase_play_error), ShadowToast.getTextOfLatestToast());
        assertTrue(players.isEmpty());
    }

    @Test
    public void providerTypes() {
        // The provider reports its MIME type for the phrases URI and null for a path it does not
        // match.
        assertEquals(PhrasesContract.Phrases.MIMETYPE, resolver.getType(URI));
        assertNull(resolver.getType(Uri.parse("content://" + PhrasesContract.AUTHORITY + "/other")));
    }
}
