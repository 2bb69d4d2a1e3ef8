#!/usr/bin/env bash
# Builds NorraNia and runs its tests against MariaDB, a fresh GeoServer stand-in on port 8601 and an SMTP
# server on port 2526 that writes the mail it gets to target/smtp-test.log.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/services.sh
mkdir -p target
/usr/bin/python3 stubs/geoserver/geoserver_standin.py --port 8601 > target/geoserver-test.log 2>&1 &
standin=$!
/usr/bin/python3 -m smtpd -n -c DebuggingServer 127.0.0.1:2526 > target/smtp-test.log 2>&1 &
smtp=$!
trap 'kill $standin $smtp' EXIT
until curl -s -o /dev/null "http://localhost:8601/geoserver/wms"; do sleep 0.2; done
mvn -B test
