#!/usr/bin/env bash
# Starts the program under Robolectric and shows its screens (README: "Start the program").
#   ./start.sh          first start: prints the onboarding screen, saves target/start/1-*.png
#   ./start.sh --walk   goes on as a user: onboarding, worlds-folder access, sign-in, Setup tab
set -euo pipefail
cd "$(dirname "$0")"
walk=false
if [ "${1:-}" = "--walk" ]; then walk=true; fi
rm -rf target/start
exec ./build.sh -q test -Dtest=StartProgram -Dstart.walk=$walk
