#!/usr/bin/env bash
# Compiles the app's resources with every library AAR's resources through Debian's aapt:
# R classes for com.hko.screen and each library package, and resources.ap_ for Robolectric.
set -eu
main=$1 list=$2 target=$3
gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
args=() pkgs=()
while read -r dir pkg hasr; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  [ "$hasr" = r ] && pkgs+=("$pkg")
done < "$list"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" \
  -S "$main/res" "${args[@]}" -A "$main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
