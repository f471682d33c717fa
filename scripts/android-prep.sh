#!/usr/bin/env bash
# Called by Maven in generate-sources (see pom.xml). Input: target/aar-files/*.aar (copied there
# by maven-dependency-plugin, i.e. exactly the AARs Maven resolved, transitive ones included).
#  1. unpack each AAR to target/aars/<groupId>.<artifactId>-<version>/ and put the contents of every
#     classes.jar (and libs/*.jar) into target/classes, jetifying the two pre-androidx libraries
#  2. pin every name in ViewIds.java to its value as R.id (target/generated-res/values/public.xml)
#  3. aapt: src/main/res + every AAR res/ -> target/generated-sources/r/**/R.java
#     (app package + every AAR package that has resources) and target/app.ap_
#  4. write target/test-classes/com/android/tools/test_config.properties (Robolectric's build-system API)
set -euo pipefail
base=$(cd "${1:-.}" && pwd); t="$base/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
for tool in aapt unzip; do command -v $tool >/dev/null || { echo "$tool missing: run scripts/install-build-deps.sh" >&2; exit 1; }; done
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: run scripts/install-build-deps.sh" >&2; exit 1; }
# android-week-view and swipelayout name android.support classes: jetify those two AARs in place,
# once per copy, with jetifier-processor's Processor (on the classpath Maven passes as $2)
jet=(); for f in "$t"/aar-files/*android-week-view*.aar "$t"/aar-files/*swipelayout*.aar; do [ "$f" -nt "$t/jetified" ] && jet+=("$f"); done
if [ ${#jet[@]} -gt 0 ]; then
  cat > "$t/Jetify.java" <<'EOF'
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
class Jetify {
    public static void main(String[] archives) {
        Set<FileMapping> files = new HashSet<>();
        for (String a : archives) files.add(new FileMapping(new File(a), new File(a + ".jetified")));
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, false, true, false, null)
            .transform2(files, true, false);
        for (FileMapping f : files) f.getTo().renameTo(f.getFrom());
    }
}
EOF
  java -cp "$2" "$t/Jetify.java" "${jet[@]}" && touch "$t/jetified"
fi

rm -rf "$t/aars" "$t/generated-sources/r" "$t/generated-res" "$t/assets"
mkdir -p "$t/aars" "$t/classes" "$t/generated-sources/r" "$t/generated-res/values" "$t/test-classes/com/android/tools"
res=(-S "$base/src/main/res" -S "$t/generated-res"); pkgs=(); assets=
for f in "$t"/aar-files/*.aar; do
  d="$t/aars/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  # AAR assets (such as ThreeTenABP's time-zone data) go into the app's one asset folder
  [ -d "$d/assets" ] && mkdir -p "$t/assets" && cp -r "$d/assets/." "$t/assets/" && assets=1
  # a library with resources has classes referring to <its package>.R: generate that R too
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

# ViewIds.java holds the numeric R.id values the code looks views up by: keep each one
{
  echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);.*/\1 \2/p' "$base/src/main/java/com/garberen/android/ViewIds.java" |
    while read -r name value; do
      printf '  <item type="id" name="%s"/>\n  <public type="id" name="%s" id="0x%08x"/>\n' "$name" "$name" "$value"
    done
  echo '</resources>'
} > "$t/generated-res/values/public.xml"

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$FRAMEWORK" "${res[@]}" ${assets:+-A "$t/assets"} \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/app.ap_"

# Robolectric 4.18 reads android_merged_manifest, android_resource_apk and android_custom_package;
# the apk alone is enough (its binary manifest is used).
echo "android_resource_apk=$t/app.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
