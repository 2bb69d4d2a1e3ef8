#!/usr/bin/env bash
# Installs (Debian packages) and starts what NorraNia needs on this machine: MariaDB with the norrania and
# norrania_test databases, GDAL and numpy for /usr/bin/python3 (the stats script and the GeoServer stand-in),
# and PostgreSQL with a norrania_test database for the tests of the statistics tables' PostgreSQL branches.
set -euo pipefail
packages="mariadb-server postgresql python3-gdal python3-numpy gdal-bin curl"
if ! dpkg -s $packages >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $packages >/dev/null
fi
if ! mariadb-admin ping --silent 2>/dev/null; then
  service mariadb start >/dev/null
  until mariadb-admin ping --silent 2>/dev/null; do sleep 0.2; done
fi
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS norrania CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS norrania_test CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'norrania'@'localhost' IDENTIFIED BY 'norrania';
CREATE USER IF NOT EXISTS 'norrania'@'127.0.0.1' IDENTIFIED BY 'norrania';
GRANT ALL ON norrania.* TO 'norrania'@'localhost';
GRANT ALL ON norrania.* TO 'norrania'@'127.0.0.1';
GRANT ALL ON norrania_test.* TO 'norrania'@'localhost';
GRANT ALL ON norrania_test.* TO 'norrania'@'127.0.0.1';
SQL
if ! pg_isready -q 2>/dev/null; then
  service postgresql start >/dev/null
  until pg_isready -q 2>/dev/null; do sleep 0.2; done
fi
runuser -u postgres -- psql -q -c "DO \$\$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'norrania') THEN
  CREATE ROLE norrania LOGIN PASSWORD 'norrania'; END IF; END \$\$;"
if [ "$(runuser -u postgres -- psql -tAc "SELECT 1 FROM pg_database WHERE datname = 'norrania_test'")" != 1 ]; then
  runuser -u postgres -- createdb -O norrania norrania_test
fi
