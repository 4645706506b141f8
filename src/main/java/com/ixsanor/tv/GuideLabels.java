/*
 * Removes a leading country-and-language prefix such as "US: EN -" or "UK ENG " from a station
 * name, case-insensitively, then trims; null gives "".
 */
package com.ixsanor.tv;

final class GuideLabels {
    private GuideLabels() { }

    static String station(String raw) {
        if (raw == null) return "";
        return raw.replaceFirst("(?i)^\\s*(?:US|USA|UK|CA|CAN|AU)(?:\\s*[:|\\-]\\s*|\\s+)(?:EN|ENG)(?:\\s*[:|\\-]\\s*|\\s+)", "").trim();
    }
}
