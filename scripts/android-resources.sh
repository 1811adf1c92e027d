#!/bin/sh
# Build step (run by Maven in generate-sources): puts each AAR's classes on the class path,
# links the app's and the AARs' resources with Debian's aapt into R classes and an .ap_ for Robolectric.
set -e
target="$1"; base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res="-S $base/src/main/res"; packages=""
# test-only resource variants (e.g. values-mcc999: a preview app), chosen by a test's @Config(qualifiers)
[ -d "$base/src/test/res" ] && res="$res -S $base/src/test/res"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'; done
    if [ -d "$dir/res" ]; then
      # aapt 1 needs ids declared as items, ids created with @+id/ and no duplicate formats
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' {} +
      find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i 's|"@id/|"@+id/|g' {} +
      case "$name" in constraintlayout-*)
        sed -i -E 's|<attr format="[^"]*" name="(android:[A-Za-z_]+)"|<attr name="\1"|g' "$dir/res/values/values.xml";;
      esac
    fi
  fi
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  if [ -f "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    case "$pkg" in androidx.cardview|com.google.android.gms.maps|"") ;; *) packages="$packages:$pkg";; esac
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" $res \
  -A "$base/src/main/assets" -J "$target/generated-sources/r" --extra-packages "${packages#:}" -F "$target/app.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=de.lorvenix
PROPS
