#!/usr/bin/env python3
"""Writes the game's binary data files into src/main/resources: the menu screens (/mt), the card
list (/cards, in EntityList.readFrom's layout) and the awards (/aw). Texts, colours, fonts and
sprite sizes are plain text files beside them. Run it after changing the data below."""
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')
FIX = 65536  # 16.16 fixed point


def fx(v):
    return int(round(v * FIX))


# --- Menu screens: Menu.loadScreenData and readItems ---------------------------------------
# Rows are (type, ints...): 1 title, 2 left and 3 right soft key (kind, command, param),
# 101 button (text, command, param), 104 toggle (text, var, group, value), 108 slider
# (var, min, max, step, steps), 109 gap (size), 110 text (text, anchor, style).
CMD_OPEN, CMD_LEAVE, CMD_CARDS, CMD_DECK, CMD_PLAY, CMD_MAIN_LEVEL, CMD_CONTINUE = 1, 2, 3, 4, 5, 7, 8
CLOSE = 4101
SCREENS = {
    8: (8, [(1, 330), (110, 331, 1, 1), (110, 332, 1, 2), (110, 333, 1, 2)]),
    9: (1, [(101, 307, CMD_CONTINUE, -1), (101, 300, CMD_PLAY, -1), (101, 301, CMD_CARDS, -1),
            (101, 302, CMD_DECK, -1), (101, 303, CMD_OPEN, 11), (101, 305, CMD_OPEN, 8),
            (101, 306, CMD_OPEN, 13)]),
    10: (8, [(1, 310), (101, 304, CMD_MAIN_LEVEL, -1), (101, 245, CMD_CONTINUE, -1),
             (101, 311, CMD_CARDS, -1)]),
    11: (8, [(1, 320), (104, 321, 0, 0, 1), (110, 322, 1, 2), (104, 323, 3, 1, 1), (104, 324, 3, 1, 2),
             (109, 10), (110, 325, 1, 2), (108, 4, 0, 100, 10, 0), (110, 326, 1, 2), (108, 5, 0, 100, 10, 0)]),
    12: (3, [(110, 340, 1, 1), (101, 341, CLOSE, -1), (101, 342, CMD_LEAVE, -1), (3, 3, CLOSE, -1)]),
    13: (1, []),
}


def screens():
    count = max(SCREENS) + 1
    out = struct.pack('>b', count)
    for sid in range(count):
        layout, rows = SCREENS.get(sid, (1, []))
        out += struct.pack('>bb', layout, len(rows))
        for row in rows:
            out += struct.pack('>bb', 3 + len(row) - 1, row[0])
            out += b''.join(struct.pack('>i', v) for v in row[1:])
    return out


# --- Cards: EntityList.readFrom -------------------------------------------------------------
# Every card starts with its id (its name's text), its group and its flag: -1 unlocked from the
# start, 0 locked until the training level is won (bases only: mode -1 unlocks them), -9 locked
# until a level rewards it.
def header(cid, kind, flag):
    return struct.pack('>ibb', cid, kind, flag)


def node(x, y, radius, chain_id, low, high):
    # PowerNode: x, y, innerRadius (derived), radius, chainId, maxValue, minValue in read order
    return struct.pack('>iiiibhh', fx(x), fx(y), fx(radius), 0, chain_id, low, high)


def satellite(x, y, rx, ry, period):
    return struct.pack('>iiiii', fx(x), fx(y), fx(rx), fx(ry), fx(period))


def level(cid, kind, flag, reward, mode, limit, description, variant, ltype, goal, view, wind, nodes, sats):
    out = header(cid, kind, flag)
    out += struct.pack('>ihhhhhiiiihh', reward, mode, limit, description, variant, ltype, goal, fx(view), fx(wind[0]),
                       fx(wind[1]), 0, 0)
    out += struct.pack('>b', len(nodes)) + b''.join(node(*n) for n in nodes)
    out += struct.pack('>b', len(sats)) + b''.join(satellite(*s) for s in sats)
    return out


LEVELS = [
    level(700, 0, 0, 700, -1, 0, 124, 0, 172, 0, 150, (0, 0), [(0, 260, 80, 0, 100, 300)], []),
    level(701, 0, -1, 703, 0, 0, 125, 142, 0, 500, 150, (0, 0),
          [(0, 240, 70, 0, 100, 400), (30, 520, 60, 0, 100, 500)], []),
    level(702, 1, -1, 721, 1, 6, 126, 148, 0, 0, 150, (0, 0),
          [(0, 240, 70, 1, 100, 300), (-30, 420, 60, 0, 100, 400), (20, 620, 60, 1, 200, 500)],
          [(0, 420, 60, 20, 3)]),
    level(703, 2, -9, 722, 2, 0, 127, 171, 0, 0, 150, (2, 0),
          [(-20, 300, 70, 0, 100, 400), (20, 560, 60, 0, 200, 600)], [(0, 450, 80, 30, 4)]),
]


def base(cid, kind, flag, min_distance, max_distance, rating, style, note, stats):
    out = header(cid, kind, flag)
    out += struct.pack('>hhbbhhbi', min_distance, max_distance, rating, style, 100, 101, 0, note)
    # startSpeed, runUpAccel, speedCap, brakeRate, takeoffScale, gravity, pitchAccel, pitchDrag,
    # turnFactor, windFactor, maxRecovery, landingBrake
    return out + b''.join(struct.pack('>i', fx(v)) for v in stats)


BASES = [
    base(710, 0, -1, 10, 30, 2, 1, -1, (100, 500, 600, 100, 400, 100, 0.5, 0.5, 0.1, 1, 0.5, 0.9)),
    base(711, 1, -1, 12, 35, 3, 2, 109, (100, 450, 550, 90, 420, 100, 0.5, 0.5, 0.12, 1, 0.5, 0.9)),
    base(715, 1, -1, 9, 28, 2, 3, 111, (100, 520, 600, 100, 400, 100, 0.5, 0.5, 0.1, 1, 0.5, 0.9)),
    base(712, 2, 0, 15, 40, 4, 4, 105, (120, 600, 700, 100, 400, 100, 0.5, 0.5, 0.1, 1, 0.5, 0.9)),
    base(713, 3, 0, 8, 25, 5, 5, 106, (90, 500, 500, 110, 380, 100, 0.5, 0.5, 0.1, 0.5, 0.6, 0.85)),
    base(714, 2, -1, 10, 30, 1, 3, -1, (100, 480, 600, 100, 400, 100, 0.5, 0.5, 0.1, 1, 0.5, 0.9)),
]


def cell(cid, kind, flag, code, profile=(0,) * 12, size=0, value=0):
    out = header(cid, kind, flag) + struct.pack('>h', code)
    return out + b''.join(struct.pack('>i', fx(v)) for v in tuple(profile) + (size, value, 0))


CELLS = [
    cell(720, 2, -1, 87, size=0.5),
    cell(721, 3, -9, 88),
    cell(722, 1, -9, 97, profile=(0.1,) + (0,) * 11, value=0.5),
    cell(723, 3, -1, 96),
]


def cards():
    out = b''
    for group in (LEVELS, BASES, CELLS):
        out += struct.pack('>h', len(group)) + b''.join(group)
    return out


# --- Awards: id and goal; their names are texts 600 + id ------------------------------------
AWARDS = {0: 1, 1: 1, 2: 1, 3: 1, 5: 1, 6: 1000, 7: 1, 8: 10, 9: 5, 10: 10, 12: 10, 13: 1, 14: 1, 15: 1,
          16: 1, 17: 5, 18: 1, 19: 5, 20: 3, 21: 3, 23: 2, 24: 3}


def awards():
    return struct.pack('>h', len(AWARDS)) + b''.join(struct.pack('>hh', i, g) for i, g in sorted(AWARDS.items()))


for name, data in (('mt', screens()), ('cards', cards()), ('aw', awards())):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
