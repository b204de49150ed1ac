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
# the device stand-ins answer these platform properties (PIM phone book, camera snapshot encodings)
java -Dmicroedition.pim.version=1.0 -Dvideo.snapshot.encodings="encoding=jpeg encoding=png" \
  -Dstandin.pim.file=target/phonebook.txt \
  -cp "$CP" org.microemu.app.Main --usesystemclassloader --impl org.microemu.cldc.file.FileSystem \
  --propertiesjad morange.jad Main.MORANGE
