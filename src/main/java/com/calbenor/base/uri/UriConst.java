/*
 * String constants for the URI schemes and hosts that the matchers compare against.
 */
package com.calbenor.base.uri;

public class UriConst {
    public interface SCHEME{
        String VAKA = "vaka";
        String MARKET = "market";
        String HTTP = "http";
        String HTTPS = "https";
    }

    public interface HOST{
        String MAIN = "main";
        String NOTICE = "notice";
        String TOPIC = "topic";
        String PLAY = "play";
        String MUSIC = "music";
        String BROWSER = "browser";
        String USER = "user";
        /**
         * Unlike the other hosts, this is a full domain name rather than a single label.
         */
        String GOOGLEPLAY = "play.google.com";
    }
}
