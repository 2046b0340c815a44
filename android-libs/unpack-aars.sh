#!/bin/bash
# Unpacks the AARs that copy-dependencies put in <target>/aar:
#   classes.jar (and libs/*.jar) -> <target>/classes, packaged as this module's jar;
#   res/ -> <target>/aar-res/<aar>/res, with fixes for what Debian's aapt (v1) rejects;
#   each AAR's package (if it has resources) -> <target>/aar-res/packages.txt, for aapt --extra-packages.
set -euo pipefail
target=$1
rm -rf "$target/aar-res"
mkdir -p "$target/aar-res" "$target/classes"
: > "$target/aar-res/packages.txt"
for aar in "$target"/aar/*.aar; do
  dir="$target/aar-res/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$target/classes" && jar xf "$j"); fi
  done
  rm -rf "$target/classes/META-INF/MANIFEST.MF"
  if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1 >> "$target/aar-res/packages.txt"
  fi
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="android:\([^"]*\)"/<attr name="android:\1"/g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  fi
done
