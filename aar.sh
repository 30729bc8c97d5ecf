#!/bin/bash
# Runs in generate-sources, after maven-dependency-plugin has copied every AAR dependency
# (all scopes, transitive) to target/aar. It
#  1. unzips each AAR, and its classes.jar (+ libs/*.jar) into target/classes, so they are on
#     the compile and test class path;
#  2. links src/main/res with every AAR's res/ using Debian's aapt (v1) against the API 29
#     framework-res.apk: target/resources.ap_ (compiled manifest + resources.arsc + res/) and
#     R.java for the app package and for every library package (target/generated-sources/r);
#  3. writes com/android/tools/test_config.properties, which makes Robolectric use that apk
#     (binary resources mode).
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
t=${1:-$base/target}
manifest=$base/src/main/AndroidManifest.xml
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
# The code imports its R as com.elnovel.invoicepro.a.R.
r_pkg=com.elnovel.invoicepro.a

rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res=() pkgs=()
[ -d "$base/src/main/res" ] && res+=(-S "$base/src/main/res")
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt2-only syntax -> aapt v1: <id name=..>, a format on an android: attr in a styleable,
    # and "@id/x" used before the "@+id/x" that declares it.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[^>]*(/>|></id>)#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +
    res+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && pkgs+=("$pkg")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# The first -S (the app's res) wins on a clash; resources found only in the later -S dirs
# need --auto-add-overlay. R.java is written for the app package and each --extra-packages.
aapt package -f -m --auto-add-overlay --custom-package "$r_pkg" \
  -M "$manifest" "${res[@]}" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$t/resources.ap_
android_custom_package=$app_pkg
PROPS
