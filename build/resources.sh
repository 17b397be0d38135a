#!/usr/bin/env bash
# Resource step of the Maven build (phase generate-sources).
# Unpacks the AARs that Maven copied to target/aar-files, puts their classes on the class path
# (target/classes) and runs Debian's aapt over the app's resources and the libraries'. It writes
# the R classes (target/generated-sources/r), the resource package target/resources.ap_ and the
# test_config.properties through which Robolectric loads that package.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
T=$ROOT/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if [ ! -f "$T/aar/.done" ] || [ -n "$(find "$T/aar-files" -newer "$T/aar/.done")" ]; then
  rm -rf "$T/aar"
  mkdir -p "$T/aar" "$T/classes"
  for f in "$T"/aar-files/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$T/classes" && jar xf "$j" && rm -rf META-INF); fi
    done
  done
  # What Debian's aapt (API 29) can't read: core 1.9.0's android:lStar (API 31), <id> tags,
  # formats given again to framework attributes (constraintlayout), ids used before they are made.
  sed -i '/<attr name="android:lStar"\/>/d' "$T/aar/core/res/values/values.xml"
  sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$T"/aar/*/res/values/values.xml
  find "$T"/aar/*/res -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  touch "$T/aar/.done"
fi

res=(-S "$ROOT/src/main/res")
packages=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # androidx.cardview's R is a source file of the project.
  [ "$package" = androidx.cardview ] || packages+=("$package")
done

rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$ROOT/src/main/AndroidManifest.xml" -I "$FRAMEWORK" "${res[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"

# Without android:lStar, core reads the same index through its own lStar attribute.
sed -i 's/\(ColorStateListItem_lStar = \([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/' \
  "$T/generated-sources/r/androidx/core/R.java"

mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.welmeria.app
EOF
