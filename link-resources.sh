#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources) from the project's root; $1 is Capacitor's src/main.
# Unpacks the AARs that Maven copied to target/aars, puts their classes on Maven's class paths,
# and links the app's, Capacitor's and the AARs' resources with Debian's aapt into
# target/resources.ap_ and the libraries' R classes. The app's own R.java stays as it is.
set -euo pipefail
capacitor=$1
sources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android

for scope in main test; do
  classes=target/classes
  [ "$scope" = test ] && classes=target/test-classes
  mkdir -p "$classes"
  for aar in target/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=target/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
      done
      # aapt 10 can't read the newer <id name="x"/> form.
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[^/]*/>#<item name="\1" type="id"/>#g' {} + 2>/dev/null || true
    fi
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      sources+=(-S "$dir/res")
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
  done
done

rm -rf target/assets
mkdir -p target/assets target/generated-sources/r
cp -r "$capacitor/assets/." src/main/assets/. target/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${sources[@]}" -A target/assets \
  -F target/resources.ap_ -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$packages"
