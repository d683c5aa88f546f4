#!/usr/bin/env bash
# Starts the tracking server stand-in, then the tracker in MicroEmulator's phone window with the GPS stand-in
# playing stubs/route.txt; stops the server when the emulator closes.
# Usage: ./start.sh [DELAY [COMMAND ...]]   (the server's reply, e.g. ./start.sh 0 tgHello pb0)
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8790}
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp target/classes TrackingServer "$PORT" "${@:-0}" &
SERVER=$!
trap 'kill $SERVER' EXIT
java -cp "target/classes:$(cat target/classpath.txt)" -Dlocation.route=stubs/route.txt \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" org.microemu.app.Main GPSTracker
