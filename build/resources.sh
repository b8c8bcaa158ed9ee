#!/bin/bash
# Build step run by Maven (exec-maven-plugin, generate-sources) after the AARs are unpacked:
#  - puts each AAR's classes.jar (and libs/*.jar) on the class paths by unpacking it into
#    target/classes (test-only AARs into target/test-classes);
#  - runs Debian's aapt over src/main/res and every AAR's res/ to generate R.java for the app's
#    package and for each AAR's package, and packs the resource apk that Robolectric loads;
#  - merges src/main/assets with the AARs' assets/ into target/android/assets;
#  - builds the stand-in native library crypt_file (stubs/native) for this machine;
#  - writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/android

unpack_classes() { # aar-dir, destination
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -x "META-INF/*" -d "$2" 2>/dev/null || [ $? -eq 11 ]; }
  done
  return 0
}

# AARs copied by maven-dependency-plugin into target/aar-files/{main,test}
for kind in main test; do
  for a in $T/aar-files/$kind/*.aar; do
    [ -f "$a" ] || continue
    d=$T/aars-$kind/$(basename "$a" .aar)
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"; fi
  done
done

RES_ARGS=(-S src/main/res)
PACKAGES=()
for d in $T/aars-main/*/; do
  unpack_classes "$d" $T/classes
  unpack_classes "$d" $T/aar-classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "${d}res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PACKAGES+=("$pkg")
done
for d in $T/aars-test/*/; do
  [ -d "$d" ] && unpack_classes "$d" $T/test-classes
done

rm -rf $T/android/assets; mkdir -p $T/android/assets
for d in $T/aars-main/*/; do [ -d "$d/assets" ] && cp -r "$d/assets/." $T/android/assets/; done
cp -r src/main/assets/. $T/android/assets/

JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p $T/native
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o $T/native/libcrypt_file.so stubs/native/crypt_file.c

EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd: -)
rm -f $T/android/resources.ap_
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" -A $T/android/assets \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$EXTRA" \
  -F $T/android/resources.ap_

cp src/main/AndroidManifest.xml $T/android/AndroidManifest.xml
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/android/AndroidManifest.xml
android_merged_assets=$PWD/$T/android/assets
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=quarador.android.a637
PROPS
