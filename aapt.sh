#!/usr/bin/env bash
# Helper run by maven-antrun-plugin (generate-sources) from the project dir.
# Usage: aapt.sh <build dir> <framework-res.apk>
# 1. unpacks the AARs that maven-dependency-plugin copied to <build>/aar/{main,test};
# 2. puts their classes (classes.jar, libs/*.jar) into <build>/classes resp. <build>/test-classes,
#    the only class-path entries Maven lets us fill at build time;
# 3. drops android: attributes that the (API 29) framework-res.apk does not know (android:lStar)
#    and rewrites <id name="x"/> (unknown to aapt v1) as <item type="id" name="x"/>;
# 4. runs aapt v1: R.java for every library package that has resources (R.txt not empty),
#    non-final ids, all AAR res dirs as auto-added overlays; no it.fenvabex.promemoria.R (hand-written);
#    and the resource package <build>/resources.ap_ that Robolectric loads.
set -euo pipefail
T=$1; FW=$2
X=$T/aar-x; GEN=$T/generated-sources/aapt; OUT=$T/aapt
rm -rf "$X" "$GEN" "$OUT"; mkdir -p "$X" "$GEN" "$OUT" "$T/classes" "$T/test-classes"
resdirs=(); pkgs=()
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    [ -f "$aar" ] || continue
    d=$X/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qq -o "$j" -d "$dest"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resdirs+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
# android: attributes used by library resources but unknown to framework-res.apk
aapt dump resources "$FW" 2>/dev/null | grep -o 'android:attr/[A-Za-z_]*' | sed 's|android:attr/||' | sort -u > "$OUT/fw-attrs.txt"
grep -rhoE '(android:[A-Za-z_]+=|name="android:[A-Za-z_]+")' "$X"/*/res 2>/dev/null \
  | sed -E 's/name="android:([A-Za-z_]+)"/\1/; s/android:([A-Za-z_]+)=/\1/' | sort -u > "$OUT/used-attrs.txt"
for a in $(comm -13 "$OUT/fw-attrs.txt" "$OUT/used-attrs.txt"); do
  echo "aapt.sh: dropping android:$a (not in $(basename "$FW"))"
  # an <item> may span lines (core-splashscreen's values-v31)
  (grep -rl "android:$a" "$X"/*/res || true) | xargs -r perl -0pi -e "s/<item name=\"android:$a\">.*?<\/item>//gs"
  (grep -rl "android:$a" "$X"/*/res || true) | xargs -r sed -i -E \
    "/<attr name=\"android:$a\"[^>]*\/>/d; /<item name=\"android:$a\">.*<\/item>/d; s/ android:$a=\"[^\"]*\"//g"
done
# aapt v1 does not know the <id name=".."/> shorthand (aapt2 does)
grep -rlE '<id name=' "$X"/*/res | xargs -r sed -i -E 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g'
# test-only manifest: what ui-test-manifest would merge in (createComposeRule needs ComponentActivity)
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>|' \
  src/main/AndroidManifest.xml > "$OUT/AndroidManifest.xml"
extra=$(IFS=:; echo "${pkgs[*]:1}")
set -x
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$OUT/AndroidManifest.xml" -I "$FW" \
  -S src/main/res "${resdirs[@]}" \
  -J "$GEN" --custom-package "${pkgs[0]}" --extra-packages "$extra" \
  -F "$T/resources.ap_"
