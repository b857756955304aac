package com.alvelix.solidalarmextpro.view.disablers;

/**
 * What the alarm screen offers its alarm and disabler fragments.
 */
public interface InterfaceDisableAlarm {

    /**
     * The alarm is solved: stops it and closes the alarm screen.
     */
    void onDisableAlarm();

    void popFragment();

    /**
     * Shows the disabler that the ringing alarm names.
     */
    void showDisableFragment();

    /**
     * Sends message 2 when finishedSnoozes is true and 3 when false.
     */
    void snooze(boolean finishedSnoozes);

    /**
     * Shows the math disabler in place of one that cannot be used.
     */
    void showAlternativeDisableFragment();
}
