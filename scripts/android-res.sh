#!/usr/bin/env bash
# Android resource + AAR step for this plain-Maven Kotlin/Java Android module (no Gradle, no Android SDK).
# Run by exec-maven-plugin in generate-sources:
#   android-res.sh <project dir> <build dir> <javac>
# Reads target/aars-main.txt (runtime-scope .aar files), target/aars-provided.txt (compile-only .aar files) and
# target/aars-all.txt (test-scope .aar files), written just before by maven-dependency-plugin:build-classpath.
# 1. unzips every AAR; its classes.jar (+ libs/*.jar) goes to target/classes (main and compile-only) or
#    target/test-classes (test-only); only the main AARs' resources are merged
# 2. rewrites the three aapt2-only constructs in AAR res/ that Debian's aapt (v1) rejects
# 3. aapt: R.java for the app and for every library with resources (--extra-packages), plus the resource APK
# 4. javac: compiles the R classes into target/classes (kotlinc then sees them on its classpath)
# 5. writes com/android/tools/test_config.properties, which tells Robolectric where manifest and resource APK are
set -euo pipefail
BASE=$1 OUT=$2 JAVAC=$3
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  echo "android-res.sh: needs Debian packages: apt-get install -y aapt android-framework-res unzip" >&2; exit 1
fi
MANIFEST=$BASE/src/main/AndroidManifest.xml
AARS=$OUT/aars GEN=$OUT/generated-sources/r APK=$OUT/resources.ap_
rm -rf "$AARS" "$GEN"; mkdir -p "$AARS" "$GEN" "$OUT/classes" "$OUT/test-classes/com/android/tools"

split() { tr ':' '\n' < "$1" | grep '\.aar$' || true; }
mapfile -t MAIN < <(split "$OUT/aars-main.txt")
mapfile -t PROVIDED < <(split "$OUT/aars-provided.txt")
mapfile -t ALL < <(split "$OUT/aars-all.txt")

RES=(-S "$BASE/src/main/res") PKGS=()
for aar in "${ALL[@]}"; do
  d=$AARS/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  dest=$OUT/test-classes main=0
  if printf '%s\n' "${MAIN[@]}" | grep -qxF "$aar"; then dest=$OUT/classes main=1
  elif printf '%s\n' "${PROVIDED[@]}" | grep -qxF "$aar"; then dest=$OUT/classes; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
  done
  [ $main = 1 ] || continue
  if [ -d "$d/res" ]; then
    # aapt v1 does not know <id name="x"/> (aapt2 syntax) and rejects format="..." on android: attrs in a declare-styleable
    { grep -rlE '<id |<attr ' "$d/res" || true; } | xargs -r sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
    # aapt v1 cannot resolve a forward reference "@id/x" to an id that is declared further down the same layout
    { grep -rl '"@id/' "$d/res" --include='*.xml' --exclude-dir='values*' || true; } | xargs -r sed -i 's#"@id/#"@+id/#g'
    RES+=(-S "$d/res")
  fi
  # a library whose R.txt is not empty has classes that read its own R class at run time
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"); fi
done

rm -f "$OUT/classes/META-INF/MANIFEST.MF" "$OUT/test-classes/META-INF/MANIFEST.MF"

ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${RES[@]}" "${ASSETS[@]}" -I "$FW" \
  -J "$GEN" --extra-packages "$EXTRA" -F "$APK"

find "$GEN" -name R.java > "$OUT/r-sources.txt"
"$JAVAC" -nowarn -encoding UTF-8 --release 17 -d "$OUT/classes" @"$OUT/r-sources.txt"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
PROPS
