#!/usr/bin/env bash
# Maven's Android step: puts the AARs' classes on the class path (test-only ones in test-classes),
# links the resources with Debian's aapt into target/app-resources.ap_ and writes R.java.
set -euo pipefail

base=$(cd "${1:-.}" && pwd)
target=$base/target
cap=$base/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar/x
gen=$target/generated-sources/r

command -v aapt >/dev/null && [ -f "$framework" ] ||
  { echo "aapt or $framework missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -d "$cap" ] || { echo "$cap missing: run npm ci first" >&2; exit 1; }
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

res_args=()
packages=com.getcapacitor.android
for f in "$target"/aar/main-files/*.aar "$target"/aar/test-files/*.aar; do
  name=$(basename "$f" .aar)
  [ -d "$work/$name" ] && continue          # a main AAR is listed among the test ones too
  classes=$target/classes
  case $f in */test-files/*) classes=$target/test-classes ;; esac
  unzip -qo "$f" -d "$work/$name"
  for j in "$work/$name"/classes.jar "$work/$name"/libs/*.jar; do
    [ -e "$j" ] && unzip -qo "$j" -d "$classes"
  done
  if [ -d "$work/$name/res" ]; then
    # aapt 1 does not know aapt2's <id name="x"/>
    find "$work/$name/res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "$work/$name/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -1)
  # only packages whose classes use their own R need one
  if [ -n "$pkg" ] && grep -rqF "${pkg//.//}/R\$" "$classes"; then packages=$packages:$pkg; fi
done

# framework-res.apk (API 29) lacks android:attr/lStar, which androidx.core uses: add it, real id
extra=$target/aapt/android-extra
rm -rf "$extra"; mkdir -p "$extra/res/values"
echo '<manifest package="android"/>' > "$extra/AndroidManifest.xml"
cat > "$extra/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$extra/AndroidManifest.xml" -S "$extra/res" -F "$extra.apk"

rc=0
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$cap/res" "${res_args[@]}" -A "$cap/assets" -I "$extra.apk" -I "$framework" \
  -J "$gen" --extra-packages "$packages" -F "$target/app-resources.ap_" > "$target/aapt/aapt.log" 2>&1 || rc=$?
# warnings about the extra lStar entry are expected; anything else is shown
grep -v 'ResourceType W .*\(0x01010647\|entry count inconsistent\)' "$target/aapt/aapt.log" >&2 || true
[ "$rc" = 0 ] || { echo "aapt failed ($rc)" >&2; exit 1; }
