#!/bin/sh
# Stand-in for the update server's certificate: a self-signed key pair for updates.example, a
# trust store holding its certificate, and a hosts file that maps updates.example to this machine.
set -e
dir="$1"
mkdir -p "$dir"
printf '127.0.0.1 updates.example\n127.0.0.1 localhost\n' > "$dir/hosts"
[ -f "$dir/truststore.p12" ] && exit 0
rm -f "$dir/server.p12" "$dir/server.cer"
keytool -genkeypair -alias updates -keyalg RSA -keysize 2048 -validity 3650 -dname CN=updates.example \
  -ext SAN=dns:updates.example -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias updates -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.cer"
keytool -importcert -noprompt -alias updates -file "$dir/server.cer" -storetype PKCS12 \
  -keystore "$dir/truststore.p12" -storepass changeit
