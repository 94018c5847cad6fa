#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class path) and makes R for yo.app
# and each AAR's package with Debian's aapt, from the app's resources and the AARs'.
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$out/aar/unpacked
mkdir -p "$unpacked" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res_args=(-S "$base/src/main/res")
packages=()
for kind in main test; do
  for aar in "$out/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    # the app's own AARs come with the main ones; test-only ones go to test-classes
    [ "$kind" = test ] && [ -e "$out/aar/main/$name.aar" ] && continue
    if [ ! -d "$dir" ]; then
      unzip -qo "$aar" -d "$dir"
      classes=$out/classes
      [ "$kind" = test ] && classes=$out/test-classes
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
      done
    fi
    if [ "$kind" = main ]; then
      [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
