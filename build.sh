#!/usr/bin/env bash
# The build steps Maven has no plugin for, run by pom.xml before javac: Capacitor from npm, the AARs'
# classes and resources, Debian's aapt, and the config that shows Robolectric the app.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm ci --no-audit --no-fund
t=$PWD/target
res=(-S src/main/res -S $cap/res)
pkgs=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf $d && unzip -qo $aar -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  [ -d $d/res ] || continue
  # aapt v1 takes no <id name=".."/> shorthand in values.
  sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' $d/res/values/values.xml 2>/dev/null || true
  res+=(-S $d/res)
done
mkdir -p $t/r $t/assets $t/test-classes/com/android/tools
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/app.ap_ \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_merged_assets=$t/assets
android_custom_package=com.torrevo.oneclick
END
