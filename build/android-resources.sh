#!/usr/bin/env bash
# Turns the unpacked AARs into what javac and Robolectric need (Maven puts no AAR on a class path):
#  - each AAR's classes.jar and libs/*.jar are extracted into target/classes (test AARs into
#    target/test-classes), which is on both the compile and the test class path;
#  - Debian's aapt writes R.java for the app and every library package, and the resources apk;
#  - com/android/tools/test_config.properties tells Robolectric where the manifest and apk are.
# Usage: android-resources.sh <project dir> <target dir>
set -euo pipefail
root=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk

extract() { # <folder of .aar files> <destination>
  mkdir -p "$2"
  for file in "$1"/*.aar; do
    aar=${file%.aar}/
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    for jarfile in "$aar"classes.jar "$aar"libs/*.jar; do
      [ -f "$jarfile" ] && unzip -qo "$jarfile" -d "$2"
    done
  done
  rm -rf "$2/META-INF"
}
extract "$target/aars" "$target/classes"
[ -d "$target/test-aars" ] && extract "$target/test-aars" "$target/test-classes"

res_args=()
packages=()
for aar in "$target"/aars/*/; do
  pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
  # androidx.core (there for permissionsdispatcher's classes) repeats the support library's
  # attributes in another format: its R comes from the support library's resources.
  case "$pkg" in androidx.*) continue;; esac
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
  fi
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The project keeps its own Manifest.java with the custom permission.
rm -f "$target/generated-sources/r/ru/zenvaro/megashare/Manifest.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ru.zenvaro.megashare
CONFIG
