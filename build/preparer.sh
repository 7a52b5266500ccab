#!/usr/bin/env bash
# Build step called by Maven (generate-sources): takes the classes and resources out of the AARs
# that maven-dependency-plugin copied, links the resources with Debian's aapt (the libraries' R
# classes and the resource APK that Robolectric loads) and writes Robolectric's test_config.
# Arguments: the build directory (target/) and the server's base URL (BuildConfig.API_URL).
set -euo pipefail
T=$1
API_URL=$2
ROOT=$(cd "$(dirname "$0")/.." && pwd)
A=$T/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# Classes: each AAR's classes.jar and libs/*.jar, unzipped into one folder per scope.
# The stamp .fait holds the list of AARs the folder was made from: another list (a version
# bumped, a library added) extracts them again.
for scope in main test; do
  out=$A/$scope-classes
  aars=$(ls "$A/$scope" 2>/dev/null || true)
  [ -f "$out/.fait" ] && [ "$(cat "$out/.fait")" = "$aars" ] && continue
  rm -rf "$out" && mkdir -p "$out"
  for aar in "$A/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    # Test scope: only the AARs that main does not already have.
    [ "$scope" = test ] && [ -e "$A/main/$(basename "$aar")" ] && continue
    tmp=$(mktemp -d)
    unzip -q -o "$aar" classes.jar -d "$tmp"
    # Most AARs have no libs/*.jar, which unzip reports with its status 11.
    unzip -q -o "$aar" 'libs/*.jar' -d "$tmp" 2>/dev/null || [ $? = 11 ]
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qq -o "$jar" -d "$out"
    done
    rm -rf "$tmp"
  done
  rm -f "$out/META-INF/MANIFEST.MF" "$out/module-info.class"
  echo "$aars" > "$out/.fait"
done

# Resources of the main AARs, rewritten for aapt 1: <id name="x"/> becomes <item type="id"
# name="x"/>, and lines naming android:lStar (API 31) go.
RES=$A/res
PAQUETS=()
ARGS_RES=()
rm -rf "$RES" && mkdir -p "$RES"
for aar in "$A/main"/*.aar; do
  nom=$(basename "$aar" .aar)
  d=$RES/$nom
  mkdir -p "$d"
  unzip -q -o "$aar" 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
    ARGS_RES+=(-S "$d/res")
    PAQUETS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# aapt 1 knows API 29's attributes only: the copy it links leaves out foregroundServiceType (API
# 29+ values it refuses); Robolectric reads the manifest itself.
mkdir -p "$T/aapt"
sed 's/ android:foregroundServiceType="[^"]*"//' "$ROOT/src/main/AndroidManifest.xml" > "$T/aapt/AndroidManifest.xml"
GEN=$T/generated-sources/r
rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$T/aapt/AndroidManifest.xml" -S "$ROOT/src/main/res" "${ARGS_RES[@]}" \
  -I "$FRAMEWORK" -F "$T/orion.ap_" -J "$GEN" \
  --extra-packages "$(IFS=:; echo "${PAQUETS[*]}")"
# The app's own R.java is in the sources with fixed ids (res/values/public.xml keeps them).
rm -f "$GEN/org/galvetec/tickets/R.java"

# BuildConfig from src/main/gabarits, with the base URL that the build was given.
mkdir -p "$GEN/org/galvetec/tickets"
sed "s|API_URL = \".*\";|API_URL = \"$API_URL\";|" "$ROOT/src/main/gabarits/org/galvetec/tickets/BuildConfig.java" \
  > "$GEN/org/galvetec/tickets/BuildConfig.java"

# Where Robolectric finds the manifest and the resources.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<FIN
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/orion.ap_
android_custom_package=org.galvetec.tickets
FIN
