/*
 * previous returns picked only when it is in range and differs from active, otherwise -1.
 * retroLabel builds a two-line label: the number keeps only ASCII letters and digits, up to 12
 * characters, and the name has control characters replaced by spaces, capped at 70 characters plus
 * an ellipsis. Missing or empty values fall back to "—" and "TELEVISION".
 */
package com.ixsanor.tv;

final class LiveChannelExtras {
    private LiveChannelExtras() { }

    static int previous(int picked, int active, int count) {
        if (picked < 0 || picked >= count || picked == active) return -1;
        return picked;
    }

    static String retroLabel(String number, String title) {
        String channel = number == null ? "—" : number.replaceAll("[^A-Za-z0-9]", "");
        if (channel.isEmpty()) channel = "—";
        if (channel.length() > 12) channel = channel.substring(0, 12);
        String name = title == null ? "TELEVISION" : title.replaceAll("[\\p{Cntrl}]", " ").trim();
        if (name.isEmpty()) name = "TELEVISION";
        if (name.length() > 70) name = name.substring(0, 70) + "…";
        return "◉  CH " + channel + "\n" + name;
    }
}
