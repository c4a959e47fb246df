#!/bin/sh
# Run by Maven before compiling: puts each AAR's classes into target/classes and compiles
# src/main/res, the AARs' res and src/main/assets with Debian's aapt into target/app.apk and
# target/r/**/R.java. Robolectric finds the apk through test_config.properties.
set -e
cd target
rm -rf aar-x r
mkdir -p aar-x r classes test-classes/com/android/tools
res="" packages=""
for aar in aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
main=$(cd ../src/main && pwd)
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" $res \
    -A "$main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J r -F app.apk --extra-packages "${packages#:}"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.rallalix\n' \
    "$(pwd)/app.apk" "$main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
