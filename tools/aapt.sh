#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (main, test) onto the class paths,
# then builds the resource table with Debian's aapt and the R classes of the libraries.
set -e
target=$1; gen=$2; base=$(cd "$(dirname "$0")/.." && pwd)
x=$target/aar/x; rm -rf "$x" "$gen"; mkdir -p "$x" "$gen" "$target/classes" "$target/test-classes"
res=(); pkgs=()
for aar in "$target"/aar/test/*.aar; do
  n=$(basename "$aar" .aar); d=$x/$n; mkdir -p "$d"; (cd "$d" && jar xf "$aar")
  if [ -f "$target/aar/main/$n.aar" ]; then out=$target/classes; else out=$target/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$out" && jar xf "$j"); done
  [ -f "$target/aar/main/$n.aar" ] || continue
  if [ -d "$d/res" ]; then
    # aapt 10 does not know the <id name="x"/> shorthand
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
# the app's own R is the committed one
rm -f "$gen/ru/drarilio/serverhub/R.java"
