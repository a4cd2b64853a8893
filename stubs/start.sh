#!/usr/bin/env bash
# Start command: starts the server stand-in (stubs/server/server.py) on a free localhost port,
# builds the app, then runs it under Robolectric through the host stand-in (stubs/host) with the
# server setting pointed at the stand-in, and prints each screen the app shows.
set -euo pipefail
cd "$(dirname "$0")/.."
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
url=http://127.0.0.1:$port
mkdir -p target
python3 stubs/server/server.py --port "$port" > target/standin-server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
echo "building (log: target/start-build.log)"
mvn -B -q process-test-resources dependency:build-classpath -Dmdep.outputFile=target/host-classpath.txt \
  -Dmdep.includeScope=test > target/start-build.log 2>&1 || { cat target/start-build.log; exit 1; }
cp=target/classes:target/test-classes:$(cat target/host-classpath.txt)
javac -nowarn -d target/host-classes -cp "$cp" stubs/host/StartHost.java
python3 -c 'import sys, time, urllib.request
for _ in range(100):
    try: urllib.request.urlopen(sys.argv[1] + "/server-time"); break
    except OSError: time.sleep(0.1)' "$url"
echo "server stand-in at $url"
java -cp "target/host-classes:$cp" -Dserver.url="$url" -Djava.library.path=target/native \
  -Drobolectric.offline=true -Drobolectric.usePreinstrumentedJars=false \
  -Drobolectric.dependency.dir="$(dirname "$(tr : '\n' < target/host-classpath.txt | grep /android-all/)")" \
  cn.quametia.u3dbedwars.host.StartHost
