#!/usr/bin/env bash
# Starts NorraNia on http://localhost:8080 with MariaDB, the GeoServer stand-in (port 8600) and a local SMTP
# server that prints the mail it receives (port 2525).
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/services.sh
mkdir -p target data
scripts/geoserver.sh 8600
/usr/bin/python3 -m smtpd -n -c DebuggingServer 127.0.0.1:2525 > target/smtp.log 2>&1 &
mvn -B spring-boot:run
