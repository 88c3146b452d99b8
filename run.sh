#!/bin/sh
# Builds the game and starts it in MicroEmulator; arguments go to MicroEmulator (e.g. --rms memory).
cd "$(dirname "$0")" || exit 1
mvn -q -DskipTests package dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/lib || exit 1
exec java -cp "target/lib/*:target/classes" org.microemu.app.Main "$@" GameMIDlet
