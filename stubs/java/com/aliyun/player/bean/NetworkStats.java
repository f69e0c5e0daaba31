/*
 * Stand-in for the Aliyun player SDK's network statistics given to OnNetworkStatsListener. Plain:
 * nothing creates one, as the stand-in player sends no events; reached only past the licence check.
 */
package com.aliyun.player.bean;

public class NetworkStats {
    public int rttMs;
    public int packetLossRatePercentage;
}
