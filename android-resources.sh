#!/usr/bin/env bash
# Run by the build (pom.xml, generate-sources) with the dependency files joined by ':'.
# Unpacks each AAR: its classes.jar into target/classes, its res for aapt. Debian's aapt then
# makes R for the app and for every library package with resources, and the resource APK
# that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
aars=target/aars gen=target/generated-sources/r
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" target/classes
res=() packages=()
IFS=: read -ra files <<< "$1"
for file in "${files[@]}"; do
  [[ $file == *.aar ]] || continue
  dir=$aars/$(basename "$file" .aar)
  unzip -qo "$file" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  # aapt v1 knows no <id name=...> tag
  { grep -rl "<id name=" "$dir/res" || true; } | xargs -r sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g'
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F target/resources.ap_
