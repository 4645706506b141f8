#!/usr/bin/env bash
# Stops the stand-in servers that stubs/start.sh started.
cd "$(dirname "$0")/.."
pid=target/stubs/pid
if [ -f $pid ]; then kill "$(cat $pid)" 2>/dev/null; rm -f $pid; fi
