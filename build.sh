#!/usr/bin/env bash
# One command for a clean checkout: builds everything and runs all tests.
# It: installs Debian's aapt if it is missing, then runs Maven.
#   ./build.sh                      -> mvn -B test
#   ./build.sh -q                   -> mvn -B -q test   (no phase given: test is added)
#   ./build.sh verify -Dfoo=bar     -> mvn -B verify -Dfoo=bar
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null 2>&1; then
  SUDO=; [ "$(id -u)" -eq 0 ] || SUDO=sudo
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq aapt >/dev/null
fi
goal=test
for a in "$@"; do case "$a" in -*) ;; *) goal= ;; esac; done
exec mvn -B "$@" $goal
