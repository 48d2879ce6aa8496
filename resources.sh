#!/usr/bin/env bash
# The Android resource step of the Maven build, with Debian's aapt2. It unpacks the AARs that
# Maven copied into target/aar (their classes onto the class path, their res/ to link), links
# them with src/main/res and the manifest into target/resources.ap_, writes R for the app and
# for every AAR's package, and tells Robolectric where the linked resources lie.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-unpacked" "$t/flat" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/flat" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
links=()
packages=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar-unpacked/$name"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        aapt2 compile --dir "$dir/res" -o "$t/flat/$name.zip"
        links+=(-R "$t/flat/$name.zip")
    fi
done
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
aapt2 link -I "$t/android-all-14.jar" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    "${links[@]}" -R "$t/flat/app.zip" --java "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -o "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=lt.ralralix.mtik
PROPS
