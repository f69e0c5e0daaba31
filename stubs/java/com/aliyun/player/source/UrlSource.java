/*
 * Stand-in for the Aliyun player SDK's UrlSource: keeps the URI it is given. Plain; reached only
 * past the licence check.
 */
package com.aliyun.player.source;

public class UrlSource {
    private String uri;

    public void setUri(String value) { uri = value; }
}
