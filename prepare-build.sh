#!/usr/bin/env bash
# Run by Maven (generate-sources): puts each AAR's classes into target/classes, links the app's
# res/ with every AAR's res/ through Debian's aapt (R for the app and each library package, and
# target/resources.ap_ for Robolectric), and makes the TLS key store of the Jamendo stand-in.
set -euo pipefail
target=target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r"

res=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

if [ ! -f "$target/jamendo.p12" ]; then
    keytool -genkeypair -keystore "$target/jamendo.p12" -storetype PKCS12 -storepass jamendo \
        -alias jamendo -keyalg RSA -validity 3650 -dname CN=api.jamendo.com \
        -ext SAN=dns:api.jamendo.com,dns:imgjam1.jamendo.com >/dev/null 2>&1
fi
