#!/usr/bin/env bash
# Starts the scale stand-in (stubs/scale/ScaleStandIn.java) on a fresh virtual serial port made by
# socat: the service's end is /tmp/ttyScale0 (the port of the shipped jpos.xml, or $SCALE_PORT), the
# stand-in serves $SCALE_PORT.scale. Arguments go to the stand-in (its weight unit, 0 to 3).
# Type its state on standard input; it ends at end of input (Ctrl-D), and socat ends with it.
here=$(cd "$(dirname "$0")" && pwd)
port=${SCALE_PORT:-/tmp/ttyScale0}
rm -f "$port" "$port.scale"
socat pty,raw,echo=0,link="$port" pty,raw,echo=0,link="$port.scale" &
socat=$!
trap 'kill $scale $socat 2>/dev/null; wait' EXIT
trap 'exit 1' INT TERM
for _ in $(seq 50); do [ -e "$port" ] && [ -e "$port.scale" ] && break; sleep 0.1; done
java "$here/scale/ScaleStandIn.java" "$port.scale" "$@" <&0 &
scale=$!
wait $scale
