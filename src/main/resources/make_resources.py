#!/usr/bin/env python3
"""Writes every resource file of the game into this directory.

Run from the repository root:  python3 src/main/resources/make_resources.py
The content is "the plainest working set" of shared/RESOURCES.md section 13;
the layouts are those of sections 4 to 10. All binary data is big-endian.
"""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---- primitive encoders ------------------------------------------------------

def s8(v): return struct.pack(">b", v)
def u8(v): return struct.pack(">B", v)
def s16(v): return struct.pack(">h", v)
def u16(v): return struct.pack(">H", v)
def s32(v): return struct.pack(">i", v)
def u32(v): return struct.pack(">I", v)


def utf(text):
    """DataOutputStream.writeUTF: u16 byte length + modified UTF-8."""
    out = bytearray()
    data = text.encode("utf-16-be")            # UTF-16 units, surrogate pairs included
    for (u,) in struct.iter_unpack(">H", data):
        if 0 < u < 0x80:
            out.append(u)
        elif u < 0x800:                        # also NUL, as C0 80
            out += bytes([0xC0 | (u >> 6), 0x80 | (u & 0x3F)])
        else:
            out += bytes([0xE0 | (u >> 12), 0x80 | ((u >> 6) & 0x3F), 0x80 | (u & 0x3F)])
    return u16(len(out)) + bytes(out)


def png(width, height, rgba, edge=None):
    """Single-colour RGBA PNG (colour type 6, 8 bits, no interlace), with an optional
    one-pixel frame of colour edge."""
    def chunk(tag, body):
        return u32(len(body)) + tag + body + u32(zlib.crc32(tag + body) & 0xFFFFFFFF)
    row = b"\x00" + bytes(rgba) * width         # filter type 0 + pixels
    rows = [row] * height
    if edge:
        rows[0] = rows[-1] = b"\x00" + bytes(edge) * width
        rows[1:-1] = [b"\x00" + bytes(edge) + bytes(rgba) * (width - 2) + bytes(edge)] * (height - 2)
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows), 9))
            + chunk(b"IEND", b""))


def pack(entries):
    """Indexed pack (section 4): u16 N; N x {u32 end; u16 link=0xFFFF}; data.
    Entries are contiguous, in index order, without links."""
    table, end = b"", 0
    for e in entries:
        end += len(e)
        table += u32(end) + u16(0xFFFF)
    return u16(len(entries)) + table + b"".join(entries)


# ---- section 3 / 13.1: UI images /i0.png ... /i118.png ------------------------
# One blank 128x128 image (transparent, with a grey frame to show where it is), repeated. 128x128 also covers the
# 16x16 cells of our hero battle sheets (weapon images 38-45).
blank = png(128, 128, (0, 0, 0, 0), (160, 160, 160, 255))
for i in range(119):
    write("i%d.png" % i, blank)

# ---- section 5: /ai.bin = pack of {u16 len + PNG}; N = 1, one 16x16 sprite image -
sprite_png = png(16, 16, (224, 64, 32, 255))
write("ai.bin", pack([u16(len(sprite_png)) + sprite_png]))

# ---- section 6: /a.bin = pack of {u16 len + sprite sheet}; 136 identical sheets -
# Value kinds: 0 = 1 byte, 1 = 2 bytes.  Field kinds as read by SpriteSheet.load.
sheet = (s32(0)                          # version (even: images are loaded)
         + u8(1) + u16(1)                # cellType 1 (u16 values), cellCount 1
         + u8(0) + u16(1)                # coordType 0 (s8), frameCount 1
         + u8(0) + u8(0)                 # offsetType 0 (s8), stepType 0 (s8)
         + u16(32)                       # sequenceCount
         + u8(0) + u8(1)                 # sequenceExtraType 0, codeCount 1
         + u16(0)                        # code 0 = /ai.bin entry 0
         + u16(0) + u16(0) + u16(0) + u16(16) + u16(16)   # cell: slot, x, y, w, h
         # frame 0: s8 flags 0x10 (bounds follow), bounds l t r b, u16 parts,
         # part = u8 flags, s8 cell, s8 dx, s8 dy
         + s8(0x10) + s8(-8) + s8(-16) + s8(8) + s8(0)
         + u16(1) + u8(0) + s8(0) + s8(-8) + s8(-16)
         # 32 sequences: s16 length 1, step {s8 frame 0, s8 duration 1}, s8 seqFlags 0
         + (s16(1) + s8(0) + s8(1) + s8(0)) * 32)
write("a.bin", pack([u16(len(sheet)) + sheet] * 136))


# ---- section 9: /sd.bin = pack of raw MIDI files; one short tune ---------------
def vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7F))
        n >>= 7
    return bytes(out)


track = b"\x00\xFF\x51\x03\x07\xA1\x20" + b"\x00\xC0\x00"   # tempo 120 bpm, piano
for note, ticks in ((60, 96), (64, 96), (67, 96), (72, 192)):  # C E G C'
    track += b"\x00" + bytes([0x90, note, 96]) + vlq(ticks) + bytes([0x80, note, 0])
track += b"\x00\xFF\x2F\x00"                                  # end of track
midi = b"MThd" + u32(6) + u16(0) + u16(1) + u16(96) + b"MTrk" + u32(len(track)) + track
write("sd.bin", pack([midi]))

# ---- section 9: /s.bin = u16 count + count x UTF (indices used by the scripts) --
strings = ["", "店主", "欢迎光临，要买些什么？", "村长", "村外有妖怪作乱，请帮忙除掉它。",
           "信使", "信已送到，多谢！", "全剧终", "开启全部剧情", "开启", "返回"]
write("s.bin", u16(len(strings)) + b"".join(utf(s) for s in strings))

# ---- section 9: /help.txt = FE FF + UTF-16BE, CRLF lines: help, about -----------
help_text = "帮助：方向键行走，5键对话，左软键打开菜单。\r\n关于：占位资源版本。\r\n"
write("help.txt", b"\xFE\xFF" + help_text.encode("utf-16-be"))


# ---- section 7: /p0.bin = pack of maps; /t0.png tileset ------------------------
# map: u8 L; L x {s8 type; s16 cols; s16 rows; s8 tileW; s8 tileH;
#                 rows x cols cells, s16 each, s8 on the last layer}
def map_bytes():
    cols, rows = 15, 20
    out = u8(4)
    for layer in range(4):
        out += s8(0) + s16(cols) + s16(rows) + s8(16) + s8(16)
        for r in range(rows):
            for c in range(cols):
                if layer == 0:
                    out += s16(1)                       # tile 0 everywhere
                elif layer < 3:
                    out += s16(0)                       # empty
                else:                                   # collision: 1 = blocked
                    border = r in (0, rows - 1) or c in (0, cols - 1)
                    exit_gap = r in (0, rows - 1) and 6 <= c <= 8
                    out += s8(1 if border and not exit_gap else 0)
    return out


write("p0.bin", pack([map_bytes(), map_bytes()]))
write("t0.png", png(128, 128, (76, 140, 76, 255)))


# ---- section 8: /c.bin = pack of scenes (entry = map id) -----------------------
# scene: u8 n (0); u16 K + K x u16 sceneShorts; u16 E + E x actor entry;
#        s8 G (0 groups); s8 S + S x script
# actor entry: u16 Lk=16 | kind u8, anim u16, x s16, y s16, action u8, flags u8,
#              trigger u8, text u16 (trigger 4: its first /s.bin string) | bounds 4 x s16 | alt bounds 4 x s16
# script: s16 palette 0; s16 count; count x {s8 opcode; s8 argc; argc x s16}
NONE, TALK, TOUCH, CHEST, GATE = 0, 1, 2, 3, 4   # CHEST: locked-chest prompt; GATE: where the trial ends (story-unlock offer)


def actor(kind, x, y, flags=0, trigger=NONE, text=0):
    return (u16(16) + u8(kind) + u16(0) + s16(x) + s16(y) + u8(0) + u8(flags)
            + u8(trigger) + u16(text)
            + s16(-8) + s16(-16) + s16(8) + s16(0)          # entryBounds
            + s16(-12) + s16(-20) + s16(12) + s16(4))       # entryAltBounds


def script(*cmds):
    out = s16(0) + s16(len(cmds))
    for op, *args in cmds:
        out += s8(op) + s8(len(args)) + b"".join(s16(a) for a in args)
    return out


def scene(actors_and_scripts):
    out = u8(0) + u16(1) + u16(0) + u16(len(actors_and_scripts))
    out += b"".join(a for a, _ in actors_and_scripts)
    out += s8(0) + s8(len(actors_and_scripts))
    return out + b"".join(s for _, s in actors_and_scripts)


F = [-1]  # filler: the last command of a script never runs
scene0 = scene([
    (actor(4, 120, 240), script([7], F)),                                   # leader
    (actor(1, 56, 96, trigger=TALK),                                        # shopkeeper
     script([9, 1, 2, 0, 0], [18, 1, 0, 0], [19, 3, 0, 99], F)),
    (actor(1, 184, 96, trigger=TALK),                                       # elder
     script([9, 3, 4, 0, 0], [14, 0, 0, 0], [14, 1, 1, 2], [14, 2, 2, 0],
            [23, 0, 1, 1, 0, 0, 0, 1], F)),
    (actor(1, 120, 64, trigger=TALK), script([29], F)),                     # save point
    (actor(5, 56, 240, trigger=TALK), script([27, 1, 2], F)),               # companion
    (actor(0, 120, 312, flags=16, trigger=TOUCH), script([21, 1, 120, 48, 0], F)),  # exit
])
scene1 = scene([
    (actor(4, 120, 48), script([7], F)),                                    # leader
    (actor(1, 120, 160, trigger=TALK),                                      # messenger
     script([9, 5, 6, 0, 0], [15, 2], [16, 2, 1], [16, 3, 1], [17, 0],
            [33, 500, 0, 100, 0, 1000, 0], F)),
    (actor(0, 120, 8, flags=16, trigger=TOUCH), script([21, 0, 120, 272, 0], F)),  # exit
    (actor(1, 200, 240, trigger=TALK), script([45, -1, 0, 7], F)),          # sage
    (actor(1, 40, 240, trigger=GATE, text=8), script([9, 0, 8, 0, 1], F)),  # trial end
    (actor(121, 184, 96, trigger=CHEST), script([16, 2, 1], F)),            # locked chest: 铁矿, once
])
write("c.bin", pack([scene0, scene1]))


# ---- section 10: the seven tables; header u8 h (0), u16 n, n records ------------
def table(records):
    return u8(0) + u16(len(records)) + b"".join(records)


# goods.bin: UTF name, UTF desc, s16 price, s8 category, 5 x s8 (tier, slot,
#            quality, rarity), s16 HP, s16 MP, 3 x s8 (armor, range, cooldown)
def goods(name, desc, price, category, hp=0, mp=0):
    return (utf(name) + utf(desc) + s16(price) + s8(category) + s8(0) * 4
            + s16(hp) + s16(mp) + s8(0) * 3)


write("goods.bin", table([goods("回春丹", "恢复100点生命", 10, 0, hp=100),
                          goods("聚气散", "恢复50点法力", 10, 0, mp=50),
                          goods("铁矿", "锻造材料", 5, 1),
                          goods("木炭", "锻造材料", 5, 1)]))


# Equip.bin: UTF name, UTF desc, s32 price, s8 requiredLevel, s8 c + c x s8 heroes,
#            s8 quality, s8 slot, s8 (discarded), s8 category, 9 x s16 stats,
#            s8 effect (weapon image, 0 = none), s8 effectValue (1 = sold in shop)
def equip(name, desc, price, slot, available):
    return (utf(name) + utf(desc) + s32(price) + s8(1) + s8(4) + s8(0) + s8(1) + s8(2)
            + s8(3) + s8(0) + s8(slot) + s8(0) + s8(0) + s16(0) * 9 + s8(0) + s8(available))


write("Equip.bin", table([equip("铁剑", "普通的铁剑", 100, 0, 1),
                          equip("布衣", "普通的布衣", 80, 1, 1),
                          equip("玉佩", "普通的玉佩", 120, 2, 1),
                          equip("精钢剑", "锻造而成的剑", 300, 0, 0)]))

# Forge.bin: UTF, UTF, s8 base, s8 result, s16 material 1, s8 count 1,
#            s16 material 2, s8 count 2
write("Forge.bin", table([utf("精钢剑") + utf("铁剑加铁矿和木炭") + s8(0) + s8(3)
                          + s16(2) + s8(1) + s16(3) + s8(1)]))

# task.bin: UTF title, UTF text, UTF (discarded), s8 target count
write("task.bin", table([utf(t) + utf(x) + utf("") + s8(n) for t, x, n in
                         (("除妖", "打败一只妖怪", 1), ("采矿", "收集一块铁矿", 1),
                          ("送信", "把信带到东边", 0))]))


# Skill.bin: UTF name, UTF desc, s8, s8 element, s16 damageMin, s16 damageMax,
#   s8 rangeMin, s8 rangeMax, s16 expGain, s16 mpCost, s16 cooldown, 4 x s16,
#   s8 areaType, s8 targetType, s16 effectValue, s8 effectType, s8 effectChance,
#   s8 effectTurns, s16 levelRequired, s16 upgradeCost, s8 maxLevel,
#   s16 animationId, s16 soundId, UTF effectText ("0" or hex), s8 iconId
def skill(name, damage_min=0, mp_cost=0, max_level=0, level_required=0):
    return (utf(name) + utf(name) + s8(0) + s8(0) + s16(damage_min) + s16(0)
            + s8(0) + s8(0) + s16(0) + s16(mp_cost) + s16(0) + s16(0) * 4
            + s8(0) + s8(0) + s16(0) + s8(0) + s8(0) + s8(0) + s16(level_required) + s16(0)
            + s8(max_level) + s16(0) + s16(0) + utf("0") + s8(0))


# 剑气: levelRequired is the battle's triggerFrame. With castAction 0 the cast starts the effect
# (and pays the MP) itself; a trigger frame that action 3 shows would start it, and pay, again.
skills = [skill("无"), skill("剑气", damage_min=30, mp_cost=5, level_required=-1),
          skill("护体", max_level=1)]
skills += [skill("技能%d" % i) for i in range(3, 34)] + [skill("灭")]
write("Skill.bin", table(skills))

# NpcList.bin: UTF, UTF (discarded), s8 tier, s16 sprite id, s16 level, 2 x 4 s8 grid
write("NpcList.bin", table([utf("妖怪") + utf("") + s8(0) + s16(55) + s16(0) + s8(0) * 8]))


# RoleList.bin: UTF, UTF, s8, s8, s8, s16 (discarded), 16 x 2 s8 grid
#               {skill, threshold}, K = 0 x (UTF, s16), s8 rank
def role(name, rows):
    rows = rows + [(0, 0)] * (16 - len(rows))
    return (utf(name) + utf("") + s8(0) * 3 + s16(0)
            + b"".join(s8(a) + s8(b) for a, b in rows) + s8(3))


write("RoleList.bin", table([role("主角", [(1, 1), (2, 1)]), role("伙伴一", [(1, 1)]),
                             role("伙伴二", [(1, 1)]), role("伙伴三", [(1, 1)])]))
