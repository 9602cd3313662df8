#!/usr/bin/env bash
# Resource step of the build: unpacks the AARs, pins the committed R ids (public.xml) and runs Debian's aapt
# over src/main/res and the AARs' res, giving target/resources.ap_ and R.java for the library packages.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/res-pinned" "$T/r-out" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/res-pinned/values" "$T/r-out" "$T/generated-sources/r" "$T/classes"
res=() pkgs=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'; done
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
python3 scripts/public_ids.py src/main/res "$T/aar" "$T/res-pinned/values" \
  src/main/java/com/norlevio/rbn_iptv/R.java src/main/java/androidx/recyclerview/R.java
aapt package -f -m --auto-add-overlay -0 wav -M src/main/AndroidManifest.xml \
  -S "$T/res-pinned" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/r-out" -F "$T/resources.ap_"
cp -r "$T/r-out/." "$T/generated-sources/r/"
rm -f "$T/generated-sources/r/com/norlevio/rbn_iptv/R.java" "$T/generated-sources/r/androidx/recyclerview/R.java"
