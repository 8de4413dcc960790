#!/bin/bash
# Starts the stand-ins the app talks to, in the background, from the built project (run
# mvn compile first; this builds nothing): the XMPP server (stubs/xmpp/start.sh) and the
# stand-in web service backend (backend.Backend) on https://localhost:PORT/simascservices/rest/,
# PORT being the first argument or 8443. The backend logs, with the SMS it would send, to
# target/backend.log; its pid is in target/backend.pid, prosody's in /tmp/meldetec-prosody/prosody.pid.
cd "$(dirname "$0")/.." || exit 1
port="${1:-8443}"
stubs/xmpp/start.sh || exit 1
[ -s target/cp.txt ] || mvn -B -q -o dependency:build-classpath -Dmdep.outputFile=target/cp.txt || exit 1
java -cp "target/classes:$(cat target/cp.txt)" backend.Backend "$port" > target/backend.log 2>&1 &
echo $! > target/backend.pid
for i in $(seq 1 50); do
	if (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null; then exit 0; fi
	sleep 0.2
done
echo "the backend did not open port $port, see target/backend.log" >&2
exit 1
