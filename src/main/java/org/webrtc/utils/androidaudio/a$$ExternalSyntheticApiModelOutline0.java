/*
 * Static helpers that create an AudioFocusRequest.Builder for a given focus gain and a default
 * AudioTrack.Builder, each through a plain constructor call.
 */
package org.webrtc.utils.androidaudio;

import android.media.AudioFocusRequest;
import android.media.AudioTrack;

public final class a$$ExternalSyntheticApiModelOutline0 {

    public static AudioFocusRequest.Builder m(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static AudioTrack.Builder m() {
        return new AudioTrack.Builder();
    }
}
