#!/usr/bin/env python3
"""Stand-in for a serial timing device (no timer is connected here).

Opens a pseudo-terminal, links it at a chosen path (default /tmp/dormerix-timer) and plays the
part of one timer, writing the lines of that timer's protocol in the form the program's device
classes (com.dormerix.timer.auto_timing) parse them. Each line is written on its own and
followed by a pause, so every line arrives in a separate read.

Usage:  python3 stubs/serial-timer.py DEVICE [--link PATH] [--gap SECONDS]
DEVICE: farmtek | jacircuits | raceamerica | microgate | tlink | usb

Commands, one per line on stdin (type them, or pipe a script in):
  start            a car trips the start eye
  finish           a car trips the finish eye
  run SECONDS      start, wait SECONDS, finish
  split N          (usb) a car trips split N
  button NAME      (usb) base station button: START, FINISH, RESET_START, RESET_FINISH
  display ID on|off (usb) a display goes online/offline
  ignore           (farmtek) the timer's "ignore time" line
  sleep SECONDS    wait
  raw TEXT         write TEXT as one line as is
  quit
Devices that only send run times (farmtek, jacircuits, raceamerica) time each finish against the
oldest start given here; the others send the start and the finish as separate lines. The stand-in
keeps running after stdin ends, until Ctrl-C.
"""

import argparse
import datetime
import os
import pty
import sys
import threading
import time
import tty

DEVICES = ("farmtek", "jacircuits", "raceamerica", "microgate", "tlink", "usb")
# Sensor ids the usb base station reports for its start and finish eyes; split N is 10 + N.
USB_START_ID, USB_FINISH_ID = 1, 2


class Timer:
    def __init__(self, device, master, gap):
        self.device = device
        self.master = master
        self.gap = gap
        self.lock = threading.Lock()
        self.pending_starts = []   # local start times (s) not yet paired with a finish
        self.last_start_ms = None  # usb: device clock of the last start
        self.clock_offset_ms = 0   # usb: set by the program's TIMESTAMP command
        self.t0 = time.time()      # tlink: its clock counts ms from power-on
        self.bib = 0               # microgate: finish bib counter
        self.seq = 0               # microgate: record counter
        self.displays = ["1"]      # usb: displays attached to the base station
        self.has_display = True

    # --- writing -----------------------------------------------------------------------------
    def write_line(self, data, end=b"\r"):
        if isinstance(data, str):
            data = data.encode("ascii")
        with self.lock:
            os.write(self.master, data + end)
            print("-> %r" % (data + end), flush=True)
            time.sleep(self.gap)

    # --- clocks ------------------------------------------------------------------------------
    def usb_now_ms(self):
        return int(time.time() * 1000) + self.clock_offset_ms

    def tlink_now_ms(self):
        return int((time.time() - self.t0) * 1000)

    # --- trips -------------------------------------------------------------------------------
    def start(self):
        now = time.time()
        d = self.device
        if d == "farmtek":
            self.pending_starts.append(now)
            self.write_line("Start")
        elif d in ("jacircuits", "raceamerica"):
            self.pending_starts.append(now)  # these timers send nothing on a start
        elif d == "microgate":
            self.write_line(self.microgate_record(0, now))
        elif d == "tlink":
            self.write_line("A%d" % self.tlink_now_ms())
        elif d == "usb":
            ms = self.usb_now_ms()
            self.last_start_ms = ms
            self.write_line("Received: %d:START:%d:0.000" % (USB_START_ID, ms), b"\n")

    def finish(self):
        now = time.time()
        d = self.device
        if d in ("farmtek", "jacircuits", "raceamerica"):
            if not self.pending_starts:
                print("   no car started - nothing sent", flush=True)
                return
            elapsed_ms = int((now - self.pending_starts.pop(0)) * 1000)
            if d == "farmtek":
                self.write_line("%d.%03d" % (elapsed_ms // 1000, elapsed_ms % 1000))
            else:
                # marker byte 0x80, then the milliseconds with their digits reversed
                self.write_line(b"\x80" + str(elapsed_ms)[::-1].encode("ascii"))
        elif d == "microgate":
            self.bib += 1
            self.write_line(self.microgate_record(self.bib, now))
        elif d == "tlink":
            self.write_line("B%d" % self.tlink_now_ms())
        elif d == "usb":
            self.usb_trip("FINISH", USB_FINISH_ID)

    def split(self, n):
        self.usb_trip("SPLIT_%d" % n, 10 + n)

    def usb_trip(self, kind, sensor):
        ms = self.usb_now_ms()
        rel = (ms - self.last_start_ms) / 1000.0 if self.last_start_ms else 0.0
        self.write_line("Received: %d:%s:%d:%.3f" % (sensor, kind, ms, rel), b"\n")

    def microgate_record(self, bib, when):
        # 'R', record number, blank to column 23; bib (6), local hhmmss + 4 fraction digits (10),
        # ddMMyyyy (8)
        t = datetime.datetime.fromtimestamp(when)
        self.seq += 1
        head = ("R%05d" % self.seq).ljust(23)
        frac = int(t.microsecond / 100)
        return "%s%06d%s%04d%s" % (head, bib, t.strftime("%H%M%S"), frac, t.strftime("%d%m%Y"))

    # --- commands from the program (usb base station) -----------------------------------------
    def handle_command(self, cmd):
        print("<- %s" % cmd, flush=True)
        if cmd == "GET_VERSION":
            self.write_line("SDBS:VERSION:3" + (":DISPLAY" if self.has_display else ""), b"\n")
        elif cmd == "QUERY_STATUS":
            for disp in self.displays:
                self.write_line("DISP_ONLINE:" + disp, b"\n")
        elif cmd.startswith("TIMESTAMP:"):
            self.clock_offset_ms = int(cmd[len("TIMESTAMP:"):]) - int(time.time() * 1000)
        elif cmd.startswith("DIS:"):
            _, disp, shown = cmd.split(":", 2)
            if disp in self.displays:
                print("   display %s shows %s" % (disp, shown), flush=True)
                self.write_line("DISP_ACK:" + disp, b"\n")
            else:
                self.write_line("DISP_TIMEOUT:" + disp, b"\n")
        elif cmd.startswith("SNAPSHOT:"):
            _, on_course, last = cmd.split(":", 2)
            print("   base station display: %s on course, last %s" % (on_course, last or "-"), flush=True)
        elif cmd.startswith("SET_SIGN_DELAY:"):
            print("   sign delay %s s" % cmd[len("SET_SIGN_DELAY:"):], flush=True)


def read_commands(timer):
    """usb: the program writes newline-terminated commands to the base station."""
    buf = b""
    while True:
        try:
            data = os.read(timer.master, 1024)
        except OSError:
            time.sleep(0.2)  # nobody has the terminal open yet
            continue
        buf += data
        while b"\n" in buf:
            line, buf = buf.split(b"\n", 1)
            line = line.strip().decode("ascii", "replace")
            if line:
                timer.handle_command(line)


def main():
    ap = argparse.ArgumentParser(description="Serial timer stand-in on a pseudo-terminal.")
    ap.add_argument("device", choices=DEVICES)
    ap.add_argument("--link", default="/tmp/dormerix-timer", help="path linked to the terminal")
    ap.add_argument("--gap", type=float, default=0.3, help="pause after each line, seconds")
    args = ap.parse_args()

    master, slave = pty.openpty()
    tty.setraw(slave)
    slave_path = os.ttyname(slave)
    if os.path.lexists(args.link):
        os.remove(args.link)
    os.symlink(slave_path, args.link)
    print("%s timer on %s (linked at %s)" % (args.device, slave_path, args.link), flush=True)

    timer = Timer(args.device, master, args.gap)
    if args.device == "usb":
        threading.Thread(target=read_commands, args=(timer,), daemon=True).start()
    try:
        for line in sys.stdin:
            words = line.split()
            if not words:
                continue
            cmd, rest = words[0], words[1:]
            try:
                if cmd == "start":
                    timer.start()
                elif cmd == "finish":
                    timer.finish()
                elif cmd == "run":
                    timer.start()
                    time.sleep(float(rest[0]))
                    timer.finish()
                elif cmd == "split":
                    timer.split(int(rest[0]))
                elif cmd == "button":
                    timer.write_line("BTN:" + rest[0].upper(), b"\n")
                elif cmd == "display":
                    disp, state = rest[0], rest[1]
                    if state == "on" and disp not in timer.displays:
                        timer.displays.append(disp)
                    elif state == "off" and disp in timer.displays:
                        timer.displays.remove(disp)
                    timer.write_line(("DISP_ONLINE:" if state == "on" else "DISP_OFFLINE:") + disp, b"\n")
                elif cmd == "ignore":
                    timer.write_line("^ IGNORE TIME ^")
                elif cmd == "sleep":
                    time.sleep(float(rest[0]))
                elif cmd == "raw":
                    timer.write_line(line.split(None, 1)[1].rstrip("\r\n"),
                                     b"\n" if args.device == "usb" else b"\r")
                elif cmd == "quit":
                    return
                else:
                    print("   unknown command: " + cmd, flush=True)
            except (IndexError, ValueError) as e:
                print("   bad command %r: %s" % (line.strip(), e), flush=True)
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass
    finally:
        if os.path.islink(args.link):
            os.remove(args.link)


if __name__ == "__main__":
    main()
