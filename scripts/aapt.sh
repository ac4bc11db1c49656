#!/usr/bin/env bash
# Build step (run by pom.xml): puts the unpacked AARs' classes on the class path and links the app's
# and the libraries' resources with Debian's aapt into R classes, resources.ap_ and Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/lib-res" "$T/generated-sources/r" "$T/aar"
mkdir -p "$T/aar" "$T/lib-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for file in "$T"/aars/*.aar; do
  name=$(basename "$file" .aar)
  aar=$T/aar/$name
  unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$T/classes" -x 'META-INF/*'
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  if [ -d "$aar/res" ]; then
    cp -r "$aar/res" "$T/lib-res/$name"
    # aapt 1 knows no <id name="x"/> tag; it takes the same id as an item.
    { grep -rl '<id name=' "$T/lib-res/$name" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g'
    res+=(-S "$T/lib-res/$name")
  fi
done
for file in "$T"/test-aars/*.aar; do
  unzip -qo "$file" classes.jar -d "$T/aar/test"
  unzip -qo "$T/aar/test/classes.jar" -d "$T/test-classes" -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I "$FW" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.example.myapplication
PROPS
