#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path
# (target/classes), and builds R and the resource table with Debian's aapt.
# Robolectric finds the table through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
target=target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$OLDPWD/$aar")
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$target/classes" && jar xf "$OLDPWD/$jar")
    done
    rm -rf "$target/classes/META-INF"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# AARs only the tests use (Robolectric's androidx.test): their classes go on the test class path
for aar in "$target"/test-aars/*.aar; do
    [ -f "$aar" ] && unzip -p "$aar" classes.jar > "$target/test-aar-classes.jar" \
        && (cd "$target/test-classes" && jar xf "$OLDPWD/$target/test-aar-classes.jar")
done
rm -rf "$target/test-classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.talnotor.sublimemusicmanager
PROPS
