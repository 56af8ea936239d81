#!/usr/bin/env bash
# Makes what points a JVM at the stand-in server (stubs/java/stubs/StubServer.java): a self-signed
# certificate for every host it answers (stub.p12, the server's key store), a trust store holding
# that certificate (trust.jks) and a hosts file mapping those names to 127.0.0.1.
# Usage: stubs/setup.sh DIR. Run by Maven before the tests; kept when DIR already has them.
set -euo pipefail
dir=$1
hosts="api.bilibili.com passport.bilibili.com www.bilibili.com i0.hdslb.com upos-sz-mirror.bilivideo.com
  music.163.com c.y.qq.com y.qq.com songsearch.kugou.com m.kugou.com www.kugou.com gitee.com"
mkdir -p "$dir"
if [ ! -f "$dir/trust.jks" ]; then
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub" \
    -ext "SAN=${san%,}" -keystore "$dir/stub.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore "$dir/stub.p12" -storepass changeit -file "$dir/stub.crt"
  keytool -importcert -noprompt -alias stub -file "$dir/stub.crt" -keystore "$dir/trust.jks" -storepass changeit
fi
# The backup stand-ins: webdav-server from the npm registry, S3Proxy from Maven Central.
[ -d stubs/node_modules ] || npm ci --prefix stubs --no-audit --no-fund
[ -d target/s3proxy ] || mvn -B -q -f stubs/s3proxy/pom.xml dependency:copy-dependencies
mkdir -p target/s3/bmusic
{ echo "127.0.0.1 localhost"; for h in $hosts; do echo "127.0.0.1 $h"; done; } > "$dir/hosts"
