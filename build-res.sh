# build-res.sh: run by Maven in generate-sources. Unpacks the support library aars, puts their
# classes on the class path, and makes R and the resource apk (read by Robolectric) with aapt.
set -e
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res="" packages=""
for scope in compile test; do
    classes=$T/classes
    [ $scope = test ] && classes=$T/test-classes
    for aar in "$T"/dependency/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=$T/aar/$(basename "$aar" .aar)
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$j" ] && (cd "$classes" && jar xf "$j")
        done
        if [ $scope = compile ] && [ -d "$dir/res" ]; then
            res="$res -S $dir/res"
            packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res -A src/main/assets \
    --extra-packages "${packages#:}" -J "$T/generated-sources/r" -F "$T/resources.apk"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/resources.apk" \
    "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
