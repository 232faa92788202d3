#!/usr/bin/env bash
# Build step run by maven-antrun-plugin (generate-sources). maven-dependency-plugin has copied the
# AARs to target/aar/main and target/aar/test; this unpacks their classes into target/classes or
# target/test-classes, links the app's resources with the main AARs' resources through aapt (an R
# for every library package, the resource APK for Robolectric) and writes Robolectric's
# test_config.properties.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res_args=()
packages=()
for scope in main test; do
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    for aar in $T/aar/$scope/*.aar; do
        name=$(basename "$aar" .aar)
        [ $scope = test ] && [ -f "$T/aar/main/$name.aar" ] && continue
        dir=$T/aar/x/$name
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $out
        done
        if [ $scope = main ] && [ -d "$dir/res" ]; then
            # aapt v1 rejects <id name="x"/> in values files; Debian's framework-res.apk (API 29)
            # lacks the API 31 attribute android:lStar that androidx.core's ColorStateListItem
            # lists (core reads it only below API 31, where the framework has none either).
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
            res_args+=(-S "$dir/res")
            packages+=("$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -E 's/.*package="([^"]*)".*/\1/')")
        fi
    done
done
# aapt links the manifest without android:dataExtractionRules (API 31, unknown to framework-res.apk);
# Robolectric reads the whole manifest from src/main.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > $T/aar/AndroidManifest.xml
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M $T/aar/AndroidManifest.xml -S src/main/res \
    "${res_args[@]}" -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
# The app's own R (com.mellerix.pda) is the hand-written one in src/main/java.
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.mellerix.pda
PROPS
