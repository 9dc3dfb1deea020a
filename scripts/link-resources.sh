#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (their classes go on the class path, their res/ beside the app's)
# and links all resources with Debian's aapt into R.java and the resource package Robolectric reads.
set -eu
t=target; app=meteor.test.and.grade.internet.connection.speed
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res); pkgs=()
for aar in $(tr ':' ' ' < $t/aars-test.txt); do
  d=$t/aar/$(basename "$aar" .aar)
  out=$t/test-classes; grep -q "$aar" $t/aars-main.txt && out=$t/classes
  if [ ! -d "$d" ]; then
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $out; done
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e '/<attr [^>]*name="android:/s# format="[^"]*"##' -e 's#"@id/#"@+id/#g' {} +
  fi
  if [ $out = $t/classes ]; then
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
  fi
done
gen=$t/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J $gen -F $t/resources.ap_
r=$gen/${app//.//}/R.java
sed -i 's/public static final class/public static class/' $r
for p in "${pkgs[@]}"; do
  mkdir -p $gen/${p//.//}
  { echo "package $p; public final class R {"
    sed -n 's/.*public static class \([a-z_]*\) {.*/\1/p' $r | sed "s/.*/public static class & extends $app.R.& {}/"
    echo "}"; } > $gen/${p//.//}/R.java
done
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" $app > $t/test-classes/com/android/tools/test_config.properties
