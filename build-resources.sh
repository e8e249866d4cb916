#!/usr/bin/env bash
# Links the app's resources with those of its AAR dependencies through Debian's aapt, writes R.java,
# puts the AARs' classes on the class path and tells Robolectric where the merged resources are.
# Called by Maven (exec-maven-plugin, generate-sources) with the project and build directories and
# the android-all jar the app compiles against.
set -euo pipefail
base=$1
build=$2
android=$3
work=$build/aars
rm -rf "$work/unpacked" "$work/res" "$build/generated-sources/aapt"
mkdir -p "$work/unpacked" "$work/res" "$build/generated-sources/aapt" "$build/aapt" "$build/classes" "$build/test-classes"

packages=()
for scope in main test; do
    [ -d "$work/$scope" ] || continue
    [ "$scope" = main ] && classes=$build/classes || classes=$build/test-classes
    for aar in "$work/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$work/unpacked/$name
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && (cd "$classes" && jar xf "$jar" && rm -rf META-INF)
        done
        [ "$scope" = main ] || continue
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            cp -r "$dir/res" "$work/res/$name"
            find "$work/res/$name" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
            if [ -e "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -ac "${pkg//.//}/R\\$" >/dev/null; then
                packages+=("$pkg")
            fi
        fi
    done
done

# aapt v1 refuses an @id/ reference to an id that an earlier file did not declare: declare them all.
mkdir -p "$work/res/ids/values"
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' "$base/src/main/res" "$work/res" 2>/dev/null | sed 's#@+id/##' | sort -u \
        | sed 's#.*#    <item type="id" name="&"/>#'
    echo '</resources>'
} > "$work/res/ids/values/ids.xml"

args=(-S "$base/src/main/res")
for res in "$work/res"/*; do
    args+=(-S "$res")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$build/generated-sources/aapt" \
    ${extra:+--extra-packages "$extra"} -F "$build/aapt/resources.ap_"

mkdir -p "$build/test-classes/com/android/tools"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/aapt/resources.ap_
android_custom_package=com.privalio.gpstracking
PROPS

# android-all also holds the framework's hidden members, and its Context.getUser() clashes with
# MainApplication.getUser(), which the public SDK allows: compile against copies of Context and
# ContextWrapper with that method renamed (same length); pom.xml deletes them after compiling.
(cd "$build/classes" && unzip -o -q "$android" android/content/Context.class android/content/ContextWrapper.class \
    && perl -0777 -pi -e 's/\x00\x07getUser/\x00\x07getUsr_/g' android/content/Context.class android/content/ContextWrapper.class)
