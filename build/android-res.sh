#!/usr/bin/env bash
# Called by Maven (pom.xml, generate-sources). Maven resolves the AARs but puts none on a class
# path: this unpacks each one, puts its classes into target/classes (test-only AARs into
# target/test-classes), and makes R.java for the app and every library package, and the resource
# apk that Robolectric loads, with Debian's aapt.
set -euo pipefail
target=$1
main=$(cd "$(dirname "$0")/../src/main" && pwd)
gen=$target/generated-sources/r
mkdir -p "$target/aars" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
declare -A seen=()

# $1: file listing AARs (':'-separated), $2: where their classes go
unpack() {
    local aar name dir pkg
    mapfile -t list < <(tr ':' '\n' < "$1" | grep '\.aar$' || true)
    for aar in "${list[@]}"; do
        name=$(basename "$aar" .aar)
        [ -z "${seen[$name]:-}" ] || continue
        seen[$name]=1
        dir=$target/aars/$name
        if [ ! -d "$dir" ]; then
            unzip -qo "$aar" -d "$dir"
            # aapt v1 rejects <id name="x"/> in values
            find "$dir/res" -path '*/values*' -name '*.xml' -exec \
                sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
            packages+=("$pkg")
        fi
    done
}

unpack "$target/aar-main.txt" "$target/classes"
unpack "$target/aar-test.txt" "$target/test-classes"

assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$main/res" "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$target/resources.apk" "${assets[@]}"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=jp.tellevan.varietystatusviewer
PROPS
