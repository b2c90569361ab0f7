#!/usr/bin/env python3
# Stand-in for the serial device, a host that is not here. Run as root:
#   python3 stubs/serial_device.py LINK FRAME...
# opens a pseudo-terminal in raw mode, links its slave at LINK (e.g. /dev/ttyUSB9),
# then writes each FRAME (e.g. 101,20) as {101,20}, one every quarter second, round
# and round, until stopped; on SIGTERM or Ctrl-C it removes LINK. A FRAME that starts
# with { is written as it is, so {101,2 is a frame cut short.
import os, signal, sys, time, tty

link, frames = sys.argv[1], sys.argv[2:]
master, slave = os.openpty()
tty.setraw(slave)
os.symlink(os.ttyname(slave), link)
signal.signal(signal.SIGTERM, lambda *args: sys.exit(0))
try:
    while True:
        for frame in frames:
            os.write(master, (frame if frame.startswith("{") else "{%s}" % frame).encode())
            time.sleep(0.25)
finally:
    os.remove(link)
