#!/bin/bash
# Build step (generate-sources): unpacks the AAR libraries into target/classes, makes R and the
# resource apk with Debian's aapt, and tells Robolectric where the manifest and resources are.
set -e
T=target
mkdir -p $T/classes $T/r $T/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=
for aar in $T/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk -J $T/r -F $T/res.apk
javac -nowarn -d $T/classes $(find $T/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/res.apk" \
    > $T/test-classes/com/android/tools/test_config.properties
