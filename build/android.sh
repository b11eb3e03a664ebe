#!/usr/bin/env bash
# Run by Maven in `initialize`: fetches the artifacts of build/deps.txt (each by name, nothing transitive),
# unzips their classes into target/classes (test ones into target/test-classes), and makes R and the
# binary resources with Debian's aapt, for compile and for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
[ -f "$T/android.done" ] && exit 0
rm -rf "$T/deps" "$T/aar" && mkdir -p "$T/deps" "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
  while read -r c kind _; do
    IFS=: read -r g a v <<<"$c"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version>$([ "$kind" = aar ] && echo '<type>aar</type>')<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < build/deps.txt
  echo '</dependencies></project>'
} > "$T/deps/pom.xml"
mvn -B -q -f "$T/deps/pom.xml" dependency:copy-dependencies -DoutputDirectory=lib -Dmdep.prependGroupId=true
res=() pkgs=()
while read -r c kind scope; do
  IFS=: read -r g a v <<<"$c"
  out=$T/classes; [ "$kind" = test ] || [ "$scope" = test ] && out=$T/test-classes
  if [ "$kind" = plugin ]; then cp "$T/deps/lib/$g.$a-$v.jar" "$T/compose.jar"; continue; fi
  if [ "$kind" != aar ]; then unzip -qo "$T/deps/lib/$g.$a-$v.jar" -d "$out"; continue; fi
  d=$T/aar/$g.$a; unzip -qo "$T/deps/lib/$g.$a-$v.aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [ "$out" = "$T/classes" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # two forms that aapt v1 rejects: an API 31 attribute, and the <id name="x"/> shorthand
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' -e 's#<id name="\([^"]*\)" */>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
  fi
done < build/deps.txt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
mkdir -p "$T/classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.evredex\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/classes/com/android/tools/test_config.properties"
touch "$T/android.done"
