#!/usr/bin/env bash
# Build step run by Maven (generate-sources) with the build directory (target by default): unpacks the
# AARs that dependency:copy put in its aar/ and aar-test/, puts their classes on the main and test class
# paths (classes/, test-classes/) and links their res/ with src/main/res in one Debian aapt run.
# aapt writes android/resources.ap_ (the one Robolectric loads) and the R
# classes of the library packages; the app's own R is the checked-in R.java, so aapt's copy is dropped.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
OUT=$T/android
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
mkdir -p "$OUT" "$T/classes" "$GEN" "$OUT/assets"

if [ ! -f "$OUT/.unpacked" ]; then
  rm -rf "$OUT/aar"
  # The test-only libraries (target/aar-test) go to the test class path.
  for f in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
    n=$(basename "$f" .aar)
    d=$OUT/aar/$n
    classes=$T/classes
    case "$f" in */aar-test/*) classes=$T/test-classes; d=$OUT/aar/test-$n ;; esac
    mkdir -p "$d" "$classes"
    unzip -q -o "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$classes"; fi
    if [ -d "$d/res" ]; then
      # aapt 1 reads neither <id name="…"/> nor android:lStar (absent from the framework it links to).
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"/d' \
        -e 's# android:lStar="[^"]*"##g' {} +
    fi
  done
  touch "$OUT/.unpacked"
fi

args=(-S src/main/res)
pkgs=()
for d in "$OUT"/aar/*; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -n "$p" ] && [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ]; then pkgs+=("$p"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# Linked again only when the app's resources or manifest changed since the last link.
if [ -f "$OUT/resources.ap_" ] && [ -d "$GEN/androidx" ] &&
   [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer "$OUT/resources.ap_" | head -n 1)" ]; then
  exit 0
fi
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" \
  -I "$FW" -F "$OUT/resources.ap_" -J "$GEN" --extra-packages "$extra"
rm -f "$GEN/com/elnetia/mopshop/R.java"
