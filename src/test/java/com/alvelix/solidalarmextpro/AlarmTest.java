/*
 * Robolectric tests that ring alarms through AlarmRun, which puts alarm rows in the provider,
 * sends the receiver's broadcast and builds the service and the alarm screen. The outcome is then
 * checked on shadows: the last-created media player for the sound, the music stream of
 * AudioManager for volume, ShadowAlarmManager for scheduled alarms, and provider columns for alarm
 * state. JUnit builds a new test instance for each test, so each test gets a new AlarmRun and a
 * fresh device setup. tearDown sends the service its stop message. Some checks sleep or poll in
 * real time, because volume is set from a sound thread rather than the main looper.
 */
package com.alvelix.solidalarmextpro;

import static com.alvelix.TestSupport.players;
import static com.alvelix.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.alvelix.solidalarmextpro.core.AlarmControlService;
import com.alvelix.solidalarmextpro.core.AlarmNotifierBroadcastReceiver;
import com.alvelix.solidalarmextpro.core.BootReceiver;
import com.alvelix.solidalarmextpro.core.BootService;
import com.alvelix.solidalarmextpro.model.AlarmPreferences;
import com.alvelix.solidalarmextpro.model.CommonAlarmPreferences;
import com.alvelix.solidalarmextpro.view.notifyalarm.NotifyAlarmActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private final AlarmRun run = new AlarmRun();

    @After
    public void tearDown() {
        run.stop();
    }

    /**
     * Only the most recent player counts: the result is true when its raw resource is one of the
     * given ids and it is actually playing, and false when no player has been created yet.
     */
    private boolean playing(int... sounds) {
        if (players.isEmpty()) {
            return false;
        }
        ShadowMediaPlayer last = players.get(players.size() - 1);
        for (int sound : sounds) {
            if (last.getSourceResId() == sound && last.isReallyPlaying()) {
                return true;
            }
        }
        return false;
    }

    private List<ShadowAlarmManager.ScheduledAlarm> planned() {
        return shadowOf((AlarmManager) run.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private AudioManager audio() {
        return (AudioManager) run.app.getSystemService(Context.AUDIO_SERVICE);
    }

    private int volume() {
        return audio().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /** The volume after the sound thread's loop has had time to reset it. */
    private int heldVolume() throws InterruptedException {
        Thread.sleep(300);
        return volume();
    }

    private String snoozeText() {
        return ((TextView) run.screen.get().findViewById(R.id.btnDelayAlarm)).getText().toString();
    }

    @Test
    public void ringingUsesTheModeOfHighestPriority() {
        // Preferences are keyed by name plus mode number: mode 0 gets level 4 and 2 snoozes, and
        // mode 2 gets 5 snoozes.
        run.pref(AlarmPreferences.PREF_EASY_WAKEUP_SOUND_LEVEL + 0, 4);
        run.pref(AlarmPreferences.PREF_SNOOZES_LIMIT + 0, 2);
        run.pref(AlarmPreferences.PREF_SNOOZES_LIMIT + 2, 5);
        // An alarm of mode 2 is already ringing when the mode 0 alarm rings.
        run.insert(2, 0, "1111111", 1);
        long id = run.insert(0, 0, "0000000", 0);
        long before = System.currentTimeMillis();
        run.ring(id, 0);

        // The broadcast holds a wake lock until the service has taken the alarm.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock was taken exactly once and is already released by the time ring returns.
        assertEquals(1, shadowOf(lock).getTimesHeld());
        assertFalse(lock.isHeld());
        assertEquals(1, run.column(id, "isringing"));
        // The service runs in the foreground under this notification id.
        assertEquals(9228432, shadowOf(run.service.get()).getLastForegroundNotificationId());
        assertNotNull(shadowOf(run.service.get()).getLastForegroundNotification());
        waitFor(() -> playing(R.raw.alarm_sound));
        // Volume 4 and 2 snoozes left are mode 0's values, so mode 0 won over the ringing mode 2.
        assertEquals(4, volume());
        ShadowAlarmManager.ScheduledAlarm security = planned().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, security.type);
        // The first scheduled alarm wakes the device between 30 and 40 seconds after the ring.
        assertTrue(security.triggerAtTime >= before + 30000 && security.triggerAtTime < before + 40000);
        assertTrue(run.screen.get().findViewById(R.id.btnStopAlarm).isShown());
        assertTrue(snoozeText(), snoozeText().contains("2 left"));
    }

    @Test
    public void risingEasySoundClimbsToItsLevelWhichIsThenHeld() throws Exception {
        run.pref(AlarmPreferences.PREF_EASY_WAKEUP_SOUND_RISING + 0, true);
        run.pref(AlarmPreferences.PREF_EASY_WAKEUP_SOUND_LEVEL + 0, 10);
        run.ring(run.insert(0, 0, "0000000", 0), 0);
        waitFor(() -> playing(R.raw.alarm_sound));
        // Shortly after the start, the volume is still below the target of 10.
        assertTrue(heldVolume() < 10);
        // The riser reaches the level 15 s after it starts.
        Thread.sleep(14000);
        waitFor(() -> volume() == 10);
        // A volume change from outside is undone, and the level returns to 10.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        waitFor(() -> volume() == 10);
    }

    @Test
    public void snoozeBringsTheAlarmBackThenSnoozesRunOut() throws Exception {
        // Mode 1 allows one snooze.
        run.pref(AlarmPreferences.PREF_SNOOZES_LIMIT + 1, 1);
        run.ring(run.insert(1, 0, "1111111", 0), 1);
        waitFor(() -> playing(R.raw.alarm_sound));

        run.click(R.id.btnDelayAlarm);
        // The snooze button sends message 2 to the service; peeking leaves the intent queued for
        // deliver.
        assertEquals(2, shadowOf(run.app).peekNextStartedService().getIntExtra("EXTRA_MSG", -1));
        run.deliver();
        // While snoozed, the music stream is held at its maximum and the alarm sound stops.
        assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC), heldVolume());
        // The only snooze is used up, so the button now says none are left.
        assertEquals(run.app.getString(R.string.no_snoozes_left), snoozeText());
        assertFalse(playing(R.raw.alarm_sound));
        // After the default snooze delay passes on the main looper, the alarm sound comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AlarmPreferences.DEFAULT_SNOOZE_DELAY));
        assertTrue(playing(R.raw.alarm_sound));

        // A snooze with none left plays one of the snoozes-finished sounds at full volume instead.
        run.click(R.id.btnDelayAlarm);
        run.deliver();
        assertTrue(playing(R.raw.snoozes_finished1, R.raw.snoozes_finished2, R.raw.snoozes_finished3,
                R.raw.snoozes_finished4, R.raw.snoozes_finished5, R.raw.snoozes_finished6,
                R.raw.snoozes_finished8));
        assertEquals(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC), heldVolume());
    }

    @Test
    public void stopWithoutDisablerEndsRingingAndTheService() {
        run.pref(AlarmPreferences.PREF_DISABLER_ENABLED + 0, false);
        // A weekly alarm marked as ringing sits beside the one-time alarm that actually rings.
        long weekly = run.insert(0, 0, "0100000", 1);
        long once = run.insert(0, 0, "0000000", 0);
        run.ring(once, 0);
        waitFor(() -> playing(R.raw.alarm_sound));

        // With the disabler off, stop finishes the screen at once.
        run.click(R.id.btnStopAlarm);
        assertTrue(run.screen.get().isFinishing());
        run.deliver();
        // Stopping clears the ringing flag on every alarm row, disables only the one-time alarm
        // and leaves no alarm scheduled.
        assertEquals(0, run.column(once, "isringing") + run.column(weekly, "isringing"));
        assertEquals(0, run.column(once, "enabled"));
        assertEquals(1, run.column(weekly, "enabled"));
        assertTrue(planned().isEmpty());
        // The last player is released, and then the service stops itself.
        waitFor(() -> players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.END);
        waitFor(() -> shadowOf(run.service.get()).isStoppedBySelf());
    }

    @Test
    public void ringingClearedElsewhereEndsTheSoundAndTheService() {
        long id = run.insert(0, 0, "0000000", 0);
        run.ring(id, 0);
        waitFor(() -> playing(R.raw.alarm_sound));

        // The flag is cleared through the provider, not through the service, and the sound and the
        // service still end.
        run.set(id, "isringing", 0);
        waitFor(() -> shadowOf(run.service.get()).isStoppedBySelf());
        waitFor(() -> players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void backKeyClosesTheAlarmScreen() {
        run.ring(run.insert(0, 0, "0000000", 0), 0);
        run.screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(run.screen.get().isFinishing());
    }

    @Test
    public void restartedServiceResumesARingingAlarm() {
        run.insert(3, 0, "0000000", 1);
        // The service is built without the receiver, and it gets the null intent Android delivers
        // when it restarts a sticky service.
        run.service = Robolectric.buildService(AlarmControlService.class).create();
        run.service.get().onStartCommand(null, 0, 1);
        waitFor(() -> playing(R.raw.alarm_sound));
        // The resumed alarm takes its mode from the ringing row with prefId 3, and one alarm is
        // scheduled.
        assertEquals(3, AlarmPreferences.getAlarmMode());
        assertEquals(1, planned().size());
    }

    @Test
    public void bootPlansEveryEnabledAlarmAgain() {
        long enabled = run.insert(0, 0, "1111111", 0);
        long disabled = run.insert(1, 0, "1111111", 0);
        run.set(disabled, "enabled", 0);

        new BootReceiver().onReceive(run.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = shadowOf(run.app).getNextStartedService();
        assertEquals(BootService.class.getName(), start.getComponent().getClassName());
        ServiceController<BootService> boot = Robolectric.buildService(BootService.class, start).create().startCommand(0, 1);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = planned();
        assertEquals(1, alarms.size());
        // 1000 is the alarmTimeSet that AlarmRun gives prefId 0, 1000 × (0 + 1); the disabled
        // alarm, with prefId 1, would have been 2000.
        assertEquals(1000L, alarms.get(0).triggerAtTime);
        Intent broadcast = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(enabled, broadcast.getLongExtra("_id", -1));
        // The broadcast carries the row id, which is also the PendingIntent request code, so each
        // alarm gets its own PendingIntent.
        assertEquals((int) enabled, shadowOf(alarms.get(0).operation).getRequestCode());
        assertTrue(shadowOf(boot.get()).isStoppedBySelf());
    }

    @Test
    public void notifierWakesTheScreenAndOpensTheNotice() {
        new AlarmNotifierBroadcastReceiver().onReceive(run.app, new Intent());
        // Like the alarm broadcast, the notifier takes a wake lock once and releases it before
        // returning.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(1, shadowOf(lock).getTimesHeld());
        assertFalse(lock.isHeld());
        Intent open = shadowOf(run.app).getNextStartedActivity();
        NotifyAlarmActivity notice = Robolectric.buildActivity(NotifyAlarmActivity.class, open).setup().get();
        assertFalse(notice.isFinishing());
        notice.findViewById(R.id.btnClose).performClick();
        assertTrue(notice.isFinishing());

        // With device notices turned off, the same intent finishes the notice as soon as it is set
        // up.
        run.pref(CommonAlarmPreferences.PREF_DEV_NOTIF_ENABLED, false);
        ActivityController<NotifyAlarmActivity> off = Robolectric.buildActivity(NotifyAlarmActivity.class, open).setup();
        assertTrue(off.get().isFinishing());
    }
}
