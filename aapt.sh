#!/bin/bash
# Builds the resources with Debian's aapt: R for the app and for every AAR's package, the .ap_ that
# Robolectric reads, and each AAR's classes unpacked into target/classes.
set -e
cd "$(dirname "$0")/target"
rm -rf aar-x && mkdir -p aar-x r classes test-classes/com/android/tools
res=(-S ../src/main/res) pkgs=()
for a in aar/*.aar; do
    d=aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes; fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
    "$(cd ../src/main && pwd)/AndroidManifest.xml" "$PWD/resources.ap_" obbetor.runpassportuploader \
    > test-classes/com/android/tools/test_config.properties
