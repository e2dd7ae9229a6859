#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aar, puts their classes where kotlinc and
# surefire see them, builds the app's resources (with the libraries') with Debian's aapt, writes
# the libraries' R classes, tells Robolectric where the manifest and resources are, and builds the
# native stand-in library under stubs/ (when present).
# Usage: android-resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-unpacked
gen=$target/generated-sources/aapt
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

unpack() { # scope destination
  local scope=$1 dest=$2
  mkdir -p "$dest"
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    local name; name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$target/aar/main/$name.aar" ] && continue
    local dir=$work/$scope/$name
    if [ ! -e "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$dest" || [ $? -eq 11 ]; fi
      done
      touch "$dir/.done"
    fi
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# Library resources, filtered for aapt v1 against framework-res.apk (API 29).
res_args=()
packages=()
filtered=$target/aar-res
rm -rf "$filtered"; mkdir -p "$filtered"
for dir in "$work"/main/*/; do
  name=$(basename "$dir")
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
  [ -d "$dir/res" ] || continue
  out=$filtered/$name
  mkdir -p "$out"
  for sub in "$dir"/res/*/; do
    base=$(basename "$sub")
    if [[ $base =~ -v([0-9]+)($|-) ]] && [ "${BASH_REMATCH[1]}" -ge 30 ]; then continue; fi
    mkdir -p "$out/$base"
    for f in "$sub"*; do
      if [[ $f == *.xml ]]; then
        grep -v 'android:lStar' "$f" | sed 's/<id name=/<item type="id" name=/g' > "$out/$base/$(basename "$f")"
      else
        cp "$f" "$out/$base/"
      fi
    done
  done
  res_args+=(-S "$out")
done

mkdir -p "$target/aapt-manifest"
# aapt v1 does not know attributes newer than API 29; Robolectric reads the original manifest.
sed -e 's/android:dataExtractionRules="[^"]*"//' -e 's/android:enableOnBackInvokedCallback="[^"]*"//' \
    -e 's/android:localeConfig="[^"]*"//' "$root/src/main/AndroidManifest.xml" > "$target/aapt-manifest/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$target/aapt-manifest/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
# The app's own R.java is committed; check that aapt gave its ids the committed values.
for id in $(grep -o '0x7f[0-9a-f]*' "$root/src/main/java/org/veltetia/android/R.java"); do
  grep -q "$id" "$gen/org/veltetia/android/R.java" || { echo "aapt did not keep id $id" >&2; exit 1; }
done
rm -f "$gen/org/veltetia/android/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=org.veltetia.android
PROPS

# The native stand-in library (stubs/native), when present.
if [ -f "$root/stubs/native/sdoc_client_jni.c" ]; then
  java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  mkdir -p "$target/native"
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libsdoc_client_jni.so" "$root/stubs/native/sdoc_client_jni.c"
fi
