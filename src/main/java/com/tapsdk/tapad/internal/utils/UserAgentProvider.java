/*
 * A singleton that reads the JVM's http.agent property and decides, from the parsed host, whether
 * a URL belongs to the SDK. getUserAgent(url) combines the two, so only the SDK's own hosts
 * receive the device agent and every other URL gets "".
 */
package com.tapsdk.tapad.internal.utils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Gives the device's default HTTP user agent, and tells the SDK's own hosts from others.
 */
public class UserAgentProvider {
    /**
     * A host matches an entry when it equals it or is a subdomain of it.
     */
    private static final String[] OWN_HOSTS = {
            "tapsdk.com",
            "taptap.com",
    };
    private static final UserAgentProvider INSTANCE = new UserAgentProvider();

    public static UserAgentProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The system's http.agent, or "" when there is none.
     */
    public String getUserAgent() {
        String agent = System.getProperty("http.agent");
        return agent == null ? "" : agent;
    }

    /**
     * The user agent for one of the SDK's own hosts, "" for any other URL.
     */
    public String getUserAgent(String url) {
        return isOwnHost(url) ? getUserAgent() : "";
    }

    public boolean isOwnHost(String url) {
        String host;
        try {
            // A null url, an unparsable url, and a url with no host, such as a relative path, all
            // count as foreign.
            host = url == null ? null : new URI(url).getHost();
        } catch (URISyntaxException e) {
            return false;
        }
        if (host == null) {
            return false;
        }
        // The host is lowercased so that mixed-case hosts match the lowercase entries.
        host = host.toLowerCase();
        for (String own : OWN_HOSTS) {
            // The leading dot keeps a name such as "xtapsdk.com" from matching, while
            // "ads.tapsdk.com" does match.
            if (host.equals(own) || host.endsWith("." + own)) {
                return true;
            }
        }
        return false;
    }
}
