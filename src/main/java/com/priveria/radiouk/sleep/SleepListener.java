/*
 * Callbacks from the sleep dialog: chosen minutes, confirm, or cancel.
 */
package com.priveria.radiouk.sleep;

public interface SleepListener {
    void onSleepTimeSelected(int sleepTime);
    void onSleepConfirm();
    void onSleepCancel();
}
