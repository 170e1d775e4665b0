#!/usr/bin/env bash
# Makes R.java and the resource apk with Debian's aapt (run by Maven in generate-sources).
# AARs that Maven copied to target/aar: classes.jar goes into target/classes, res/ to aapt.
set -e
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
S="-S src/main/res"; P=""
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -o -q "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then (cd target/classes && unzip -o -q "../../$d/classes.jar" -x "META-INF/*"); fi
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' "$d/res/values/values.xml" 2>/dev/null || true
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
# R classes that the code imports and the first commit lacks.
P="$P:$(tr '\n' ':' < .ci/r-packages)"
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
aapt package -f -m -M src/main/AndroidManifest.xml $S $A -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/resources.ap_ --auto-add-overlay --extra-packages "$(echo "${P#:}" | sed 's/:*$//')"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > target/test-classes/com/android/tools/test_config.properties
