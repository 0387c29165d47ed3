#!/usr/bin/env python3
"""Builds the app's assets (src/main/assets) from the plain descriptions in this folder.

packs.txt names the packs and their files; each file comes from a data description (*.txt in the
binary notation below), from shaders.txt, or is made here (placeholder images, silent sounds).
Output: the pack index "index" (read by mojo.Platform.init and mojo.Assets.load) and one asset per
pack, named as the pack (read whole by mojo.Assets.mapPack).

Binary notation of the data descriptions (big-endian, as mojo.ByteReader reads):
  u8 s8 u16 s16 i32 f32 fx VALUES   one byte / short / int / float / 16.16 fixed int each
  count N                           readCount's 15-bit (or 3-byte) count
  ascii utf "TEXT" ...              ushort byte length + bytes (Latin-1 / UTF-8)
  shorts ints fxs floats bytes V ;  an array: count + values, up to ';'
  bits N VALUE                      N bits on the separate LSB-first bit stream (readBits)
  flag VALUE                        one bit on the bit stream (readBit)
  bitarray                          the whole bit stream of this file as readIntArray reads it
  skip N                            N zero bytes
  ref NAME                          s16: pool index of the object named NAME (numbers after it: s16)
  include FILE [NAME=N ...]         the notation of another file, in place; =EXPR there may use
                                    the NAMEs (N: a number or a pool object's name)
  repeat N [VAR] ... end            the words between, N times; a number written =EXPR is worked
                                    out with the repeat variables (e.g. =i*4+1)
In pool files (pool.txt) each record starts with: object TYPE [at INDEX] [name NAME]; the file gets
the pool header (object count, type ids, bit stream) in front. Indices not given are filled with
'filler' objects (filler TYPE, read with an empty record).
Usage: python3 make_assets.py  (from anywhere)
"""
import os
import re
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'assets')


def fail(msg):
    sys.exit('make_assets: ' + msg)


# ---------------------------------------------------------------- binary writer

class Bin:
    def __init__(self):
        self.parts = []        # bytes, or the marker BITARRAY
        self.buf = bytearray()
        self.bits = []         # (count, value)

    def raw(self, b):
        self.buf += b

    def mark_bitarray(self):
        self.parts.append(bytes(self.buf))
        self.parts.append(None)
        self.buf = bytearray()

    def bitwords(self):
        words, pos = [], 0
        for n, v in self.bits:
            for i in range(n):
                if pos >> 5 >= len(words):
                    words.append(0)
                if v >> i & 1:
                    words[pos >> 5] |= 1 << (pos & 31)
                pos += 1
        return [w - (1 << 32) if w & 0x80000000 else w for w in words]

    def value(self):
        out = bytearray()
        for p in self.parts + [bytes(self.buf)]:
            if p is None:
                words = self.bitwords()
                out += count_bytes(len(words)) + b''.join(struct.pack('>i', w) for w in words)
            else:
                out += p
        return bytes(out)


def count_bytes(n):
    if n < 0x8000:
        return struct.pack('>H', n)
    if n >= 1 << 23:
        fail('count too large: %d' % n)
    return struct.pack('>HB', 0x8000 | n & 0x7fff, n >> 15)


def string_bytes(s, enc):
    b = s.encode(enc)
    return struct.pack('>H', len(b)) + b


# ---------------------------------------------------------------- the notation

TOKEN = re.compile(r'"((?:[^"\\]|\\.)*)"|(\S+)')


def tokens(path):
    with open(path, encoding='utf-8') as f:
        for lineno, line in enumerate(f, 1):
            for m in TOKEN.finditer(line):
                if m.group(2) is not None and m.group(2).startswith('#'):
                    break
                if m.group(1) is not None:
                    yield ('str', bytes(m.group(1), 'utf-8').decode('unicode_escape')
                           if '\\' in m.group(1) else m.group(1), path, lineno)
                else:
                    yield ('word', m.group(2), path, lineno)


def expand(toks, env=None):
    """Unrolls repeat ... end and works out =EXPR numbers."""
    env = env or {}
    out, i = [], 0
    while i < len(toks):
        kind, text, p, line = toks[i]
        if kind == 'word' and text == 'repeat':
            n = number(subst(toks[i + 1], env))
            var = None
            j = i + 2
            if j < len(toks) and toks[j][0] == 'word' and re.match(r'[a-z]\w*$', toks[j][1]) \
                    and toks[j][1] not in KEYWORDS:
                var = toks[j][1]
                j += 1
            depth, k = 1, j
            while depth:
                if k >= len(toks):
                    fail('%s:%d: repeat without end' % (p, line))
                if toks[k][1] == 'repeat' and toks[k][0] == 'word':
                    depth += 1
                elif toks[k][1] == 'end' and toks[k][0] == 'word':
                    depth -= 1
                k += 1
            body = toks[j:k - 1]
            for v in range(n):
                out += expand(body, dict(env, **({var: v} if var else {})))
            i = k
            continue
        out.append(subst(toks[i], env))
        i += 1
    return out


def subst(tok, env):
    kind, text, p, line = tok
    if kind == 'word' and text.startswith('=') and len(text) > 1:
        try:
            return ('word', str(int(eval(text[1:], {'__builtins__': {}}, env))), p, line)
        except Exception as e:
            fail('%s:%d: cannot work out %s (%s)' % (p, line, text, e))
    return tok


def number(tok):
    kind, text, path, line = tok
    try:
        if kind == 'word':
            return int(text, 0)
    except ValueError:
        pass
    fail('%s:%d: number expected, got %r' % (path, line, text))


SCALARS = {'u8': '>B', 's8': '>b', 'u16': '>H', 's16': '>h', 'i32': '>i', 'f32': '>f', 'fx': '>i'}
ARRAYS = {'shorts': '>h', 'ints': '>i', 'fxs': '>i', 'floats': '>f', 'bytes': '>b'}


KEYWORDS = {'u8', 's8', 'u16', 's16', 'i32', 'f32', 'fx', 'count', 'ascii', 'utf', 'shorts', 'ints', 'fxs',
            'floats', 'bytes', 'bits', 'flag', 'bitarray', 'skip', 'ref', 'include', 'object', 'filler', 'end', 'repeat'}


class Notation:
    """Writes a description in the notation into a Bin; pool files also collect objects."""

    def __init__(self, names=None):
        self.names = names
        self.objects = []       # (index or None, type, name, Bin) for pool files

    def run(self, path, out, pool=False, env=None):
        toks = expand(list(tokens(path)), env)
        i, mode, cur = 0, None, out
        while i < len(toks):
            kind, text, p, line = toks[i]
            i += 1
            if kind == 'word' and text in SCALARS:
                mode = text
                continue
            if kind == 'word' and text in ARRAYS:
                values = []
                while toks[i][1] != ';':
                    values.append(toks[i])
                    i += 1
                i += 1
                fmt = ARRAYS[text]
                cur.raw(count_bytes(len(values)))
                for v in values:
                    cur.raw(struct.pack(fmt, fixed(v) if text == 'fxs' else
                                        float(v[1]) if text == 'floats' else number(v)))
                mode = None
                continue
            if kind == 'str':
                if mode not in ('ascii', 'utf'):
                    fail('%s:%d: string outside ascii/utf' % (p, line))
                cur.raw(string_bytes(text, 'latin-1' if mode == 'ascii' else 'utf-8'))
                continue
            if text in ('ascii', 'utf'):
                mode = text
            elif text == 'count':
                cur.raw(count_bytes(number(toks[i]))); i += 1; mode = None
            elif text == 'bits':
                cur.bits.append((number(toks[i]), number(toks[i + 1]))); i += 2; mode = None
            elif text == 'flag':
                cur.bits.append((1, number(toks[i]))); i += 1; mode = None
            elif text == 'bitarray':
                cur.mark_bitarray(); mode = None
            elif text == 'skip':
                cur.raw(bytes(number(toks[i]))); i += 1; mode = None
            elif text == 'ref':
                cur.raw(struct.pack('>h', self.ref(toks[i]))); i += 1; mode = 's16'
            elif text == 'include':
                fname, i = toks[i][1], i + 1
                env = {}
                while i < len(toks) and re.match(r'[A-Za-z]\w*=-?\w+$', toks[i][1]):
                    k, v = toks[i][1].split('=')
                    # a number, or the name of a pool object (its index)
                    env[k] = int(v) if re.match(r'-?\d+$', v) else self.ref(toks[i][:1] + (v,) + toks[i][2:])
                    i += 1
                self.run(os.path.join(os.path.dirname(path), fname), cur, pool, env); mode = None
            elif pool and text == 'object':
                otype, at, name = number(toks[i]), None, None
                i += 1
                while i < len(toks) and toks[i][1] in ('at', 'name'):
                    if toks[i][1] == 'at':
                        at = number(toks[i + 1])
                    else:
                        name = toks[i + 1][1]
                    i += 2
                # each record keeps its own bytes and bits; they are joined in pool order
                cur = Bin()
                self.objects.append([at, otype, name, cur])
                mode = None
            elif pool and text == 'filler':
                self.filler = number(toks[i]); i += 1; mode = None
            elif mode in SCALARS:
                v = fixed((kind, text, p, line)) if mode == 'fx' else \
                    float(text) if mode == 'f32' else number((kind, text, p, line))
                if mode == 'i32' and 0x80000000 <= v <= 0xFFFFFFFF:
                    v -= 1 << 32      # colours written as 0xAARRGGBB
                cur.raw(struct.pack(SCALARS[mode], v))
            else:
                fail('%s:%d: unknown word %r' % (p, line, text))

    def ref(self, tok):
        if self.names is None:
            return 0      # first pass: only the places are taken
        if tok[1] not in self.names:
            fail('%s:%d: unknown object name %r' % (tok[2], tok[3], tok[1]))
        return self.names[tok[1]]


def fixed(tok):
    try:
        return int(round(float(tok[1]) * 65536))
    except ValueError:
        fail('%s:%d: number expected, got %r' % (tok[2], tok[3], tok[1]))


def build_data(path):
    out = Bin()
    Notation({}).run(path, out)
    return out.value()


def build_pool(path):
    # First pass places the objects and their names; the second writes them with the references.
    first = Notation(None)
    first.filler = None
    first.run(path, Bin(), pool=True)
    slots, names = place(first.objects)
    for idx, obj in enumerate(slots):
        if obj is not None and obj[2]:
            names[obj[2]] = idx
    second = Notation(names)
    second.filler = None
    bits = Bin()
    second.run(path, bits, pool=True)
    slots, _ = place(second.objects)
    filler = second.filler
    out = Bin()
    out.raw(struct.pack('>H', len(slots)))
    for obj in slots:
        if obj is None and filler is None:
            fail('pool has gaps and no filler type')
        out.raw(struct.pack('>h', filler if obj is None else obj[1]))
    for obj in slots:
        if obj is not None:
            out.bits += obj[3].bits
    out.mark_bitarray()
    for obj in slots:
        if obj is not None:
            out.raw(obj[3].value())
    return out.value(), names


def place(objects):
    fixed_at = {o[0]: o for o in objects if o[0] is not None}
    size = max([o[0] + 1 for o in objects if o[0] is not None] + [0])
    free = [o for o in objects if o[0] is None]
    slots = [fixed_at.get(i) for i in range(size)]
    for o in free:
        slots.append(o)
    return slots, {}


# ---------------------------------------------------------------- string table

def build_strings(path):
    entries = {}
    for kind, text, p, line in tokens(path):
        if kind == 'word':
            if not re.match(r'\d+:$', text):
                fail('%s:%d: expected ID:' % (p, line))
            cur = entries.setdefault(int(text[:-1]), [])
        else:
            cur.append(text)
    count = max(entries) + 1
    table = [entries.get(i) or [''] for i in range(count)]
    out = bytearray(struct.pack('>h', count))
    for strings in table:
        out.append(len(strings))
    for strings in table:
        for t in strings:
            out += string_bytes(t, 'latin-1')
    return bytes(out)


# ---------------------------------------------------------------- shaders

def build_shaders(path):
    sources, programs = [], []
    src_index = {}

    def source(fname, defines):
        key = (fname, tuple(defines))
        if key not in src_index:
            with open(os.path.join(HERE, 'shaders', fname), encoding='utf-8') as f:
                text = ''.join('#define %s\n' % d for d in defines) + f.read()
            src_index[key] = len(sources)
            sources.append(text.encode('ascii'))
        return src_index[key]

    with open(path, encoding='utf-8') as f:
        for line in f:
            w = line.split('#')[0].split()
            if not w:
                continue
            if w[0] == 'program':
                programs.append([w[1], source(w[2], w[4:]), source(w[3], w[4:]), [], []])
            elif w[0] in ('attribute', 'uniform'):
                programs[-1][3 if w[0] == 'attribute' else 4].append((w[1], int(w[2])))
            else:
                fail('%s: unknown line %r' % (path, line))
    out = bytearray(count_bytes(len(sources)))
    for s in sources:
        out += struct.pack('>H', len(s)) + s
    if sum(len(s) for s in sources) >= 65536:
        fail('shader sources too long')
    out += struct.pack('>h', len(programs))
    # Toolkit steps over a table of one short per program plus one more short
    out += bytes(len(programs) * 2 + 2)
    for name, vs, fs, attrs, unis in programs:
        out += string_bytes(name, 'ascii') + struct.pack('>hh', vs, fs)
        for table in (attrs, unis):
            out += struct.pack('>h', len(table))
            for n, slot in table:
                out += string_bytes(n, 'ascii') + struct.pack('>bb', 0, slot)
    return bytes(out)


# ---------------------------------------------------------------- placeholder images and sounds

# A 5x7 pixel font for the words on placeholder buttons: 7 rows of 5 bits per character.
FONT = {
    'A': '0E 11 11 1F 11 11 11', 'B': '1E 11 11 1E 11 11 1E', 'C': '0E 11 10 10 10 11 0E',
    'D': '1E 11 11 11 11 11 1E', 'E': '1F 10 10 1E 10 10 1F', 'F': '1F 10 10 1E 10 10 10',
    'G': '0E 11 10 17 11 11 0F', 'H': '11 11 11 1F 11 11 11', 'I': '0E 04 04 04 04 04 0E',
    'J': '07 02 02 02 02 12 0C', 'K': '11 12 14 18 14 12 11', 'L': '10 10 10 10 10 10 1F',
    'M': '11 1B 15 15 11 11 11', 'N': '11 11 19 15 13 11 11', 'O': '0E 11 11 11 11 11 0E',
    'P': '1E 11 11 1E 10 10 10', 'Q': '0E 11 11 11 15 12 0D', 'R': '1E 11 11 1E 14 12 11',
    'S': '0F 10 10 0E 01 01 1E', 'T': '1F 04 04 04 04 04 04', 'U': '11 11 11 11 11 11 0E',
    'V': '11 11 11 11 11 0A 04', 'W': '11 11 11 15 15 15 0A', 'X': '11 11 0A 04 0A 11 11',
    'Y': '11 11 0A 04 04 04 04', 'Z': '1F 01 02 04 08 10 1F', '+': '00 04 04 1F 04 04 00',
    '-': '00 00 00 1F 00 00 00', ' ': '00 00 00 00 00 00 00',
}


def draw_word(pixels, width, x0, y0, w, h, word):
    """Writes word centred in the box (x0, y0, w, h) of an RGBA pixel bytearray, in black or white
    whichever reads better on the box's colour."""
    scale = max(1, min((w - 4) // max(1, len(word) * 6 - 1), (h - 4) // 7))
    tw, th = (len(word) * 6 - 1) * scale, 7 * scale
    cx, cy = x0 + (w - tw) // 2, y0 + (h - th) // 2
    at = ((y0 + h // 2) * width + x0 + 1) * 4
    r, g, b = pixels[at], pixels[at + 1], pixels[at + 2]
    ink = bytes((0, 0, 0, 255)) if r * 299 + g * 587 + b * 114 > 140000 else bytes((255, 255, 255, 255))
    for n, ch in enumerate(word):
        rows = [int(v, 16) for v in FONT[ch].split()]
        for ry, bits in enumerate(rows):
            for rx in range(5):
                if bits >> (4 - rx) & 1:
                    for dy in range(scale):
                        for dx in range(scale):
                            px = cx + (n * 6 + rx) * scale + dx
                            py = cy + ry * scale + dy
                            pixels[(py * width + px) * 4:(py * width + px) * 4 + 4] = ink


def png(width, height, shape, argb, word=None):
    a, r, g, b = argb >> 24 & 255, argb >> 16 & 255, argb >> 8 & 255, argb & 255
    rows = bytearray()
    for y in range(height):
        for x in range(width):
            inside = True
            if shape == 'circle':
                dx, dy = (x + 0.5) / width - 0.5, (y + 0.5) / height - 0.5
                inside = dx * dx + dy * dy <= 0.25
            elif shape == 'frame':
                edge = max(1, min(width, height) // 8)
                inside = x < edge or y < edge or x >= width - edge or y >= height - edge
            rows += bytes((r, g, b, a)) if inside else bytes(4)
    if word:
        draw_word(rows, width, 0, 0, width, height, word)
    return png_bytes(width, height, rows_of(rows, width))


def png_grid(width, height, cw, ch, words=None):
    """An atlas page: cell n (row by row) is a solid rectangle in its own colour, 1 pixel apart;
    words maps a cell to the word written on it."""
    import colorsys
    cols = width // cw
    pixels = bytearray()
    for y in range(height):
        for x in range(width):
            n = y // ch * cols + x // cw
            if x % cw == cw - 1 or y % ch == ch - 1:
                pixels += bytes(4)
                continue
            r, g, b = colorsys.hsv_to_rgb(n * 0.618034 % 1.0, 0.65, 0.95 - 0.3 * (n % 3) / 2)
            pixels += bytes((int(r * 255), int(g * 255), int(b * 255), 255))
    for n, word in (words or {}).items():
        draw_word(pixels, width, n % cols * cw, n // cols * ch, cw - 1, ch - 1, word)
    return png_bytes(width, height, rows_of(pixels, width))


def rows_of(pixels, width):
    out = bytearray()
    for y in range(len(pixels) // (width * 4)):
        out.append(0)
        out += pixels[y * width * 4:(y + 1) * width * 4]
    return out


def png_bytes(width, height, rows):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(rows), 9)) + chunk(b'IEND', b''))


def silent_wav(frames=1102, rate=22050):
    data = bytes(frames * 2)
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate * 2, 2, 16)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data)


# ---------------------------------------------------------------- packs and the index

KIND = {'data': 0, 'image': 1, 'sound': 2}


def build():
    packs = []      # [name, export, {file index: (folder, basename, suffix, kind, bytes, extra)}]
    pool_names = {}
    with open(os.path.join(HERE, 'packs.txt'), encoding='utf-8') as f:
        lines = [(n, l.split('#')[0].split()) for n, l in enumerate(f, 1)]
    for lineno, w in lines:
        if not w:
            continue
        where = 'packs.txt:%d' % lineno
        if w[0] == 'pack':
            packs.append([w[1], 'noexport' not in w[2:], {}])
            continue
        if not packs:
            fail(where + ': file before any pack')
        base = len(packs) << 10
        ids = [int(x) for x in w[0].split('-')]
        first, last = ids[0], ids[-1]
        if not base <= first <= last < base + 1024:
            fail(where + ': id %s outside pack %d' % (w[0], len(packs) - 1))
        path, suffix, how = w[1], w[2], w[3]
        for fid in range(first, last + 1):
            name = path % fid if '%' in path else path
            folder, basename = name.rsplit('/', 1)
            extra = (0, 0)
            if how == 'bin':
                data = build_data(os.path.join(HERE, w[4]))
            elif how == 'pool':
                data, pool_names = build_pool(os.path.join(HERE, w[4]))
            elif how == 'strings':
                data = build_strings(os.path.join(HERE, w[4]))
            elif how == 'shaders':
                data = build_shaders(os.path.join(HERE, w[4]))
            elif how == 'image':
                wd, ht = (int(x) for x in w[4].split('x'))
                # words: CELL=WORD on a grid page, or one WORD (_ for a space) on a shape
                words = [x.replace('_', ' ') for x in w[7:]]
                data = png(wd, ht, w[5], int(w[6], 16), ' '.join(words)) if w[5] != 'grid' else \
                    png_grid(wd, ht, *(int(x) for x in w[6].split('x')),
                             {int(k): v for k, v in (x.split('=') for x in words)})
                extra = (wd, ht)
            elif how == 'sound':
                data = silent_wav()
            else:
                fail(where + ': unknown source ' + how)
            kind = 'image' if how == 'image' else 'sound' if how == 'sound' else 'data'
            packs[-1][2][fid - base] = (folder, basename, suffix, kind, data, extra)

    index, bits = Bin(), Bin()
    for name, export, files in packs:
        count = max(files) + 1 if files else 0
        blob, offsets, entries = bytearray(), {}, []
        for i in range(count):
            folder, basename, suffix, kind, data, extra = files.get(i, ('pad', 'f%d' % i, 'bin', 'data', b'', (0, 0)))
            if data not in offsets:
                offsets[data] = len(blob)
                blob += data
            entries.append((folder, basename, suffix, kind, offsets[data], len(data), extra))
        index.raw(string_bytes(name, 'ascii') + struct.pack('>hb', count, 1 if export else 0))
        groups = []
        for e in entries:
            if groups and groups[-1][0] == e[0]:
                groups[-1][1].append(e)
            else:
                groups.append((e[0], [e]))
        index.raw(struct.pack('>h', len(groups)))
        last_suffix = None
        for folder, group in groups:
            index.raw(string_bytes(folder, 'ascii') + struct.pack('>h', len(group)))
            for fol, basename, suffix, kind, off, length, extra in group:
                own = suffix != last_suffix
                last_suffix = suffix
                index.raw(string_bytes(basename, 'ascii'))
                index.bits.append((3, (1 if own else 0) | KIND[kind] << 1))
                if own:
                    index.raw(string_bytes(suffix, 'ascii'))
                index.raw(struct.pack('>ii', off, length))
                if kind == 'image':
                    index.raw(struct.pack('>hhb', extra[0], extra[1], 4))
                elif kind == 'sound':
                    # encoding and channels, then an int the reader drops, then layerCount
                    index.raw(struct.pack('>bbii', 2, 1, 0, 1))
        write(name, bytes(blob))
    words = index.bitwords()
    head = struct.pack('>hH', len(packs), len(words)) + b''.join(struct.pack('>i', w) for w in words)
    write('index', head + index.value())
    return pool_names


def write(name, data):
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


if __name__ == '__main__':
    build()
