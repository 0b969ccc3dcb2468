#!/bin/sh
# Installs MariaDB from Debian's packages when missing, starts it when not running, and creates the
# database "brivelia" with the user brivelia/brivelia on 127.0.0.1:3306 (tests and the stand-in host use them).
set -e
[ "$(id -u)" = 0 ] || SUDO=sudo
if ! command -v mariadbd >/dev/null 2>&1; then
    $SUDO apt-get install -y -q mariadb-server >/dev/null || { $SUDO apt-get update -q && $SUDO apt-get install -y -q mariadb-server >/dev/null; }
fi
if ! $SUDO mariadb-admin ping --silent >/dev/null 2>&1; then
    $SUDO mkdir -p /run/mysqld
    $SUDO chown mysql:mysql /run/mysqld
    $SUDO sh -c 'mariadbd-safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &'
    for i in $(seq 60); do
        $SUDO mariadb-admin ping --silent >/dev/null 2>&1 && break
        sleep 1
    done
fi
$SUDO mariadb -e "CREATE DATABASE IF NOT EXISTS brivelia;
    CREATE USER IF NOT EXISTS 'brivelia'@'%' IDENTIFIED BY 'brivelia';
    GRANT ALL PRIVILEGES ON brivelia.* TO 'brivelia'@'%';"
