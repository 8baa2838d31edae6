#!/usr/bin/env bash
# Build step run by Maven (pom.xml): unpacks the AARs' classes into target/classes, compiles the app's
# and the libraries' resources with aapt (the R classes and the resources apk Robolectric loads), and
# makes the key of the backup server replacement (stubs/server) with the truststore the app's JVM uses.
set -euo pipefail
aars=$1 target=$2 pass=$3
mkdir -p "$target/classes" "$target/generated-sources/r"
res=() pkgs=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
        done
    fi
    [ -s "$dir/R.txt" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    pkgs+=("$pkg")
    # AndroidX's resources redefine the support library's attributes; their R classes still come from these.
    if [ -d "$dir/res" ] && [[ $pkg != androidx.* ]]; then res+=(-S "$dir/res"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$target/resources.ap_"
if [ ! -f "$target/trust.p12" ]; then
    keytool -genkeypair -keystore "$target/server.p12" -storetype PKCS12 -storepass "$pass" -alias server \
        -keyalg RSA -validity 3650 -dname CN=backup-service.example \
        -ext SAN=dns:backup-service.example,dns:contacts-backup.example,dns:backup-contacts.example
    keytool -exportcert -keystore "$target/server.p12" -storepass "$pass" -alias server -file "$target/server.crt"
    keytool -importcert -noprompt -keystore "$target/trust.p12" -storetype PKCS12 -storepass "$pass" \
        -alias server -file "$target/server.crt"
fi
