package app.bluetooth.command;

import android.os.Bundle;

/**
 * Outcome of one asynchronous reader command. CommandClient wakes its blocked caller from these
 * methods.
 */
public interface CommandCallback {
    void onFailure(Bundle result);

    void onSuccess(Bundle result);

    void onTimeout();
}
