/*
 * Stand-in for the Aliyun player SDK's UrlSource: takes the URI and does nothing with it.
 * Plain; reached only past the licence check.
 */
package com.aliyun.player.source;

public class UrlSource {
    public void setUri(String value) { }
}
