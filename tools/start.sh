#!/usr/bin/env bash
# Starts the app under Robolectric as its host: launches the manifest's launcher activity and prints
# the texts of the screen it leads to.
exec bash "$(dirname "$0")/with-backend.sh" mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@"
