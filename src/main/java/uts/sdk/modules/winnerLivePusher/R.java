package uts.sdk.modules.winnerLivePusher;

public final class R {
  private R() {}
}
