#!/bin/sh
# Builds the library, starts the stand-in archive server (stubs/ArchiveServer.java) on a free
# localhost port, runs example/Example.java against it, and stops the stand-in.
set -e
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
PORT=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
java stubs/ArchiveServer.java "$PORT" example-client example-secret &
SERVER=$!
trap 'kill $SERVER' EXIT
tries=0
until curl -s -o /dev/null "http://localhost:$PORT/"; do
    tries=$((tries + 1))
    [ "$tries" -le 60 ] || { echo "stand-in did not answer" >&2; exit 1; }
    sleep 0.5
done
java -cp "target/remote-api-client-1.0.0-SNAPSHOT.jar:$(cat target/classpath.txt)" example/Example.java "http://localhost:$PORT" example-client example-secret
