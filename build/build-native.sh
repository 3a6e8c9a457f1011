#!/usr/bin/env bash
# Builds the app's own JNI library libvellaren_mobi.so for this machine into <build dir>/native
# (surefire's java.library.path). Usage: build/build-native.sh <build dir>
set -euo pipefail
T=${1:-target}
cd "$(dirname "$0")/.."
mkdir -p "$T/native"
[ -d src/main/c ] || exit 0
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -o "$T/native/libvellaren_mobi.so" src/main/c/*.c \
  -I"$JH/include" -I"$JH/include/linux" -lmobi -lzip
