"""Runs the stand-ins: the IPTV provider over plain HTTP on STUB_HTTP_PORT (default 8800), and OMDb,
OpenSubtitles, the update server and the cloud service over HTTPS on port 443, chosen by Host header,
with the certificate that start.sh makes. Not a stand-in itself."""
import json
import os
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import cloud, iptv, omdb, opensubtitles, updates  # noqa: E402

HTTPS_HOSTS = {'www.omdbapi.com': omdb, 'api.opensubtitles.com': opensubtitles,
               'apk.tvupdates.example': updates, 'cable-sync.example': cloud}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    modules = ()

    def log_message(self, *args):
        pass

    def serve(self):
        url = urlparse(self.path)
        length = int(self.headers.get('Content-Length') or 0)
        self.body = self.rfile.read(length) if length else b''
        if url.path == '/stub/add-movie' and self.modules == (iptv,):
            result = (200, 'application/json', {'stream_id': iptv.added_movie(parse_qs(url.query).get('name', ['New Film'])[0])})
        else:
            host = (self.headers.get('Host') or '').split(':')[0]
            module = HTTPS_HOSTS.get(host) if self.modules != (iptv,) else iptv
            result = module.handle(self, url.path, url.query) if module else None
        status, kind, body = result or (404, 'text/plain', 'not found')
        data = body if isinstance(body, bytes) else (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_HEAD = serve


def main():
    stub_dir = os.environ.get('STUB_DIR', 'target/stubs')
    plain = ThreadingHTTPServer(('127.0.0.1', int(os.environ.get('STUB_HTTP_PORT', '8800'))),
                                type('Plain', (Handler,), {'modules': (iptv,)}))
    secure = ThreadingHTTPServer(('127.0.0.1', 443), type('Secure', (Handler,), {'modules': tuple(HTTPS_HOSTS.values())}))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(stub_dir, 'cert.pem'), os.path.join(stub_dir, 'key.pem'))
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=secure.serve_forever, daemon=True).start()
    print('stand-ins ready', flush=True)
    plain.serve_forever()


if __name__ == '__main__':
    main()
