#!/usr/bin/env bash
# Build step run by maven-antrun (pom.xml): unpacks the AARs listed in $1/aars/{main,test}.txt, packs the app's
# and the libraries' resources with Debian's aapt into $1/resources.ap_ (what Robolectric loads), writes R for
# pl.quameno.app and every library package into $1/generated-sources/r, and lists the AARs' jars for the class paths.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
unpack() { # $1 = list file; prints the unpacked folders
  while IFS= read -r aar; do
    [ -n "$aar" ] || continue
    dir=$aars/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
      if [ -d "$dir/res" ]; then
        # aapt 10 reads neither <id name="x"/> nor the API 31 attribute lStar.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
          -e '/<attr name="android:lStar"\/>/d' {} +
      fi
    fi
    echo "$dir"
  done < <(grep "\.aar$" "$1")
}
jars() { for d in "$@"; do ls "$d"/classes.jar "$d"/libs/*.jar 2>/dev/null || true; done | paste -sd: - | tr -d "\n"; }
mapfile -t main < <(unpack "$aars/main.txt")
mapfile -t test < <(unpack "$aars/test.txt")
jars "${main[@]}" > "$aars/main-jars.txt"
jars "${main[@]}" "${test[@]}" > "$aars/all-jars.txt"

res=(-S "$root/src/main/res")
packages=()
for d in "${main[@]}"; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$root/src/main/assets" \
  -J "$target/generated-sources/r" --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)" \
  -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=pl.quameno.app
PROPS
