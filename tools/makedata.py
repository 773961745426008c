#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources, in the layouts their readers give:
/i.p images, /t.p sprite parts, /a.p frames and animations, /s.p sounds, /l0.p to /l6.p stages.
The tables below are the data in readable form. Every image is a placeholder of one flat colour,
every sound a short silent WAV. Run: python3 tools/makedata.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def wav(samples):
    data = b'\x80' * samples
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(data)) + data)


# Sprite sheets, image slots 0 to 17: (colour, parts as x, y, width, height). A sheet is as big
# as its largest part. A fighter has a standing body, a wider attacking one and a lying one.
def fighter(w, h):
    return [(0, 0, w, h), (0, 0, w + 20, h), (0, 0, h, 16), (0, 0, w + 40, h)]


SHEETS = [
    ((40, 120, 255), fighter(24, 48)),    # 0 the player, kept loaded
    ((200, 60, 60), fighter(24, 46)),     # 1 fighter type 1
    ((220, 140, 40), fighter(24, 46)),    # 2 fighter type 2
    ((150, 60, 200), fighter(24, 48)),    # 3 fighter type 3
    ((90, 160, 60), fighter(24, 48)),     # 4 fighter type 4
    ((160, 20, 20), fighter(32, 56)),     # 5 boss type 5
    ((120, 0, 120), fighter(32, 56)),     # 6 boss type 6
    ((30, 30, 30), fighter(32, 56)),      # 7 boss type 7
    ((110, 110, 110), [(0, 0, 16, 64)]),  # 8 scenery of stage 1
    ((150, 100, 50), [(0, 0, 28, 28), (0, 0, 28, 12)]),  # 9 crate, whole and broken
    ((80, 80, 160), [(0, 0, 20, 30), (0, 0, 20, 10), (0, 0, 48, 40)]),  # 10 barrel, broken, burst
    ((255, 230, 0), [(0, 0, 8 + 2 * i, 8 + 2 * i) for i in range(7)]),  # 11 pickups 0 to 6
    ((0, 230, 230), [(0, 0, 12, 12), (0, 0, 16, 12)]),  # 12 power-ups
    ((255, 255, 255), [(0, 0, 8, 8)]),    # 13 thrown objects
    ((60, 60, 60), [(0, 0, 10, 10), (0, 0, 56, 48)]),  # 14 bomb and its blast
    ((255, 90, 0), [(0, 0, 32, 6), (0, 0, 32, 16)]),   # 15 trap, idle and firing
    ((20, 20, 20), [(0, 0, 24, 6)]),      # 16 marker under each fighter
    ((130, 130, 90), [(0, 0, 16, 64)]),   # 17 scenery of stages 4 to 7
]

# Other images: pack index: (width, height, colour). 18 to 28 are the stage tile sheets named by
# GameScreen.levelImages.
IMAGES = {
    18: (176, 144, (70, 70, 110)), 19: (176, 64, (100, 90, 70)),   # stage 1 wall, floor
    20: (176, 208, (60, 90, 70)),                                   # stage 2
    21: (176, 160, (90, 60, 60)), 22: (176, 48, (120, 110, 90)),    # stage 3
    23: (176, 80, (40, 40, 80)), 24: (176, 168, (80, 100, 120)),    # stage 4 sky, foreground
    25: (176, 208, (70, 50, 90)),                                   # stage 5
    26: (176, 144, (60, 80, 100)), 27: (176, 64, (110, 100, 80)),   # stage 6
    28: (176, 208, (90, 40, 40)),                                   # stage 7
    29: (130, 24, (50, 50, 70)),     # status bar
    30: (176, 208, (20, 40, 80)),    # main menu
    31: (176, 208, (120, 20, 20)),   # title
    32: (72, 18, (200, 200, 0)),     # icons beside the status bar
}


# Frames: (parts as (part, slot, dx, dy), hit box left, top, right, bottom or None).
# Animations: lists of (frame, ticks); a last pair with 0 ticks holds on that frame.
def body_frames(slot, w, h, faces_left):
    reach = -w // 2 - 22 if faces_left else -w // 2 + 2
    return [
        ([(0, slot, -w // 2, -h)], (-w // 2 + 2, -h + 4, w // 2 - 2, 0)),
        ([(1, slot, -w // 2 - 20 if faces_left else -w // 2, -h)],
         (reach, -h + 4, w // 2 - 2, 0) if faces_left else (reach, -h + 4, w // 2 + 22, 0)),
        ([(2, slot, -h // 2, -16)], (-h // 2, -16, h // 2, 0)),
        ([(3, slot, -w // 2 - 20, -h)], (-w // 2 - 22, -h + 4, w // 2 + 22, 0)),
    ]


STAND, HIT, LIE, WIDE = 0, 1, 2, 3
PLAYER_ANIMS = [
    [(STAND, 6)],                          # 0 idle
    [(STAND, 4)],                          # 1 walk
    [(STAND, 2), (HIT, 3), (HIT, 3)],      # 2 jump kick
    [(HIT, 6)],                            # 3 dash attack
    [(STAND, 4)],                          # 4 run
    [(STAND, 1), (HIT, 3)],                # 5 punch, also the stage 1 clear pose (7 + stage)
    [(STAND, 1), (HIT, 2), (HIT, 2)],      # 6 second punch
    [(HIT, 3)],                            # 7 hit a held enemy
    [(WIDE, 3), (WIDE, 3)],                # 8 special, costs health
    [(STAND, 4)],                          # 9 hurt
    [(LIE, 8)],                            # 10 knocked down, also the game-over pose
    [(STAND, 3)],                          # 11 pick up
    [(STAND, 1), (HIT, 2), (HIT, 2)],      # 12 power-up attack
    [(STAND, 1), (HIT, 2), (HIT, 2)],      # 13 power-up attack
    [(LIE, 6)],                            # 14 hurt by a barrel or trap
    [(HIT, 4)],                            # 15 throw a bomb
    [(LIE, 6)],                            # 16 hurt by a boss
    [(LIE, 10)],                           # 17 death
    [(STAND, 10)],                         # 18 back on the feet
]
FIGHTER_ANIMS = [
    [(STAND, 6)],                          # 0 idle
    [(STAND, 6)],                          # 1 walk
    [(STAND, 3), (HIT, 3), (HIT, 3)],      # 2 attack
    [(STAND, 3), (HIT, 3), (HIT, 3)],      # 3 second attack; type 3 throws on its third frame
    [(STAND, 4)],                          # 4 hurt
    [(LIE, 10)],                           # 5 knocked down or dying
    [(LIE, 10)],                           # 6 thrown back by a blast
]

TYPES = [(body_frames(0, 24, 48, False), PLAYER_ANIMS)]
for t, (w, h) in enumerate([(24, 46), (24, 46), (24, 48), (24, 48), (32, 56), (32, 56), (32, 56)], 1):
    TYPES.append((body_frames(t, w, h, True), FIGHTER_ANIMS))
TYPES += [
    # 8 scenery: 0 in stage 1, 1 in stages 4 to 7
    ([([(0, 8, -8, -64)], None), ([(0, 17, -8, -64)], None)], [[(0, 10)], [(1, 10)]]),
    # 9 crate: 0 and 2 whole, 1 and 3 breaking
    ([([(0, 9, -14, -28)], (-14, -28, 14, 0)), ([(1, 9, -14, -12)], (-14, -12, 14, 0))],
     [[(0, 10)], [(1, 4), (1, 4)], [(0, 10)], [(1, 4), (1, 4)]]),
    # 10 barrel: 0 whole, 1 breaking, 2 sliding, 3 about to burst, 4 burst
    ([([(0, 10, -10, -30)], (-10, -30, 10, 0)), ([(1, 10, -10, -10)], (-10, -10, 10, 0)),
      ([(2, 10, -24, -40)], (-24, -40, 24, 4))],
     [[(0, 10)], [(1, 4), (1, 4)], [(0, 4)], [(0, 4), (1, 4)], [(2, 3), (2, 3), (2, 3)]]),
    # 11 pickups: 0 to 3 points, 4 to 6 health
    ([([(i, 11, -4 - i, -8 - 2 * i)], (-10, -14, 10, 2)) for i in range(7)],
     [[(i, 10)] for i in range(7)]),
    # 12 power-ups 0 and 1 (2 is not used), thrown objects 3 and 4
    ([([(0, 12, -6, -12)], (-10, -14, 10, 2)), ([(1, 12, -8, -12)], (-10, -14, 10, 2)),
      ([(0, 13, -4, -4)], (-4, -4, 4, 4))],
     [[(0, 10)], [(1, 10)], [(0, 10)], [(2, 3)], [(2, 3)]]),
    # 13 bomb: 0 placed, 1 fuse, 2 blast (it hurts from its fourth frame)
    ([([(0, 14, -5, -10)], None), ([(1, 14, -28, -40)], (-40, -40, 40, 16))],
     [[(0, 4)], [(0, 12)], [(0, 2), (1, 2), (1, 2), (1, 2), (1, 2)]]),
    # 14 trap: 0 idle, 1 firing
    ([([(0, 15, -16, -6)], None), ([(1, 15, -16, -16)], (-16, -12, 16, 4))],
     [[(0, 6)], [(1, 3), (1, 3)]]),
    # 15 marker under a fighter
    ([([(0, 16, -12, -3)], None)], [[(0, 10)], [(0, 10)]]),
]


def part_pack():
    out = struct.pack('>b', len(SHEETS))
    for _, parts in SHEETS:
        out += struct.pack('>h', len(parts))
        for x, y, w, h in parts:
            out += struct.pack('>hhBB', x, y, w, h)
    return out


def anim_pack():
    out = struct.pack('>b', len(TYPES))
    for t, (frames, anims) in enumerate(TYPES):
        out += struct.pack('>bh', t, len(frames))
        for parts, box in frames:
            out += struct.pack('>bbb', 0, -128 if box else 0, len(parts))
            for part, slot, dx, dy in parts:
                out += struct.pack('>BBbb', part, slot << 3, dx, dy)
            if box:
                out += struct.pack('>bbbb', *box)
        out += struct.pack('>h', len(anims))
        for pairs in anims:
            out += struct.pack('>bb', 2 + 2 * len(pairs), len(pairs))
            out += b''.join(struct.pack('>bb', f, n) for f, n in pairs) + b'\0'
    return out


def image_pack():
    entries = []
    for n in range(33):
        if n < len(SHEETS):
            colour, parts = SHEETS[n]
            data = png(max(p[0] + p[2] for p in parts), max(p[1] + p[3] for p in parts), colour)
        else:
            w, h, colour = IMAGES[n]
            data = png(w, h, colour)
        # Three block lengths, then the blocks: here the whole PNG is the first block.
        entries.append(struct.pack('<HHH', len(data), 0, 0) + data)
    offsets, at = [], 0
    for e in entries:
        offsets.append(at)
        at += len(e)
    return struct.pack('<B', len(entries)) + b''.join(struct.pack('<i', o) for o in offsets) + b''.join(entries)


def sound_pack():
    clips = [wav(800) for _ in range(3)]  # 0 hit, 1 player hurt, 2 blast
    return struct.pack('>b', len(clips)) + b''.join(struct.pack('>h', len(c)) + c for c in clips)


# Stages: tile width (GameScreen.initCamera's tileWidth), level width, tile sheets as x, y, width,
# height, rows of (tile code, y) laid every tile width (code bit 64: the stage's second image),
# and entities. An entity: (type, x, y, carried bytes, anim, spawn). Spawn 'always' makes it
# appear at once; otherwise it appears when x is in view (in the middle section of stage 6,
# under that section's own rule, the same box).
ALWAYS, IN_VIEW = 12, 8
PLAYER = (0, 40, 180, [], 0, ALWAYS)
STAGES = [
    (48, 1872, [(0, 0, 48, 144), (0, 0, 48, 64)], [(0, 0), (65, 144)], [
        PLAYER, (8, 120, 150, [], 0, IN_VIEW), (9, 140, 190, [1], 0, IN_VIEW),
        (1, 260, 170, [2, 4], 0, IN_VIEW), (2, 330, 195, [], 0, IN_VIEW),
        (10, 420, 165, [], 0, IN_VIEW), (14, 560, 185, [], 0, IN_VIEW),
        (1, 700, 180, [3, 5], 0, IN_VIEW), (2, 780, 160, [0, 6], 0, IN_VIEW),
        (9, 900, 170, [5], 2, IN_VIEW), (10, 1000, 190, [3], 0, IN_VIEW),
        (1, 1150, 175, [2], 0, IN_VIEW), (2, 1300, 190, [], 0, IN_VIEW),
        (1, 1450, 165, [], 0, IN_VIEW), (5, 1760, 180, [], 0, IN_VIEW)]),
    (48, 1728, [(0, 0, 48, 208)], [(0, 0)], [
        PLAYER, (9, 200, 185, [4], 0, IN_VIEW), (1, 300, 175, [2], 0, IN_VIEW),
        (3, 450, 190, [], 0, IN_VIEW), (10, 520, 170, [2], 0, IN_VIEW), (2, 640, 165, [], 0, IN_VIEW),
        (3, 820, 185, [0, 3], 0, IN_VIEW), (1, 1000, 170, [], 0, IN_VIEW), (9, 1100, 190, [2], 0, IN_VIEW),
        (2, 1200, 180, [], 0, IN_VIEW), (3, 1350, 175, [], 0, IN_VIEW)]),
    (88, 352, [(0, 0, 88, 160), (0, 0, 88, 48)], [(0, 0), (65, 160)], [
        PLAYER, (2, 150, 175, [], 0, ALWAYS), (3, 250, 195, [], 0, ALWAYS),
        (5, 320, 185, [], 0, ALWAYS)]),
    (88, 352, [], [], [
        PLAYER, (8, 100, 172, [], 1, IN_VIEW), (3, 150, 180, [], 0, ALWAYS),
        (4, 240, 195, [], 0, ALWAYS), (4, 300, 175, [], 0, ALWAYS)]),
    (88, 352, [(0, 0, 88, 208)], [(0, 0)], [
        PLAYER, (3, 160, 175, [], 0, ALWAYS), (4, 230, 195, [], 0, ALWAYS),
        (6, 320, 185, [], 0, ALWAYS)]),
    (48, 2112, [(0, 0, 48, 144), (0, 0, 48, 64)], [(0, 0), (65, 144)], [
        PLAYER, (3, 250, 180, [], 0, IN_VIEW), (4, 420, 195, [], 0, IN_VIEW),
        (8, 680, 150, [], 1, IN_VIEW),                              # the first stairs
        (3, 1150, 185, [], 0, IN_VIEW), (4, 950, 170, [], 0, IN_VIEW),  # middle section
        (8, 730, 150, [], 1, IN_VIEW),                              # the second stairs
        (5, 1650, 185, [], 0, IN_VIEW), (3, 1800, 175, [], 0, IN_VIEW)]),
    (88, 352, [(0, 0, 88, 208)], [(0, 0)], [
        PLAYER, (3, 150, 180, [], 0, ALWAYS), (4, 230, 195, [], 0, ALWAYS),
        (7, 320, 185, [], 0, ALWAYS)]),
]


def stage_pack(tile_width, width, sheets, rows, entities):
    out = struct.pack('>b', len(sheets))
    for sheet in sheets:
        out += struct.pack('>hhhh', *sheet)
    tiles = [(code, x, y) for x in range(0, width, tile_width) for code, y in rows]
    out += struct.pack('>h', len(tiles)) + b''.join(struct.pack('>bhh', *t) for t in tiles)
    records = b''
    for kind, x, y, carried, anim, spawn in entities:
        # length, type, anim, flags, carried count, x, y, then the spawn box left, top, right,
        # bottom, then the carried bytes
        records += struct.pack('>HbbbbHHHHHH', 18 + len(carried), kind, anim, spawn, len(carried),
                               x, y, x, 0, x, 208) + bytes(carried)
    data = struct.pack('>H', len(entities)) + records
    return out + struct.pack('>hh', len(entities), len(data)) + data


def main():
    files = {'i.p': image_pack(), 't.p': part_pack(), 'a.p': anim_pack(), 's.p': sound_pack()}
    for n, stage in enumerate(STAGES):
        files['l%d.p' % n] = stage_pack(*stage)
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
