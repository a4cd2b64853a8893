#!/usr/bin/env bash
# Build steps Maven has no plugin for (run by the pom at generate-sources; $1 = java.home):
# unpacks the AARs' classes into target/classes, makes the R classes and resources.ap_ with Debian's aapt,
# writes BuildConfig and Robolectric's test_config.properties, builds stubs/native into target/native.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target a=$t/aar g=$t/generated-sources/r n=$t/rtmp app=cn/quametia/u3dbedwars
mkdir -p $t/classes $t/native $t/test-classes/com/android/tools $g/$app
if [ ! -f $a/x/done ] || [ -n "$(find $a -maxdepth 1 -name '*.aar' -newer $a/x/done)" ]; then
  rm -rf $a/x
  for f in $a/*.aar; do
    d=$a/x/$(basename $f .aar)
    mkdir -p $d && unzip -qo $f -d $d
    for j in $d/classes.jar $d/libs/*.jar; do
      [ ! -f $j ] || unzip -qo $j -d $t/classes
    done
    v=$d/res/values/values.xml
    if [ -f $v ]; then # two forms aapt v1 rejects
      sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g
        s#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#' $v
    fi
  done
  rm -f $t/classes/META-INF/{MANIFEST.MF,*.SF,*.RSA,*.DSA}
  touch $a/x/done
fi
res=() pk=cn.quametia.u3dbedwars.user:cn.jalsatix.u3dbedwars.third_platform
for d in $a/x/*/; do
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && pk+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
done
rm -rf $n && mkdir -p $n
aapt package -f -m --auto-add-overlay -J $n -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages $(tr : '\n' <<<"$pk" | sort -u | paste -sd:) -F $t/resources.ap_
cat > $n/$app/BuildConfig.java <<'EOF'
package cn.quametia.u3dbedwars;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "cn.quametia.u3dbedwars";
    public static final int VERSION_CODE = 10113;
    public static final String VERSION_NAME = "1.1.13";
}
EOF
# copy only changed files so unchanged R classes keep their time stamps
(cd $n && find . -name '*.java') | while read -r f; do
  cmp -s $n/$f $g/$f || { mkdir -p $(dirname $g/$f); cp $n/$f $g/$f; }
done
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/src/main/AndroidManifest.xml $t/resources.ap_ \
  > $t/test-classes/com/android/tools/test_config.properties
if ls stubs/native/*.c >/dev/null 2>&1; then
  gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -o $t/native/libBlockUnity.so stubs/native/*.c
fi
