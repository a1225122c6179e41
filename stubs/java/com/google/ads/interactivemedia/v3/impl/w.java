package com.google.ads.interactivemedia.v3.impl;

/**
 * Stand-in for the IMA SDK's internal JavaScript message (obfuscated `w`, not served here): a channel, a type,
 * the ad or stream id and optional data, with the enum values the impl classes use.
 */
public class w {

    public enum a { nativeUi, webViewUi }

    public enum b { videoDisplay, contentTimeUpdate }

    public enum c { skip, skipShown, click, contentTimeUpdate }

    public final b channel;
    public final c type;
    public final String sid;
    public final Object data;

    public w(b channel, c type, String sid) {
        this(channel, type, sid, null);
    }

    public w(b channel, c type, String sid, Object data) {
        this.channel = channel;
        this.type = type;
        this.sid = sid;
        this.data = data;
    }
}
