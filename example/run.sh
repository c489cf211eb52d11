#!/usr/bin/env bash
# Starts the RTMP server from stubs/nginx on 127.0.0.1, runs the example app under Robolectric,
# prints what the server recorded, and stops the server.
set -euo pipefail
cd "$(dirname "$0")/.."
export PATH="$PATH:/usr/sbin"
dir=$(mktemp -d)
port=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
sed -e "s|@PORT@|$port|g" -e "s|@DIR@|$dir|g" stubs/nginx/nginx.conf > "$dir/nginx.conf"
nginx -p "$dir/" -e "$dir/error.log" -c "$dir/nginx.conf" &
server=$!
trap 'kill $server 2>/dev/null; wait $server 2>/dev/null || true' EXIT
sleep 1
export PUBLISH_URL="${PUBLISH_URL:-rtmp://127.0.0.1:$port/live/example}"
mvn -B test -Pexample -Dpublish.seconds="${PUBLISH_SECONDS:-5}" | grep -E "publish event|Tests run:|FAIL|BUILD" || true
echo "Recorded by the server:"
for f in "$dir"/*.flv; do
  echo "$f"
  ffprobe -v error -show_entries stream=index,codec_type,codec_name,sample_rate:format=duration -of compact "$f" || true
done
