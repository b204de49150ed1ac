#!/usr/bin/env bash
# Builds MORANGE, starts the stand-in server (ports from morange.jad) and the program in MicroEmulator's window.
# Needs a display (DISPLAY); without one: apt-get install -y xvfb; Xvfb :1 & export DISPLAY=:1
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" standin.Server 4018 4080 target/standin-data &
SERVER=$!
trap 'kill $SERVER' EXIT
java -cp "$CP" org.microemu.app.Main --propertiesjad morange.jad Main.MORANGE
