#!/bin/bash
# Starts the app: the server stand-in (stubs/server.py) on a free loopback port, then MainActivity
# under Robolectric pointed at it. The screen is saved as target/screenshots/start.png.
# usage: [STUB_OPTIONS="--share-days 1"] tools/start.sh [tab]   (tab: a bottom-bar label such as Profil)
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
python3 stubs/server.py --port 0 ${STUB_OPTIONS:-} > target/stub.port 2> target/stub-server.log &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
for _ in $(seq 50); do grep -q PORT target/stub.port 2>/dev/null && break; sleep 0.1; done
export UNCUT_SERVER="http://127.0.0.1:$(sed -n 's/^PORT //p' target/stub.port)"
export UNCUT_START_TAB="${1:-}"
mvn -B -q test -Dtest=MainActivityTest#start -Dsurefire.failIfNoSpecifiedTests=false
echo "screenshot: target/screenshots/start.png (server stand-in was $UNCUT_SERVER)"
