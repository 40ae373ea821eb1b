#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unzips the copied AARs under target/, puts their
# classes into target/classes, and compiles the app's res/ with every AAR's res/ through aapt into
# target/resources.ap_ and R sources under target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -q -o "$d/classes.jar" -d "$T/classes"
    for lib in "$d"/libs/*.jar; do [ ! -f "$lib" ] || unzip -q -o "$lib" -d "$T/classes"; done
    if [ -d "$d/res" ]; then
        # aapt v1 does not know these newer forms
        grep -rl 'android:lStar' "$d/res" | xargs -r sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' || true
        grep -rl '<id name=' "$d/res" | xargs -r sed -i -E 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' || true
        res_args+=(-S "$d/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -s "$d/R.txt" ] && [ "$pkg" != "androidx.recyclerview" ]; then packages+=("$pkg"); fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package com.cydanix.app2.pure --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
