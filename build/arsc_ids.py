#!/usr/bin/env python3
"""Moves the resource types of an aapt-built package down by one type id.

Debian's aapt keeps type id 1 for attr even when a package has no attrs, while R.java's ids start
the package's types at 1 (mipmap 0x7f01, string 0x7f02, xml 0x7f03). res/values/public.xml pins
each type one id higher; this script drops the empty attr type and renumbers the rest, inside the
resources.arsc of the given package file.
"""
import struct
import sys
import zipfile


def drop_first_string(pool):
    kind, head, size, count, styles, flags, start, style_start = struct.unpack_from('<HHIIIIII', pool)
    offsets = struct.unpack_from('<%dI' % count, pool, head)
    data = pool[start:size if style_start == 0 else style_start]
    ends = list(offsets[1:]) + [len(data)]
    strings = [data[offsets[i]:ends[i]] for i in range(1, count)]
    body, new_offsets = b'', []
    for s in strings:
        new_offsets.append(len(body))
        body += s
    body += b'\0' * (-len(body) % 4)
    new_start = head + 4 * len(strings)
    out = struct.pack('<HHIIIIII', kind, head, new_start + len(body), len(strings), 0, flags, new_start, 0)
    return out + struct.pack('<%dI' % len(strings), *new_offsets) + body


def shift(table):
    out = bytearray(table)
    pos = struct.unpack_from('<H', table, 2)[0]
    while pos < len(table):
        kind, head, size = struct.unpack_from('<HHI', table, pos)
        if kind == 0x0200:
            pkg = table[pos:pos + size]
            type_off, last_type, key_off = struct.unpack_from('<III', pkg, 268)
            types = pkg[type_off:key_off]
            new_types = drop_first_string(types)
            keys = pkg[key_off:]
            inner = struct.unpack_from('<I', keys, 4)[0]
            rest = bytearray(keys[:inner])
            while inner < len(keys):
                k, h, s = struct.unpack_from('<HHI', keys, inner)
                chunk = bytearray(keys[inner:inner + s])
                inner += s
                if k in (0x0201, 0x0202):
                    if chunk[8] == 1:
                        # the empty attr type goes; attrs of its own would need that id
                        if struct.unpack_from('<I', chunk, 12)[0]:
                            sys.exit('arsc_ids: the package has attrs; its types cannot move')
                        continue
                    chunk[8] -= 1
                rest += chunk
            header = bytearray(pkg[:head])
            delta = len(new_types) - len(types)
            struct.pack_into('<I', header, 4, head + (type_off - head) + len(new_types) + len(rest))
            struct.pack_into('<III', header, 268, type_off, last_type - 1 if last_type else 0, key_off + delta)
            new_pkg = bytes(header) + pkg[head:type_off] + new_types + bytes(rest)
            out = out[:pos] + new_pkg + out[pos + size:]
            struct.pack_into('<I', out, 4, len(out))
            return bytes(out)
        pos += size
    return bytes(out)


def main(path):
    with zipfile.ZipFile(path) as z:
        items = [(i, shift(z.read(i.filename)) if i.filename == 'resources.arsc' else z.read(i.filename))
                 for i in z.infolist()]
    with zipfile.ZipFile(path, 'w') as z:
        for info, data in items:
            z.writestr(info, data)


if __name__ == '__main__':
    main(sys.argv[1])
