/*
 * Returns true only when the flag is set, the selected source is non-empty and equal to the
 * entered one, and the entered URL is http or https, parses with a host, and has no user-info part
 * such as "user@".
 */
package com.ixsanor.tv;

import java.net.URI;
import java.net.URISyntaxException;

final class QuickFoxPolicy {
    private QuickFoxPolicy() {}

    static boolean eligible(boolean preferFoxChecked, String selectedSource,
                            String enteredSource, String enteredUrl) {
        if (!preferFoxChecked || selectedSource == null || selectedSource.isEmpty()
                || !selectedSource.equals(enteredSource)
                || enteredUrl == null || enteredUrl.isEmpty()) {
            return false;
        }
        if (!(enteredUrl.startsWith("http://") || enteredUrl.startsWith("https://"))) {
            return false;
        }
        try {
            URI uri = new URI(enteredUrl);
            return uri.getHost() != null && uri.getUserInfo() == null;
        } catch (URISyntaxException malformed) {
            return false;
        }
    }
}
