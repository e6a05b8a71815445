#!/usr/bin/env bash
# Builds the app's resources beside those of its AARs with Debian's aapt (run by Maven before the compile):
#   - each AAR's classes go on the class path (target/classes, or target/test-classes for test AARs);
#   - the R classes of the AARs' packages go to target/generated-sources/r (the app's own R is src's R.java);
#   - the resource apk and test_config.properties are what Robolectric reads.
set -euo pipefail
target=$(realpath "${1:-target}")
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar/unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_dirs=()
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for aar in "$target/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$work/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
        [ "$scope" = main ] && [ -d "$dir/res" ] || continue
        # aapt v1 reads neither <id name="x"/> nor android:lStar (API 31).
        find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The app's numbers are those of src's R.java, pinned in res/values/public.xml.
rm "$target/generated-sources/r/com/melvira/dailycheckin/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_resource_apk=$target/resources.ap_
android_custom_package=com.melvira.dailycheckin
EOF
