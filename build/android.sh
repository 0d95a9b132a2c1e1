#!/usr/bin/env bash
# Puts the classes of every AAR dependency into target/classes and makes R with Debian's aapt
# from src/main/res and the AARs' resources (run by Maven in generate-sources).
set -euo pipefail
cd "$(dirname "$0")/.."
target=${1:-target}
aars=$target/aar
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$aars" "$gen" "$target/classes"

res_args=(-S src/main/res)
packages=(unnamed)
for aar in $(tr ':' ' ' < "$target/aars.txt"); do
    dir=$aars/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        # aapt v1 reads neither a bare <id/> nor the API 31 attribute android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} + 2>/dev/null || true
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# The API 29 framework that aapt links against has no foregroundServiceType "specialUse" (API 34).
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" -I "$framework" \
    "${res_args[@]}" "${assets[@]}" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
