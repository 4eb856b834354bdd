#!/bin/sh
# Run by Maven at process-sources: unpacks the AARs in target/aar onto the class path (target/classes)
# and packages the app's resources with theirs through aapt: target/app.apk for Robolectric and the
# libraries' R classes. The app's own R is src/main/java/com/zalvaro/branchlogin/R.java.
set -e
T=target
S="-S src/main/res"
P=
rm -rf $T/x $T/r
mkdir -p $T/classes $T/r $T/x
for a in $T/aar/*.aar; do
  d=$T/x/$(basename $a .aar)
  unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  [ -f $d/res/values/values.xml ] || continue
  # aapt (API 29) takes <item type="id"/>, not <id/>, and doesn't know the API 31 android:lStar.
  sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' $d/res/values/values.xml
  S="$S -S $d/res"
  [ -s $d/R.txt ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages ${P#:} $S \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F $T/app.apk -J $T/r
rm $T/r/com/zalvaro/branchlogin/R.java
javac -nowarn -d $T/classes $(find $T/r -name R.java)
