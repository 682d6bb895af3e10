#!/usr/bin/env python3
# Writes hello.cap: a small CAP file for the MacroExecution example. Its components have the CAP
# layout (tag, size, info) with package hello, AID F0 00 00 00 01 01, and one applet class
# F0 00 00 00 01 01 01; the class and method bodies are placeholders that no card VM would run.
import struct, sys, zipfile

PACKAGE_AID = bytes.fromhex("F000000001 01")
APPLET_AID = bytes.fromhex("F000000001 0101")
FRAMEWORK_AID = bytes.fromhex("A0000000620101")  # javacard.framework

def component(tag, info):
    return bytes([tag]) + struct.pack(">H", len(info)) + info

def aid(value):
    return bytes([len(value)]) + value

name = b"hello"
header = component(1, bytes.fromhex("DECAFFED") + bytes([1, 2, 0x04]) + bytes([0, 1]) + aid(PACKAGE_AID)
                   + bytes([len(name)]) + name)
imports = component(4, bytes([1]) + bytes([3, 1]) + aid(FRAMEWORK_AID))
applet = component(3, bytes([1]) + aid(APPLET_AID) + struct.pack(">H", 1))
class_ = component(6, struct.pack(">H", 0))
method = component(7, bytes([0]) + bytes([0x7A, 0x00, 0x7A]))
static_field = component(8, struct.pack(">HHHHH", 0, 0, 0, 0, 0))
constant_pool = component(5, struct.pack(">H", 0))
ref_location = component(9, struct.pack(">H", 0) + struct.pack(">H", 0))
descriptor = component(11, bytes([0]))
by_tag = {1: header, 3: applet, 4: imports, 5: constant_pool, 6: class_, 7: method, 8: static_field,
          9: ref_location, 11: descriptor}
# component sizes by tag 1..11 (the directory's own info: 11 * 2 + 6 + 3 = 31), static field sizes,
# import count, applet count, custom count
sizes = [len(by_tag[tag]) - 3 if tag in by_tag else (31 if tag == 2 else 0) for tag in range(1, 12)]
directory_info = b"".join(struct.pack(">H", size) for size in sizes)
directory_info += struct.pack(">HHH", 0, 0, 0) + bytes([1, 1, 0])
directory = component(2, directory_info)

out = sys.argv[1] if len(sys.argv) > 1 else "hello.cap"
with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as cap:
    for file_name, content in (("header", header), ("directory", directory), ("applet", applet),
                               ("import", imports), ("constantpool", constant_pool), ("class", class_),
                               ("method", method), ("staticfield", static_field),
                               ("reflocation", ref_location), ("descriptor", descriptor)):
        cap.writestr("hello/javacard/%s.cap" % file_name, content)
