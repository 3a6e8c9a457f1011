#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path
# (target/classes) and links the app's and their resources with Debian's aapt into R classes and
# target/resources.ap_ (read by Robolectric). Usage: build/link-res.sh <build dir>
set -euo pipefail
T=${1:-target}
cd "$(dirname "$0")/.."
mkdir -p "$T/classes" "$T/generated-sources/r"
rm -rf "$T/aar-unpacked"; mkdir -p "$T/aar-unpacked"
res_args=(); pkgs=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar-unpacked/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ]; then
    # aapt 1 rejects four forms in these AARs' resources; each gets a one-line fix.
    find "$d/res" -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
      -e 's/\(<attr name="android:[A-Za-z]*"\) format="[^"]*"/\1/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's#"@id/#"@+id/#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res_args+=(-S "$d/res")
  fi
  # com.alipay.sdk's R is the first commit's own src/main/java/com/alipay/sdk/R.java.
  [ -n "$pkg" ] && [ "$pkg" != com.alipay.sdk ] && pkgs+=("$pkg")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
