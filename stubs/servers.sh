#!/usr/bin/env bash
# Starts and stops this machine's stand-ins for the app's servers, by pid:
# - Debian's icecast2, fed by ezstream with short MP3s made here (sox + lame), mount /radio.mp3,
#   plain HTTP on 127.0.0.1:8000 and TLS on 127.0.0.2:443;
# - stubs/artwork_server.py, the iTunes / Deezer search stand-in, TLS on 127.0.0.3:443.
# The names in stubs/hosts point at them; one self-signed certificate covers every name, and
# stubs/.run/truststore.p12 holds it for the JVM. icecast2 opens its logs and certificate as its
# own user, who may not reach this checkout, so they go in /tmp/stubs-icecast; the rest stays here.
# Usage: stubs/servers.sh start|stop
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=$here/.run
ice=/tmp/stubs-icecast

stop() {
  for pid in "$run"/*.pid; do
    [ -e "$pid" ] && kill "$(cat "$pid")" 2>/dev/null || true
    rm -f "$pid"
  done
}

wait_port() {
  for _ in $(seq 50); do
    (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null && return 0
    sleep 0.2
  done
  echo "nothing listens on $1:$2" >&2; return 1
}

start() {
  stop
  mkdir -p "$run/log" "$ice"
  names=$(awk '!/^#/ && NF == 2 && $2 != "localhost" { printf "%sDNS:%s", sep, $2; sep = "," }' "$here/hosts")
  if [ ! -e "$run/truststore.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=radio.stream.example" \
      -addext "subjectAltName=$names" -keyout "$run/key.pem" -out "$run/cert.pem" 2>/dev/null
    cat "$run/cert.pem" "$run/key.pem" > "$run/server.pem"
    keytool -importcert -noprompt -alias stubs -file "$run/cert.pem" -keystore "$run/truststore.p12" \
      -storetype PKCS12 -storepass changeit >/dev/null
  fi

  # The station's tracks: a few seconds of tone each, tagged with their own artist and title.
  : > "$run/playlist.txt"
  i=0
  while IFS='|' read -r artist title freq; do
    i=$((i + 1))
    mp3=$run/track$i.mp3
    [ -e "$mp3" ] || sox -n -r 44100 -c 2 -t wav - synth 20 sine "$freq" vol 0.3 2>/dev/null |
      lame --quiet -b 128 --ta "$artist" --tt "$title" - "$mp3"
    echo "$mp3" >> "$run/playlist.txt"
  done < "$here/tracks.txt"

  cat > "$run/icecast.xml" <<XML
<icecast>
  <limits><sources>2</sources></limits>
  <authentication>
    <source-password>stubsource</source-password>
    <admin-user>admin</admin-user><admin-password>stubadmin</admin-password>
  </authentication>
  <hostname>radio.stream.example</hostname>
  <listen-socket><port>8000</port><bind-address>127.0.0.1</bind-address></listen-socket>
  <listen-socket><port>443</port><bind-address>127.0.0.2</bind-address><ssl>1</ssl></listen-socket>
  <fileserve>1</fileserve>
  <paths>
    <basedir>/usr/share/icecast2</basedir>
    <logdir>$ice</logdir>
    <webroot>/usr/share/icecast2/web</webroot>
    <adminroot>/usr/share/icecast2/admin</adminroot>
    <ssl-certificate>$ice/server.pem</ssl-certificate>
  </paths>
  <logging><accesslog>access.log</accesslog><errorlog>error.log</errorlog><loglevel>2</loglevel></logging>
  <security><chroot>0</chroot><changeowner><user>icecast2</user><group>icecast</group></changeowner></security>
</icecast>
XML
  cat > "$run/ezstream.xml" <<XML
<ezstream>
  <servers><server><hostname>127.0.0.1</hostname><port>8000</port><password>stubsource</password></server></servers>
  <streams><stream>
    <mountpoint>/radio.mp3</mountpoint><format>MP3</format><public>No</public>
    <stream_name>PowerMix Live</stream_name><stream_genre>Dance &amp; Electronic Hits</stream_genre>
    <stream_bitrate>128</stream_bitrate><stream_samplerate>44100</stream_samplerate><stream_channels>2</stream_channels>
  </stream></streams>
  <intakes><intake><type>playlist</type><filename>$run/playlist.txt</filename><stream_once>No</stream_once></intake></intakes>
  <metadata><format_str>@a@ - @t@</format_str></metadata>
</ezstream>
XML
  chmod 600 "$run/ezstream.xml"
  install -m 644 "$run/server.pem" "$ice/server.pem"
  chown icecast2 "$ice"

  icecast2 -c "$run/icecast.xml" > "$run/log/icecast.out" 2>&1 &
  echo $! > "$run/icecast.pid"
  wait_port 127.0.0.1 8000
  wait_port 127.0.0.2 443
  ezstream -c "$run/ezstream.xml" > "$run/log/ezstream.out" 2>&1 &
  echo $! > "$run/ezstream.pid"
  python3 "$here/artwork_server.py" 127.0.0.3 443 "$run/server.pem" "$here/catalogue.json" \
    > "$run/log/artwork.out" 2>&1 &
  echo $! > "$run/artwork.pid"
  wait_port 127.0.0.3 443
  # Wait until the mount is on the air, with its first title.
  for _ in $(seq 50); do
    curl -s http://127.0.0.1:8000/status-json.xsl | grep -q '"title"' && return 0
    sleep 0.2
  done
  echo "icecast has no source on /radio.mp3" >&2; return 1
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
