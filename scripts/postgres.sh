#!/usr/bin/env bash
# Installs PostgreSQL and PostGIS from Debian's packages when missing, starts the cluster,
# creates role zenbetia (password zenbetia), database zenbetia (postgis) and database
# zenbetia_sql (postgis plus the SQL Server stand-in's SQL, stubs/mssql-standin.sql). Safe to run twice.
set -e
cd "$(dirname "$0")/.."
export PGOPTIONS="-c client_min_messages=warning"
if ! ls /usr/share/postgresql/*/extension/postgis.control >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql postgresql-postgis >/dev/null
fi
service postgresql start >/dev/null
for i in $(seq 30); do pg_isready -q -h localhost && break; sleep 1; done
sql() { su postgres -c "psql -q -tA $*"; }
[ "$(sql "-c \"select 1 from pg_roles where rolname='zenbetia'\"")" = 1 ] ||
  sql "-c \"create role zenbetia login password 'zenbetia'\""
for db in zenbetia zenbetia_sql; do
  [ "$(sql "-c \"select 1 from pg_database where datname='$db'\"")" = 1 ] ||
    sql "-c 'create database $db owner zenbetia'"
  sql "-d $db -c 'create extension if not exists postgis'"
done
PGPASSWORD=zenbetia psql -q -h localhost -U zenbetia -d zenbetia_sql -v ON_ERROR_STOP=1 -f stubs/mssql-standin.sql
