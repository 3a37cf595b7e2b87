#!/bin/sh
# Called by Maven (generate-sources) with Capacitor's src/main folder. Unpacks the AARs that Maven
# copied to target/aar and target/aar-test: their classes go on the class path (those that only the
# tests use, such as Robolectric's androidx.test monitor, on the test class path). The res of the
# app's AARs, Capacitor's and the app's own are linked by Debian's aapt v1 into target/resources.apk,
# which Robolectric reads, and aapt writes the R classes of Capacitor and of each AAR. The app's own
# R and androidx.viewpager.R are committed, so those two are not written.
set -e
cap=$1 t=target
rm -rf $t/aar-x $t/assets $t/generated-sources/r
mkdir -p $t/aar-x $t/assets $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res="" pkgs=com.getcapacitor.android
for a in $t/aar/*.aar $t/aar-test/*.aar; do
  d=$t/aar-x/$(basename $a .aar)
  unzip -qo $a -d $d
  dest=$t/classes
  [ $a = $t/aar-test/${a##*/} ] && dest=$t/test-classes
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $dest; done
  [ $dest = $t/classes ] && [ -d $d/res ] || continue
  res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ $p = androidx.viewpager ] || pkgs=$pkgs:$p
done
# aapt v1 knows no <id name=".."/> shorthand: the same ids, in its longer form.
grep -rl '<id name=' $t/aar-x/*/res | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res -S $cap/res $res -A $t/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages $pkgs -J $t/generated-sources/r -F $t/resources.apk
rm -r $t/generated-sources/r/nl
echo "android_resource_apk=$(pwd)/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
