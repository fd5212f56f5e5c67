#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the androidx AARs onto the class paths (test-only
# ones onto the test class path), makes their R classes with Debian's aapt and writes the config
# Robolectric reads to find the manifest and resources.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar" "$t/gen" && mkdir -p "$t/aar" "$t/gen" "$t/assets" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aar-all/*.aar; do
  n=$(basename "$a" .aar) d=$t/aar/$n dest=$t/test-classes
  [ -f "$t/aar-main/$n.aar" ] && dest=$t/classes
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  if [ -d "$d/res" ]; then
    # aapt 1 reads neither <id name=".."/> nor API 31's android:lStar.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -J "$t/gen" --extra-packages "$extra"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name '*.java')
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.synerel.enduserapp
PROPS
