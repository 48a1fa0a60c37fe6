#!/usr/bin/env bash
# Starts the system D-Bus and an avahi-daemon kept to the loopback interface (IPv4 only), which
# ippeveprinter needs to register its DNS-SD service; needs root. Leaves running daemons as they are
# and clears the pid files that stopped ones left behind.
set -eu
mkdir -p /run/dbus
if ! pgrep -x dbus-daemon >/dev/null; then
  rm -f /run/dbus/pid /run/dbus/system_bus_socket
  dbus-daemon --system --fork
fi
if ! pgrep -x avahi-daemon >/dev/null; then
  rm -f /run/avahi-daemon/pid
  conf=$(mktemp)
  printf '[server]\nallow-interfaces=lo\nuse-ipv6=no\n' > "$conf"
  avahi-daemon -D --no-rlimits -f "$conf"
fi
