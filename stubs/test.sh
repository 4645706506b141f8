#!/usr/bin/env bash
# Builds the app and runs all tests against the stand-ins: starts them, runs Maven, stops them.
cd "$(dirname "$0")/.."
bash stubs/start.sh || exit 1
mvn -B test "$@"; status=$?
bash stubs/stop.sh
exit $status
