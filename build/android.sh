#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): unpacks the AARs, converts the ones built on the
# old support library to AndroidX, puts their classes into target/classes and compiles the app's
# resources with every library's resources into R classes and target/resources.ap_ with aapt.
set -euo pipefail
T=$1 FRAMEWORK=$2 CP=$3
cd "$(dirname "$0")/.."
A=$T/aar
stamp=$A/.done
if [[ ! -f $stamp || pom.xml -nt $stamp || $0 -nt $stamp ]]; then
  rm -rf "$A"; mkdir -p "$A" "$T/classes"
  for f in "$T"/aar-files/*.aar; do
    n=$(basename "$f" .aar)
    case $n in
      core-0.9.6.0|library-1.4.2|material-spinner-2.0.0)
        java -cp "$CP" Jetify "$f" "$A/$n.aar" >/dev/null; f=$A/$n.aar ;;
    esac
    unzip -qo "$f" -d "$A/$n"
    for j in "$A/$n"/classes.jar "$A/$n"/libs/*.jar; do
      [[ -f $j ]] && { unzip -qo "$j" -d "$T/classes" -x "META-INF/*" || (( $? == 11 )); }
    done
    true
  done
  # aapt v1 rejects some values of newer libraries.
  find "$A" -path '*/res/values*/*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
  touch "$stamp"
fi
res=() pkgs=()
for d in "$A"/*/; do
  [[ -d $d/res ]] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [[ -n $p && $p != com.welnelio.yimresearch ]] && pkgs+=("$p")
done
assets=()
[[ -d src/main/assets ]] && assets=(-A src/main/assets)
mkdir -p "$T/generated-sources/r" src/main/res
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# Robolectric finds the app's manifest and resources through this file on the test class path.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.welnelio.yimresearch
PROPS
