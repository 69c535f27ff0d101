#!/usr/bin/env bash
# Unpacks each NAME.aar of $1 into $2/NAME/ (classes.jar, res/, R.txt, AndroidManifest.xml, libs/).
set -euo pipefail
src=$1; out=$2
mkdir -p "$out"
for aar in "$src"/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$out/$name"; mkdir -p "$out/$name"
  unzip -q -o "$aar" -d "$out/$name"
done
