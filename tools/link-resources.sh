#!/usr/bin/env bash
# Unpacks each AAR that Maven copied into target/aar, opens its classes.jar into target/classes (the class path that
# compiling and testing share), and links the resources with Debian's aapt2: each AAR's res/ and the app's src/main/res,
# against the framework-res.apk of Debian's android-framework-res. Writes R.java for the app's package,
# com.dortevo.smartyoutubetv2.common and each library package, the resource APK, and the test_config.properties
# through which Robolectric finds that APK and the manifest. Called by Maven at generate-sources: $1 is target/.
set -euo pipefail
out=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$out/res-link
mkdir -p "$work/flat" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
libs=()
packages=com.dortevo.smartyoutubetv2.common
for aar in "$out"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    # Resources for API 31 and up name framework resources that Debian's framework-res (API 29) lacks: they stay out.
    [ -d "$dir" ] || { unzip -qo "$aar" -d "$dir"; rm -rf "$dir"/res/*-v3[1-9]; }
    [ -f "$out/classes/.aar-$name" ] || { unzip -qo "$dir/classes.jar" -d "$out/classes"; touch "$out/classes/.aar-$name"; }
    # An AAR copied as NAME.classes-only.aar gives only its classes (see the pom).
    [ -d "$dir/res" ] && [[ $name != *.classes-only ]] || continue
    # A library's resources change only with its version: compile them once.
    [ -f "$work/flat/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
    libs+=(-R "$work/flat/$name.zip")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
rm -f "$work/app.zip"
aapt2 compile --dir "$root/src/main/res" -o "$work/app.zip"
aapt2 link -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" --auto-add-overlay \
    --java "$out/generated-sources/r" --extra-packages "$packages" \
    "${libs[@]}" -R "$work/app.zip" -o "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.dortevo.smartyoutubetv2.tv
PROPS
