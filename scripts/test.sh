#!/usr/bin/env bash
# Builds NorraNia and runs its tests against MariaDB and a fresh GeoServer stand-in on port 8601.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/services.sh
mkdir -p target
/usr/bin/python3 stubs/geoserver/geoserver_standin.py --port 8601 > target/geoserver-test.log 2>&1 &
standin=$!
trap 'kill $standin' EXIT
until curl -s -o /dev/null "http://localhost:8601/geoserver/wms"; do sleep 0.2; done
mvn -B test
