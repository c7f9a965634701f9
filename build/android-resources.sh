#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied to target/aar: their classes go to target/classes, their
# resources join the app's in one aapt run (Debian's aapt against Debian's framework-res.apk), which writes R
# for the app (package `resources`) and for each library, and the resource package Robolectric loads.
set -euo pipefail
base="$1"; target="${2:-$base/target}"; classes="$target/classes"
mkdir -p "$classes" "$target/generated-sources/r"
cd "$target/aar"
res_args=(); packages=()
for a in *.aar; do
  d="${a%.aar}"
  rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "../$a")
  [ -f "$d/classes.jar" ] && (cd "$classes" && jar xf "$target/aar/$d/classes.jar" && rm -rf META-INF)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's aapt reads an id only in its <item type="id"> form.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$target/aar/$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --custom-package resources ${extra:+--extra-packages "$extra"} \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# Robolectric reads where the manifest and the resource package are from this file on the class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=resources
PROPS
