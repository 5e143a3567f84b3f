#!/usr/bin/env bash
# Stops only what start.sh started (listed in ./started): the Parse Server, then PostgreSQL.
cd "$(dirname "$0")"
if grep -qx server started 2>/dev/null && [ -f server.pid ]; then
  pid=$(cat server.pid)
  kill -TERM "$pid" 2>/dev/null
  for _ in $(seq 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  kill -KILL "$pid" 2>/dev/null
  rm -f server.pid
fi
ver=$(sed -n 's/^postgres //p' started 2>/dev/null)
[ -z "$ver" ] || pg_ctlcluster "$ver" main stop
rm -f started
