#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied to target/aar: their classes go on the class path
# (main ones into target/classes, androidx.test ones into target/test-classes), and Debian's aapt
# makes R for the app and each AAR's package from all their resources.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/aar/x $t/classes $t/test-classes $t/generated-sources/r
res=()
pkgs=()
unpack() { # AAR, classes folder; leaves the unpacked AAR's folder in d
    d=$t/aar/x/$(basename "$1" .aar)
    unzip -q -o "$1" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$2"; fi
}
for aar in $t/aar/main/*.aar; do
    unpack "$aar" $t/classes
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
for aar in $t/aar/test/*.aar; do unpack "$aar" $t/test-classes; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
