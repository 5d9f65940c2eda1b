#!/usr/bin/env bash
# Android part of the Maven build, run at generate-sources:
#   1. unpacks every AAR: classes (and libs/*.jar) into target/classes, or target/test-classes for
#      test-scope AARs, so kotlinc, javac and surefire see them;
#   2. links the app's and the AARs' resources with Debian's aapt against framework-res.apk, compiles
#      the libraries' R classes and fails when an app id drifts from the given R.java;
#   3. writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/gen"
mkdir -p "$target/aar" "$target/gen" "$target/classes" "$target/test-classes/com/android/tools"
resources=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aars-all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    classes="$target/classes"
    [ -e "$target/aars/$name.aar" ] || classes="$target/test-classes"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -q -o "$jar" -d "$classes" || [ $? -eq 11 ]; }
    done
    if [ -d "$dir/res" ]; then
        # aapt 10 knows neither android:lStar (API 31) nor aapt2's short <id name="x"/> form.
        find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# The test host (ui-test-manifest's ComponentActivity) joins the app's manifest for Robolectric.
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
    "$root/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --non-constant-id --auto-add-overlay --no-version-vectors \
    -M "$target/AndroidManifest.xml" "${resources[@]}" "${assets[@]}" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_" -J "$target/gen"

# The given R.java is the app's: aapt's must agree with every id it holds.
python3 - "$root/src/main/java/com/gallanex/kit/R.java" "$target/gen/com/gallanex/kit/R.java" <<'PY'
import re, sys
def ids(path, pattern):
    out, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m and m.group(1) != 'R':
            kind = m.group(1)
        m = re.search(pattern, line)
        if m:
            out[(kind, m.group(1))] = int(m.group(2), 0)
    return out
given = ids(sys.argv[1], r'int (\w+) ?= ?(\d+);')
made = ids(sys.argv[2], r'int (\w+) ?= ?(0x[0-9a-fA-F]+);')
drift = [f'R.{k}.{n}: given {v:#x}, aapt {made.get((k, n), 0):#x}' for (k, n), v in given.items() if made.get((k, n)) != v]
if drift:
    sys.exit('resource ids drift from R.java:\n' + '\n'.join(drift))
PY
rm "$target/gen/com/gallanex/kit/R.java"
find "$target/gen" -name R.java > "$target/gen/sources.txt"
javac -nowarn -d "$target/classes" @"$target/gen/sources.txt"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.gallanex.kit
PROPS
