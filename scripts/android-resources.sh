#!/bin/sh
# Unpacks the AARs that Maven copied to <build>/aars (classes onto the class path, res/ for aapt),
# then runs Debian's aapt: R for the app and every library, the resource table, and Robolectric's
# test_config.properties pointing at them.
set -e
TARGET=$1
BASE=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$TARGET/classes" "$TARGET/aar" "$TARGET/generated-sources/r" "$TARGET/test-classes/com/android/tools"
RES="-S $BASE/src/main/res -S $BASE/stubs/res"
PKGS=com.uuzuche.lib_zxing
for aar in "$TARGET"/aars/*.aar; do
  dir="$TARGET/aar/$(basename "$aar" .aar)"
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true)
  [ -f "$dir/classes.jar" ] && (cd "$TARGET/classes" && unzip -qo "$dir/classes.jar" -x "META-INF/*" 2>/dev/null || true)
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    RES="$RES -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    PKGS="$PKGS:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" $RES \
  -I /usr/share/android-framework-res/framework-res.apk -J "$TARGET/generated-sources/r" \
  --extra-packages "$PKGS" -F "$TARGET/resources.ap_"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_custom_package=mykj.cytxipc.com
P
