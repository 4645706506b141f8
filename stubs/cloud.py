"""Stand-in for the cloud service (https://cable-sync.example), a sign-in service that is not rebuilt:
TV pairing (start, status, confirm, cancel), the phone-side approval that a person or script calls
in place of the phone app (POST /v1/pairing/approve {"display_code", "profile_id"}), device revoke,
and each profile's state with a revision (GET/PUT /v1/profiles/{id}/state, 409 on a stale base)."""
import json
import secrets
import threading
import time
import uuid

LOCK = threading.Lock()
SESSIONS = {}   # session id -> dict
DEVICES = {}    # token -> device id
STATES = {}     # profile id -> (revision, state)
TTL = 300


def reply(status, body):
    return status, 'application/json', body


def handle(request, path, query):
    with LOCK:
        return route(request, path)


def route(request, path):
    try:
        body = json.loads(request.body or b'{}')
    except ValueError:
        return reply(400, {'error': 'bad_json'})
    now = time.time()
    if path == '/v1/pairing/start' and request.command == 'POST':
        sid = str(uuid.uuid4())
        SESSIONS[sid] = {'qr': secrets.token_urlsafe(32), 'proof': secrets.token_urlsafe(32), 'status': 'pending',
                         'code': '%06d' % secrets.randbelow(10 ** 6), 'expires': now + TTL,
                         'name': str(body.get('name', ''))[:64], 'profile': ''}
        s = SESSIONS[sid]
        return reply(200, {'session_id': sid, 'qr_token': s['qr'], 'tv_proof': s['proof'], 'display_code': s['code'],
                           'expires_in_seconds': TTL, 'status': 'pending'})
    if path == '/v1/pairing/approve' and request.command == 'POST':
        for s in SESSIONS.values():
            if s['code'] == body.get('display_code') and s['status'] == 'pending' and s['expires'] > now:
                s['status'], s['profile'] = 'approved', body.get('profile_id', 'dad')
                return reply(200, {'status': 'approved', 'tv_name': s['name']})
        return reply(404, {'error': 'unknown_code'})
    if path.startswith('/v1/pairing/tv/'):
        parts = path[len('/v1/pairing/tv/'):].split('/')
        s = SESSIONS.get(parts[0])
        if s is None or request.headers.get('X-TV-Proof') != s['proof']:
            return reply(403, {'error': 'forbidden'})
        if s['expires'] <= now or s['status'] == 'cancelled':
            return reply(410, {'error': 'expired'})
        if len(parts) == 1 and request.command == 'GET':
            return reply(200, {'status': s['status'], 'approved_household': 'Stand-in household' if s['profile'] else '',
                               'approved_profile': s['profile']})
        if parts[1:] == ['confirm'] and request.command == 'POST':
            if s['status'] != 'approved':
                return reply(409, {'error': 'not_approved'})
            s['status'] = 'cancelled'
            token, device = secrets.token_urlsafe(32), str(uuid.uuid4())
            DEVICES[token] = device
            return reply(200, {'status': 'paired', 'device_id': device, 'device_token_once': token,
                               'profile_id': s['profile']})
        if parts[1:] == ['cancel'] and request.command == 'POST':
            s['status'] = 'cancelled'
            return reply(200, {'status': 'cancelled'})
    auth = request.headers.get('Authorization', '')
    token = auth[7:] if auth.startswith('Bearer ') else ''
    if token not in DEVICES:
        return reply(401, {'error': 'unauthorized'})
    if path == '/v1/devices/me/revoke' and request.command == 'POST':
        del DEVICES[token]
        return reply(200, {'status': 'revoked'})
    if path.startswith('/v1/profiles/') and path.endswith('/state'):
        profile = path[len('/v1/profiles/'):-len('/state')]
        revision, state = STATES.get(profile, (0, {'version': 1}))
        if request.command == 'GET':
            return reply(200, {'revision': revision, 'state': state})
        if request.command == 'PUT':
            if body.get('base_revision') != revision:
                return reply(409, {'error': 'stale_base', 'revision': revision, 'state': state})
            STATES[profile] = (revision + 1, body.get('state', {}))
            return reply(200, {'revision': revision + 1, 'state': STATES[profile][1]})
    return reply(404, {'error': 'not_found'})
