/*
 * Stand-in for the Aliyun player SDK's InfoCode: only the info codes the player view compares
 * against. Plain; reached only past the licence check.
 */
package com.aliyun.player.bean;

public enum InfoCode { DemuxerTraceID, SwitchToSoftwareVideoDecoder }
