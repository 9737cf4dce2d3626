#!/bin/bash
# Run by the pom (initialize phase) after maven-dependency-plugin copied the AARs to target/aar/{compile,test}/.
# 1. explode each AAR; put its classes.jar (+ libs/*.jar) into target/classes or target/test-classes
# 2. aapt: R.java for the app and every AAR package that has resources, and a binary resource table for Robolectric
# 3. Robolectric's build-system config (com/android/tools/test_config.properties)
set -euo pipefail
command -v aapt >/dev/null && [ -f /usr/share/android-framework-res/framework-res.apk ] ||
  { echo "needs Debian's aapt and android-framework-res: apt-get install -y aapt android-framework-res" >&2; exit 1; }
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }  # unzip: ~10x faster
T=$PWD/target
for scope in compile test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aar/$scope/*.aar; do
    d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"; x "$aar" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && x "$j" "$out"; done
  done
done
# aapt (v1, Android 10 / API 29) predates <id name=".."/> in values (rewrite to <item type="id">) and the API 31
# attribute android:lStar (declare a local attr android_lStar instead: same R.styleable field name)
find "$T"/aar/compile -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
  -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
S=(); P=()
for d in "$T"/aar/compile/*/; do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
mkdir -p "$T"/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -J "$T"/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T"/resources.ap_
mkdir -p "$T"/test-classes/com/android/tools
cat > "$T"/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.zaldevel.helixphone
EOP
