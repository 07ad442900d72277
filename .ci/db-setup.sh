#!/usr/bin/env bash
# Installs MariaDB from Debian's packages (if missing), starts it on loopback and creates the
# database and account that openejb/conf/system.properties names.
set -euo pipefail
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
# Debian's snmpd stands in for a plain MIB-II device in the SNMP tests; traceroute is what
# TracerouteService runs
if ! command -v snmpd >/dev/null 2>&1 || ! command -v traceroute >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq snmpd traceroute >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/var/log/mariadbd.log 2>&1 &)
  for _ in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS nms; CREATE USER IF NOT EXISTS 'nms'@'localhost' IDENTIFIED BY 'nms'; CREATE USER IF NOT EXISTS 'nms'@'127.0.0.1' IDENTIFIED BY 'nms'; GRANT ALL ON nms.* TO 'nms'@'localhost'; GRANT ALL ON nms.* TO 'nms'@'127.0.0.1'; GRANT ALL ON \`nms\_%\`.* TO 'nms'@'127.0.0.1'; GRANT ALL ON \`nms\_%\`.* TO 'nms'@'localhost'; FLUSH PRIVILEGES;"
