#!/usr/bin/env bash
# Puts the classes of the AARs on the class path and links the app's and the AARs' resources with
# aapt into R and a resource package that Robolectric loads. Run by Maven in generate-sources.
set -euo pipefail
framework=$1
t=target
rm -rf $t/aar $t/test-aar-classes
mkdir -p $t/aar $t/classes $t/test-aar-classes $t/generated-sources/r $t/test-classes/com/android/tools

unpack() { # aar, folder for its classes
    local dir=$t/aar/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -qo "$jar" -x "META-INF/*" -d "$2" >/dev/null 2>&1 || [ $? -eq 11 ]
    done
}
for aar in $t/aars/*.aar; do unpack "$aar" $t/classes; done
for aar in $t/test-aars/*.aar; do unpack "$aar" $t/test-aar-classes; done

overlays=()
for aar in $t/aars/*.aar; do
    res=$t/aar/$(basename "$aar" .aar)/res
    [ -n "$(ls -A "$res" 2>/dev/null)" ] && overlays+=(-S "$res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${overlays[@]}" -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages \
        androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.coordinatorlayout:androidx.core:androidx.recyclerview:androidx.transition:androidx.viewpager2:com.bumptech.glide:com.google.android.material

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.rensavo.light
PROPS
