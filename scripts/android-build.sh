#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies put
# in target/aar, makes R and the resources .ap_ with Debian's aapt, builds the empty native
# libraries and the loop-back key store that the stand-in servers use.
set -euo pipefail
base=${1:-.}
target="$base/target"
aar="$target/aar"
cd "$base"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/android" "$target/native" "$target/server"

res_args=(-S src/main/res)
packages=()
for f in "$aar"/*.aar; do
  name=$(basename "$f" .aar)
  dir="$aar/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "../$name.aar")
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "../aar/$name/classes.jar")
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && (cd "$target/classes" && jar xf "$lib"); done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
rm -rf "$target/classes/META-INF/MANIFEST.MF"
for f in "$target"/test-aar/*.aar; do
  [ -f "$f" ] || continue
  dir="${f%.aar}"; rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "../$(basename "$f")")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/android/resources.ap_" \
  --auto-add-overlay --extra-packages "$extra"

for lib in crystax elnonex-postprocess; do
  gcc -shared -fPIC -o "$target/native/lib$lib.so" stubs/native/empty.c
done

p12="$target/server/server.p12"
if [ ! -f "$p12" ]; then
  keytool -genkeypair -alias loopback -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=maps.googleapis.com \
    -ext SAN=dns:maps.googleapis.com,dns:events.tripdata.example,dns:api.tripdata.example,dns:localhost,ip:127.0.0.1 \
    -keystore "$p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
fi
