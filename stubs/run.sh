#!/usr/bin/env bash
# Runs a command with the stand-ins for the outside parts this machine lacks, then stops them:
#   - NTS time servers (time/TimeSource: time.cloudflare.com, nts.netnod.se): Debian's chronyd as an
#     NTS server on 127.0.0.1, NTS-KE on TCP 4460 and NTP on UDP 123;
#   - upload endpoints: stubs/upload_server.py, config.json's local HTTP endpoint and the production
#     HTTPS endpoint of settings/AdministratorSettings (port 443);
#   - in target/stubs, what the JVM is pointed at by pom.xml's argLine: hosts (those names and
#     localhost on 127.0.0.1) and truststore.p12 (PKCS12, password changeit) holding the CA that
#     signs the certificate made here for all of those names.
# Usage: bash stubs/run.sh COMMAND [ARGS...]   e.g. bash stubs/run.sh mvn -B test
# Exits with the command's status. Needs root (ports 123 and 443), chrony, openssl, python3, keytool.
# `mvn clean` inside the command would delete target/stubs: clean before, not within.
set -u
stubs=$(cd "$(dirname "$0")" && pwd)
dir=$(dirname "$stubs")/target/stubs
pids=()

stop() {
    for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null; done
    for pid in "${pids[@]}"; do wait "$pid" 2>/dev/null; done
    pids=()
}
fail() {
    echo "stubs/run.sh: $*" >&2
    stop
    exit 1
}
# Waits up to 10 s for a TCP port on 127.0.0.1 to accept connections.
wait_port() {
    for _ in $(seq 100); do
        (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
        sleep 0.1
    done
    return 1
}
trap 'stop; exit 130' INT TERM

# Another run's stand-ins (and files) stay untouched.
if (exec 3<>/dev/tcp/127.0.0.1/4460) 2>/dev/null; then
    echo "stubs/run.sh: port 4460 is in use: stand-ins already running?" >&2
    exit 1
fi
rm -rf "$dir" && mkdir -p "$dir/chrony" "$dir/uploads" || fail "cannot make $dir"
production_host=$(python3 "$stubs/upload_server.py" --production-host) || fail "no production host found"
names="time.cloudflare.com nts.netnod.se $production_host localhost"

# A CA made for this run, and one server certificate for every stand-in host name.
(
    cd "$dir" &&
    openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 30 \
        -subj "/CN=mnow stand-in CA" -addext "keyUsage=critical,keyCertSign,cRLSign" &&
    openssl req -new -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj "/CN=time.cloudflare.com" &&
    printf '%s\n' "basicConstraints=critical,CA:FALSE" \
        "keyUsage=critical,digitalSignature,keyEncipherment" \
        "extendedKeyUsage=serverAuth" \
        "subjectAltName=$(printf 'DNS:%s,' $names)IP:127.0.0.1" > server.ext &&
    openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 30 \
        -extfile server.ext -out server.pem &&
    cat server.pem ca.pem > chain.pem &&
    keytool -importcert -noprompt -alias mnow-stand-in-ca -file ca.pem \
        -keystore truststore.p12 -storetype PKCS12 -storepass changeit
) > "$dir/certs.log" 2>&1 || fail "making certificates failed, see $dir/certs.log"
echo "127.0.0.1 $names" > "$dir/hosts"

cat > "$dir/chrony.conf" <<EOF
bindaddress 127.0.0.1
port 123
allow 127.0.0.1
local stratum 10
cmdport 0
bindcmdaddress /
ntsport 4460
ntsserverkey $dir/server.key
ntsservercert $dir/chain.pem
ntsdumpdir $dir/chrony
pidfile $dir/chronyd.pid
EOF
# -d: stay in the foreground, logging to stderr; -x: never touch the system clock; -u root: keep
# access to the files above.
chronyd -d -x -u root -f "$dir/chrony.conf" > "$dir/chronyd.log" 2>&1 &
pids+=($!)
python3 -u "$stubs/upload_server.py" --dir "$dir" --cert "$dir/chain.pem" --key "$dir/server.key" \
    > "$dir/upload_server.log" 2>&1 &
pids+=($!)

wait_port 4460 && kill -0 "${pids[0]}" 2>/dev/null && ! grep -q 'Could not' "$dir/chronyd.log" ||
    fail "chronyd did not start, see $dir/chronyd.log"
for _ in $(seq 100); do
    grep -q '^ready$' "$dir/upload_server.log" && break
    kill -0 "${pids[1]}" 2>/dev/null || fail "upload server stopped, see $dir/upload_server.log"
    sleep 0.1
done
grep -q '^ready$' "$dir/upload_server.log" || fail "upload server did not start, see $dir/upload_server.log"

"$@"
status=$?
stop
exit $status
