#!/usr/bin/env bash
# Android build prep for a plain Maven build (run by exec-maven-plugin in generate-sources).
# Inputs : target/aar-files/*.aar   (copied by maven-dependency-plugin copy-dependencies, includeTypes=aar)
#          src/main/AndroidManifest.xml, src/main/res, [src/main/assets]
# Outputs: target/aar/<aar>/...                 exploded AARs (res/, AndroidManifest.xml, R.txt, ...)
#          target/classes/                       classes of every AAR's classes.jar + libs/*.jar (so javac/kotlinc/surefire see them)
#          target/generated-sources/r/**/R.java  R for the app package + every AAR package + $EXTRA_R_PACKAGES
#          target/resources.ap_                  resources apk (resources.arsc + compiled xml + manifest)
#          target/test-classes/com/android/tools/test_config.properties  (read by Robolectric)
set -euo pipefail
cd "${1:-.}"
BASE=$(pwd)
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
T=$BASE/target
AARS=$T/aar-files; X=$T/aar; GEN=$T/generated-sources/r; OUT=$T/classes
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "missing $FW: apt-get install -y android-framework-res" >&2; exit 1; }
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" "$OUT"
# framework-ext.apk: package "android" holding attrs newer than API 29 at their real ids (e.g. lStar 0x01010647, API 31),
# so AndroidX >= core 1.7 compiles with Debian's API-29 framework-res.apk. Passed as a second -I.
FWEXT=$T/framework-ext.apk
aapt package -f -x -M "$BASE/tools/framework-ext/AndroidManifest.xml" -S "$BASE/tools/framework-ext/res" -F "$FWEXT"

APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
res_args=(-S "$BASE/src/main/res")
declare -A seen=(["$APP_PKG"]=1)
# packages whose R.java the project's own sources hold (their ids are pinned in res/values/public.xml)
for p in ${OWN_R_PACKAGES:-}; do seen[$p]=1; done
pkgs=()
for p in ${EXTRA_R_PACKAGES:-}; do [ -z "${seen[$p]:-}" ] && { seen[$p]=1; pkgs+=("$p"); }; done
for f in "$AARS"/*.aar; do
  n=$(basename "$f" .aar); d="$X/$n"; mkdir -p "$d"
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$OUT"
  done
  rm -f "$OUT"/META-INF/MANIFEST.MF "$OUT"/META-INF/*.SF "$OUT"/META-INF/*.RSA "$OUT"/META-INF/*.DSA "$OUT"/module-info.class
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 compatibility fixes for values written for aapt2:
    #  <id name="x"/>  -> <item type="id" name="x"/> ; drop format= on redeclared android: attrs
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' {} +
    res_args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ] && [ -z "${seen[$p]:-}" ]; then seen[$p]=1; pkgs+=("$p"); fi
  fi
done
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
echo "android-prep: aapt package"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" "${assets[@]}" \
  -I "$FW" -I "$FWEXT" -J "$GEN" --extra-packages "$extra" \
  -F "$T/resources.ap_" 2> >(grep -v '^ResourceType W' >&2)

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$MANIFEST
android_merged_assets=$BASE/src/main/assets
android_custom_package=$APP_PKG
PROPS
echo "android-prep: $(ls "$AARS"/*.aar | wc -l) AARs, ${#pkgs[@]} extra R packages, apk $(stat -c %s "$T/resources.ap_") bytes"
