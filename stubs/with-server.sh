#!/bin/bash
# Starts the stub backend server (stubs/server, a stand-in for the app's backend and the IM
# service), runs the given command, and stops the server after it. With no command it serves
# until stopped (Ctrl-C).
set -e
cd "$(dirname "$0")/.."
mkdir -p target/stubserver
javac -nowarn -d target/stubserver stubs/server/*.java
java -cp target/stubserver StubServer &
PID=$!
trap 'kill $PID 2>/dev/null || true' EXIT
for i in $(seq 100); do
	(exec 3<>/dev/tcp/127.0.0.1/8080) 2>/dev/null && break
	sleep 0.1
done
if [ $# -eq 0 ]; then wait $PID; else "$@"; fi
