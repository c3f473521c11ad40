#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to <target>/aar: their classes go into
# <target>/classes (Maven puts no AAR on a class path) and their res/ through aapt with the app's,
# which writes R for the app and each library, and the resource apk that Robolectric loads.
set -euo pipefail
target=$1 framework=$2
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/lib"
packages=() libres=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [ -d "$dir/res" ] && libres+=(-S "$dir/res")
done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" "${assets[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.apk"
mkdir -p "$target/classes/com/android/tools"
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$target/resources.apk" "$PWD/src/main/AndroidManifest.xml" > "$target/classes/com/android/tools/test_config.properties"
