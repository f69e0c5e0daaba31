/*
 * Stand-in for the Aliyun player SDK's MediaInfo: carries no tracks. Plain; reached only past the
 * licence check.
 */
package com.aliyun.player.nativeclass;

import java.util.Collections;
import java.util.List;

public class MediaInfo {
    public List<TrackInfo> getTrackInfos() { return Collections.emptyList(); }
}
