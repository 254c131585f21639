#!/bin/bash
# The start command: runs the stand-in server (stubs/server) on 127.0.0.1, then the app under
# Robolectric with the JVM's proxy setting pointing at the server (application/StartRun). It
# prints the texts on the launcher screen, saves it as target/start-screen.png and ends by itself.
set -e
cd "$(dirname "$0")/.."
port=${START_PORT:-8765}
out=${START_OUT:-target}
mkdir -p "$out"
java stubs/server/StubServer.java "$port" stubs/server/data > "$out"/stub-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 100); do
  grep -q "StubServer on" "$out"/stub-server.log && break
  kill -0 $server 2>/dev/null || { cat "$out"/stub-server.log; exit 1; }
  sleep 0.2
done
mvn -B -q test -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -Dstart.png="$out"/start-screen.png "$@"
echo "stand-in server log: $out/stub-server.log"
