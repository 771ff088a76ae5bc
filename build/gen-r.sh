#!/usr/bin/env bash
# Run by build/app/pom.xml (exec-maven-plugin, phase generate-sources):
# packages the app's res/ with the res/ of every unzipped AAR using Debian's aapt (v1) and
#   - writes R.java for the app package and for every AAR package   -> $GEN_DIR
#   - writes the resource apk that Robolectric reads                  -> $RES_APK
#   - writes com/android/tools/test_config.properties (test classpath) -> $TEST_RES_DIR
# Usage: gen-r.sh ROOT AARS_DIR GEN_DIR RES_APK TEST_RES_DIR
set -euo pipefail
ROOT=$(realpath -m "$1"); AARS=$(realpath -m "$2"); GEN_DIR=$(realpath -m "$3")
RES_APK=$(realpath -m "$4"); TEST_RES_DIR=$(realpath -m "$5")
APP_PACKAGE=com.taltator.mytrack.vts
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "gen-r.sh: aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "gen-r.sh: $FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

MANIFEST=$ROOT/src/main/AndroidManifest.xml
if [ ! -f "$MANIFEST" ]; then
  # the app's manifest is not written yet: stand in a bare one so that R still gets generated
  MANIFEST=$(dirname "$RES_APK")/stub/AndroidManifest.xml
  mkdir -p "$(dirname "$MANIFEST")"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s">\n  <application/>\n</manifest>\n' \
    "$APP_PACKAGE" > "$MANIFEST"
  echo "gen-r.sh: WARNING: no src/main/AndroidManifest.xml, using a stub manifest" >&2
fi

args=(package -f -m --auto-add-overlay -M "$MANIFEST")
# -S order: the app first, then the AARs; the first directory wins a clash
[ -d "$ROOT/src/main/res" ] && args+=(-S "$ROOT/src/main/res")
pkgs=()
for aar in "$AARS"/*/; do
  aar=${aar%/}
  [ -d "$aar/res" ] && args+=(-S "$aar/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && [ "$p" != "$APP_PACKAGE" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
[ -n "$extra" ] && args+=(--extra-packages "$extra")

# up to date? (nothing in the manifest, res/, the AARs or this script is newer than the last apk)
stamp=$GEN_DIR/.stamp
if [ -f "$stamp" ] && [ -f "$RES_APK" ] && [ -z "$(find "$MANIFEST" "$0" "$AARS" \
     $( [ -d "$ROOT/src/main/res" ] && echo "$ROOT/src/main/res" ) -newer "$stamp" -print -quit)" ]; then
  echo "gen-r.sh: R.java and $(basename "$RES_APK") are up to date"
else
  rm -rf "$GEN_DIR"; mkdir -p "$GEN_DIR" "$(dirname "$RES_APK")"
  args+=(-I "$FRAMEWORK" -J "$GEN_DIR" -F "$RES_APK")
  log=$(dirname "$RES_APK")/aapt.log
  status=0; aapt "${args[@]}" 2>"$log" || status=$?
  grep -v 'libpng warning' "$log" >&2 || true   # libpng's notes on AAR pngs are noise
  [ "$status" = 0 ] || { echo "gen-r.sh: aapt failed ($status)" >&2; exit "$status"; }
  touch "$stamp"
fi

mkdir -p "$TEST_RES_DIR/com/android/tools"
cat > "$TEST_RES_DIR/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$RES_APK
android_merged_manifest=$MANIFEST
android_custom_package=$APP_PACKAGE
EOF
