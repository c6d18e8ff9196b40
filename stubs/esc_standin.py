#!/usr/bin/env python3
"""ESC stand-in: a plain replacement for the motor speed controller, a device that is not
rebuilt here. It opens a pseudo-terminal, links it under /dev where the serial port list finds
it (root), and answers the sketch's serial protocol from settings it keeps in memory.

    python3 stubs/esc_standin.py [--link /dev/ttyUSB9] [--version 11]
"""
import argparse
import math
import os
import select
import signal
import sys
import tty

# the 30 setting bytes in READ_CONFIG's order, two-byte fields high byte first
SETTINGS = [4, 26,     # min command 1050
            7, 158,    # max command 1950
            4, 126,    # start at 1150
            0, 20,     # soft start
            0, 100,    # brake force
            1, 0, 0, 1, 3, 1,  # CCW, freewheeling off, PWM input, 1 kHz, 16 kHz, 7 deg
            60,        # slow to %
            0, 105,    # slow at 10.5 V
            0, 96,     # cutoff 9.6 V
            12, 42, 0, 1,      # poles, I2C address, calibration off, closed loop on
            0, 45,     # P 4.5
            0, 20,     # I 2.0
            0]         # not reversible


def word(v):
    return [v & 0xFF, (v >> 8) & 0xFF]


def live_frame(n, s):
    # the throttle swings between the stored min and max command; the rest follows it
    low, high = (s[0] << 8) + s[1], (s[2] << 8) + s[3]
    throttle = low + int((high - low) * (1 - math.cos(n / 10.0)) / 2)
    pwm = (throttle - low) * 2000 // max(high - low, 1)
    rpm = 1000 + pwm * 9 if pwm > 0 else 0
    # the count the sketch turns back into rpm with the pole count
    count = min(65535, int(9.6e8 / (rpm * 3 * max(s[21], 2)))) if rpm else 0
    volt, curr, temp = 126 - pwm // 200, pwm // 10, 25 + pwm // 100
    print(f"A -> pwm {pwm} rpm {rpm} count {count} volt {volt} curr {curr} throttle {throttle} temp {temp}", flush=True)
    return (word(pwm) + word(count) + word(volt) + word(curr) + word(throttle * 2)
            + word(n & 0x7FFF) + word(0) + [temp])


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--link", default="/dev/ttyUSB9")
    ap.add_argument("--version", type=int, default=11)
    args = ap.parse_args()
    master, slave = os.openpty()
    tty.setraw(slave)  # kept open, so the master reads on after the sketch closes the port
    if os.path.islink(args.link):
        os.unlink(args.link)
    os.symlink(os.ttyname(slave), args.link)
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    print(f"ESC stand-in on {args.link} ({os.ttyname(slave)}), firmware {args.version}", flush=True)
    settings, pending, frames = list(SETTINGS), b"", 0
    try:
        while True:
            select.select([master], [], [])
            pending += os.read(master, 1024)
            while pending:
                cmd = pending[:1]
                if cmd == b"C":
                    if pending.count(b";") < 30:
                        break
                    values = pending[1:].split(b";")[:30]
                    pending = pending[1 + sum(len(v) + 1 for v in values):]
                    settings = [int(v) & 0xFF for v in values]
                    print(f"C -> stored {settings}", flush=True)
                    continue
                pending = pending[1:]
                if cmd == b"I":
                    print(f"I -> firmware {args.version}", flush=True)
                    os.write(master, bytes([ord("I"), 1, args.version, 0]))
                elif cmd == b"B":
                    print(f"B -> {settings}", flush=True)
                    os.write(master, b"B" + bytes(settings))
                elif cmd == b"A":
                    frames += 1
                    os.write(master, b"A" + bytes(live_frame(frames, settings)))
    finally:
        os.unlink(args.link)


if __name__ == "__main__":
    main()
