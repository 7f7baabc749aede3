#!/usr/bin/env bash
# Build step run by Maven before compiling: unpacks the Android libraries (aar) that Maven resolved,
# has Debian's aapt make R for the app and every library from their res, packs the resources and
# assets into target/resources.ap_, and writes the config Robolectric reads from the test classpath.
# Usage: prepare-android.sh <project dir> <file with Maven's classpath>
set -euo pipefail
base=$1
target=$base/target
aars=$target/aars
rm -rf "$aars" "$target/generated-sources/r"
mkdir -p "$aars" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

packages=()
resdirs=()
for aar in $(tr ':' '\n' < "$2" | grep '\.aar$'); do
  dir=$aars/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  (cd "$target/classes" && jar xf "$dir/classes.jar" && for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && jar xf "$lib"; done; true)
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if [ -d "$dir/res" ]; then
    # aapt 1 reads older resource syntax than the libraries were built for.
    find "$dir/res" -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" \(name="android:\)/<attr \1/g' \
      -e 's/"@id\//"@+id\//g' {} +
    resdirs+=(-S "$dir/res")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" \
  --extra-packages "$extra" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=modp.acks.crft14
EOF
