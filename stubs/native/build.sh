#!/usr/bin/env bash
# Builds the C stand-ins of the app's native libraries into $1 (lib<Name>.so for each <Name>.c here).
set -e
out=${1:?output folder}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for src in "$here"/*.c; do
  [ -e "$src" ] || continue
  name=$(basename "$src" .c)
  flags=""
  grep -q 'tesseract' "$src" && flags="$(pkg-config --cflags --libs tesseract lept)"
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$name.so" "$src" $flags -lm
done
