#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar-files, then makes R.java and the resource apk with Debian's aapt, from src/main/res and the res/ of every
# unpacked AAR under target/aars, and writes the test config that points Robolectric at them.
set -e
cd "$(dirname "$0")"
out=target/generated-sources/r
rm -rf target/aars
for file in target/aar-files/*.aar; do
    name=$(basename "$file" .aar)
    mkdir -p "target/aars/$name"
    (cd "target/aars/$name" && jar xf "../../../$file")
done
mkdir -p "$out" target/robolectric target/test-classes/com/android/tools
libs=""
packages=""
for aar in target/aars/*; do
    [ -d "$aar/res" ] && libs="$libs -S $aar/res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages="$packages:$package"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $libs \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${packages#:}" -J "$out" -F target/robolectric/resources.ap_
dir=$(pwd)
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$dir/target/robolectric/resources.ap_
android_merged_manifest=$dir/src/main/AndroidManifest.xml
android_merged_assets=$dir/src/main/assets
android_custom_package=com.rennono.LoveBirdSounds
PROPS
