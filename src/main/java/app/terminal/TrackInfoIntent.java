/*
 * Stores a boolean array under "hasTrack" and a string array under "tracks", returning itself so
 * calls can chain; MagCardIntent builds on this class.
 */
package app.terminal;

import android.content.Intent;

public class TrackInfoIntent extends IntentWrapper {
    public TrackInfoIntent(Intent intent) {
        super(intent);
    }

    public TrackInfoIntent withTrackFlags(boolean[] flags) {
        this.intent.putExtra("hasTrack", flags);
        return this;
    }

    public TrackInfoIntent withTracks(String[] tracks) {
        this.intent.putExtra("tracks", tracks);
        return this;
    }
}
