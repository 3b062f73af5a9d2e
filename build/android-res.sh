#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, from the project's root, after the aars are copied to
# target/aars. Unpacks each aar's classes onto the classpath, then runs Debian's aapt over our
# resources and the aars' to make R for the app and every library package, and the compiled
# resources that Robolectric reads. Usage: android-res.sh FRAMEWORK_RES_APK
set -euo pipefail
framework_res="$1"
target="$PWD/target"
unpacked="$target/aar"
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"

res_args=() packages=()
unpack() { # aar, where its classes go
    local dir="$unpacked/$(basename "$1" .aar)"
    mkdir -p "$dir" && (cd "$dir" && jar xf "$1")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$2" && jar xf "$jar" && rm -rf META-INF/MANIFEST.MF)
    done
    [ "$2" = "$target/classes" ] || return 0
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects <id name="..."/> in values files; <item type="id"> says the same.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    # Each package whose code reads an R gets one.
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
    -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Robolectric reads the app's manifest and compiled resources from this file on the test classpath.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=aladin888.dessin
EOF
