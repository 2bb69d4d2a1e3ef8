#!/usr/bin/env bash
# Starts the GeoServer stand-in (stubs/geoserver) on the given port unless it already answers there.
set -euo pipefail
port=${1:-8600}
cd "$(dirname "$0")/.."
if ! curl -s -o /dev/null "http://localhost:$port/geoserver/wms"; then
  /usr/bin/python3 stubs/geoserver/geoserver_standin.py --port "$port" > "target/geoserver-$port.log" 2>&1 &
  until curl -s -o /dev/null "http://localhost:$port/geoserver/wms"; do sleep 0.2; done
fi
