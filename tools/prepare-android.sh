#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the AARs (classes into the class folders,
# resources for aapt), makes R with Debian's aapt, generates the protobuf classes with protoc,
# and tells Robolectric where the resources are.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=${1:-$root/target}
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/generated-sources/protobuf"

unpack() { # folder of AARs, class folder; prints the res folders and packages of the AARs
    local dir=$1 classes=$2 a name
    for a in "$dir"/*.aar; do
        [ -e "$a" ] || continue
        name=$(basename "$a" .aar)
        local x="$out/aar/$name"
        if [ ! -d "$x" ] || [ "$a" -nt "$x" ]; then
            rm -rf "$x"; mkdir -p "$x"; (cd "$x" && jar xf "$a")
            for j in "$x"/classes.jar "$x"/libs/*.jar; do
                [ -e "$j" ] && (cd "$classes" && jar xf "$j" && rm -rf META-INF/MANIFEST.MF)
            done
            touch "$x"
        fi
    done
}
unpack "$out/aars/main" "$out/classes"
mkdir -p "$out/test-aar-classes"
unpack "$out/aars/test" "$out/test-aar-classes"

res_args=() pkgs=()
for x in "$out"/aar/*/; do
    [ -f "$out/aars/main/$(basename "$x").aar" ] || continue
    [ -d "$x/res" ] && res_args+=(-S "$x/res")
    if [ -s "$x/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -I "$fw" -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"

chmod +x "$out/tools/protoc"
"$out/tools/protoc" -I "$root/src/main/proto" --java_out="$out/generated-sources/protobuf" "$root"/src/main/proto/*.proto

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=br.com.ixdato.devtrack
PROPS
