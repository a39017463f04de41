#!/bin/sh
# Makes R.java (com.galravex.telribex, com.calvevia.sdk, androidx.core and every AAR's package)
# and the resource APK that Robolectric reads, in one aapt call so that the ids agree.
# $1: the folder of unpacked AARs (<name>.aar.d), $2: R sources, $3: resource APK, $4: framework-res.apk
set -e
aars="$1"; rdir="$2"; apk="$3"; fw="$4"
base=$(cd "$(dirname "$0")/.." && pwd)
res="-S $base/src/main/res"
pkgs="com.calvevia.sdk:androidx.core"
for d in "$aars"/*.aar.d; do
  [ -d "$d" ] || continue
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs="$pkgs:$p"; fi
done
mkdir -p "$rdir"
assets=""; if [ -d "$base/src/main/assets" ]; then assets="-A $base/src/main/assets"; fi
aapt package -f -m --auto-add-overlay -J "$rdir" -M "$base/src/main/AndroidManifest.xml" $res $assets \
  -I "$fw" --extra-packages "$pkgs" -F "$apk"
