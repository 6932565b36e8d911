#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unpacks the AARs that maven-dependency-plugin copied
# into target/aar, puts their classes into target/classes (test AARs' into target/aar/test-classes,
# which surefire adds to the class path),
# and has Debian's aapt make R and the resource package from src/main/res merged with their res.
# Robolectric loads that package through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD/target
res=(-S src/main/res)
for kind in main test; do
    out=$top/classes
    [ $kind = test ] && out=$top/aar/test-classes
    mkdir -p "$out"
    for aar in "$top"/aar/$kind/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then (cd "$out" && jar xf "$dir/classes.jar"); fi
        if [ $kind = main ] && [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    done
done
mkdir -p "$top/generated-sources/r" "$top/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$top/generated-sources/r" -F "$top/esign.ap_" \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview:android.support.v7.recyclerview
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$top/esign.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > "$top/test-classes/com/android/tools/test_config.properties"
