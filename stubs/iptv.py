"""Stand-in for an IPTV provider (plain HTTP): the Xtream Codes player_api.php actions the app sends,
an M3U playlist, an XMLTV guide built around the current time, live/movie/series streams (WAV tones,
which ExoPlayer opens with no video decoder) and poster images. One account: user/pass below."""
import base64
import json
import time
from urllib.parse import parse_qs, urlparse

import media

USER, PASSWORD = 'tvuser', 'tvpass'
CATEGORIES = {'1': 'US| News', '2': 'US| Sports', '3': 'US| Western & Country', '4': 'US| NBA Games',
              '5': 'US| NFL Games', '6': 'PPV Events', '7': 'Latino', '8': 'US| Entertainment'}
# stream_id, number, name, epg id, category
LIVE = [
    (101, 1, 'US: Fox News Channel FHD', 'foxnews.us', '1'),
    (102, 2, 'Fox News SD', 'foxnews.us', '1'),
    (103, 3, 'CNN HD', 'cnn.us', '1'),
    (104, 4, 'ESPN HD', 'espn.us', '2'),
    (105, 5, 'ESPN HD BACKUP', 'espn.us', '2'),
    (106, 6, 'The Cowboy Channel', 'cowboy.us', '3'),
    (107, 7, 'Westerns Channel', 'westerns.us', '3'),
    (108, 8, 'RODEO TV', 'rodeo.us', '3'),
    (109, 9, 'CMT', 'cmt.us', '3'),
    (110, 10, 'Lakers vs Celtics', '', '4'),
    (111, 11, 'NFL: Bears at Packers', '', '5'),
    (112, 12, 'Boxing PPV Main Event', '', '6'),
    (113, 13, 'Univision ES', 'univision.es', '7'),
    (114, 14, 'AMC HD', 'amc.us', '8'),
    (115, 15, 'History', '', '8'),
]
VOD_CATEGORIES = {'21': 'Westerns', '22': 'Drama'}
# stream_id, name, category, imdb, seconds, added (days ago)
MOVIES = [
    (201, 'The Long Ride', '21', 'tt0110001', 3600, 30),
    (202, 'Dust and Thunder', '21', 'tt0110002', 4, 20),
    (203, 'City of Glass', '22', 'tt0110003', 3600, 10),
    (204, 'The Lost Reel', '22', 'tt0110004', 0, 40),  # its stream is gone: playback recovery
]
SERIES_CATEGORIES = {'31': 'Classic TV'}
SERIES = {301: ('Frontier Marshal', '31', 'tt0120001', {1: [(3011, 'Pilot'), (3012, 'The Trail')], 2: [(3021, 'Homecoming')]})}
COLOURS = [(200, 60, 40), (40, 120, 200), (60, 170, 90), (210, 170, 40)]
SHOWS = ['Morning Report', 'Live Coverage', 'Prime Time', 'Late Edition', 'Classic Hour', 'Evening News']


def added_movie(name):
    """Adds a movie now (the 'new since your last visit' case); returns its stream id."""
    stream_id = max(m[0] for m in MOVIES) + 1
    MOVIES.append((stream_id, name, '22', 'tt0119%03d' % (stream_id % 1000), 4, 0))
    return stream_id


def programmes(key, now):
    """Half-hour programmes from one hour back to six hours ahead, named by slot."""
    start = int(now // 1800 * 1800) - 3600
    return [(s, s + 1800, '%s %d' % (SHOWS[(s // 1800 + len(key)) % len(SHOWS)], (s // 1800) % 100))
            for s in range(start, start + 7 * 3600, 1800)]


def xmltv_time(t):
    return time.strftime('%Y%m%d%H%M%S +0000', time.gmtime(t))


def handle(request, path, query):
    """Returns (status, content type, body) or None for an unknown path."""
    q = {k: v[0] for k, v in parse_qs(query).items()}
    authed = q.get('username') == USER and q.get('password') == PASSWORD
    host = request.headers.get('Host', 'localhost')
    root = 'http://' + host
    now = time.time()
    if path == '/player_api.php':
        action = q.get('action', '')
        if not action:
            info = {'auth': 1 if authed else 0}
            if authed:
                info.update(username=USER, status='Active', allowed_output_formats=['ts', 'm3u8'])
            return 200, 'application/json', {'user_info': info, 'server_info': {'url': host}}
        if not authed:
            return 401, 'application/json', {'user_info': {'auth': 0}}
        return 200, 'application/json', action_reply(action, q, root, now)
    if path == '/get.php':
        if not authed:
            return 401, 'text/plain', 'unauthorized'
        lines = ['#EXTM3U']
        for sid, num, name, epg, cat in LIVE:
            lines.append('#EXTINF:-1 tvg-id="%s" tvg-chno="%d" tvg-logo="%s/images/%d.png" group-title="%s",%s'
                         % (epg, num, root, sid, CATEGORIES[cat], name))
            lines.append('%s/live/%s/%s/%d.ts' % (root, USER, PASSWORD, sid))
        return 200, 'audio/x-mpegurl', '\n'.join(lines) + '\n'
    if path == '/xmltv.php':
        out = ['<?xml version="1.0" encoding="UTF-8"?>', '<tv>']
        ids = sorted({row[3] for row in LIVE if row[3]})
        for row in LIVE:
            if row[3] in ids:
                out.append('<channel id="%s"><display-name>%s</display-name></channel>' % (row[3], row[2]))
                ids.remove(row[3])
        for epg in sorted({row[3] for row in LIVE if row[3]}):
            for s, e, title in programmes(epg, now):
                out.append('<programme start="%s" stop="%s" channel="%s"><title>%s</title><desc>%s on %s</desc></programme>'
                           % (xmltv_time(s), xmltv_time(e), epg, title, title, epg))
        out.append('</tv>')
        return 200, 'application/xml', '\n'.join(out)
    parts = path.strip('/').split('/')
    if len(parts) == 4 and parts[0] in ('live', 'movie', 'series'):
        if parts[1] != USER or parts[2] != PASSWORD:
            return 401, 'text/plain', 'unauthorized'
        sid = int(parts[3].split('.')[0]) if parts[3].split('.')[0].isdigit() else -1
        seconds = {m[0]: m[4] for m in MOVIES}.get(sid, 30 if parts[0] == 'live' else 1800)
        known = sid in [r[0] for r in LIVE] + [m[0] for m in MOVIES] + [e[0] for s in SERIES.values() for eps in s[3].values() for e in eps]
        return (200, 'audio/wav', media.wav(seconds, 300 + sid % 7 * 60)) if known and seconds else (404, 'text/plain', 'no such stream')
    if len(parts) == 2 and parts[0] == 'images' and parts[1].endswith('.png'):
        digits = parts[1][:-4]
        return 200, 'image/png', media.png(120, 180, COLOURS[int(digits) % 4 if digits.isdigit() else 0])
    return None


def action_reply(action, q, root, now):
    if action == 'get_live_categories':
        return [{'category_id': k, 'category_name': v} for k, v in CATEGORIES.items()]
    if action == 'get_live_streams':
        return [{'num': num, 'name': name, 'stream_id': sid, 'epg_channel_id': epg, 'category_id': cat,
                 'stream_icon': '%s/images/%d.png' % (root, sid)} for sid, num, name, epg, cat in LIVE]
    if action == 'get_vod_categories':
        return [{'category_id': k, 'category_name': v} for k, v in VOD_CATEGORIES.items()]
    if action == 'get_series_categories':
        return [{'category_id': k, 'category_name': v} for k, v in SERIES_CATEGORIES.items()]
    if action == 'get_vod_streams':
        cat = q.get('category_id')
        return [{'stream_id': sid, 'name': name, 'category_id': c, 'container_extension': 'wav',
                 'stream_icon': '%s/images/%d.png' % (root, sid), 'added': str(int(now - days * 86400)),
                 'rating': '7.1', 'year': '19%d' % (50 + sid % 40)}
                for sid, name, c, imdb, seconds, days in MOVIES if not cat or cat == c]
    if action == 'get_series':
        cat = q.get('category_id')
        return [{'series_id': sid, 'name': s[0], 'category_id': s[1], 'cover': '%s/images/%d.png' % (root, sid),
                 'plot': 'A lawman keeps the peace.', 'last_modified': str(int(now - 86400 * 40))}
                for sid, s in SERIES.items() if not cat or cat == s[1]]
    if action == 'get_vod_info':
        for sid, name, c, imdb, seconds, days in MOVIES:
            if str(sid) == q.get('vod_id'):
                return {'info': {'name': name, 'imdb_id': imdb, 'plot': 'The story of %s.' % name, 'genre': VOD_CATEGORIES[c],
                                 'duration': '%02d:%02d:%02d' % (seconds // 3600, seconds // 60 % 60, seconds % 60), 'year': '19%d' % (50 + sid % 40),
                                 'movie_image': '%s/images/%d.png' % (root, sid)},
                        'movie_data': {'stream_id': sid, 'name': name, 'container_extension': 'wav'}}
        return {'info': [], 'movie_data': []}
    if action == 'get_series_info':
        s = SERIES.get(int(q.get('series_id', '0')) if q.get('series_id', '').isdigit() else 0)
        if not s:
            return {'info': [], 'episodes': []}
        return {'info': {'name': s[0], 'imdb_id': s[2], 'plot': 'A lawman keeps the peace.', 'cover': '%s/images/1.png' % root},
                'episodes': {str(season): [{'id': str(eid), 'episode_num': n + 1, 'title': title, 'season': season,
                                            'container_extension': 'wav', 'info': {'plot': title + '.', 'duration': '00:30:00'}}
                                           for n, (eid, title) in enumerate(eps)] for season, eps in s[3].items()}}
    if action == 'get_short_epg':
        row = next((r for r in LIVE if str(r[0]) == q.get('stream_id')), None)
        if not row:
            return {'epg_listings': []}
        limit = int(q.get('limit', '4')) if q.get('limit', '').isdigit() else 4
        listings = [p for p in programmes(row[2], now) if p[1] > now][:limit]
        return {'epg_listings': [{'title': base64.b64encode(t.encode()).decode(), 'description': base64.b64encode(b'Live now').decode(),
                                  'start_timestamp': str(s), 'stop_timestamp': str(e)} for s, e, t in listings]}
    return []
