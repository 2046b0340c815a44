#!/bin/bash
# Runs Debian's aapt over the app's res and assets and every AAR's res (unpacked by android-libs):
# writes the R classes to <R dir> and the resource package <resources.ap_> that Robolectric reads.
# Usage: aapt.sh <project root> <android-libs aar-res dir> <R dir> <resources.ap_>
set -euo pipefail
root=$1 libs=$2 rdir=$3 apk=$4
rm -rf "$rdir"
mkdir -p "$rdir"
args=(-S "$root/src/main/res")
for res in "$libs"/*/res; do args+=(-S "$res"); done
if [ -d "$root/src/main/assets" ]; then args+=(-A "$root/src/main/assets"); fi
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" \
  --extra-packages "$(sort -u "$libs/packages.txt" | paste -sd:)" -F "$apk"
# src/main/java/androidx/cardview/R.java is that class
rm -f "$rdir/androidx/cardview/R.java"
