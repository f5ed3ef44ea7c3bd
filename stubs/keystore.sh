#!/bin/sh
# Stands for: the certificate authority of the real sites. Makes one self-signed certificate whose
# SAN lists every host name in stubs/hosts, for the stand-in server (standin.StandInServer):
#   target/standin/server.p12      key pair + certificate (password changeit), loaded by the server
#   target/standin/truststore.p12  the certificate alone, for -Djavax.net.ssl.trustStore
# Run from the checkout's root. Does nothing when both files exist.
set -e
dir=target/standin
[ -f "$dir/server.p12" ] && [ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.crt"
hosts="$(dirname "$0")/hosts"
san=$(grep -v '^#' "$hosts" | tr -s ' \t' '\n' | grep -v '^127\.' | grep . | sort -u | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=standin.example" -ext "SAN=$san,ip:127.0.0.1" \
  -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore "$dir/server.p12" -storepass changeit -rfc -file "$dir/server.crt"
keytool -importcert -noprompt -alias standin -file "$dir/server.crt" \
  -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass changeit
