#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs that copy-dependencies put in target/aar, puts their classes in target/classes,
# makes R.java and the resource package with Debian's aapt, tells Robolectric where they are,
# and makes the quiz server stand-in's TLS key and the trust store that the tests use.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
mkdir -p "$t/classes/com/android/tools" "$t/generated-sources/r" "$t/assets"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qq -o "$d/classes.jar" -d "$t/classes"; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$t/classes/META-INF"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.dalvivik.app
PROPS
if [ ! -f "$t/truststore.p12" ]; then
  names=$(sed -n 's/^127\.0\.0\.1 //p' stubs/hosts)
  san=$(for n in $names; do printf 'dns:%s,' "$n"; done)
  keytool -genkeypair -alias quizserver -keyalg RSA -keysize 2048 -validity 3650 -dname CN=apps.example \
    -ext "SAN=${san%,}" -keystore "$t/quizserver.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias quizserver -keystore "$t/quizserver.p12" -storepass changeit -file "$t/quizserver.cer"
  keytool -importcert -noprompt -alias quizserver -file "$t/quizserver.cer" -keystore "$t/truststore.p12" \
    -storetype PKCS12 -storepass changeit
fi
