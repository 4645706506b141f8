#!/usr/bin/env bash
# Starts the stand-in servers in the background (stop them with stubs/stop.sh). It first makes, in
# target/stubs: a self-signed certificate for the four https hosts the app names, a trust store
# holding it (keytool), a hosts file pointing those hosts at this machine, and the update APK
# (aapt, newer versionCode). A JVM uses them with the flags printed at the end.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stubs; mkdir -p "$dir"
hosts="www.omdbapi.com api.opensubtitles.com apk.tvupdates.example cable-sync.example"
if [ ! -f "$dir/truststore.jks" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=stand-ins" -keyout "$dir/key.pem" -out "$dir/cert.pem" \
    -addext "subjectAltName=$(printf 'DNS:%s,' $hosts | sed 's/,$//')" 2>/dev/null
  keytool -importcert -noprompt -alias stand-ins -file "$dir/cert.pem" -keystore "$dir/truststore.jks" -storepass changeit >/dev/null
fi
printf '127.0.0.1 localhost %s\n' "$hosts" > "$dir/hosts"
if [ ! -f "$dir/IxsaNorTV-latest.apk" ]; then
  mkdir -p "$dir/apk"
  cat > "$dir/apk/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.ixsanor.tv"
    android:versionCode="2" android:versionName="1.1">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34" />
    <application android:label="Classic Cable" />
</manifest>
XML
  aapt package -f -M "$dir/apk/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$dir/apk/base.apk"
  python3 - "$dir" <<'PY'
import os, shutil, sys, zipfile
d = sys.argv[1]
shutil.copy(d + '/apk/base.apk', d + '/apk/out.apk')
with zipfile.ZipFile(d + '/apk/out.apk', 'a', zipfile.ZIP_STORED) as z:
    z.writestr('classes.dex', b'dex\n035\0' + os.urandom(120000))
os.replace(d + '/apk/out.apk', d + '/IxsaNorTV-latest.apk')
PY
fi
if [ -f "$dir/pid" ] && kill -0 "$(cat "$dir/pid")" 2>/dev/null; then kill "$(cat "$dir/pid")"; sleep 0.5; fi
STUB_DIR="$dir" nohup python3 stubs/server.py > "$dir/server.log" 2>&1 &
echo $! > "$dir/pid"
for _ in $(seq 1 50); do grep -q ready "$dir/server.log" 2>/dev/null && break; sleep 0.2; done
grep -q ready "$dir/server.log" || { cat "$dir/server.log"; exit 1; }
echo "Stand-ins running (pid $(cat "$dir/pid")): provider http://127.0.0.1:${STUB_HTTP_PORT:-8800}, https on 443."
echo "JVM flags: -Djdk.net.hosts.file=$PWD/$dir/hosts -Djavax.net.ssl.trustStore=$PWD/$dir/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit"
