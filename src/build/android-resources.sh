#!/bin/sh
# Prepares what Gradle's Android plugin would: run from Maven (generate-sources).
#   $1 = project base dir, $2 = build dir (target)
# Needs Debian's aapt + android-framework-res, and unzip.
# 1. unpacks every .aar that maven-dependency-plugin copied to target/aar
# 2. puts each aar's classes.jar (+ libs/*.jar) classes into target/classes
# 3. runs aapt on src/main/res + every aar's res/ -> R.java for the app package,
#    the extra app packages and every library package; resources apk for Robolectric
# 4. writes Robolectric's com/android/tools/test_config.properties
set -eu
BASE=$1
OUT=$2
EXTRA_PACKAGES=tracking.solutions.framework:tsoinspections.solutions.tracking.tsoinspections
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n 1)

AARS=$OUT/aar
UNPACKED=$OUT/aar-unpacked
rm -rf "$UNPACKED" "$OUT/generated-sources/r"
mkdir -p "$UNPACKED" "$OUT/classes" "$OUT/generated-sources/r" "$OUT/test-classes/com/android/tools"

set --                       # collects "-S <aar>/res" arguments
packages=$EXTRA_PACKAGES
for aar in "$AARS"/*.aar; do
  [ -e "$aar" ] || continue
  dir=$UNPACKED/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$OUT/classes"; fi
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then packages=$packages:$pkg; fi
  if [ -d "$dir/res" ]; then
    # aar values.xml are written for aapt2; make them readable by aapt (v1, API 29 framework):
    #  <id name="x"/> -> <item type="id" name="x"/>;  android:lStar (API 31) -> a local attr
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
    set -- "$@" -S "$dir/res"
  fi
done

ASSETS=$BASE/src/main/assets
if [ -d "$ASSETS" ]; then set -- "$@" -A "$ASSETS"; fi

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -S "$BASE/src/main/res" "$@" \
  -I "$FRAMEWORK_RES" \
  -J "$OUT/generated-sources/r" \
  --extra-packages "$packages" \
  -F "$OUT/resources.ap_"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
