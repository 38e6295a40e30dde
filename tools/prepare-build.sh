#!/usr/bin/env bash
# Prepares the build (run by Maven in generate-sources):
# unpacks the AARs' classes.jar into target/classes, copies the sources that are in the build
# (all of src/main/java less excluded-sources.txt) into target/src-included, and makes R.java and
# the resource package with aapt, linking the AARs' res/ beside the app's.
# Usage: prepare-build.sh BASEDIR EXCLUDED_LIST FRAMEWORK_RES_APK
set -euo pipefail
base=$1 list=$2 fw=$3
target=$base/target src=$base/src/main/java
inc=$target/src-included gen=$target/generated-sources/r
rm -rf "$inc" "$gen" "$target/aar-x"
mkdir -p "$inc" "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/aar-test-classes"

# Sources: every file of src/main/java but those that the list names (one path a line, then its reason).
(cd "$src" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) > "$target/all-sources.txt"
grep -v '^\s*#' "$list" | awk 'NF {print $1}' | sed 's|^src/main/java/||' | sort -u > "$target/excluded.txt" || true
comm -23 "$target/all-sources.txt" "$target/excluded.txt" > "$target/included.txt"
(cd "$src" && tar -cf - -T "$target/included.txt") | tar -xf - -C "$inc"

# AARs: classes into the class path, res/ and package names for aapt.
res_args=() pkgs=()
unpack() { # $1 aar, $2 where its classes go
  local d=$target/aar-x/$(basename "$1" .aar)
  mkdir -p "$d" && unzip -q -o "$1" -d "$d"
  [ -f "$d/classes.jar" ] && (cd "$2" && unzip -q -o "$d/classes.jar")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt reads an id only as <item type="id">, not in the newer <id> form
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's/<id name="([^"]*)"[ ]*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
}
for f in "$target"/aar/*.aar; do [ -e "$f" ] && unpack "$f" "$target/classes"; done
for f in "$target"/aar-test/*.aar; do [ -e "$f" ] && unpack "$f" "$target/aar-test-classes"; done

extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$fw" -F "$target/launcher.ap_"

# Robolectric's binary resource mode reads this from the test class path.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/launcher.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.sydavex.launcher
${assets:+android_merged_assets=$base/src/main/assets}
PROPS
