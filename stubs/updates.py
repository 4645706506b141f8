"""Stand-in for the update server (https://apk.tvupdates.example): /version.json describes the APK it
serves (package, versionCode, size and SHA-256 read from the file that start.sh builds with aapt)."""
import hashlib
import os
import re
import subprocess

APK = os.path.join(os.environ.get('STUB_DIR', 'target/stubs'), 'IxsaNorTV-latest.apk')


def handle(request, path, query):
    if path == '/IxsaNorTV-latest.apk':
        with open(APK, 'rb') as f:
            return 200, 'application/vnd.android.package-archive', f.read()
    if path != '/version.json':
        return None
    with open(APK, 'rb') as f:
        data = f.read()
    badging = subprocess.run(['aapt', 'dump', 'badging', APK], capture_output=True, text=True).stdout
    package = re.search(r"package: name='([^']+)' versionCode='(\d+)' versionName='([^']+)'", badging)
    return 200, 'application/json', {
        'package': package.group(1), 'filename': 'IxsaNorTV-latest.apk',
        'version': {'code': int(package.group(2)), 'name': package.group(3)},
        'sha256': hashlib.sha256(data).hexdigest(), 'bytes': len(data)}
