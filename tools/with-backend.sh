#!/usr/bin/env bash
# Runs a command with the Parse Server backend up: installs aapt and the framework resources when
# missing, starts PostgreSQL and the server if they are not running (backend/start.sh, which also
# seeds), runs the command, then stops what was started here.
set -eu
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res
fi
had=$(cat backend/started 2>/dev/null || true)
bash backend/start.sh >/dev/null
[ -n "$had" ] || trap 'bash backend/stop.sh' EXIT
"$@"
