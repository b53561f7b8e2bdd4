#!/usr/bin/env bash
# Run by Maven (generate-sources) after it copied the AARs to target/aar/main and target/aar/test.
# Puts each AAR's classes.jar and libs/*.jar on the class path (target/classes, or
# target/test-classes for test-only AARs), links src/main/res with the AARs' res through aapt
# into target/resources.ap_ and the R classes, and points Robolectric at the result.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=() packages=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  dir=$T/aar/x/$(basename "$aar" .aar)
  [ -d "$dir" ] && continue # the test folder repeats the main AARs
  unzip -qo "$aar" -d "$dir"
  out=$T/classes; [[ $aar == */test/* ]] && out=$T/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [[ $aar == */test/* ]] && continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects <id name="x"/>.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"
# src/main/java holds fr.bravetia.app.R with the same ids (res/values/public.xml pins them).
rm "$T/generated-sources/r/fr/bravetia/app/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=fr.bravetia.app
PROPS
