/*
 * Shows the full-screen alarm, which wakes the device, finds the ringing alarm and lets the user
 * snooze it or pass a disabler challenge before stopping it. onCreate reads the disabler id of the
 * first alarm row with isringing set to 1 and then shows SALAlarmFragment. That fragment calls
 * back through InterfaceDisableAlarm, and the activity answers by swapping in a disabler fragment
 * or by sending an EXTRA_MSG intent to AlarmControlService, which does the actual stopping or
 * snoozing.
 */
package com.alvelix.solidalarmextpro.view.alarm;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.alvelix.solidalarmextpro.R;
import com.alvelix.solidalarmextpro.core.AlarmControlService;
import com.alvelix.solidalarmextpro.core.AlarmMessagesHandler;
import com.alvelix.solidalarmextpro.model.AlarmContract;
import com.alvelix.solidalarmextpro.model.AlarmSqlHelper;
import com.alvelix.solidalarmextpro.view.disablers.InterfaceDisableAlarm;
import com.alvelix.solidalarmextpro.view.disablers.SALMathDisablerFragment;
import com.alvelix.solidalarmextpro.view.disablers.SALMazeDisablerFragment;
import com.alvelix.solidalarmextpro.view.disablers.cameradisabler.SALCameraDisablerFragment;

public class AlarmActivity extends SherlockFragmentActivity implements
        InterfaceDisableAlarm {
    private static final String ALARM_FRAGMENT = "ALARM_FRAGMENT";

    private static final String DISABLE_FRAGMENT = "DISABLE_FRAGMENT";

    FragmentManager fragmentManager;

    /**
     * True only between onResume and onPause; writes are synchronized on the class object, so
     * readers that lock the same monitor see the current value.
     */
    public static boolean active = false;

    public int disabler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
        setContentView(R.layout.activity_alarm);

        // Only alarms whose isringing flag is 1 match; when several match, the first row returned
        // decides the disabler.
        String selection = AlarmSqlHelper.AL_KEY_ISRINGING + "=?";
        String[] selectionArgs = {"1"};
        ContentResolver r = getContentResolver();
        Cursor cursor = r
                .query(AlarmContract.Alarms.CONTENT_URI, null, selection, selectionArgs, null);
        if (cursor.moveToFirst()) {
            disabler = cursor.getInt(cursor
                    .getColumnIndex(AlarmSqlHelper.AL_KEY_TURNOFFID));
        } else {
            // With no ringing alarm there is nothing to show; finish() only schedules the close,
            // so the rest of onCreate still runs.
            cursor.close();
            finish();
        }
        cursor.close();


        // The alarm fragment is added only on first creation; after recreation the fragment
        // manager restores both it and the back stack.
        if (savedInstanceState == null) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();
            SALAlarmFragment alarmFragment = new SALAlarmFragment();
            fragmentTransaction.add(R.id.alarm_fragment, alarmFragment);
            fragmentTransaction.addToBackStack(ALARM_FRAGMENT);
            fragmentTransaction.commit();
        }

        // These flags let the alarm turn the screen on and appear over the lock screen, dismissing
        // it.
        getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    protected void onResume() {
        synchronized (AlarmActivity.class) {
            active = true;
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        synchronized (AlarmActivity.class) {
            active = false;
        }
        super.onPause();
    }

    /**
     * The service stops the alarm when it receives MSG_STOP_ALARM; the activity closes straight
     * after sending the intent and does not wait for a reply.
     */
    @Override
    public void onDisableAlarm() {
        Intent serviceIntent = new Intent(this, AlarmControlService.class);
        serviceIntent.putExtra("EXTRA_MSG", AlarmMessagesHandler.MSG_STOP_ALARM);
        startService(serviceIntent);
        finish();
    }

    @Override
    public void popFragment() {
        fragmentManager.popBackStack();
    }

    @Override
    public void showDisableFragment() {
        // Disabler ids: 0 math, 2 none, 3 camera, otherwise maze
        if (disabler == 2) {
            onDisableAlarm();
        } else {
            Fragment fragment;
            if (disabler == 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                fragment = new SALMathDisablerFragment();
            } else if (disabler == 3) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                fragment = new SALCameraDisablerFragment();
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                fragment = new SALMazeDisablerFragment();
            }
            // replace hides the alarm fragment behind the disabler, and the DISABLE_FRAGMENT
            // back-stack name is what onKeyDown checks for.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.alarm_fragment, fragment);
            ft.addToBackStack(DISABLE_FRAGMENT);
            ft.commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final int bsCount = fragmentManager.getBackStackEntryCount();
            // Back closes the activity when only the alarm fragment is on the stack or a disabler
            // is on top; for example, alarm plus math disabler gives a count of 2 with
            // DISABLE_FRAGMENT on top, so finish() runs, and no message is sent to the service on
            // either path.
            if (bsCount <= 1
                    || fragmentManager.getBackStackEntryAt(bsCount - 1)
                    .getName().equals(DISABLE_FRAGMENT)) {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True means a snooze is still available and sends MSG_START_SNOOZE, while false sends
     * MSG_SNOOZES_FINISHED; SALAlarmFragment passes true only while its counter is above zero.
     */
    @Override
    public void snooze(boolean finishedSnoozes) {
        Intent serviceIntent = new Intent(this, AlarmControlService.class);
        if (!finishedSnoozes) {
            serviceIntent.putExtra("EXTRA_MSG", AlarmMessagesHandler.MSG_SNOOZES_FINISHED);
        } else {
            serviceIntent.putExtra("EXTRA_MSG", AlarmMessagesHandler.MSG_START_SNOOZE);
        }
        startService(serviceIntent);
    }

    /**
     * Always shows the math disabler with fixed initComplexity arguments, whatever the stored
     * disabler id is, and files it under DISABLE_FRAGMENT so that Back treats it like any other
     * disabler.
     */
    @Override
    public void showAlternativeDisableFragment() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        SALMathDisablerFragment smdFragment = new SALMathDisablerFragment();
        smdFragment.initComplexity(5, 2);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.alarm_fragment, smdFragment);
        ft.addToBackStack(DISABLE_FRAGMENT);
        ft.commit();
    }
}
