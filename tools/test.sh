#!/usr/bin/env bash
# Builds the app and runs every test against the local backend.
exec bash "$(dirname "$0")/with-backend.sh" mvn -B -ntp test "$@"
