package com.ixsanor.tv;

import java.util.Locale;
import java.util.regex.Pattern;

/** Event channels for the smart sports sections, read from a channel's group and name. */
final class SportsEventCategories {
    private static final Pattern NBA = Pattern.compile("\\bNBA\\b");
    private static final Pattern NFL = Pattern.compile("\\bNFL\\b|\\bSUNDAY TICKET\\b");
    private static final Pattern PPV = Pattern.compile("\\bPPV\\b|\\bPAY[ -]PER[ -]VIEW\\b");
    /** A feed marked for another country or language is not a US event channel. */
    private static final Pattern FOREIGN = Pattern.compile(
            "\\b(?:ES|ESP|SPANISH|LATINO|MX|AR|BR|PT|FR|DE|IT|NL|PL|TR|UK|AU|CA)\\b");

    private SportsEventCategories() {}

    static boolean usNba(Channel channel) {
        return matches(channel, NBA, true);
    }

    static boolean usNfl(Channel channel) {
        return matches(channel, NFL, true);
    }

    static boolean livePpv(Channel channel) {
        return matches(channel, PPV, false);
    }

    private static boolean matches(Channel channel, Pattern event, boolean usOnly) {
        if (channel == null) return false;
        String text = ((channel.group == null ? "" : channel.group) + " | "
                + (channel.name == null ? "" : channel.name)).toUpperCase(Locale.ROOT);
        return event.matcher(text).find() && !(usOnly && FOREIGN.matcher(text).find());
    }
}
