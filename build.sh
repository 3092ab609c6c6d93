#!/bin/sh
# Run by Maven before compiling: npm packages, the AARs' classes, and the resources through Debian's aapt.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
fw=/usr/share/android-framework-res/framework-res.apk
[ -d node_modules ] || npm ci --no-audit --no-fund
t=target; rm -rf $t/aars $t/r $t/assets; mkdir -p $t/aars $t/classes $t/r $t/pub/values $t/test-classes/com/android/tools
cp -r src/main/assets $t/assets; cp -r $cap/assets/. $t/assets/
res="-S src/main/res -S $cap/res"; pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=$t/aars/$(basename $a .aar); unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $t/classes
  for j in $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ -s $d/R.txt ] && [ $p != androidx.coordinatorlayout ] && pkgs=$pkgs:$p
  [ -d $d/res ] && res="$res -S $d/res"
done
# aapt v1 knows neither <id name=…/> nor API 31's android:lStar.
sed -i 's/<id name=/<item type="id" name=/g; s/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' $t/aars/*/res/values/values.xml
# Debian's framework-res predates the foreground service types of API 30 and 34.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
link() {
  aapt package -f --auto-add-overlay -I $fw -M $t/AndroidManifest.xml -A $t/assets "$@" \
    -S $t/pub $res --extra-packages $pkgs -m -J $t/r
}
# androidx/coordinatorlayout/R.java is written by hand: its ids are pinned, and one entry of every
# other type to a free type id, as aapt v1 wants type 0x01 to be attr or empty.
pin=$(awk '/ class /{c=($5~/^(attr|id|style)$/)?$5:""} /static int /&&c{if(c=="style")gsub(/_/,".",$4); printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n",c,$4,$6}' \
  src/main/java/androidx/coordinatorlayout/R.java)
echo '<resources/>' > $t/pub/values/public.xml; link --output-text-symbols $t/r -F $t/app.ap_
used=$(echo "$pin" | sed -n 's/.*id="0x7f\(..\).*/\1/p' | sort -u)
printf '<resources>\n%s\n%s\n</resources>\n' "$pin" "$(n=2; awk '$1=="int"&&$2!="attr"&&$2!="id"&&$2!="style"&&$2!="styleable"&&!s[$2]++{print $2,$3}' $t/r/R.txt | while read ty name; do
  while echo "$used" | grep -q $(printf %02x $n); do n=$((n+1)); done
  printf '<public type="%s" name="%s" id="0x7f%02x0000"/>\n' $ty $name $n; n=$((n+1))
done)" > $t/pub/values/public.xml
link -F $t/app.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=ru.dalrilix.app\n' \
  $PWD/$t/app.ap_ $PWD/src/main/AndroidManifest.xml > $t/test-classes/com/android/tools/test_config.properties
