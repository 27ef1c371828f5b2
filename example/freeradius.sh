#!/usr/bin/env bash
# Installs and starts the FreeRADIUS server that the example and the tests send to: 127.0.0.1,
# its default localhost secret testing123, and a user bob with the password hello.
set -euo pipefail

if ! command -v freeradius >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y freeradius
fi

users=/etc/freeradius/3.0/mods-config/files/authorize
if ! grep -q '^bob[[:space:]]' "$users"; then
	sed -i '1i bob\tCleartext-Password := "hello"' "$users"
fi

if [ -z "$(ss -Hlun 'sport = :1812')" ]; then
	freeradius
fi
