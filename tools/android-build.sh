#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class path, makes what Debian's aapt v1 can read of their resources, and runs aapt over the app's
# res and theirs. Out: target/generated-sources/r (R classes), target/resources.ap_ (resources and
# manifest, read by Robolectric through com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
TEST_AARS=" monitor espresso-idling-resource "

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_dirs=()
packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  out="$T/classes"
  [[ "$TEST_AARS" == *" $name "* ]] && out="$T/test-classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # unzip says 11 where a jar has no META-INF to leave out.
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$out" -x "META-INF/*" 2>/dev/null || [ $? -eq 11 ]; fi
  done
  [ -d "$dir/res" ] || continue
  res_dirs+=(-S "$dir/res")
  # A library gets its own R class only where its classes use one.
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -ac "${pkg//.//}/R\\$" >/dev/null; then
    packages+=("$pkg")
  fi
done

# What aapt v1 (API 29) cannot read in newer libraries' resources.
find "$T/aar" -path '*/res/*' -maxdepth 4 -type d -regextype posix-extended \
  -regex '.*/res/[a-z]+(-[^/]*)?-v(3[0-9]|[4-9][0-9])(-[^/]*)?' -prune -exec rm -rf {} +
# Macros are inlined everywhere with their one-line values, then their definitions dropped.
macros=$(find "$T/aar" -path '*/res/values*/*.xml' -type f -print0 | xargs -0 -r perl -0ne \
  'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g')
find "$T/aar" -path '*/res/*/*.xml' -type f -print0 | MACROS="$macros" xargs -0 -r perl -0pi -e '
  BEGIN { %m = map { split /\t/ } split /\n/, $ENV{MACROS}; }
  s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
  s/\@macro\/([A-Za-z0-9_.]+)/$m{$1}/ge;
  if ($ARGV =~ m{/res/values[^/]*/}) {
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
    s/<attr name="(android:[^"]+)" format="[^"]*"/<attr name="$1"/g;
    s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
    s/<attr name="android:lStar"/<attr name="android_lStar"/g and s/<resources([^>]*)>/<resources$1><attr name="android_lStar" format="float"\/>/;
  } else {
    s/"\@id\//"\@+id\//g;
  }
'

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"

echo "android_resource_apk=$(pwd)/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
