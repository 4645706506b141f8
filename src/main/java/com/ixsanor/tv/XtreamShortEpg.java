/*
 * Fetches a short programme guide for one live channel from the same provider and turns it into a
 * start-sorted list of Programme entries. load first recovers the numeric stream id from the
 * channel URL, and returns an empty list when the URL does not belong to the provider. It then
 * requests up to five listings, and decode keeps only entries near the given time. Titles and
 * descriptions pass through text, which also accepts Base64-encoded values.
 */
package com.ixsanor.tv;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class XtreamShortEpg {
    /**
     * Matches paths ending in /live/<user>/<pass>/<digits>.ts or .m3u8, case-insensitively, and
     * captures the digits as the stream id.
     */
    private static final Pattern STREAM_PATH = Pattern.compile("(?i)^.*/live/[^/]+/[^/]+/(\\d+)\\.(ts|m3u8)$");

    private XtreamShortEpg() {}

    /** Extracts the numeric Xtream stream_id from a live URL on the provider's own host. */
    static String streamId(String rawHost, String rawLiveUrl) {
        try {
            URI root = new URI(XtreamSource.cleanRoot(rawHost)); URI stream = new URI(rawLiveUrl);
            // Host, port and scheme must all equal the provider root's. A URL with no host makes
            // getHost return null, and the resulting exception falls through to return null.
            if (!stream.getHost().equalsIgnoreCase(root.getHost()) || stream.getPort() != root.getPort() || !stream.getScheme().equalsIgnoreCase(root.getScheme())) return null;
            Matcher m = STREAM_PATH.matcher(stream.getPath()); return m.matches() ? m.group(1) : null;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Channels whose URL yields no stream id get an empty list without any network request.
     */
    static List<EpgRepository.Programme> load(String host, String username, String password, Channel channel) throws IOException {
        String id = streamId(host, channel.url); if (id == null) return Collections.emptyList();
        String json = MediaLibraryApi.get(MediaLibraryApi.base(host,username,password)+"&action=get_short_epg&stream_id="+id+"&limit=5", 512 * 1024);
        return decode(json, System.currentTimeMillis());
    }

    /**
     * Takes now as a parameter so the time window can be checked against a fixed clock.
     */
    static List<EpgRepository.Programme> decode(String json, long now) throws IOException {
        try {
            JSONObject root = new JSONObject(json); JSONArray listings = root.optJSONArray("epg_listings"); if (listings == null) listings = root.optJSONArray("listings"); if (listings == null) return Collections.emptyList();
            ArrayList<EpgRepository.Programme> out = new ArrayList<>();
            // At most the first 12 listings are examined, whatever the provider returns.
            for (int i=0;i<listings.length() && i<12;i++) {
                // An entry is kept only if it has a positive start, ends after it starts, starts
                // no more than 12 hours after now, and ended no more than one hour before now.
                JSONObject o=listings.optJSONObject(i); if(o==null)continue; long start=timestamp(o,"start_timestamp"), stop=timestamp(o,"stop_timestamp"); if(start<=0||stop<=start||start>now+12*60*60*1000L||stop<now-3600000L)continue;
                String title=text(o.optString("title","")); if(title.isEmpty())title="Live programming"; String desc=text(o.optString("description","")); if(desc.length()>200)desc=desc.substring(0,200);
                out.add(new EpgRepository.Programme(start,stop,title,desc));
            }
            out.sort(Comparator.comparingLong(p->p.start)); return out;
        } catch (JSONException ex){ throw new IOException("SHORT_EPG_INVALID_RESPONSE"); }
    }

    /**
     * Values above 100000000000 are taken as milliseconds, and smaller ones as seconds, so
     * 1700000000 becomes 1700000000000. Missing or non-numeric values yield 0, which decode
     * rejects.
     */
    private static long timestamp(JSONObject o,String key){Object v=o.opt(key);if(v==null)return 0;try{long n=Long.parseLong(String.valueOf(v).trim());return n>100000000000L?n:n*1000L;}catch(NumberFormatException ex){return 0;}}
    /**
     * Text longer than 2400 characters is dropped. A value shaped like Base64 is decoded and used
     * only if the result is non-empty, holds no replacement character and has no control
     * characters other than newline and tab; otherwise the trimmed original is returned.
     */
    static String text(String raw){if(raw==null)return "";String s=raw.trim(); if(s.isEmpty()||s.length()>2400)return ""; if(s.length()%4==0&&s.matches("[A-Za-z0-9+/]+={0,2}")){try{String decoded=new String(Base64.getDecoder().decode(s),StandardCharsets.UTF_8).trim(); boolean printable=!decoded.isEmpty()&&decoded.indexOf('\uFFFD')<0; for(int i=0;i<decoded.length();i++){char c=decoded.charAt(i); if(Character.isISOControl(c)&&c!='\n'&&c!='\t')printable=false;} return printable?decoded:s;}catch(IllegalArgumentException ignored){}} return s;}
}
