#!/bin/bash
# Makes the test keys in the current folder (never committed): sefaz.jks, the SEFAZ stand-in's key (CN=localhost)
# and its trust of the test A1 certificate; NFeCacerts, the program's trust store; certificado.p12, the test A1
# certificate of the sample CNPJ, password 123456.
set -e
rm -f sefaz.jks NFeCacerts certificado.p12 *.cer
k="keytool -noprompt -storepass"
$k senhasefaz -keypass senhasefaz -genkeypair -alias servidor -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650 -keystore sefaz.jks -storetype JKS
$k senhasefaz -exportcert -alias servidor -keystore sefaz.jks -file servidor.cer
$k changeit -importcert -alias sefaz -file servidor.cer -keystore NFeCacerts -storetype JKS
$k 123456 -genkeypair -alias a1 -keyalg RSA -dname "CN=EMPRESA TESTE:11222333000181" -validity 3650 -keystore certificado.p12 -storetype PKCS12
$k 123456 -exportcert -alias a1 -keystore certificado.p12 -file certificado.cer
$k senhasefaz -importcert -alias cliente -file certificado.cer -keystore sefaz.jks
rm -f *.cer
