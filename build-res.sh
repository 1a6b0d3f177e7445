#!/bin/bash
# Extract AAR classes into target/classes, compile res with Debian's aapt (v1), write R.java + resources.ap_,
# compile R.java into target/classes and write Robolectric's test_config.properties.
# usage: build-res.sh <basedir> <file listing the dependency paths, ':'-separated (from dependency:build-classpath)>
set -euo pipefail
B=$(cd "$1" && pwd); T=$B/target; LIST=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FRAMEWORK ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar" "$T/gen"; mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
RES=(-S "$B/src/main/res"); PKGS=()
for a in $(tr ':' '\n' < "$LIST" | grep '\.aar$'); do
  d=$T/aar/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt v1 rejects re-declaring a framework attr with a format (<attr format="float" name="android:alpha"/>)
    # and does not know the <id name="x"/> tag (aapt2 only): rewrite both
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
      -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' {} +
    # aapt v1 does not resolve forward references to ids declared later with @+id: declare them at use
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    RES+=(-S "$d/res")
  fi
  # a library whose R.txt is non-empty has code that reads its own R class: generate one for its package
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" "${RES[@]}" -I $FRAMEWORK \
  --extra-packages "$EXTRA" -J "$T/gen" -F "$T/resources.ap_"
javac -nowarn --release 8 -d "$T/classes" $(find "$T/gen" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.zendetor.appbackuprestore
PROPS
