package uts.sdk.modules.winnerLivePlayer;

public final class R {

	private R() {}
}
