#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies
# has copied every AAR dependency to target/aars/<scope>/<groupId>.<artifactId>.aar.
#  1. unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes
#     (compile/runtime scope) or target/test-classes (test scope), which Maven puts
#     on every compile and test class path;
#  2. runs Debian's aapt: R.java for the app package, the same R under the packages
#     that import it (APP_EXTRA), R for every AAR package with resources, and a binary
#     resource apk (resources.ap_) for Robolectric.
# Usage: android-res.sh <basedir> <build-dir>
set -euo pipefail
BASE=$1; OUT=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_EXTRA=(belrerix.secure net.belrerix.netcafingerprintauth com.pelveno.util1)
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

AARS=$OUT/aars; UNP=$OUT/aars-unpacked; GEN=$OUT/generated-sources/r; AND=$OUT/android
rm -rf "$UNP" "$GEN"; mkdir -p "$UNP" "$GEN" "$AND" "$OUT/classes" "$OUT/test-classes"

if command -v unzip >/dev/null; then xtract() { unzip -qo "$1" -d "$2" || [ $? -eq 1 ]; }   # 1: warnings only (an empty jar)
else xtract() { (cd "$2" && jar xf "$1"); }; fi
explode() {   # explode <aar> <unpack-dir> <classes-dir>
  local aar=$1 dir=$2 cls=$3 j
  mkdir -p "$dir"; xtract "$aar" "$dir"
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && xtract "$j" "$cls"
  done
  return 0
}
shopt -s nullglob
main_aars=(); n=0
for scope in compile runtime test; do
  for a in "$AARS/$scope"/*.aar; do
    name=$(basename "$a" .aar)
    if [ "$scope" = test ]; then explode "$a" "$UNP/test/$name" "$OUT/test-classes"
    else explode "$a" "$UNP/main/$name" "$OUT/classes"; main_aars+=("$UNP/main/$name"); fi
    n=$((n+1))
  done
done

cp "$BASE/src/main/AndroidManifest.xml" "$AND/AndroidManifest.xml"
args=(-S "$BASE/src/main/res")        # the first -S wins over later ones
pkgs=("${APP_EXTRA[@]}")
for d in "${main_aars[@]}"; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  [ -d "$d/assets" ] && args+=(-A "$d/assets")
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
[ -d "$BASE/src/main/assets" ] && args=(-A "$BASE/src/main/assets" "${args[@]}")
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay \
  -M "$AND/AndroidManifest.xml" -I "$FRAMEWORK" "${args[@]}" \
  -J "$GEN" --extra-packages "$extra" \
  -F "$AND/resources.ap_"
echo "android-res: $n AARs unpacked; $(find "$GEN" -name R.java | wc -l) R.java files; $AND/resources.ap_"
