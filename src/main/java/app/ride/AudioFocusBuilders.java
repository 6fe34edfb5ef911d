/*
 * Wraps creation of an AudioFocusRequest builder for a given focus-gain value.
 */
package app.ride;

import android.media.AudioFocusRequest;

public abstract class AudioFocusBuilders {

    public static AudioFocusRequest.Builder newFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
