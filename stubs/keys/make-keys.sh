#!/usr/bin/env bash
# Makes the key stores of the FileServer stand-in and of the client (password "changeit", valid for
# 25 years). The stores it made are committed beside it; run it again only to renew them.
#   server.jks  the stand-in's key, and the client's certificate that it trusts
#   client.p12  the client's key, for keyStoreType=pkcs12, with
#   ca.jks      the server's certificate, which the client trusts (caKeyStore)
#   client.jks  the client's key and the server's certificate, for keyStoreType=jks
set -euo pipefail
cd "$(dirname "$0")"
pass=changeit
days=9125
rm -f server.jks client.jks client.p12 ca.jks
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -dname "CN=localhost" -ext SAN=ip:127.0.0.1,dns:localhost \
    -validity $days -storetype JKS -keystore server.jks -storepass $pass -keypass $pass
keytool -genkeypair -alias client -keyalg RSA -keysize 2048 -dname "CN=FileClient" \
    -validity $days -storetype JKS -keystore client.jks -storepass $pass -keypass $pass
keytool -exportcert -alias server -keystore server.jks -storepass $pass -file server.crt
keytool -exportcert -alias client -keystore client.jks -storepass $pass -file client.crt
keytool -importcert -noprompt -alias client -file client.crt -keystore server.jks -storepass $pass
keytool -importcert -noprompt -alias server -file server.crt -keystore client.jks -storepass $pass
keytool -importcert -noprompt -alias server -file server.crt -storetype JKS -keystore ca.jks -storepass $pass
keytool -importkeystore -srckeystore client.jks -srcstorepass $pass -srcalias client \
    -destkeystore client.p12 -deststoretype PKCS12 -deststorepass $pass -destkeypass $pass
rm -f server.crt client.crt
