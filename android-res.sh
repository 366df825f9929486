#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) right after maven-dependency-plugin has
# copied every (transitive) AAR to target/aar/<scope>/. It
#  1. unpacks each AAR; its classes.jar (+ libs/*.jar) go into target/classes, so javac and
#     surefire see them (test-scope AARs such as androidx.test:monitor go into target/test-classes);
#  2. runs aapt v1 over src/main/res + every AAR's res -> R.java for the app and for each library
#     package (target/generated-sources/r) and target/resources.ap_ (manifest + res + assets);
#  3. writes com/android/tools/test_config.properties, which points Robolectric at that apk.
# Needs Debian packages: aapt android-framework-res unzip.
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD; t=$base/target; x=$t/aar-x; gen=$t/generated-sources/r
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
rm -rf "$x" "$gen"; mkdir -p "$x" "$gen" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res); pkgs=()   # first -S wins: the app's own resources override libraries'
for aar in "$t"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")"); d=$x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ "$scope" != test ] && [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ]; then
    # AARs are built for aapt2; aapt v1 rejects the <id name=".."/> shorthand, format= on
    # android: attrs inside declare-styleable, and forward @id/ references in layouts.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
PROPS
rm -rf "$t/aar"   # consumed; re-copied next build, so a changed dependency version never leaves a stale AAR
