/*
 * Checks that the static builders of WinnerLiveApiHelpers and a$$ExternalSyntheticApiModelOutline0
 * give platform objects that work under Robolectric. A channel keeps its importance, a
 * notification keeps its channel, and PiP params keep their aspect ratio. A registered receiver
 * gets a screen-off broadcast, a focus request keeps its gain, and an AudioTrack reaches the
 * initialized state.
 */
package uts.sdk.modules.winnerLivePlayer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.*;
import android.media.*;
import android.util.Rational;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.webrtc.utils.androidaudio.a$$ExternalSyntheticApiModelOutline0;

@RunWith(RobolectricTestRunner.class)
public class ApiBuildersTest {
    @Test public void staticBuildersMakeWorkingPlatformObjects() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(2, WinnerLiveApiHelpers.createChannel("live", "Live", 2).getImportance());
        // The builder needs a small icon, or build() cannot be checked for its channel id.
        assertEquals("live", WinnerLiveApiHelpers.createBuilder(app, "live").setSmallIcon(android.R.drawable.ic_media_play).build().getChannelId());
        assertEquals(new Rational(16, 9), WinnerLiveApiHelpers.newPipParamsBuilder().setAspectRatio(new Rational(16, 9)).build().getAspectRatio());
        List<String> received = new ArrayList<>();
        // The receiver is registered on a service that is built but never created, so only its
        // Context role is tested; RECEIVER_NOT_EXPORTED is the flag passed through.
        WinnerLiveApiHelpers.registerReceiver(Robolectric.buildService(WinnerLiveService.class).get(), new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { received.add(intent.getAction()); }
        }, new IntentFilter(Intent.ACTION_SCREEN_OFF), Context.RECEIVER_NOT_EXPORTED);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is only delivered when the main looper runs, so the list stays empty until
        // this idle.
        LiveHarness.idle();
        assertEquals(List.of(Intent.ACTION_SCREEN_OFF), received);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, WinnerLiveApiHelpers.newFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN).build().getFocusGain());
        WinnerLiveApiHelpers.noop();
        // As used here, m(int) gives a focus-request builder for that gain.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, a$$ExternalSyntheticApiModelOutline0.m(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build().getFocusGain());
        // m() gives an AudioTrack builder. 3840 bytes is 20 ms of this format: 48000 Hz × 2
        // channels × 2 bytes = 192000 bytes/s, and 192000 × 0.02 = 3840.
        AudioTrack track = a$$ExternalSyntheticApiModelOutline0.m().setAudioFormat(new AudioFormat.Builder().setSampleRate(48000)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()).setBufferSizeInBytes(3840).build();
        assertEquals(AudioTrack.STATE_INITIALIZED, track.getState());
        track.release();
    }
}
