/*
 * Callback that reports whether a database refresh ended in success or failure.
 */
package com.priveria.radiouk.database;

public interface RefreshListener {
    void onReady();

    void onFailed();
}
