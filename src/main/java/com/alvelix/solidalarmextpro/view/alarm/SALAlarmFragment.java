/*
 * Shows the alarm's stop and snooze buttons and forwards each press to the host activity through
 * InterfaceDisableAlarm. The remaining snooze count lives in a private preferences file named
 * SALAlarmFragment. It is loaded in onCreate, lowered by one for each snooze that is granted, and
 * written back in onDetach, so it carries over to later instances of the fragment.
 */
package com.alvelix.solidalarmextpro.view.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alvelix.solidalarmextpro.R;
import com.alvelix.solidalarmextpro.model.AlarmPreferences;
import com.alvelix.solidalarmextpro.view.disablers.InterfaceDisableAlarm;

public class SALAlarmFragment extends Fragment implements View.OnClickListener {
    private InterfaceDisableAlarm listener;

    private AlarmPreferences prefs;

    Button btnSnooze, btnOff;

    public static final String SNOOZES_LEFT = "SNOOZES_LEFT";

    /**
     * Starts from the stored count, or from the current alarm mode's snooze limit when no count
     * has been stored yet.
     */
    public int snoozes_left = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_alarm, container, false);
        btnOff = (Button) v.findViewById(R.id.btnStopAlarm);
        btnOff.setOnClickListener(this);
        btnSnooze = (Button) v.findViewById(R.id.btnDelayAlarm);
        btnSnooze.setOnClickListener(this);

        setSnoozeCaption();
        return v;
    }

    /**
     * A positive count shows the snooze label with the number left at 30sp; zero or less shows the
     * no-snoozes text at 20sp.
     */
    private void setSnoozeCaption() {
        if (snoozes_left > 0) {
            btnSnooze.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            btnSnooze.setText(getString(R.string.squeze) + "\n("
                    + String.valueOf(snoozes_left) + " " + getString(R.string.left) + ")");
        } else {
            btnSnooze.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            btnSnooze.setText(getString(R.string.no_snoozes_left));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AlarmPreferences(getActivity(), AlarmPreferences.getAlarmMode());
        SharedPreferences sp = getActivity().getSharedPreferences("SALAlarmFragment", Context.MODE_PRIVATE);
        snoozes_left = sp.getInt(SNOOZES_LEFT, prefs.getSnoozesLimit());
    }

    @Override
    public void onClick(View v) {
        // Preferences are rebuilt on every press so that a changed disabler setting takes effect
        // on this click.
        prefs = new AlarmPreferences(getActivity(), AlarmPreferences.getAlarmMode());
        setSnoozeCaption();
        if (v == btnOff) {
            if (prefs.isDisablerEnabled()) {
                listener.showDisableFragment();
            } else {
                listener.onDisableAlarm();
            }
        } else {
            // With a limit of 3, the first three presses request a snooze and take the count from
            // 3 to 2, 1 and then 0; the fourth press sends the snoozes-finished message instead.
            if (snoozes_left > 0) {
                listener.snooze(true);
                snoozes_left--;
            } else {
                listener.snooze(false);
            }
            setSnoozeCaption();
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host must implement InterfaceDisableAlarm; if it does not, attaching fails with a
        // ClassCastException that names the activity.
        try {
            listener = (InterfaceDisableAlarm) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DisableAlarmListener");
        }
    }

    @Override
    public void onDetach() {
        // The count is saved before super.onDetach, while getActivity() still returns the host,
        // and commit() writes synchronously so the value survives the activity closing.
        getActivity().getSharedPreferences("SALAlarmFragment", Context.MODE_PRIVATE).
                edit().putInt(SNOOZES_LEFT, snoozes_left).commit();
        super.onDetach();
    }
}
