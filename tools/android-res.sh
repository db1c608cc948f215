#!/usr/bin/env bash
# Android build steps Maven lacks: opens the AARs that Maven copied into target/aars, puts their
# classes on the class path, and runs aapt over the app's and the libraries' resources. It writes
# R.java for every package in one id space, the resource APK and the config through which
# Robolectric finds them. Called by pom.xml with the project's folder.
set -eu
base=$1
t=$base/target
rm -rf "$t/aar" "$t/merged-assets" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/merged-assets"

# Opens one AAR and its jars into a class folder.
open_aar() {
  local d=$t/aar/$(basename "$1" .aar)
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}
for a in "$t"/aars/main/*.aar; do open_aar "$a" "$t/classes"; done
res=() pkgs=()
for d in "$t"/aar/*/; do
  if [ -d "$d/res" ]; then
    # aapt 10 reads neither the short <id name="x"/> nor API 35's android:lStar (see below).
    grep -rlE '<id name=|android:lStar' "$d/res" | xargs -r sed -i -E \
      's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#"android:lStar"#"android:identifier"#g'
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$t/merged-assets/"; fi
done
for a in "$t"/aars/test/*.aar; do
  if [ ! -f "$t/aars/main/$(basename "$a")" ]; then open_aar "$a" "$t/test-classes"; fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  --custom-package com.dorvetor.app --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" -A "$t/merged-assets"

# android:lStar was linked as android:identifier (0x01010606, the highest API-29 attribute, so the
# styleable stays sorted); the field and its value become the real android.R.attr.lStar.
find "$t/generated-sources/r" -name R.java | xargs sed -i \
  's/ColorStateListItem_android_identifier/ColorStateListItem_android_lStar/; s/0x01010606/0x01010647/'

cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/merged-assets
android_custom_package=com.dorvetor.app
CONF
