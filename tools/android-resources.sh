#!/usr/bin/env bash
# Puts the support library's AAR classes on the class path, merges their res/ with the app's
# through Debian's aapt (R.java and target/resources.ap_), copies the eye cascade into the assets
# and writes the config Robolectric reads its resources from.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$(realpath "${1:-target}")
framework=/usr/share/android-framework-res/framework-res.apk
cascade=/usr/share/opencv4/haarcascades/haarcascade_eye_tree_eyeglasses.xml

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/assets"
res_args=()
packages=()
for aar in "$target"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir="$target/aar-unpacked/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  classes="$target/classes"
  [ "$scope" = test ] && classes="$target/test-classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

cp "$cascade" "$target/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$target/assets/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" -A "$target/assets" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.syrabex.eyescan
PROPS
