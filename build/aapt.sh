#!/usr/bin/env bash
# Unzips the support library's AARs (classes into target/classes, androidx.test monitor's
# into target/test-classes) and turns the manifest and resources into R and resources.ap_.
set -eu
target="$1"; base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"; mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
for aar in "$aars"/*.aar; do
  name="$(basename "$aar" .aar)"; dir="$aars/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    case "$name" in
      androidx.test.*) into="$target/test-classes" ;;
      *) into="$target/classes" ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$into" -x 'META-INF/*'
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
