#!/bin/sh
# Starts the MIDlet under MicroEmulator 2.0.4, with the stand-ins of stubs/ first on the launcher classpath.
# Build first with: mvn package
# The platform properties switch on the M3G splash cube and the tilt code, which run on the stand-ins.
cd "$(dirname "$0")"
M=${MAVEN_REPO:-$HOME/.m2/repository}/org/microemu
exec java -cp "target/nescube-1.0-stubs.jar:$M/microemulator/2.0.4/microemulator-2.0.4.jar:$M/microemu-jsr-75/2.0.4/microemu-jsr-75-2.0.4.jar" \
  -Dmicroedition.m3g.version=1.1 -Dmicroedition.sensor.version=1.0 \
  "$@" org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem \
  --propertiesjad nescube.jad --appclasspath target/nescube-1.0.jar \
  org.eltara.emulation.platform.nes.nescube.Emulator
