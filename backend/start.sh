#!/usr/bin/env bash
# Starts PostgreSQL and the Parse Server on 127.0.0.1 (port $PARSE_PORT, default 1337), then seeds.
# Idempotent; run as root on Debian. Records what it started in ./started for stop.sh.
set -euo pipefail
cd "$(dirname "$0")"
export PARSE_PORT=${PARSE_PORT:-1337}
up() { node -e "fetch('http://127.0.0.1:$PARSE_PORT/parse/health').then(r => process.exit(r.ok ? 0 : 1), () => process.exit(1))"; }
record() { grep -qx "$1" started 2>/dev/null || echo "$1" >> started; }
sql() { (cd / && runuser -u postgres -- psql -tAqc "$1"); }

if ! up; then
  if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
  fi
  ver=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
  pg_lsclusters -h | grep -q "^$ver main " || pg_createcluster "$ver" main
  if [ "$(pg_lsclusters -h | awk -v v="$ver" '$1 == v && $2 == "main" {print $4}')" != online ]; then
    pg_ctlcluster "$ver" main start
    record "postgres $ver"
  fi
  [ -n "$(sql "SELECT 1 FROM pg_roles WHERE rolname = 'hko'")" ] || sql "CREATE ROLE hko LOGIN PASSWORD 'hko'"
  [ -n "$(sql "SELECT 1 FROM pg_database WHERE datname = 'hko'")" ] || sql "CREATE DATABASE hko OWNER hko"
  [ -d node_modules ] || npm ci --no-audit --no-fund
  nohup node server.js >> server.log 2>&1 &
  echo $! > server.pid
  record server
  for _ in $(seq 60); do up && break; sleep 1; done
  up || { echo "Parse Server did not answer; see backend/server.log" >&2; exit 1; }
fi
node seed.js
