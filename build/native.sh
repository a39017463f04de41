#!/bin/sh
# Builds the JNI stand-in (stubs/native/*.c) with gcc into $1, once under each library name
# that the Java side loads (stubs/native/names). No C sources yet: nothing to build.
set -e
out="$1"; base=$(cd "$(dirname "$0")/.." && pwd); src="$base/stubs/native"
mkdir -p "$out"
ls "$src"/*.c >/dev/null 2>&1 || exit 0
jh=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
gcc -shared -fPIC -O1 -I"$jh/include" -I"$jh/include/linux" -o "$out/libacsstub.so" "$src"/*.c
for n in $(cat "$src/names"); do cp "$out/libacsstub.so" "$out/lib$n.so"; done
