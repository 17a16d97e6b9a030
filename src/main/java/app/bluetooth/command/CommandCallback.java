package app.bluetooth.command;

import android.os.Bundle;

/**
 * Outcome of one asynchronous reader command. CommandClient wakes its blocked caller from these
 * methods.
 */
public interface CommandCallback {
    /** The command has gone out to the reader. */
    default void onStart() {
    }

    void onFailure(Bundle result);

    void onSuccess(Bundle result);

    void onTimeout();
}
