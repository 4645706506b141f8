/*
 * Logs in to an Xtream-style provider, reads its live categories and streams, and turns them into
 * a list of Channel objects that serializeM3u can write out as an M3U playlist. loadLive builds
 * one query root carrying the encoded credentials, and each request goes through download, which
 * enforces a size cap per call. The login check must pass before the category and stream requests
 * are made. Category names are looked up by id while each stream entry becomes a Channel.
 */
package com.ixsanor.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class XtreamApi {

    private XtreamApi() {}

    /**
     * Fails with an IOException whose message is an XTREAM_ code for a rejected login, an inactive
     * account, no usable output format, an unreadable stream list or an empty result.
     */
    static List<Channel> loadLive(String rawHost,String username,String password)throws IOException{
        String host=XtreamSource.cleanRoot(rawHost); String q="username="+encode(username)+"&password="+encode(password); String root=host+"/player_api.php?"+q;
        // A login body that is not a JSON object is reported as a bad login response, not as a raw
        // JSONException.
        JSONObject login; try{login=new JSONObject(download(root,2*1024*1024));}catch(JSONException ex){throw new IOException("XTREAM_BAD_LOGIN_RESPONSE",ex);}
        JSONObject user=login.optJSONObject("user_info"); if(user==null) throw new IOException("XTREAM_INVALID_LOGIN_RESPONSE");
        // auth is compared as text, so both the number 1 and the string "1" are accepted.
        if(!"1".equals(String.valueOf(user.opt("auth")))) throw new IOException("XTREAM_AUTH_REJECTED");
        // A missing or empty status is allowed; otherwise the status is kept to letters only and
        // upper-cased, so "Expired" fails as XTREAM_ACCOUNT_EXPIRED.
        String status=user.optString("status",""); if(!status.isEmpty()&&!"Active".equalsIgnoreCase(status)) throw new IOException("XTREAM_ACCOUNT_"+status.replaceAll("[^a-zA-Z]","").toUpperCase(Locale.ROOT));
        // With no format list both formats count as allowed; with a list only ts and m3u8 entries,
        // in any case, enable one.
        JSONArray outs=user.optJSONArray("allowed_output_formats"); boolean allowTs=outs==null,allowHls=outs==null;
        if(outs!=null)for(int i=0;i<outs.length();i++){String o=outs.optString(i); if("ts".equalsIgnoreCase(o))allowTs=true; if("m3u8".equalsIgnoreCase(o))allowHls=true;}
        if(!allowTs&&!allowHls) throw new IOException("XTREAM_UNSUPPORTED_OUTPUT_FORMAT");
        // ts is preferred whenever it is allowed, and m3u8 is used only when ts is not.
        String ext=allowTs?"ts":"m3u8";

        // Any failure here is swallowed, leaving the map empty so that every channel falls back to
        // the "Live TV" group.
        HashMap<String,String> cats=new HashMap<>(); try{JSONArray a=new JSONArray(download(root+"&action=get_live_categories",3*1024*1024)); for(int i=0;i<a.length();i++){JSONObject c=a.optJSONObject(i); if(c!=null)cats.put(c.optString("category_id"),c.optString("category_name"));}}catch(Exception ignored){}
        // The stream list may be a bare array or an object holding it under "data" or, failing
        // that, "streams"; any other shape becomes an IOException.
        JSONArray streams; try{Object v=new JSONTokener(download(root+"&action=get_live_streams",32*1024*1024)).nextValue(); if(v instanceof JSONArray)streams=(JSONArray)v; else if(v instanceof JSONObject){JSONObject o=(JSONObject)v; streams=o.optJSONArray("data"); if(streams==null)streams=o.optJSONArray("streams"); if(streams==null)throw new JSONException("Missing channel array");}else throw new JSONException("Unsupported response type");}catch(JSONException ex){throw new IOException("XTREAM_INVALID_CHANNEL_RESPONSE",ex);}
        ArrayList<Channel> out=new ArrayList<>();
        // Entries without a numeric stream_id are skipped. A missing, non-numeric or "0" num is
        // replaced by the count of channels kept so far plus one, so the third accepted entry gets
        // "3". A direct_source without an http or https scheme is replaced by
        // host/live/user/pass/id.ext built with path encoding.
        for(int i=0;i<streams.length();i++){JSONObject s=streams.optJSONObject(i); if(s==null)continue; String id=s.optString("stream_id",""); if(!id.matches("[0-9]+"))continue; String name=s.optString("name","Channel "+id).trim(); if(name.isEmpty())name="Channel "+id; String chno=s.optString("num",""); if(!chno.matches("[0-9]+")||"0".equals(chno))chno=String.valueOf(out.size()+1); String tvg=s.optString("epg_channel_id",""); String group=s.optString("category_id",""); group=cats.containsKey(group)?cats.get(group):"Live TV"; String url=s.optString("direct_source",""); if(!url.startsWith("https://")&&!url.startsWith("http://"))url=host+"/live/"+pathEnc(username)+"/"+pathEnc(password)+"/"+id+"."+ext; out.add(new Channel(chno,name,tvg,url,group));}
        if(out.isEmpty())throw new IOException("XTREAM_NO_LIVE_CHANNELS"); return out;
    }

    /**
     * Quotes and line breaks are cleaned from attribute values, and line breaks from names, so
     * each channel stays on exactly one #EXTINF line followed by its URL line.
     */
    static String serializeM3u(List<Channel> channels){StringBuilder b=new StringBuilder("#EXTM3U\n"); for(Channel c:channels)b.append("#EXTINF:-1 tvg-id=\"").append(attr(c.tvgId)).append("\" tvg-chno=\"").append(attr(c.number)).append("\" group-title=\"").append(attr(c.group)).append("\",").append(c.name.replace('\n',' ').replace('\r',' ')).append('\n').append(c.url).append('\n'); return b.toString();}
    private static String attr(String v){return v.replace("\"","'").replace('\n',' ').replace('\r',' ');}
    private static String encode(String v){try{return URLEncoder.encode(v,"UTF-8");}catch(Exception ex){throw new IllegalStateException(ex);}}
    /**
     * URLEncoder writes spaces as "+", which suits a query string; in a path segment they must
     * become %20.
     */
    private static String pathEnc(String v){return encode(v).replace("+","%20");}
    /**
     * Any non-2xx status fails as XTREAM_HTTP_code. A gzip body is unpacked, and the decoded bytes
     * are checked against maxBytes before each write, so a response that grows past the limit
     * aborts instead of filling memory. The connection is always disconnected in finally.
     */
    private static String download(String raw,int maxBytes)throws IOException{HttpURLConnection c=(HttpURLConnection)new URL(raw).openConnection(); c.setConnectTimeout(12000); c.setReadTimeout(30000); c.setRequestProperty("Accept","application/json,*/*"); c.setRequestProperty("Accept-Encoding","gzip"); c.setRequestProperty("User-Agent","IxsaNorTV/0.3 (Android TV)"); try{int code=c.getResponseCode(); if(code<200||code>=300)throw new IOException("XTREAM_HTTP_"+code); InputStream body=c.getInputStream(); InputStream in="gzip".equalsIgnoreCase(c.getContentEncoding())?new GZIPInputStream(body):body; try(InputStream stream=in; ByteArrayOutputStream b=new ByteArrayOutputStream()){byte[] buf=new byte[8192];int n;while((n=stream.read(buf))!=-1){if(b.size()+n>maxBytes)throw new IOException("XTREAM_RESPONSE_TOO_LARGE");b.write(buf,0,n);}return b.toString(StandardCharsets.UTF_8.name());}}finally{c.disconnect();}}
}
