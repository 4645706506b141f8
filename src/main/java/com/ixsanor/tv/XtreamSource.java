package com.ixsanor.tv;

import java.net.URI;
import java.util.Locale;

final class XtreamSource {
    private XtreamSource() {}

    /**
     * The server as typed, reduced to "scheme://host[:port]": http:// when no scheme is given, and
     * no user info, path, query or trailing slash. Text with no host gives "".
     */
    static String cleanRoot(String host) {
        String raw = host == null ? "" : host.trim();
        if (!raw.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) raw = "http://" + raw;
        try {
            URI uri = new URI(raw);
            if (uri.getHost() == null) return "";
            return uri.getScheme().toLowerCase(Locale.ROOT) + "://" + uri.getHost().toLowerCase(Locale.ROOT)
                    + (uri.getPort() >= 0 ? ":" + uri.getPort() : "");
        } catch (Exception malformed) {
            return "";
        }
    }
}
