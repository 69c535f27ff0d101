#!/usr/bin/env bash
# Compiles the app's resources and the AARs' resources with Debian's aapt (v1) against Debian's framework-res.apk,
# writes the resource package (app-res.apk) and the R classes of every AAR package (not me.jalvavia's: R.java is
# committed, its ids pinned by res/values/public.xml).
# Usage: aapt-package.sh <project root> <unpacked AARs dir> <output dir>
set -euo pipefail
root=$1; aars=$2; out=$3
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out"; mkdir -p "$out/res-fixed" "$out/r-src"

# aapt v1 knows neither the aapt2 shorthand <id name="x"/> nor API 30+ attributes such as android:lStar.
fix_res() {
  cp -r "$1" "$2"
  find "$2" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d'
}

sargs=(); pkgs=()
[ -d "$root/src/main/res" ] && sargs+=(-S "$root/src/main/res")
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    fix_res "$dir/res" "$out/res-fixed/$name"
    sargs+=(-S "$out/res-fixed/$name")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx me.jalvavia | paste -sd: -)

manifest="$out/AndroidManifest.xml"
cp "$root/src/main/AndroidManifest.xml" "$manifest"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$framework" "${sargs[@]}" \
  --extra-packages "$extra" \
  -J "$out/r-src" --output-text-symbols "$out" -F "$out/app-res.apk"

# The app's own R.java is committed; compile no second one.
rm -f "$out/r-src/me/jalvavia/R.java"

# Re-add the lStar index that was taken out of ColorStateListItem (read only below API 31).
find "$out/r-src" -name R.java -print0 | xargs -0 -r grep -l 'ColorStateListItem_lStar' | while read -r f; do
  idx=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' "$f" | head -1)
  sed -i "s/\(public static final int ColorStateListItem_lStar *= *[0-9]*;\)/\1 public static final int ColorStateListItem_android_lStar = $idx;/" "$f"
done
