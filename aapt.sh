#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes) and makes R and
# the resource apk from src/main/res and the AARs' resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
res=()
mkdir -p target/classes target/generated-sources/r
for aar in $(find target/aars -name '*.aar' | sort); do
  dir=target/aar/${aar#target/aars/}
  mkdir -p "$dir" && (cd "$dir" && jar xf "$root/$aar")
  if [ -f "$dir/classes.jar" ]; then (cd target/classes && jar xf "$root/$dir/classes.jar"); fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.v7.cardview:android.support.coordinatorlayout:android.support.transition:android.support.compat:com.daimajia.slider.library \
  -J target/generated-sources/r -F target/resources.ap_
