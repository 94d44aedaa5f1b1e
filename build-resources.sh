#!/usr/bin/env bash
# Fetches Capacitor's Android library from npm, unpacks the AndroidX and Cordova AARs (classes into
# target/classes, test ones' into target/test-classes), builds the resource apk with Debian's aapt, writes the R classes and tells Robolectric.
set -euo pipefail
cd "$(dirname "$0")/target"
CAP=capacitor/package/capacitor/src/main
if [ ! -d "$CAP" ]; then
    mkdir -p capacitor
    (cd capacitor && npm pack --silent @capacitor/android@3.9.0 && tar xzf capacitor-android-3.9.0.tgz)
fi
mkdir -p classes assets generated-sources/r test-classes/com/android/tools
cp -r "$CAP/assets/." assets/
RES=(-S ../src/main/res -S "$CAP/res")
PACKAGES=
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then
        RES+=(-S "$dir/res")
        # aapt takes no <id name="..."/> short form
        sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "$dir"/res/values/*.xml 2>/dev/null || true
    fi
    PACKAGES+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
for aar in aar-test/*.aar; do
    unzip -qo "$aar" classes.jar -d "${aar%.aar}" && unzip -qo "${aar%.aar}/classes.jar" -d test-classes
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${RES[@]}" -A assets \
    -J generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${PACKAGES#:}" \
    -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$(readlink -f ../src/main/AndroidManifest.xml)" "$PWD/resources.ap_" \
    > test-classes/com/android/tools/test_config.properties
