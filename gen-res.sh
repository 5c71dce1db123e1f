#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks ViewPagerIndicator's apklib and
# androidx.test:monitor's AAR, and has Debian's aapt make R and the resource package.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/vpi && mkdir -p $T/vpi $T/aar $T/generated-sources/r $T/test-classes/com/android/tools
unzip -qo $T/deps/vpi.apklib -d $T/vpi
sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
  $T/vpi/src/com/viewpagerindicator/IcsLinearLayout.java
unzip -qo $T/deps/monitor.aar classes.jar -d $T/aar
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --extra-packages com.viewpagerindicator \
  -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -S $T/vpi/res \
  "${ASSETS[@]}" -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.drataro
P
