#!/usr/bin/env bash
# Starts the system D-Bus and an avahi-daemon kept to the loopback interface (IPv4 only), which
# ippeveprinter needs to register its DNS-SD service; needs root. Leaves running daemons as they are.
set -eu
mkdir -p /run/dbus
pgrep -x dbus-daemon >/dev/null || dbus-daemon --system --fork
if ! pgrep -x avahi-daemon >/dev/null; then
  conf=$(mktemp)
  printf '[server]\nallow-interfaces=lo\nuse-ipv6=no\n' > "$conf"
  avahi-daemon -D --no-rlimits -f "$conf"
fi
