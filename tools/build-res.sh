#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after dependency:copy-dependencies put every AAR in
# target/aar/. Arg 1: the JDK home. Needs Debian's aapt + android-framework-res.
#  1. unpack each AAR; its classes.jar (+ libs/*.jar) go into target/classes, i.e. onto every classpath
#  2. patch the AARs' res/ for aapt v1; merge them with src/main/res into target/res/resources.ap_
#  3. write an R class per library (fields from its R.txt, ids from the merged table) unless src/main/java has one
set -euo pipefail
JDK=$1; T=target; A=$T/aar; G=$T/generated-sources/r; CL=$T/classes
rm -rf $G $T/res && mkdir -p $G $T/res $CL
S=()
for aar in $A/*.aar; do
  d=${aar%.aar}; rm -rf $d && unzip -qo $aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $CL; done
  [ -d $d/res ] || continue
  S+=(-S $d/res)
  rm -rf $d/res/*-v3[0-9]*         # these use framework resources newer than Debian's framework-res (API 29)
  find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"/d' \
    -e '/<attr [^>]*name="android:/s/ format="[^"]*"//' -e 's/"@id\//"@+id\//g' \
    -e 's|<dimen name=\("[^"]*"\)>\([^<]*%\)</dimen>|<item type="dimen" name=\1>\2</item>|' {} +
done
# material: aapt1 has no <macro>; inline each <macro name="x">v</macro> into its @macro/x references
sed -n 's|.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*|s#@macro/\1\\([<"]\\)#\2\\1#g|p' $A/material-*/res/values/values.xml > $T/macros.sed
find $A/material-*/res -name '*.xml' -exec sed -i -f $T/macros.sed -e '/<macro /d' {} +

# aapt1 aborts unless attr is type 0x01 ("First type is not attr!") but the checked-in R.java has attr = 0x7f04....:
# build with types 0x01 and 0x04 swapped in public.xml, then swap them back in the binary table and in R.txt
SWAP='s/0x7f01/0x7fXX/g; s/0x7f04/0x7f01/g; s/0x7fXX/0x7f04/g'
# public.xml pins the checked-in R.java ids of every resource src/main/res defines: a first aapt run lists them
cp -r src/main/res $T/res/app && rm -rf $T/res/app/*-v3[0-9]*
# aapt1 refuses the '-' of the a2dp-sink action name (Robolectric reads the manifest itself): aapt gets a copy
sed 's/a2dp-sink\.profile\.action/a2dp_sink.profile.action/' src/main/AndroidManifest.xml > $T/res/AndroidManifest.xml
AAPT=(aapt package -f --auto-add-overlay --no-version-vectors -M $T/res/AndroidManifest.xml
  -I /usr/share/android-framework-res/framework-res.apk -S $T/res/app "${S[@]}" -F $T/res/resources.ap_ -J $T/res --output-text-symbols $T/res)
"${AAPT[@]}"
awk 'BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
  NR==FNR { have[$2" "$3]=1; next }
  /static final class/ { t=$5 }
  t!="styleable" && /public static int [A-Za-z0-9_]+ = [0-9]+;/ && have[t" "$4] && !seen[t" "$4]++ {
    n=$4; if (t=="style") gsub(/_/, ".", n); if (t=="id") printf "  <item type=\"id\" name=\"%s\" />\n", n; printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />\n", t, n, $6 }
  END { print "</resources>" }' $T/res/R.txt $(find src/main/java -name R.java) | sed "$SWAP" > $T/res/app/values/public.xml
"${AAPT[@]}"
"$JDK/bin/java" tools/SwapResTypes.java $T/res/resources.ap_ 0x01 0x04
sed -i "$SWAP" $T/res/R.txt

for d in $A/*/; do
  [ -s $d/R.txt ] || continue
  pkg=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2); p=${pkg//.//}
  [ -e src/main/java/$p/R.java ] && continue
  mkdir -p $G/$p
  awk -v pkg=$pkg 'NR==FNR { k=$2" "$3; $1=$2=$3=""; v[k]=substr($0,4); next }
    { k=$2" "$3; if (!(k in v)) sub(/_android_/, "_", k) }   # android:lStar (API 31) was dropped: use app:lStar
    k in v { f[$2]=f[$2] sprintf("    public static %s %s = %s;\n", $1, $3, v[k]) }
    END { print "package " pkg ";\npublic final class R {"; for (t in f) print "  public static final class " t " {\n" f[t] "  }"; print "}" }' \
    $T/res/R.txt $d/R.txt > $G/$p/R.java
done
"$JDK/bin/javac" -nowarn -d $CL $(find $G -name R.java)

# fail if a checked-in R.java disagrees with the table (ids, and the attrs its styleable arrays name)
awk 'NR==FNR { v[$2" "$3]=$4; if ($2=="attr") at[$4]=1; next }
  /static final class/ { t=$5 }
  t!="styleable" && /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
    h=sprintf("0x%08x", $6); if ((t" "$4) in v && v[t" "$4]!=h) { print FILENAME": "t"/"$4" = "h", table: "v[t" "$4]; bad=1 } }
  /public static int\[\] / { n=split($0, x, /[^0-9]+/); for (i=1; i<=n; i++) if (x[i]+0 >= 2130706432 && !(sprintf("0x%08x", x[i]) in at)) { print FILENAME": styleable "$4" names unknown attr "x[i]; bad=1 } }
  END { exit bad }' $T/res/R.txt $(find src/main/java -name R.java)
