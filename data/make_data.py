#!/usr/bin/env python3
"""Makes the game data archives in src/main/resources from this folder: run it from anywhere.

An archive "/name.dat" is a 16-bit record count, a 32-bit end offset per record, then the records.
Numbers are big-endian, read as java.io.DataInputStream reads them (readByte 8 bits, readShort 16,
readInt 32); map lengths and counts are 16 bits. The art is a placeholder: flat colours only.
"""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def b(v):
    return struct.pack('>b', v)


def s16(v):
    return struct.pack('>h', v)


def s32(v):
    return struct.pack('>i', v)


def archive(name, records):
    """records: dict number -> bytes"""
    count = max(records) + 1
    body = b''
    ends = []
    start = 2 + 4 * count
    for n in range(count):
        body += records.get(n, b'')
        ends.append(start + len(body))
    with open(os.path.join(OUT, name + '.dat'), 'wb') as f:
        f.write(struct.pack('>H', count) + b''.join(struct.pack('>I', e) for e in ends) + body)


# ------------------------------------------------------------------ sprites
def picture(width, height, palettes, pixels):
    """palettes: list of colour lists (index 0 is transparent); pixels: rows of colour indices"""
    colors = max(len(p) for p in palettes)
    out = s16(width) + s16(height) + bytes([len(palettes), colors])
    for p in palettes:
        for c in p + [0] * (colors - len(p)):
            out += bytes([c >> 16 & 255, c >> 8 & 255, c & 255])
    flat = [i for row in pixels for i in row]
    i = 0
    while i < len(flat):
        run = 1
        while i + run < len(flat) and flat[i + run] == flat[i] and run < 255:
            run += 1
        out += bytes([run, flat[i]])
        i += run
    return out


def definition(frames, animations):
    """frames: (x, y, w, h, ox, oy); animations: lists of (frame, ticks)"""
    out = s16(len(frames))
    for f in frames:
        out += b''.join(s16(v) for v in f)
    out += s16(len(animations))
    for a in animations:
        out += s16(len(a)) + b''.join(s16(f) + s16(t) for f, t in a)
    return out


def canvas(w, h):
    return [[0] * w for _ in range(h)]


def rect(px, x, y, w, h, c):
    for j in range(y, y + h):
        for i in range(x, x + w):
            px[j][i] = c


def strip_sprite(cells, w, h, palettes, animations, offset=(0, 0)):
    """cells: one drawing function per frame, laid out in a row"""
    px = canvas(w * len(cells), h)
    for n, draw in enumerate(cells):
        draw(px, n * w)
    frames = [(n * w, 0, w, h) + offset for n in range(len(cells))]
    return picture(w * len(cells), h, palettes, px), definition(frames, animations)


def figure(facing, step):
    """A member seen from facing (0 down, 1 left, 2 up, 3 right): body, head band, feet."""
    def draw(px, x):
        rect(px, x + 1, 2, 6, 8, 1)
        rect(px, x + 2, 0, 4, 3, 2)
        band = {0: (2, 4, 4, 2), 1: (1, 3, 2, 4), 2: (2, 1, 4, 2), 3: (5, 3, 2, 4)}[facing]
        rect(px, x + band[0], band[1], band[2], band[3], 3)
        rect(px, x + (1 if step == 0 else 4), 10, 3, 1, 3)
    return draw


CLASS_COLORS = [0xd04040, 0x4060d0, 0x40a040, 0xd0a030, 0xa040c0, 0x40b0b0]


def party_sprites():
    records = {}
    for c in range(12):
        body = CLASS_COLORS[c % 6]
        trim = 0xffffff if c < 6 else 0xffd700
        pal = [[0, body, 0xf0c8a0, trim], [0, 0xff4040, 0xff8080, 0xffffff], [0, 0x808080, 0xa0a0a0, 0x404040],
               [0, 0x40ff40, 0x80ff80, 0xffffff], [0, 0xffffff, 0xffffff, 0xffffff]]
        cells = [figure(f, s) for f in range(4) for s in range(2)]
        cells.append(lambda px, x: rect(px, x, 6, 8, 5, 1))            # 8: fallen
        cells.append(lambda px, x: (figure(0, 0)(px, x), rect(px, x, 0, 8, 2, 3)))  # 9: raised
        cells.append(lambda px, x: (figure(0, 0)(px, x), rect(px, x + 1, 5, 6, 2, 2)))  # 10: weak
        walk = [[(2 * f, 1), (2 * f + 1, 1)] for f in range(4)]
        anims = walk + [walk[0]] * 26 + [[(0, 1)], walk[0], [(8, 1)]] + [walk[0]] * 8 + [[(9, 1)], [(10, 1)]]
        big_pic, big_def = strip_sprite(cells, 8, 11, pal, anims)
        records[4 * c], records[4 * c + 1] = big_pic, big_def
        records[4 * c + 2], records[4 * c + 3] = big_pic, big_def
    return records


def vehicle(color, kind):
    """kind 1 canoe, 2 boat, 3 airship: four headings, still and moving"""
    def cell(facing, moving):
        def draw(px, x):
            if kind == 3:
                rect(px, x, 3, 8, 4, 1)
                rect(px, x + 2, 0, 4, 3, 2)
            else:
                rect(px, x, 2 if kind == 2 else 4, 8, 6 if kind == 2 else 4, 1)
                rect(px, x + 3, 0, 2, 3, 2)
            nose = {0: (3, 9, 2, 1), 1: (0, 5, 1, 2), 2: (3, 0, 2, 1), 3: (7, 5, 1, 2)}[facing]
            rect(px, x + nose[0], min(nose[1], 9), nose[2], nose[3], 3 if not moving else 2)
        return draw
    cells = [cell(f, m) for m in range(2) for f in range(4)]
    anims = [[(f, 2), (f + 4, 2)] for f in range(4)] + [[(f + 4, 2), (f, 2)] for f in range(4)]
    if kind == 3:
        anims = [[(f, 2), (f + 4, 2)] for f in range(4)] + [[(0, 1)],
                 [(0, 2), (4, 2), (1, 2), (5, 2), (2, 2), (6, 2)],
                 [(2, 2), (6, 2), (1, 2), (5, 2), (0, 2), (4, 2)],
                 [(0, 2), (4, 2), (0, 2), (4, 2)]]
    return strip_sprite(cells, 8, 10, [[0, color, 0xffffff, 0x202020]], anims, (0, -2))


def triangle(px, x, y, size, direction, c):
    """a flat triangle pointing up, down, left or right in a size x size box"""
    for i in range(size):
        half = i // 2 if direction in ('up', 'left') else (size - 1 - i) // 2
        for j in range(size // 2 - half, size // 2 + half + 1):
            if direction in ('up', 'down'):
                px[y + i][x + j] = c
            else:
                px[y + j][x + i] = c


def icon_sprite():
    """UI icons: 15/16 down and up arrows, 22/23 left and right, 24/25 better and worse (8 x 6, to fit the
    shop's comparison band), 17 to 19 rest pictures"""
    arrows = {15: ('down', 4), 16: ('up', 4), 22: ('left', 4), 23: ('right', 4)}
    cells = []
    for n in range(26):
        if n in (17, 18, 19):
            cells.append(lambda px, x, n=n: rect(px, x, 0, 16, 16, n - 16))
        elif n in (24, 25):
            cells.append(lambda px, x, n=n: [rect(px, x + 4 - ((i + 1) * 4 + 5) // 6, i if n == 24 else 5 - i,
                                                  ((i + 1) * 4 + 5) // 6 * 2, 1, 3 if n == 24 else 2) for i in range(6)])
        elif n in arrows:
            cells.append(lambda px, x, n=n: triangle(px, x + 4, 4, 8, arrows[n][0], arrows[n][1]))
        else:
            cells.append(lambda px, x: rect(px, x + 4, 4, 8, 8, 6))
    pic, _ = strip_sprite(cells, 16, 16, [[0, 0x3050ff, 0xff4030, 0x30c040, 0xffffff, 0xffd700, 0xc0c0c0]], [])
    frames = [(16 * n, 0) + ((8, 6) if n in (24, 25) else (16, 16)) + ((-8, -8) if n in (17, 18, 19) else (0, 0))
              for n in range(26)]
    return pic, definition(frames, [[(n, 1)] for n in range(26)])


def pointer_sprite():
    return strip_sprite([lambda px, x: (rect(px, x, 0, 3, 5, 1), rect(px, x + 3, 1, 1, 3, 1))], 4, 5,
                        [[0, 0xffffff]], [[(0, 1)]])


def ghost_sprite():
    """the ghost of the battle intro and the ending: five frames of it rising (animation 3), four palettes"""
    cells = [lambda px, x, n=n: (rect(px, x + 8 - 2 * n, 16 - 4 * n, 4 * n + 1, 4 * n, 1),
                                 rect(px, x + 6, 16 - 4 * n + 2, 1, 1 if n > 1 else 0, 2),
                                 rect(px, x + 9, 16 - 4 * n + 2, 1, 1 if n > 1 else 0, 2)) for n in range(5)]
    palettes = [[0, c, 0x202020] for c in (0xe0e0ff, 0xffd0d0, 0xd0ffd0, 0xffffc0)]
    anims = [[(4, 1)]] * 3 + [[(n, 1) for n in range(5)]]
    return strip_sprite(cells, 17, 17, palettes, anims, (-4, -12))


def credits_picture():
    """a sunrise over hills, 160 x 150, in light colours for the black credits text: morning and evening"""
    px = canvas(160, 150)
    rect(px, 0, 0, 160, 100, 1)
    rect(px, 60, 70, 40, 40, 2)
    rect(px, 0, 100, 160, 50, 3)
    rect(px, 20, 92, 50, 10, 3)
    return (picture(160, 150, [[0, 0xc8e0ff, 0xfff4a0, 0xb8e8a8], [0, 0xffd8b0, 0xfff0c0, 0xd8e8a0]], px),
            definition([(0, 0, 160, 150, 0, 0)], [[(0, 1)]]))


def c_archive():
    r = {}
    r[2], r[3] = icon_sprite()
    r[4], r[5] = effect_sprite()
    r[8], r[9] = ghost_sprite()
    r[10], r[11] = credits_picture()
    r[16], r[17] = pointer_sprite()
    r[22], r[23] = vehicle(0x9a6a30, 1)
    r[24], r[25] = vehicle(0x8b4513, 2)
    r[26], r[27] = vehicle(0xc0c0d0, 3)
    return r


# ------------------------------------------------------------------ tiles
WORLD_TILES = {}
for t in range(112):
    if t <= 4 or 10 <= t <= 14:
        WORLD_TILES[t] = 0x3fa93f if t != 1 else 0x48b048
    elif 5 <= t <= 9:
        WORLD_TILES[t] = 0x9a6a30
    elif 15 <= t <= 23:
        WORLD_TILES[t] = 0x206e30
    elif 24 <= t <= 28:
        WORLD_TILES[t] = 0x8fa860
    elif 29 <= t <= 33:
        WORLD_TILES[t] = 0xe8c870
    elif t in (34, 35):
        WORLD_TILES[t] = 0xf0f0f0
    elif t == 36:
        WORLD_TILES[t] = 0x303030
    elif t == 38:
        WORLD_TILES[t] = 0xb08040
    elif 37 <= t <= 54:
        WORLD_TILES[t] = 0xd0d0d0
    elif 55 <= t <= 60:
        WORLD_TILES[t] = 0x42c7ff
    elif 61 <= t <= 65:
        WORLD_TILES[t] = 0x2050c0
    elif 66 <= t <= 74:
        WORLD_TILES[t] = 0x8a5a2a
    else:
        WORLD_TILES[t] = 0xf0f0f0


def tile_sheet(colors):
    """128 x 56: sixteen 8 x 8 tiles a row, tile t a flat colour"""
    palette = [0]
    index = {}
    px = canvas(128, 56)
    for t in range(112):
        c = colors.get(t, 0)
        if c not in index:
            index[c] = len(palette)
            palette.append(c)
        rect(px, t % 16 * 8, t // 16 * 8, 8, 8, index[c])
    return picture(128, 56, [palette], px), definition([(0, 0, 128, 56, 0, 0)], [[(0, 1)]])


# ------------------------------------------------------------------ maps
W = H = 64
START = (20, 20)


def world():
    """The world map, 64 x 64, wrapping both ways: ocean, a continent over the left and top edges,
    an island to the east."""
    def torus(x, y, cx, cy, rx, ry):
        dx = min(abs(x - cx), W - abs(x - cx)) / rx
        dy = min(abs(y - cy), H - abs(y - cy)) / ry
        return dx * dx + dy * dy
    m = [[61] * H for _ in range(W)]
    for x in range(W):
        for y in range(H):
            if torus(x, y, 10, 22, 18, 14) <= 1 or torus(x, y, 8, 4, 9, 9) <= 1:
                m[x][y] = 0
            elif torus(x, y, 44, 40, 12, 10) <= 1:
                m[x][y] = 0
            if m[x][y] == 0 and (x * 7 + y * 13) % 5 == 0:
                m[x][y] = 10
            if torus(x, y, 2, 28, 5, 4) <= 1:
                m[x][y] = 15
            if torus(x, y, 14, 30, 3, 2) <= 1:
                m[x][y] = 24
            if torus(x, y, 47, 44, 5, 3) <= 1:
                m[x][y] = 29
    for x in range(W):
        for y in range(H):
            if torus(x, y, 6, 12, 4, 2) <= 1 or (y == 15 and 19 <= x <= 23):
                m[x][y] = 66 + (x + y) % 3
    for y in range(34, 40):
        m[40][y] = 67
    for y in range(23, 36):
        m[17][y] = 55
    m[17][27] = 38
    m[27][23] = 5
    m[12][18] = 34
    m[4][32] = 36
    return m


def home_record(m, exits, scripts):
    out = b''.join(s16(0) for _ in range(5)) + s32(W)
    for x in range(W):
        col = m[x]
        out += s32(H)
        y = 0
        while y < H:
            run = 1
            while y + run < H and col[y + run] == col[y] and run < 127:
                run += 1
            out += s16(0x80 | col[y]) + s16(run) if run > 1 else s16(col[y])
            y += run
    out += s16(len(exits)) + b''.join(s16(x) + s16(y) + s16(s) for x, y, s in exits)
    out += s16(0) + s32(len(scripts))
    for s in scripts:
        out += s32(len(s)) + bytes(s)
    return out


def byte_table(scripts):
    return s16(len(scripts)) + b''.join(s16(len(s)) + bytes(s) for s in scripts)


class Script:
    """Assembles script bytes: op(...) appends an op with its operand bytes, label() marks a place
    that jump_if and jump take."""
    def __init__(self):
        self.code, self.labels, self.fixups = [], {}, []

    def op(self, *bs):
        self.code += list(bs)
        return self

    def u16(self, v):
        return [v >> 8 & 255, v & 255]

    def label(self, name):
        self.labels[name] = len(self.code)
        return self

    def wait(self, n): return self.op(1, *self.u16(n))
    def step(self, d): return self.op(2, d)
    def face(self, d): return self.op(4, d)
    def go(self, m, x, y, f): return self.op(6, m & 255, x, y, f)
    def text(self, tid): return self.op(10, *self.u16(tid))
    def say(self, n): return self.op(34, *self.u16(n))       # text 763 + n, the area's bank
    def push(self, v): return self.op(11, 1, *self.u16(v & 0xffff))
    def push_flag(self, f): return self.op(11, 0, 14, f)
    def push_var(self, i): return self.op(11, 0, 9, i)
    def store_flag(self, f): return self.op(12, 14, f)
    def store_var(self, i): return self.op(12, 9, i)
    def calc(self, o): return self.op(13, o)                 # 0 +, 1 -, 2 *, 3 /, 4 ==, 5 !=, 6 >= ...
    def end(self): return self.op(16)
    def appear(self, i): return self.op(18, i)
    def leave(self, i): return self.op(19, i)
    def give(self, item, n): return self.op(20, item, n)
    def take(self, item, n): return self.op(21, item, n)
    def walk(self, actor, d): return self.op(22, actor, d)
    def music(self, n): return self.op(23, n)
    def sound(self, n): return self.op(24, n)
    def escape(self): return self.op(25)
    def vanish(self): return self.op(26)
    def vanish2(self): return self.op(27)
    def balloon(self, snd, anim, x, y): return self.op(28, snd, anim, x, y)
    def sink(self): return self.op(29)
    def flash(self, r, g, bl): return self.op(30, r, g, bl)
    def skip(self, v): return self.op(31, v)

    def jump_if(self, name):
        self.fixups.append((len(self.code) + 1, name))
        return self.op(14, 0, 0)

    def jump(self, name):
        self.fixups.append((len(self.code) + 1, name))
        return self.op(15, 0, 0)

    def bytes(self):
        for at, name in self.fixups:
            self.code[at:at + 2] = self.u16(self.labels[name])
        return self.code


# Global scripts: 0 to 3 step up, down, right and left (op 2 with the direction: 0 +y, 1 -x,
# 2 -y, 3 +x); 4 return; 5 escape; 6 class change; 7 flag 41; 8 chest already taken; 9 tile 80.
GLOBAL_SCRIPTS = [[2, 2], [2, 0], [2, 3], [2, 1], [26, 6, 0, 0, 0, 0], Script().go(0, 0, 0, 0).bytes(),
                  Script().text(703).bytes(), Script().text(702).bytes(), Script().text(701).bytes(),
                  Script().text(700).bytes()]


TOWN, DUNGEON = 12, 30

TOWN_MAP = """
TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT
T..............................T
T.HHHHHH..HHHHHH..HHHHHH..HHHH.T
T.H_C_CH..H____H..H____H..H__H.T
T.H____H..H____H..H____H..H__H.T
T.HHH_HH..HH_HHH..HHH_HH..H_HH.T
T....:......:........:.....:...T
T....::::::::::::::::::::::::..T
T...........:..................T
T..~~~~.....:.....HHHHHHH......T
T..~~~~.....:.....H_____H...TT.T
T..~~~w.....:.....H_____H......T
T...........:.....HHH_HHH......T
T...........:........:.........T
T...........::::::::::.........T
T...........:..................T
T..HHHHHH...:...S..............T
T..H____H...:..................T
T..H____H...:..................T
T..HHH_HH...:..................T
T.....:.....:..................T
T.....:::::::..................T
T...........:..................T
TTTTTTTTTTT::TTTTTTTTTTTTTTTTTTT
"""
TOWN_TILES = {'T': 40, '#': 32, 'H': 33, '.': 1, ':': 2, '_': 3, '~': 34, 'C': 45, 'S': 80, '=': 44, 'w': 5}

DUNGEON_MAP = """
################################
##...........C................##
##.......................o....##
##..######.........#####......##
##..#.L..#.........#...#......##
##..#....#.........#...#......##
##..##..##.........##.##......##
##............................##
##............................##
################^###############
##...........................###
##..........................C.##
##....rrrrrrr.................##
##....rrrrrrr.....#######.....##
##....rrrrrrr.....#.....#.....##
##................#.....#.....##
##................##...##.....##
##............................##
####.......................#####
##............................##
##.C..........................##
##............................##
##.....######....######.......##
##.....#....#....#....#.......##
##.....#....#....#....#....C..##
##.....##.###....######.......##
##............................##
################.###############
"""
DUNGEON_TILES = {'#': 33, '.': 3, 'r': 4, '^': 13, 'C': 45, 'o': 3, 'L': 16}


def grid(text, legend, upper_rows=0):
    rows = text.strip('\n').split('\n')
    # the rows above the stair wall are the upper floor: its floor is tile 15 (14 and up is floor 1)
    return [[15 if y < upper_rows and rows[y][x] in '.o' else legend[rows[y][x]] for y in range(len(rows))]
            for x in range(len(rows[0]))]


def level_record(m, layers, color_a, color_b, terrain, zone, exits, objects, scripts):
    """m: columns of tiles; exits: (x, y, script); objects: (x, y, script, facing, kind, palette,
    variant, upper floor only); scripts: entry, exit scripts, then the people's scripts"""
    out = s16(layers) + s16(color_a) + s16(color_b) + s16(terrain) + b(zone) + s32(len(m))
    for col in m:
        out += s32(len(col))
        y = 0
        while y < len(col):
            run = 1
            while y + run < len(col) and col[y + run] == col[y] and run < 127:
                run += 1
            out += s16(0x80 | col[y]) + s16(run) if run > 1 else s16(col[y])
            y += run
    out += s16(len(exits)) + b''.join(s16(x) + s16(y) + s16(sc) for x, y, sc in exits)
    out += s16(len(objects))
    for x, y, sc, facing, kind, palette, variant, upper in objects:
        out += s16(x) + s16(y) + s16(sc) + s16(facing) + b(kind) + s16(palette) + s16(variant) + s16(upper)
    return out + byte_table(scripts)


def town():
    elder = (Script().push_flag(50).jump_if('done')
             .push_var(0).push(1).calc(0).store_var(0)
             .say(0).balloon(1, 3, 27, 3).appear(4).push(1).store_flag(50).end()
             .label('done').push_var(0).push(1).calc(0).store_var(0)
             .push_flag(51).jump_if('home')
             .push(3).push_var(0).calc(6).jump_if('many').say(1).jump('out')
             .label('many').say(6).end()
             .label('home').push_flag(26).jump_if('flown').say(14).push(1).store_flag(26).end()
             .label('flown').say(15).label('out'))
    # the canoe (flag 43) and the boat (flag 16) are given by a fisherman and a sailor
    fisherman = Script().push_flag(43).jump_if('has').say(10).sound(1).push(1).store_flag(43).end().label('has').say(11)
    sailor = Script().push_flag(16).jump_if('has').say(12).sound(1).push(1).store_flag(16).end().label('has').say(13)
    villager = Script().say(2).wait(10).sound(1)
    child = Script().say(3).flash(255, 255, 255).sound(2)
    guard = Script().say(4).walk(3, 3).wait(5).walk(3, 1)
    grandson = Script().say(5).sound(8).leave(4).push(1).store_flag(51).face(0)
    # the shops (op 8: menu type, list) and the inn and church (op 9: service, fee row)
    shops = [Script().op(8, 0, 0), Script().op(8, 1, 0), Script().op(8, 2, 0), Script().op(8, 3, 0),
             Script().say(8).op(9, 0, 0), Script().say(9).op(9, 1, 0)]
    entry = (Script().music(3).push_flag(51).jump_if('gone').push_flag(50).jump_if('shown').leave(4).label('shown').end()
             .label('gone').leave(4))
    objects = [(10, 9, 0, 0, 1, 0, 0, 0), (24, 17, 1, 0, 0, 1, 1, 0), (8, 14, 2, 0, 3, 2, 4, 0),
               (13, 21, 3, 2, 4, 0, 0, 0), (27, 3, 4, 0, 3, 3, 0, 0), (7, 10, 5, 1, 7, 0, 0, 0),
               (11, 3, 6, 0, 8, 0, 0, 0), (14, 3, 7, 0, 8, 1, 0, 0), (19, 3, 8, 0, 8, 2, 0, 0),
               (22, 3, 9, 0, 10, 0, 0, 0), (20, 10, 10, 0, 11, 0, 0, 0), (5, 17, 11, 0, 12, 0, 0, 0),
               (3, 12, 12, 0, 13, 0, 0, 0), (25, 8, 13, 0, 15, 0, 0, 0)]
    # the pond's shallows (6, 11) carry the party to the mine
    return level_record(grid(TOWN_MAP, TOWN_TILES), 1, 0, 0, 0, -1, [(11, 23, 0), (12, 23, 0), (6, 11, 1)],
                        objects,
                        [entry.bytes(), Script().go(0, 12, 19, 0).bytes(),
                         Script().vanish2().go(DUNGEON, 16, 26, 2).bytes(),
                         elder.bytes(), villager.bytes(), child.bytes(), guard.bytes(), grandson.bytes(),
                         Script().say(7).bytes()] + [sh.bytes() for sh in shops] + [fisherman.bytes(), sailor.bytes()])


def dungeon():
    # laying the ghost to rest (flag 53) also sets flag 27: the field then promotes the party
    ghost = Script().say(105).op(7, 0, 120).leave(0).push(1).store_flag(53).say(106).push(1).store_flag(27)
    miner = (Script().say(100).push_flag(52).jump_if('given').give(1, 2).push(1).store_flag(52)
             .say(101).skip(0).end().label('given').say(102))
    traveller = Script().say(103).take(1, 1).give(2, 1).say(104)
    king = Script().say(107).op(7, 0, 123)
    entry = Script().music(5).push_flag(53).jump_if('laid').end().label('laid').leave(0)
    objects = [(21, 4, 0, 0, 27, 0, 0, 1), (8, 20, 1, 0, 5, 0, 0, 0), (6, 7, 2, 0, 6, 0, 1, 1),
               (9, 23, 3, 0, 28, 1, 0, 0)]
    # the light at (6, 4) on the upper floor is the traveller's way out to the world
    return level_record(grid(DUNGEON_MAP, DUNGEON_TILES, 9), 2, 0, 1, 0, 10, [(16, 27, 0), (25, 2, 1), (6, 4, 2)],
                        objects,
                        [entry.bytes(), Script().go(0, 4, 33, 0).bytes(),
                         Script().sink().go(DUNGEON, 16, 24, 0).bytes(), Script().vanish().escape().bytes(),
                         ghost.bytes(), miner.bytes(), traveller.bytes(), king.bytes()])


def m_archive():
    world_exits = [(12, 18, 0), (4, 32, 1)]
    world_scripts = [[23, 2], Script().go(TOWN, 11, 22, 2).bytes(), Script().go(DUNGEON, 16, 26, 2).bytes()]
    r = {0: home_record(world(), world_exits, world_scripts), TOWN: town(), DUNGEON: dungeon()}
    r[68] = byte_table(GLOBAL_SCRIPTS)
    return r


# The chest table: map, x, y, item, and -1 the item, -2 empty, or an amount of money. Entries 100
# and 107 are one of the code's groups of chests taken together.
CHESTS = {0: (TOWN, 4, 3, 1, -1), 1: (TOWN, 6, 3, 7, -1), 2: (DUNGEON, 28, 11, 0, 150), 3: (DUNGEON, 3, 20, 0, -2),
          100: (DUNGEON, 27, 24, 90, -1), 107: (DUNGEON, 13, 1, 90, -1)}


def cp_archive():
    markers = [(12, 18), (4, 32)]
    regions = [(16, 22, 18, 36)]
    chests = [CHESTS.get(i, (127, 0, 0, 0, -2)) for i in range(108)]
    fill = [0] * 69
    fill[TOWN], fill[DUNGEON] = 40, 33
    r = {26: s16(len(markers)) + b''.join(bytes(p) for p in markers),
         27: s16(len(regions)) + b''.join(bytes(p) for p in regions),
         28: s16(len(chests)) + b''.join(b(mp) + b(x) + b(y) + s16(i) + s16(a) for mp, x, y, i, a in chests),
         29: s16(len(fill)) + b''.join(b(f) for f in fill)}
    return r


# ------------------------------------------------------------------ people and effects
def np_archive():
    r = {}
    for kind in range(29):
        hue = [0x8a5a3a, 0x606080, 0xc0a060, 0x50a0d0, 0x707070, 0x9060a0, 0xa0a0a0][kind % 7]
        cells = [figure(f, st) for f in range(4) for st in range(2)] + [figure(0, 0)]
        anims = [[(2 * f, 1), (2 * f + 1, 1)] for f in range(4)] + [[(8, 1)]]
        r[2 * kind], r[2 * kind + 1] = strip_sprite(cells, 8, 11, [[0, hue, 0xf0c8a0, 0x303030], [0, 0xff0000, 0xffa0a0, 0xffffff],
                                                                    [0, 0x00a000, 0xa0ffa0, 0xffffff], [0, 0x0000ff, 0xa0a0ff, 0xffffff],
                                                                    [0, 0xffff00, 0xffffa0, 0x303030]], anims)
    return r


def effect_sprite():
    """0 and 1 the party vanishing (a shrinking and a growing ring of light), 2 to 4 balloons"""
    cells = []
    for n in range(4):
        cells.append(lambda px, x, n=n: rect(px, x + n * 2, n * 2, 16 - n * 4, 16 - n * 4, 1))
    cells.append(lambda px, x: (rect(px, x + 4, 0, 8, 10, 2), rect(px, x + 7, 2, 2, 4, 3), rect(px, x + 7, 7, 2, 2, 3)))
    cells.append(lambda px, x: (rect(px, x + 4, 0, 8, 10, 2), rect(px, x + 6, 3, 4, 4, 4)))
    cells.append(lambda px, x: (rect(px, x + 4, 0, 8, 10, 2), rect(px, x + 5, 5, 6, 1, 3)))
    pic, _ = strip_sprite(cells, 16, 16, [[0, 0xffffc0, 0xffffff, 0x202020, 0xff4080]], [])
    frames = [(16 * n, 0, 16, 16, -8, -8 if n < 4 else -20) for n in range(len(cells))]
    anims = [[(0, 3), (1, 3), (2, 3), (3, 3)], [(3, 4), (2, 4), (1, 4), (0, 4), (1, 4), (2, 4)],
             [(4, 20)], [(5, 20)], [(6, 20)]]
    return pic, definition(frames, anims)


# ------------------------------------------------------------------ tables
# item id: name, price, kind (1 key item, 2 to 4 rest items of level 1 to 3)
ITEMS = {1: ('Herb', 8, 2), 2: ('Tonic', 30, 3), 3: ('Elixir', 120, 4), 4: ('Antidote', 10, 0),
         7: ('Old Key', 0, 1), 90: ('Star Shard', 0, 0)}
ALL = 0x3f3f
# weapons, item id 8 to 47: price, attack, hit, class mask (bits 0 to 5 the classes, 8 to 13 promoted)
WEAPONS = {8: (40, 5, 10, 0x0b0b), 9: (120, 9, 10, 0x0303), 10: (30, 4, 5, 0x0c0c), 11: (300, 14, 15, 0x0101)}
# armour, item id 49 to 88: price, class mask, defence, evasion
ARMOUR = {49: (20, ALL, 1, 0), 50: (60, 0x0303, 4, 1), 65: (50, 0x0101, 2, 5), 74: (25, ALL, 1, 0), 81: (100, ALL, 1, 2)}
# spells 1 to 64: price, class mask (level (id - 1) % 32 / 4)
SPELLS = {1: (50, 0x0404), 2: (50, 0x0808), 5: (150, 0x0404), 6: (150, 0x0808)}
# shops by menu type (0 weapons, 1 armour, 2 items, 3 and 4 spells, 5 special) and list
SHOPS = {(0, 0): [8, 9, 10, 11], (1, 0): [49, 50, 65, 74, 81], (2, 0): [1, 2, 3, 4], (3, 0): [1, 2, 5, 6]}
# the fees of the services, by fee row: the inn, the church
FEES = [[20, 40], [40, 80]]
# enemies: name (text 110 + type), hp, attack, defence, money
ENEMIES = [('', 1, 1, 0, 0), ('Slime', 8, 3, 0, 5), ('Bat', 6, 4, 0, 6), ('Goblin', 14, 5, 1, 10), ('Wolf', 16, 6, 1, 12),
           ('Scorpion', 18, 7, 2, 15), ('Crab', 20, 6, 3, 12), ('Mole', 20, 7, 2, 18), ('Skeleton', 26, 8, 3, 25),
           ('Ghoul', 30, 9, 3, 30), ('Ghost', 40, 9, 4, 60), ('Old King', 90, 12, 5, 300)]
# enemy groups by number: the enemy types
GROUPS = {1: [1, 1], 2: [2, 2, 2], 3: [3, 1], 4: [4, 4], 5: [5, 4], 6: [6, 6], 7: [7, 7], 8: [8, 7], 9: [9],
          119: [10], 120: [10], 121: [10], 122: [10], 123: [11, 8, 8]}
# encounter zones: the world map's 32 x 32 cells 0, 1, 8 and 9, the river (64, 65), the sea (66),
# the mine (10); eight groups each, one picked at random
ZONES = {0: [1, 1, 2, 2, 3, 1, 2, 3], 8: [2, 3, 3, 4, 2, 3, 4, 4], 1: [4, 5, 5, 4, 5, 4, 5, 5],
         9: [4, 5, 5, 4, 5, 4, 5, 5], 64: [6] * 8, 65: [6] * 8, 66: [6] * 8, 10: [7, 7, 8, 8, 9, 7, 8, 9]}


def table(rows):
    return s16(len(rows)) + s16(len(rows[0]) if rows else 0) + b''.join(s16(v) for row in rows for v in row)


def g_archive():
    items = [[0, 0, 0xff] for _ in range(101)]
    for i, (name, price, kind) in ITEMS.items():
        items[i] = [price, kind, 0xff]
    weapons = [[0, 0, 0] for _ in range(41)]
    for i, (price, attack, hit, mask) in WEAPONS.items():
        items[i] = [price, 0, 0xff]
        weapons[i - 7] = [attack, hit, mask]
    armour = [[0, 0, 0] for _ in range(41)]
    for i, (price, mask, defence, evasion) in ARMOUR.items():
        items[i] = [price, 0, 0xff]
        armour[i - 48] = [mask, defence, evasion]
    spells = [[0] * 11 for _ in range(65)]
    for i, (price, mask) in SPELLS.items():
        spells[i][9], spells[i][10] = mask, price
    shops = [[0] * 6 for _ in range(12)]
    for (kind, n), ids in SHOPS.items():
        shops[kind * 2 + n] = ids + [0] * (5 - len(ids)) + [len(ids)]
    zones = [ZONES.get(z, [1] * 8) for z in range(67)]
    enemies = [[110 + n, hp, attack, defence, money] for n, (name, hp, attack, defence, money) in enumerate(ENEMIES)]
    groups = [[0] * 5 for _ in range(124)]
    for n, members in GROUPS.items():
        groups[n] = [len(members)] + members + [0] * (4 - len(members))
    return {0: table(items), 1: table(weapons), 2: table(armour), 3: table(spells), 4: table(shops),
            5: table(FEES), 6: table(zones), 7: table(enemies), 8: table(groups)}


def level_sheet(colors, palettes):
    pic, d = tile_sheet(colors)
    if palettes > 1:
        # floor 1: the same sheet, bluer and darker
        w, h, count, ncol = struct.unpack('>hhBB', pic[:6])
        cols = [struct.unpack('>I', b'\0' + pic[6 + 3 * i:9 + 3 * i])[0] for i in range(ncol)]
        second = [((c >> 17 & 127) << 16) | ((c >> 9 & 127) << 8) | min(255, (c & 255) + 60) for c in cols]
        pic = pic[:4] + bytes([2, ncol]) + pic[6:6 + 3 * ncol] + b''.join(
            bytes([c >> 16 & 255, c >> 8 & 255, c & 255]) for c in second) + pic[6 + 3 * ncol:]
    return pic, d


TOWN_COLORS = {1: 0x58b048, 2: 0xd8c080, 3: 0xa07040, 5: 0x70b0f0, 32: 0x808080, 33: 0x905a30, 34: 0x3070e0,
               40: 0x1e6028, 44: 0x604020, 45: 0xe0b020, 46: 0x705810, 80: 0xc08040}
DUNGEON_COLORS = {3: 0x585050, 4: 0xc03020, 13: 0xd0d0a0, 14: 0xb0b080, 15: 0x686878, 16: 0xfff0b0, 33: 0x302018,
                  45: 0xe0b020, 46: 0x705810}


# ------------------------------------------------------------------ texts
def t_archive():
    banks = {}
    with open(os.path.join(HERE, 'texts.txt'), encoding='latin-1') as f:
        for line in f:
            line = line.rstrip('\n')
            if not line or line.startswith('#'):
                continue
            bank, tid, text = line.split('\t', 2)
            banks.setdefault(int(bank), []).append((int(tid), text.encode('latin-1')))
    return {n: s16(len(t)) + b''.join(s16(i) + s16(len(s)) + s for i, s in t) for n, t in banks.items()}


def main():
    os.makedirs(OUT, exist_ok=True)
    archive('c', c_archive())
    archive('np', np_archive())
    archive('g', g_archive())
    archive('ch', party_sprites())
    archive('cp', cp_archive())
    archive('m', m_archive())
    ts = {}
    ts[0], ts[1] = tile_sheet(WORLD_TILES)
    ts[2], ts[3] = level_sheet(TOWN_COLORS, 1)
    ts[4], ts[5] = level_sheet(DUNGEON_COLORS, 2)
    archive('ts', ts)
    archive('t', t_archive())


if __name__ == '__main__':
    main()
