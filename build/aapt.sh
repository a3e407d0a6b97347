#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks each AAR that Maven copied, puts its classes into target/classes, links the
# app's resources with the AARs' against Debian's framework-res.apk, writes R for the app's packages
# and the AARs' into target/generated-sources/r and the resource package that Robolectric loads into
# target/resources.ap_. Debian's aapt rejects <id name="x"/>, so the AARs' res are copied and rewritten.
set -euo pipefail
fw=$1 t=target
mkdir -p $t/classes $t/generated-sources/r $t/aar-res
res=(-S src/main/res)
pkgs=com.briletra.kamihime:com.galratix.games.kamihime
for a in $t/aar/*.aar; do
  n=$(basename "$a" .aar) d=$t/aar/$(basename "$a" .aar)
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    rm -rf "$t/aar-res/$n" && cp -r "$d/res" "$t/aar-res/$n"
    grep -rlZ '<id name=' "$t/aar-res/$n" | xargs -0r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
    res+=(-S "$t/aar-res/$n")
    pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$fw" \
  -J $t/generated-sources/r --custom-package jp.co.seldalia.KamihimeBrowser --extra-packages "$pkgs" \
  -F $t/resources.ap_
