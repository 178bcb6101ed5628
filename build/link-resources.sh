#!/usr/bin/env bash
# Links the app's resources with those of its AndroidX and Material AARs using Debian's aapt:
# unpacks each AAR copied to TARGET/aars, puts its classes into TARGET/classes, writes R.java for
# the app and for every library package that has resources, the binary resources apk that
# Robolectric loads, and Robolectric's test_config.properties.
# Usage: link-resources.sh TARGET FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_dirs=()
packages=()
# material first, so that its resources win over those of the libraries it builds on
for aar in $(ls "$target"/aars/material-*.aar; ls "$target"/aars/*.aar | grep -v '/material-'); do
  dir=$unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ]; then
      # aapt v1 lacks three things newer tools accept: <id> tags in values, a format on android:
      # attributes inside declare-styleable, and @id/ references to ids declared further down.
      find "$dir/res" -name '*.xml' -path '*/values*' -exec perl -pi -e \
        's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
         s#(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"#$1#g;
         s#<attr\s+format="[^"]*"\s+(name="android:)#<attr $1#g' {} +
      find "$dir/res" -name '*.xml' -path '*/layout*' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
    fi
  fi
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.quadevio.calculator
EOF
