#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to
# target/aars, links the app's and the libraries' resources with aapt into
# target/resources.ap_ and R classes, builds libbdpty with gcc, and lays the sources
# that are in the build (all but those named in out-of-build.txt) under target/src.
set -euo pipefail
T=target
rm -rf $T/aar $T/generated-sources/r $T/src $T/assets
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/native $T/src $T/assets

cp -r src/main/java/. $T/src/
if [ -f out-of-build.txt ]; then
  { grep -v '^\s*\(#\|$\)' out-of-build.txt || true; } | while read -r f; do rm -f "$T/src/$f"; done
fi

res=(-S src/main/res)
pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name=".."/> nor the API 31 attribute android:lStar
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

rm -f $T/classes/META-INF/MANIFEST.MF

aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_
# these packages commit their R classes
rm -f $T/generated-sources/r/com/elvinor/braindesktop/R.java \
  $T/generated-sources/r/androidx/recyclerview/R.java \
  $T/generated-sources/r/androidx/lifecycle/runtime/R.java \
  $T/generated-sources/r/id/elvinor/windesktop/R.java

if [ -d src/main/c ]; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o $T/native/libbdpty.so src/main/c/*.c
fi
