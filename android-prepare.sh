#!/usr/bin/env bash
# Android part of the build (Maven's generate-sources): unpacks the AARs' classes into target/classes,
# makes R classes and the resource apk with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=com.android.apps
OTHER_PACKAGES="ads.core com.apps.library.manga_reading_view com.apps.library.missions
  com.apps.library.splash com.apps.library.auto.notification.library com.apps.android.library.iab
  com.android.library.force.action"

# AAR classes and their libs.
mkdir -p $T/classes $T/test-classes $T/aar-res
stamp=$T/aars/.unpacked
if [ ! -f $stamp ] || [ -n "$(find $T/aars $T/test-aars -name '*.aar' -newer $stamp 2>/dev/null)" ]; then
  rm -rf $T/aar-res/* $T/aar-unpacked
  for dir in aars test-aars; do
    out=$T/classes; [ $dir = test-aars ] && out=$T/test-classes
    for aar in $T/$dir/*.aar; do
      [ -e "$aar" ] || continue
      [ $dir = test-aars ] && [ -e "$T/aars/$(basename "$aar")" ] && continue
      name=$(basename "$aar" .aar); x=$T/aar-unpacked/$name
      mkdir -p "$x" && unzip -qo "$aar" -d "$x"
      for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qoDD "$jar" -d $out || [ $? -eq 1 ]; }
      done
      if [ $dir = aars ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
        cp -r "$x/res" $T/aar-res/$name
        sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1 > $T/aar-res/$name.package
      fi
    done
  done
  # aapt 1 rejects three things in AGP-built res.
  find $T/aar-res -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
  touch $stamp
fi

# Every id name used, declared last so that @id/x resolves wherever it is used first.
mkdir -p $T/all-ids/values
{ echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_]+' src/main/res $T/aar-res 2>/dev/null | sed -E 's#@\+?id/##' | sort -u |
    sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > $T/all-ids/values/ids.xml

GEN=$T/generated-sources/r
rm -rf $GEN && mkdir -p $GEN
args=(-S src/main/res)
for d in $T/aar-res/*/; do args+=(-S "$d"); done
args+=(-S $T/all-ids)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${args[@]}" "${assets[@]}" \
  -I $FRAMEWORK -J $GEN -F $T/resources.ap_

# The app's R: nested classes made non-final, so that each other package's R extends them.
APP_R=$GEN/${APP_PACKAGE//.//}/R.java
sed -i 's/public static final class /public static class /' $APP_R
classes=$(sed -n 's/^    public static class \([a-z]*\) {/\1/p' $APP_R)
for pkg in $OTHER_PACKAGES $(cat $T/aar-res/*.package 2>/dev/null | sort -u); do
  [ "$pkg" = $APP_PACKAGE ] && continue
  f=$GEN/${pkg//.//}/R.java; mkdir -p "$(dirname "$f")"
  { echo "package $pkg;"; echo "public final class R {"
    for c in $classes; do echo "  public static class $c extends $APP_PACKAGE.R.$c {}"; done
    echo "}"; } > "$f"
done

# The stand-in server's certificate and trust store (stubs/keystore.sh).
sh stubs/keystore.sh >/dev/null 2>&1
