#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path (main ones in
# target/classes, test-only ones in target/test-classes), links the app's and the libraries'
# resources with Debian's aapt into target/resources.ap_ (with the assets), generates R, and writes
# the file through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/assets
unpack() { # aar, classes dir
  local name; name=$(basename "$1" .aar)
  if [ ! -d "$T/aar/$name" ]; then
    mkdir -p "$T/aar/$name" && unzip -qo "$1" -d "$T/aar/$name"
  fi
  for jar in "$T/aar/$name/classes.jar" "$T/aar/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
  done
  return 0
}
for f in $T/aar-files/main/*.aar; do unpack "$f" $T/classes; done
for f in $T/aar-files/test/*.aar; do
  [ -f "$T/aar-files/main/$(basename "$f")" ] || unpack "$f" $T/test-classes
done

# Library resources, dependents before their dependencies: the first -S wins.
res=() pkgs=()
for name in $(ls $T/aar-files/main | sed 's/\.aar$//' | awk '/^material-/{print 0, $0; next} /^appcompat-[0-9]/{print 1, $0; next} /^core-[0-9]/{print 9, $0; next} {print 5, $0}' | sort -k1,1n -k2 | cut -d' ' -f2); do
  d=$T/aar/$name
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK -A $T/assets -S src/main/res "${res[@]}" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.garnenex.android
PROPS
