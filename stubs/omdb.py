"""Stand-in for OMDb (https://www.omdbapi.com): title lookup by IMDb id or title (and year) for the
stand-in provider's films and series, with a Rotten Tomatoes rating; a wrong apikey is refused."""
from urllib.parse import parse_qs

import iptv

API_KEY = 'stubomdbkey1'


def titles():
    """IMDb id -> (title, year, kind, Rotten Tomatoes score), from the provider's catalogue."""
    out = {imdb: (name, '19%d' % (50 + sid % 40), 'movie', 40 + sid % 55) for sid, name, c, imdb, s, d in iptv.MOVIES}
    for sid, (name, cat, imdb, seasons) in iptv.SERIES.items():
        out[imdb] = (name, '19%d' % (50 + sid % 40), 'series', 40 + sid % 55)
    return out


def handle(request, path, query):
    if path != '/':
        return None
    q = {k: v[0] for k, v in parse_qs(query).items()}
    if q.get('apikey') != API_KEY:
        return 401, 'application/json', {'Response': 'False', 'Error': 'Invalid API key!'}
    for imdb, (title, year, kind, score) in titles().items():
        wanted_kind = q.get('type', kind) == kind
        by_id = q.get('i') == imdb
        by_title = q.get('t', '').lower() == title.lower() and q.get('y', year) == year
        if wanted_kind and (by_id or by_title):
            return 200, 'application/json', {
                'Title': title, 'Year': year, 'imdbID': imdb, 'Type': kind, 'Response': 'True',
                'Ratings': [{'Source': 'Internet Movie Database', 'Value': '7.1/10'},
                            {'Source': 'Rotten Tomatoes', 'Value': '%d%%' % score}]}
    return 200, 'application/json', {'Response': 'False', 'Error': 'Movie not found!'}
