#!/usr/bin/env bash
# Starts the program in MicroEmulator: ./start.sh opens its window (under Xvfb when there is no
# display); ./start.sh --headless runs it without one. Extra -D options go to the JVM, for example
# -Dlocation.track=stubs/gps/track.txt for the GPS stand-in.
set -e
cd "$(dirname "$0")"
mode=window
jvm=()
for a in "$@"; do
  case "$a" in
    --headless) mode=headless ;;
    -D*) jvm+=("$a") ;;
  esac
done
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime
# MicroEmulator's JSR-75 file system lives under user.home: point it at the project's phone/ folder.
mkdir -p target/device/.microemulator phone/e
ln -sfn "$PWD/phone" target/device/.microemulator/filesystem
cp=target/classes:$(cat target/classpath.txt)
args=(--propertiesjad mivalor.jad --rms file --impl org.microemu.cldc.file.FileSystem
      --appclassloader system com.mivalor.app.MyMidlet)
jvm+=(-Duser.home="$PWD/target/device")
if [ "$mode" = headless ]; then
  exec java -Djava.awt.headless=true "${jvm[@]}" -cp "$cp" org.microemu.app.Headless "${args[@]}"
elif [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1024x768x24" java "${jvm[@]}" -cp "$cp" org.microemu.app.Main "${args[@]}"
else
  exec java "${jvm[@]}" -cp "$cp" org.microemu.app.Main "${args[@]}"
fi
