"""Stand-in for the OpenSubtitles REST API v1 (https://api.opensubtitles.com/api/v1): /subtitles search
by IMDb id and language, /download giving a link, and the SRT files behind the links. A wrong Api-Key
is refused."""
import json
from urllib.parse import parse_qs

import omdb

API_KEY = 'stubOpenSubtitlesKey0123456789ab'
RELEASES = ['WEB-DL', 'BluRay']


def files_for(imdb_number):
    """Two English files per known title: file id = numeric IMDb id * 10 + n."""
    for imdb in omdb.titles():
        if int(imdb[2:]) == imdb_number:
            return [(imdb_number * 10 + n, release) for n, release in enumerate(RELEASES)]
    return []


def srt(file_id):
    title = omdb.titles().get('tt%07d' % (file_id // 10), ('Title',))[0]
    cues = []
    for n in range(1, 31):
        start = n * 2000
        cues.append('%d\n00:00:%02d,%03d --> 00:00:%02d,%03d\n%s, line %d (%s)\n'
                    % (n, start // 1000, start % 1000, (start + 1500) // 1000, (start + 1500) % 1000,
                       title, n, RELEASES[file_id % 10]))
    return '\n'.join(cues)


def handle(request, path, query):
    if path.startswith('/files/') and path.endswith('.srt') and path[7:-4].isdigit():
        file_id = int(path[7:-4])
        return (200, 'application/x-subrip', srt(file_id)) if files_for(file_id // 10) else (404, 'text/plain', 'gone')
    if not path.startswith('/api/v1/'):
        return None
    if request.headers.get('Api-Key') != API_KEY:
        return 401, 'application/json', {'message': 'You cannot consume this service'}
    if path == '/api/v1/subtitles' and request.command == 'GET':
        q = {k: v[0] for k, v in parse_qs(query).items()}
        imdb = q.get('imdb_id', '')
        found = files_for(int(imdb)) if imdb.isdigit() and q.get('languages', '') == 'en' else []
        return 200, 'application/json', {'total_count': len(found), 'data': [
            {'id': str(fid), 'type': 'subtitle', 'attributes': {'language': 'en', 'release': release,
                                                               'files': [{'file_id': fid, 'file_name': release + '.srt'}]}}
            for fid, release in found]}
    if path == '/api/v1/download' and request.command == 'POST':
        try:
            file_id = int(json.loads(request.body or b'{}').get('file_id', 0))
        except (ValueError, TypeError):
            file_id = 0
        if not files_for(file_id // 10):
            return 404, 'application/json', {'message': 'Invalid file_id'}
        host = request.headers.get('Host', 'api.opensubtitles.com')
        return 200, 'application/json', {'link': 'https://%s/files/%d.srt' % (host, file_id), 'remaining': 99}
    return 404, 'application/json', {'message': 'Not found'}
