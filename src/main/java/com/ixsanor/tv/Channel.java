package com.ixsanor.tv;

/** One playlist entry, as PlaylistRepository parses it. */
final class Channel {
    final String number;
    final String name;
    final String tvgId;
    final String url;
    final String group;

    Channel(String number, String name, String tvgId, String url, String group) {
        this.number = number;
        this.name = name;
        this.tvgId = tvgId;
        this.url = url;
        this.group = group;
    }

    /**
     * Stable across reloads: "tvg:" plus the guide id when there is one, else "channel:" plus the
     * name folded to lower-case words. The stream URL is never part of it, so it holds no "://".
     */
    String identity() {
        String tvg = tvgId == null ? "" : tvgId.trim();
        String id = !tvg.isEmpty() && !tvg.contains("://") && tvg.chars().noneMatch(ch -> ch < 0x20)
                ? "tvg:" + tvg
                : "channel:" + ChannelSearchIndex.fold(name);
        return id.length() > 220 ? id.substring(0, 220) : id;
    }
}
