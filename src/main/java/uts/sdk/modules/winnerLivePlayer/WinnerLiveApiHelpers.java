/*
 * Static wrappers that construct API 26 and API 33 platform objects. WinnerLiveService calls them
 * only behind SDK_INT checks, keeping the newer constructors out of code that older versions run.
 */
package uts.sdk.modules.winnerLivePlayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;

public final class WinnerLiveApiHelpers {
  private WinnerLiveApiHelpers() {}
  @SuppressWarnings("deprecation") public static Notification.Builder createBuilder(Context context, String channel) {
    return new Notification.Builder(context, channel);
  }
  public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }
  @SuppressWarnings("deprecation") public static PictureInPictureParams.Builder newPipParamsBuilder() {
    return new PictureInPictureParams.Builder();
  }
  /**
   * The flags overload, such as RECEIVER_NOT_EXPORTED, needs API 33, so the caller uses it only on
   * that version and later.
   */
  public static Intent registerReceiver(WinnerLiveService context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
    return context.registerReceiver(receiver, filter, flags);
  }
  @SuppressWarnings("deprecation") public static AudioFocusRequest.Builder newFocusRequestBuilder(int focusGain) {
    return new AudioFocusRequest.Builder(focusGain);
  }
  public static void noop() {}
}
