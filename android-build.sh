#!/usr/bin/env bash
# Maven's part of an Android build: unpacks the AARs that the dependency plugin copied to
# target/aar (their classes onto the class paths), links src/main/res with the AARs' resources
# through Debian's aapt into target/resources.ap_, and tells Robolectric where that is.
# Usage: android-build.sh FRAMEWORK_RES_APK (run by Maven in generate-sources, from the project root)
set -euo pipefail
framework=$1
t=$PWD/target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"
res=() packages=()
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar) dir=$t/aar/x/$name
  unzip -qo "$aar" -d "$dir"
  main=false out=$t/test-classes
  [ -e "$t/aar/main/$name.aar" ] && main=true out=$t/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  # Only the app's own libraries take part in its resources and R classes.
  $main || continue
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects <id name="…"/> in values, and the framework it links against has no lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[^>]*/>#<item name="\1" type="id"/>#g' \
      -e 's# android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The checked-in R classes are the ones compiled; src/main/res/values/public.xml keeps their ids.
rm -f "$t/generated-sources/r/com/example/R.java" "$t/generated-sources/r/androidx/viewpager/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.example
PROPS
