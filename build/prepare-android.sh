#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to target/aar-files,
# puts their classes on the class path (target/classes; androidx.test monitor in target/test-classes),
# and has aapt write the R classes and target/resources.ap_ for Robolectric.
# Usage: prepare-android.sh AAPT FRAMEWORK_RES_APK
set -euo pipefail
aapt="$1"; framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
t="$base/target"
mkdir -p "$t/aars" "$t/classes" "$t/test-classes" "$t/generated-sources/aapt"

# Resource order for aapt: the app first, then dependents before their dependencies.
order="play-services-cast-framework play-services-cast play-services-base play-services-basement coordinatorlayout
 mediarouter media media3-ui recyclerview customview-poolingcontainer media3-exoplayer core-splashscreen webkit appcompat
 fragment lifecycle-livedata emoji2-views-helper emoji2 lifecycle-process appcompat-resources activity
 lifecycle-viewmodel-savedstate savedstate lifecycle-livedata-core core-ktx lifecycle-viewmodel core lifecycle-runtime
 profileinstaller startup-runtime core-runtime annotation-experimental"

for f in "$t"/aar-files/*.aar; do
  name="$(basename "$f" .aar)"; d="$t/aars/$name"
  [ -f "$d/.done" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$f" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -x 'res/values-v31/*' -d "$d" 2>/dev/null || true
  # aapt v1 does not know the <id name="x"/> shorthand, nor the API 34 attribute android:lStar.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} + 2>/dev/null || true
  [ -f "$d/res/values/values.xml" ] && sed -i 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#' "$d/res/values/values.xml"
  dest="$t/classes"; [ "$name" = monitor ] && dest="$t/test-classes"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -n "$j" -d "$dest"
  done
  touch "$d/.done"
done

res=(-S "$base/src/main/res"); pkgs=()
for name in $order; do
  d="$t/aars/$name"
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done
"$aapt" package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res[@]}" -A "$base/src/main/assets" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
