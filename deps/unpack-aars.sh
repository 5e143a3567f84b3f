#!/usr/bin/env bash
# Unpacks every AAR that Maven resolved: classes into target/classes (this module's jar), the
# test-only AARs' classes into target/test-aars, and each runtime AAR's folder, package and whether it has R into
# target/aar-res.txt for the app's aapt run.
set -eu
target=$1
out="$target/aar"
rm -rf "$out" "$target/test-aars"
mkdir -p "$out" "$target/classes" "$target/test-aars"
: > "$target/aar-res.txt"
aar_dir() { echo "$out/$(echo "$1" | sed 's|.*/repository/||; s|/|_|g')"; }
unpack() { # aar, destination for classes
  local aar=$1 dest=$2 dir
  dir=$(aar_dir "$aar")
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$dest" || [ $? -eq 11 ]
  done
}
tr ':' '\n' < "$target/aars.txt" | while read -r aar || [ -n "$aar" ]; do
  [ -n "$aar" ] || continue
  unpack "$aar" "$target/classes"
  dir=$(aar_dir "$aar")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  echo "$dir $pkg $([ -s "$dir/R.txt" ] && echo r || echo -)" >> "$target/aar-res.txt"
done
tr ':' '\n' < "$target/aars-all.txt" | while read -r aar || [ -n "$aar" ]; do
  [ -n "$aar" ] || continue
  grep -qF "$aar" "$target/aars.txt" || unpack "$aar" "$target/test-aars"
done
