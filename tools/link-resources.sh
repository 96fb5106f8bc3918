#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR's classes (and libs/) into target/aar-classes.jar, then link the
# app's res/ with every AAR's res/ against Debian's framework-res.apk into R.java (one R per package) and
# target/resources.ap_ (manifest, resources, assets), which Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-unpacked" "$t/aar-classes" "$t/res-zips" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/aar-classes" "$t/res-zips" "$t/generated-sources/r"
res=() assets=(-A src/main/assets) pkgs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-unpacked/$name"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/aar-classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$t/res-zips/$name.zip"
    res+=(-R "$t/res-zips/$name.zip")
  fi
  [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
(cd "$t/aar-classes" && jar cf ../aar-classes.jar .)
aapt2 compile --dir src/main/res -o "$t/res-zips/app.zip"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx 'com.pi.revolution' | sort -u | paste -sd:)
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${res[@]}" -R "$t/res-zips/app.zip" "${assets[@]}" --java "$t/generated-sources/r" \
  --extra-packages "$extra" -o "$t/resources.ap_"
