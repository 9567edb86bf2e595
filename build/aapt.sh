#!/bin/sh
# Makes a module's R classes and resources.ap_ with aapt, and the test_config.properties by which
# Robolectric finds them. Arguments: the module's folder, then the extra R packages (a:b), if any, then
# the asset folders of the libraries it uses (as an app's build merges an AAR's assets, and the res
# folder beside each), if any.
set -e
module=$1
extra=$2
target=$module/target
mkdir -p "$target/generated-sources/r" "$target/classes/com/android/tools"
res=
[ -d "$module/src/main/res" ] && res="-S $module/src/main/res"
assets=
[ -d "$module/src/main/assets" ] && assets="-A $module/src/main/assets"
for dir in $3; do
    assets="$assets -A $dir"
    if [ -d "$dir/../res" ]; then res="$res -S $dir/../res"; fi
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M "$module/src/main/AndroidManifest.xml" $res $assets \
    -I /usr/share/android-framework-res/framework-res.apk ${extra:+--extra-packages $extra} -F "$target/resources.ap_"
# The code holds its own Manifest classes; aapt's would stand beside them.
find "$target/generated-sources/r" -name Manifest.java -delete
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" "$module/src/main/AndroidManifest.xml" \
    > "$target/classes/com/android/tools/test_config.properties"
