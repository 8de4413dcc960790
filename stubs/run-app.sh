#!/bin/bash
# The start command: builds the app, starts the stand-in servers (stubs/start.sh) and launches the
# app under Robolectric (StartApp), printing each screen it reaches and the texts on the last one.
cd "$(dirname "$0")/.." || exit 1
mvn -B -q compile || exit 1
stubs/start.sh 8443 || exit 1
mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dserver=https://localhost:8443 \
	2>&1 | grep -E '^(screen:|texts on|  )'
status=${PIPESTATUS[0]}
kill "$(cat target/backend.pid)" 2>/dev/null
exit "$status"
