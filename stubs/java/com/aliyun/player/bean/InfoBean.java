/*
 * Stand-in for the Aliyun player SDK's info message given to OnInfoListener. Plain: nothing
 * creates one, as the stand-in player sends no events; reached only past the licence check.
 */
package com.aliyun.player.bean;

public class InfoBean {
    public InfoCode getCode() { return null; }

    public String getExtraMsg() { return null; }
}
