#!/usr/bin/env python3
"""Writes every placeholder resource file of the game into this folder.

Run by hand: python3 src/main/resources/make_resources.py
Writes r, tbl1, t, d, q, the layout maps u0 u1 u2, the level map 0 (levels 9 and 10), 0.png .. 10.png
(no 6.png and 7.png: nothing loads them) and the blank sounds 0.spf .. 6.spf.
Standard library only; the output is the same on every run. The file formats are the ones
read by GameCanvas (loadMainData, loadCharTable, loadTextTables, loadMap, loadRecords,
loadItemTables) and SpriteRenderer; all numbers are big-endian. All art and text are
placeholders made for this project.
"""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def be(fmt, *values):
    return struct.pack('>' + fmt, *values)


def save(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(bytes(data))


def sbytes(values):
    return bytes(v & 0xff for v in values)


# ---------------------------------------------------------------- font (own 5x7 design)
# Rows top to bottom as 5-bit masks (0x10 = left column); an 8th row is a descender.
GLYPHS = {
    '0': '0E11131519110E', '1': '040C040404040E', '2': '0E11010204081F', '3': '1F02040201110E',
    '4': '02060A121F0202', '5': '1F101E0101110E', '6': '0608101E11110E', '7': '1F010204080808',
    '8': '0E11110E11110E', '9': '0E11110F01020C',
    'A': '0E11111F111111', 'B': '1E11111E11111E', 'C': '0E11101010110E', 'D': '1C12111111121C',
    'E': '1F10101E10101F', 'F': '1F10101E101010', 'G': '0E11101711110F', 'H': '1111111F111111',
    'I': '1C08080808081C', 'J': '0702020202120C', 'K': '11121418141211', 'L': '1010101010101F',
    'M': '111B1515111111', 'N': '11111915131111', 'O': '0E11111111110E', 'P': '1E11111E101010',
    'Q': '0E11111115120D', 'R': '1E11111E141211', 'S': '0F10100E01011E', 'T': '1F040404040404',
    'U': '1111111111110E', 'V': '11111111110A04', 'W': '1111111515150A', 'X': '11110A040A1111',
    'Y': '1111110A040404', 'Z': '1F01020408101F',
    'a': '00000E010F110F', 'b': '1010161911111E', 'c': '00000E1010110E', 'd': '01010D1311110F',
    'e': '00000E111F100E', 'f': '0C12101C101010', 'g': '00000F11110F010E', 'h': '10101619111111',
    'i': '10001010101010', 'j': '04000C0404040418', 'k': '10101214181412', 'l': '1808080808081C',
    'm': '00001A15151515', 'n': '00001619111111', 'o': '00000E1111110E', 'p': '00001E11111E1010',
    'q': '00000F11110F0101', 'r': '00001619101010', 's': '00000F100E011E', 't': '08081C08080A04',
    'u': '0000111111130D', 'v': '00001111110A04', 'w': '0000111115150A', 'x': '0000110A040A11',
    'y': '00001111110F010E', 'z': '00001F0204081F',
    '.': '00000000000010', ',': '0000000000080810', '!': '10101010100010', '?': '0E110102040004',
    ':': '00001000001000', '-': '0000001E000000', "'": '10100000000000', '/': '01020204080810',
    '+': '0004041F040400', '<': '02040810080402', '>': '10080402040810', '(': '04081010100804',
    ')': '10080404040810', '*': '00150E1F0E1500', '#': '0A0A1F0A1F0A0A',
    '\u00d7': '0000110A040A11', '\u2713': '00000102140800',
}
# Glyph codes: 0-9 digits (toDigits draws them directly), 10-35 A-Z, 36-61 a-z, then signs.
CODES = {c: i for i, c in enumerate('0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz')}
CODES.update({'.': 62, ',': 63, '!': 64, '?': 65, ':': 66, '-': 67, "'": 68, '/': 69, '+': 70,
              '>': 71, '<': 72, '*': 73, '#': 74, '(': 117, ')': 118, '\u00d7': 120, '\u2713': 122})
SPACING = 1            # charSpacing: advance = charWidths[c] + 1 - SPACING; a width is the glyph's + 1,
                       # so that drawChar centres a glyph on its point (the name grid)
FONT_W, FONT_H = 4, 8  # defaultWidth (a space advances 4) and the line height


def glyph_rows(ch):
    h = GLYPHS[ch]
    rows = [int(h[i:i + 2], 16) for i in range(0, len(h), 2)] + [0]
    rows = rows[:8]
    used = [c for c in range(5) if any(r & (0x10 >> c) for r in rows)]
    shift = used[0] if used else 0
    return [(r << shift) & 0x1f for r in rows], (used[-1] - shift + 1) if used else 1


def encode(text):
    return [-1 if c == ' ' else -2 if c == '\n' else CODES[c] for c in text]


# ---------------------------------------------------------------- images
class Img:
    def __init__(self, w, h, color=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.px = bytearray(bytes(color) * (w * h))

    def put(self, x, y, color):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[(y * self.w + x) * 4:(y * self.w + x) * 4 + 4] = bytes(color)

    def rect(self, x, y, w, h, color, outline=None):
        for j in range(h):
            for i in range(w):
                edge = i in (0, w - 1) or j in (0, h - 1)
                self.put(x + i, y + j, outline if (outline and edge) else color)

    def char(self, x, y, ch, color):
        rows, _ = glyph_rows(ch)
        for j, r in enumerate(rows):
            for i in range(5):
                if r & (0x10 >> i):
                    self.put(x + i, y + j, color)

    def text(self, x, y, s, color):
        for ch in s:
            if ch != ' ':
                self.char(x, y, ch, color)
            x += glyph_rows(ch)[1] + 1 if ch != ' ' else 4

    def mirrored(self):
        m = Img(self.w, self.h)
        for y in range(self.h):
            for x in range(self.w):
                o = (y * self.w + x) * 4
                m.put(self.w - 1 - x, y, self.px[o:o + 4])
        return m

    def save(self, name):
        raw = b''.join(b'\0' + bytes(self.px[y * self.w * 4:(y + 1) * self.w * 4]) for y in range(self.h))

        def chunk(kind, data):
            return be('I', len(data)) + kind + data + be('I', zlib.crc32(kind + data) & 0xffffffff)
        save(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
             + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


WHITE, BLACK, CLEAR = (255, 255, 255, 255), (0, 0, 0, 255), (0, 0, 0, 0)


def text_width(s):
    return sum(4 if c == ' ' else glyph_rows(c)[1] + 1 for c in s) - 1


# ---------------------------------------------------------------- texts (placeholder wording)
UNITS = [('Swordsmen', 'S'), ('Archers', 'A'), ('Knights', 'K'), ('Griffins', 'G'), ('Pikemen', 'P'),
         ('Monks', 'M'), ('Wolves', 'W'), ('Orcs', 'O'), ('Bandits', 'B'), ('Druids', 'D'),
         ('Vipers', 'V'), ('Trolls', 'T'), ('Spirits', 's'), ('Wall', 'I'), ('Tower', 'Y')]
ITEMS = [  # id: name, description (effects as the code applies them)
    ('Fire rune', 'A rune of fire. Each rune adds 50 to your mana. Runes in pairs make spells.'),
    ('Ice rune', 'A rune of ice. Each rune adds 50 to your mana. Runes in pairs make spells.'),
    ('Earth rune', 'A rune of earth. Each rune adds 50 to your mana. Runes in pairs make spells.'),
    ('Spark', 'Hits one unit for 100.'), ('Bolt', 'Hits one unit for 200.'),
    ('Blast', 'Hits one unit for 300.'), ('Might', 'One unit attacks +2.'),
    ('Power', 'One unit attacks +3.'), ('War cry', 'All your units attack +4.'),
    ('Push', 'Sends one enemy back.'), ('Scatter', 'Sends all enemies back.'),
    ('Storm', 'Sends all enemies back and hits them for 100.'), ('Haste', 'One unit moves +2.'),
    ('Speed', 'One unit moves +3.'), ('Wind', 'All your units move +4.'),
    ('Slow', 'One unit moves -2.'), ('Mud', 'One unit moves -3.'), ('Ice age', 'All enemies move -4.'),
    ('Guard', 'One unit defends +2.'), ('Armor', 'One unit defends +3.'),
    ('Fortress', 'All your units defend +4.'), ('Inferno', 'Hits every unit on the field for 200.'),
    ('Meteor', 'Hits every enemy for 200.'), ('Summon', 'Calls 35 spirits to your side.'),
    ('Legion', 'Calls 70 spirits to your side.'), ('Valor', 'One unit attacks +2 and moves +2.'),
    ('Frenzy', 'One unit attacks +3 and moves +3.'), ('Charm', 'A lucky charm. It does nothing.'),
    ('Gauntlet', 'A piece of a set. Defence +1, leadership +1.'),
    ('War ring', 'Attack +1. Your units sometimes hit twice as hard.'),
    ('Helmet', 'A piece of a set. Attack +1, leadership +1.'), ('Boots', 'Two more moves each day.'),
    ('Guard ring', 'Defence +1. Your units sometimes defend twice as well.'),
    ('Hourglass', 'A unit sometimes gets an extra turn.'),
    ('Amulet', 'A piece of a set. Attack +1, leadership +1.'),
    ('Breastplate', 'A piece of a set. Attack +1, defence +1.'),
    ('Potion', 'Use it to get 50 mana back.'), ('Crown', 'The whole set. Attack, defence and leadership +3.'),
    ('Compass', 'One more move each day.'),
    ('Spirit rune', 'A rune of spirit. It adds 50 to your mana and counts as a fire rune.')]
T_NAME, T_DESC, T_EXTRA = 82, 122, 162   # item i: name 82+i, description 122+i, extra 162 (empty)
T = {i: name for i, (name, _) in enumerate(UNITS)}
T.update({T_NAME + i: n for i, (n, _) in enumerate(ITEMS)})
T.update({T_DESC + i: d for i, (_, d) in enumerate(ITEMS)})
T.update({
    15: 'You found a treasure!',
    16: 'Welcome, hero! Move the cursor with 2 4 6 8 and press 5 twice to walk. Walk into people '
        'to meet them. Press * to end the day.',
    17: 'A band of swordsmen camps by the road. They are looking for work.',
    18: 'Hire them.', 19: 'Ask about the road.', 20: 'Leave them.',
    21: 'The road east leads to the snow lands. A sage lives there.',
    22: 'Come back any time.',
    23: 'The sage says: drink from the well in the east, then come back to me.',
    24: 'Go to the well first.',
    25: 'The water glows. You feel new power. Go back to the sage.',
    26: 'You drink from the well. Your mana is full.',
    27: 'Well done! Take my blessing.',
    28: 'Safe travels, friend.',
    # messages of script specials no script here uses (-102, -4, -104, -7, -8)
    36: 'The spirit rune is yours.', 37: 'You rest and your mana comes back.', 46: 'You may pass.',
    47: 'Come back with both runes.', 57: 'Not yet. Try again.', 79: 'You won! The end.',
    81: 'The land is at peace. The end.',
    196: 'You cannot retreat from this fight.', 197: 'Please wait...',
    198: 'You search but find nothing.', 199: 'Only dust here.', 200: 'Nothing of use.',
    201: 'The ruins are empty.', 203: 'Victory! Your losses:', 204: 'Your army is lost. Game over.',
    205: 'Are you sure?', 206: 'There is no room for more.', 207: 'Game saved.',
    208: 'This skill is at its highest.', 209: 'There is no way there.', 210: 'You cannot go there.',
    211: 'You gained a level!', 212: 'Not enough mana.', 214: 'Enemies attack!',
    215: 'The cold wears down your army.', 216: 'The way west is closed.', 217: 'The spirit rune fades.',
    218: 'Find the lost road\n', 219: 'The spirit rune\n', 220: 'Old friends\n', 221: 'The siege\n',
    222: 'Wise words\n', 223: 'The long watch\n', 224: 'Drink from the well\n', 225: 'Return to the sage\n',
    226: 'Resume', 227: 'Load game', 228: 'New game', 229: 'Options', 230: 'Help', 231: 'About',
    232: 'Exit', 233: 'Your name', 234: 'Spells', 235: 'Menu', 236: 'Change', 237: 'Back',
    238: 'End day', 239: 'Done', 240: 'OK', 242: 'Select', 243: 'Sound', 244: 'Vibration',
    245: 'Yes', 246: 'No', 247: 'Difficulty', 248: 'Easy', 249: 'Normal', 250: 'Hard', 251: 'Speed',
    252: 'Slow', 253: 'Normal', 254: 'Fast', 255: 'Hints', 259: 'Name', 261: 'Hero', 262: 'Battle',
    263: 'Magic', 264: 'Retreat', 265: 'Wait', 266: 'Choose', 267: 'Moves', 269: 'Day',
    271: '\nCost: ', 272: 'd', 273: 'Info', 274: 'Use', 275: 'Drop', 276: 'Split', 277: 'Merge',
    278: 'Hero', 279: 'Items', 280: 'Map', 281: 'Quests', 282: 'Save', 283: 'Quit', 284: 'Level',
    285: 'Army', 286: 'Artifacts', 288: 'Cast', 289: 'Message', 290: 'Next', 291: 'Rank',
    292: 'Level up!', 293: 'Squire', 294: 'Knight', 295: 'Lord', 296: 'Exp',
    297: 'Moves', 298: 'Lead', 299: 'Attack', 300: 'Defence', 301: 'Power',
    302: 'They look weak.', 303: 'They look strong.', 304: 'They look deadly!',
    305: 'Size\n\nAttack\nDefence\nSpeed\n\nRanged\nFlying',
    306: 'A placeholder strategy game. Version ',
    307: '. All art and text are placeholders.',
    308: 'ABCDEFGHIJKLMNOPQRSTUVWXYZ-<',
    309: 'Keys: 2 4 6 8 move, 5 selects. The left soft key opens the menu, the right one the game '
         'menu.\n\nOn the map pick a place and press 5 again to walk there, or press # to walk. '
         'Walk into people to meet them. * ends the day. 0 shows how strong a unit is.\n\n'
         'In battle pick a place to move or an enemy to attack. Archers shoot from afar and '
         'griffins fly. * skips a unit and 0 shows unit info. The left soft key casts magic, the '
         'right one opens the battle menu.\n\nPairs of runes make spells. Wells give mana back.',
})
N_TEXT = 311   # ids 0..310; text 309 reads offset 310, so one empty text more for safety


# ---------------------------------------------------------------- sprites (sheet /5.png, mirror /9.png)
# Sequence k draws frame k with its bottom centre on the point given (part offset -8,-16), except the
# ids in SEQ_FRAME / SEQ_OFFSET. Frames: 0 portrait, 1-15 unit types 0-14, 16 artifact, 17 hero, 18 wolves,
# 19 chest, 20 camp, 21 well, 22/23/48/62 runes, 24 map-border overlay, 25 pending mark, 26 day marker,
# 27 cursor (its tip is the top-left pixel), 28-31 choice tabs, 35 potion, 36 portal, 37 sage,
# 38-47 path arrows, 49 set piece, 50 crown, 51/52 menu arrows, 53/54 rocks (sequences 31/32), 55 hit (33),
# 56 shot (34), 57-59 battle cell marks (sequences 28-30), 60 orcs, 61 spell, 63 ranged cursor.
def frame_specs():
    """frame id -> (w, h, colour, glyph or None, shape)"""
    f = {0: (16, 16, (200, 150, 110), 'H', 'box')}
    hues = [(90, 120, 220), (60, 170, 80), (220, 200, 60), (230, 150, 40), (150, 110, 200), (200, 200, 200),
            (140, 140, 140), (60, 140, 60), (150, 90, 50), (40, 120, 110), (170, 60, 170), (110, 90, 60),
            (190, 230, 255), (120, 110, 100), (160, 150, 140)]
    for t, (_, letter) in enumerate(UNITS):
        f[1 + t] = (12, 12, hues[t], letter, 'box')   # battle units: rows are 13 px apart
    f.update({16: (16, 16, (230, 190, 60), '+', 'disc'), 17: (16, 16, (60, 90, 230), 'H', 'box'),
              18: (16, 16, (140, 140, 140), 'W', 'box'), 19: (16, 16, (160, 100, 40), 'C', 'box'),
              20: (16, 16, (90, 120, 220), 'S', 'box'), 21: (16, 16, (40, 160, 220), 'w', 'disc'),
              22: (16, 16, (230, 70, 40), 'F', 'disc'), 23: (16, 16, (120, 220, 250), 'I', 'disc'),
              24: (16, 16, (0, 0, 0), None, 'dots'), 25: (8, 8, (255, 220, 0), '!', 'plain'),
              26: (8, 8, (255, 210, 60), None, 'disc'), 27: (8, 8, (255, 255, 255), None, 'pointer'),
              28: (3, 9, (120, 120, 120), None, 'fill'), 29: (3, 9, (230, 190, 60), None, 'fill'),
              30: (3, 9, (120, 120, 120), None, 'fill'), 31: (3, 9, (230, 190, 60), None, 'fill'),
              35: (16, 16, (220, 40, 60), 'p', 'disc'), 36: (16, 16, (170, 80, 230), 'P', 'disc'),
              37: (16, 16, (240, 240, 240), '!', 'box'), 48: (16, 16, (150, 110, 60), 'E', 'disc'),
              49: (16, 16, (230, 190, 60), '/', 'disc'), 50: (16, 16, (255, 215, 0), 'c', 'disc'),
              51: (7, 4, (255, 255, 255), None, 'up'), 52: (7, 4, (255, 255, 255), None, 'down'),
              53: (16, 16, (110, 100, 90), None, 'disc'), 54: (16, 16, (200, 210, 230), None, 'disc'),
              55: (16, 16, (255, 60, 30), None, 'star'), 56: (8, 8, (255, 255, 255), None, 'disc'),
              57: (12, 6, (40, 90, 40), None, 'dotring'), 58: (12, 6, (150, 255, 150), None, 'ring'),
              59: (12, 6, (255, 230, 40), None, 'ring'), 60: (16, 16, (60, 140, 60), 'O', 'box'),
              61: (16, 16, (255, 140, 255), None, 'star'), 62: (16, 16, (240, 240, 255), 's', 'disc'),
              63: (9, 9, (255, 80, 80), None, 'cross')})
    for i, shape in enumerate(['down', 'up', 'right', 'left', 'end']):
        f[38 + i] = (10, 10, (255, 255, 255), None, shape)      # path this turn
        f[43 + i] = (10, 10, (150, 150, 150), None, shape)      # path beyond this turn
    return f


def draw_frame(img, x0, y0, spec):
    w, h, rgb, letter, shape = spec
    color, dark = rgb + (255,), tuple(v // 3 for v in rgb) + (255,)
    for y in range(h):
        for x in range(w):
            cx, cy = x - (w - 1) / 2, y - (h - 1) / 2
            inside = {
                'box': True, 'fill': True, 'plain': True, 'pointer': x + y <= 6,
                'disc': cx * cx + cy * cy <= (w / 2) ** 2, 'end': cx * cx + cy * cy <= 9,
                'dots': (x + y) % 4 == 0 and x % 2 == 0,
                'up': abs(cx) <= y, 'down': abs(cx) <= h - 1 - y,
                'right': x >= 1 and abs(cy) <= (w - 1 - x) * 0.6 + 0.5,
                'left': x <= w - 2 and abs(cy) <= x * 0.6 + 0.5,
                'star': abs(cx) < 1.5 or abs(cy) < 1.5 or abs(abs(cx) - abs(cy)) < 1.2,
                'ring': x in (0, w - 1) or y in (0, h - 1), 'dotring': (x + y) % 2 == 0 and (x in (0, w - 1) or y in (0, h - 1)),
                'cross': x == w // 2 or y == h // 2 or x in (0, w - 1) or y in (0, h - 1),
            }[shape]
            border = (shape == 'box' and (x in (0, w - 1) or y in (0, h - 1))) or (shape == 'pointer' and x + y >= 5)
            if inside:
                img.put(x0 + x, y0 + y, dark if border else color)
    if letter:
        img.char(x0 + (w - glyph_rows(letter)[1]) // 2, y0 + (h - 8) // 2 + 1, letter,
                 WHITE if sum(rgb) < 500 else BLACK)


N_FRAMES = 64
SEQ_FRAME = {28: 57, 29: 58, 30: 59, 31: 53, 32: 54, 33: 55, 34: 56}   # other sequences k draw frame k
SEQ_OFFSET = {28: (2, -9), 29: (2, -9), 30: (2, -9), 34: (-4, -4)}    # battle cell marks, projectile
SEQ_OFFSET.update({1 + t: (-6, -12) for t in range(15)})              # default (-8, -16): bottom centre


# ---------------------------------------------------------------- layouts (8px UI tiles, table 0)
UI_CLASSES = [0, 1, 0, 2, 3, 4, 7, 10, 11, 12, 13, 14, 15, 16, 0, 0]
BG, TL_TEXT, HILITE, BL, BR, TL_MENU, TL_ICON, STOP_L, STOP_R, BAR_A, BAR_B, CAP_T, CAP_B, MID, PANEL, TRACK = range(16)


def layout(w, h, boxes=(), stops=(), bars=()):
    """boxes: (kind 1/4/7, x0, y0, x1, y1); stops: (x, y, tile); bars: (x, y0, y1)"""
    g = [[BG] * h for _ in range(w)]
    for kind, x0, y0, x1, y1 in boxes:
        for x in range(x0, x1 + 1):
            for y in range(y0, y1 + 1):
                g[x][y] = PANEL
        g[x0][y0] = {1: TL_TEXT, 4: TL_MENU, 7: TL_ICON}[kind]
        g[x0][y1], g[x1][y1] = BL, BR
    for x, y, tile in stops:
        g[x][y] = tile
    for x, y0, y1 in bars:
        for y in range(y0, y1 + 1):
            g[x][y] = TRACK
        g[x][y0], g[x][y1] = BAR_A, BAR_B
    return g


HEAD = [(1, 1, 0, 9, 1), (1, 10, 0, 14, 1)]   # title (text region 0) and score (text region 1)
L = {}
L['0#0'] = layout(15, 16, [(4, 3, 4 + 2 * i, 11, 5 + 2 * i) for i in range(5)])
L['0#1'] = layout(15, 16, [(1, 1, 0, 13, 1)] + [b for k in range(5) for b in
                  ((1, 1, 3 + 2 * k, 7, 4 + 2 * k), (1, 8, 3 + 2 * k, 12, 4 + 2 * k))],
                  [s for k in range(5) for s in ((0, 3 + 2 * k, STOP_L), (13, 3 + 2 * k, STOP_R))])
L['0#2'] = layout(15, 16, [(1, 1, 0, 13, 1), (1, 0, 2, 13, 14)], bars=[(14, 2, 14)])
L['0#3'] = layout(15, 16, [(1, 1, 0, 13, 1)])
L['0#4'] = L['0#6'] = layout(1, 1)
L['0#5'] = layout(15, 16, HEAD + [(7, 1 + 3 * c, 4 + 4 * r, 2 + 3 * c, 6 + 4 * r) for r in range(2) for c in range(4)],
                  bars=[(14, 4, 12)])
L['1#0'] = layout(15, 16, HEAD + [(1, 3, 3, 14, 14)] + [(7, 1, 3 + 4 * r, 2, 5 + 4 * r) for r in range(3)],
                  bars=[(0, 3, 14)])
L['1#1'] = layout(15, 16, HEAD + [(7, 0, 2, 1, 3)] + [b for k in range(6) for b in
                  ((1, 2, 2 + 2 * k, 7, 3 + 2 * k), (1, 8, 2 + 2 * k, 13, 3 + 2 * k))], bars=[(14, 2, 13)])
L['1#2'] = layout(15, 16, HEAD + [(7, 0, 2, 1, 3), (1, 3, 2, 13, 3), (1, 0, 5, 13, 14)], bars=[(14, 5, 14)])
L['1#3'] = layout(15, 16, HEAD + [(1, 0, 2, 13, 9), (1, 0, 11, 13, 14)], bars=[(14, 11, 14)])
L['1#4'] = layout(15, 8, [(4, 1 + 7 * c, 2 * r, 6 + 7 * c, 2 * r + 1) for r in range(4) for c in range(2) if (r, c) != (3, 1)])
L['1#5'] = layout(10, 6, [(4, 1, 2 * i, 8, 2 * i + 1) for i in range(3)])
L['1#6'] = layout(15, 12, [(1, 1, 0, 13, 1), (1, 0, 2, 13, 8), (4, 5, 9, 9, 10)])
L['2#0'] = layout(15, 12, [(1, 1, 0, 13, 1), (1, 0, 2, 13, 8), (4, 5, 9, 9, 10)], bars=[(14, 2, 8)])
L['2#1'] = [[7 if (x + y) % 2 else 0 for y in range(8)] for x in range(9)]   # battle fields, 16px
L['2#3'] = L['2#1']
L['2#2'] = layout(15, 12, [(1, 1, 0, 13, 1), (1, 0, 2, 13, 8), (4, 1, 9, 6, 10), (4, 8, 9, 13, 10)], bars=[(14, 2, 8)])
L['2#4'] = layout(15, 16, HEAD + [(1, 1, 3, 13, 4)] + [b for k in range(4) for b in
                  ((1, 1, 6 + 2 * k, 8, 7 + 2 * k), (4, 9, 6 + 2 * k, 13, 7 + 2 * k))])

# ---------------------------------------------------------------- levels (16px terrain, tables 1 and 2)
TERRAIN = {'.': 0, '=': 1, '~': 2, '?': 3, 'T': 4, '^': 5, 's': 6, ',': 7}   # tiles 0-7
TILE_CLASSES = [0, 1, 5, 3, 4, 4, 6, 0]   # water (tile 2) and mountains (5) block; the overview shows 5 blue, 4 dark
LEVELS = {  # level: (bank, rows); column 11 of level 9 and column 0 of level 10 are the shared edge
    9: (0, ['~~~~~~~~~~~~', '~.,.T....^..', '~...T,...^..', '~.........,.', '~.==========',
            '~.....?..T..', '~..^.....T..', '~.,.......,.', '~...TT......', '~~~~~~~~~~~~']),
    10: (1, ['~~~~~~~~~~~~', '..,..^^..,.~', '....T^.....~', '......T....~', '=====.....,~',
             '.......sT..~', '..T.....,..~', '...?...T...~', '....,.....^~', '~~~~~~~~~~~~']),
}


def table_bytes(grid):   # s16 W, s16 H, then W columns of H bytes
    return be('hh', len(grid), len(grid[0])) + sbytes(v for col in grid for v in col)


def map_file(entries, level_file):
    """entries: list of table bodies (None = empty). Level files carry one bank byte per entry."""
    body = b''.join((e or b'') for e in entries)
    sizes = [len(e) - (1 if level_file else 0) if e else 0 for e in entries]
    return sbytes([len(entries)]) + b''.join(be('i', s) for s in sizes) + body


# ---------------------------------------------------------------- game data (/d, /q)
def unit_type(frame, name, size, ranged, attack, defence, flying, speed):
    return [frame, name, size, ranged | attack << 1 | defence << 4, flying | speed << 1, defence << 4]


STATS = [(10, 0, 2, 2, 0, 3), (10, 1, 2, 1, 0, 3), (10, 0, 3, 3, 0, 4), (10, 0, 3, 2, 1, 5), (10, 0, 2, 3, 0, 3),
         (10, 1, 1, 2, 0, 3), (10, 0, 2, 1, 0, 4), (10, 0, 3, 2, 0, 3), (10, 1, 2, 1, 0, 3), (10, 1, 2, 1, 0, 3),
         (10, 0, 2, 2, 0, 4), (10, 0, 4, 4, 0, 2), (10, 0, 2, 2, 1, 4), (100, 0, 0, 5, 0, 0), (100, 1, 3, 5, 0, 0)]
ICONS = {0: 22, 1: 23, 2: 48, 39: 62, 36: 35, 37: 50, 28: 49, 30: 49, 34: 49, 35: 49}   # others: 16 / 61


def item_icon(i):
    return ICONS.get(i, 61 if 3 <= i <= 26 else 16)


# armySlotInfo slots: 0 army, 1 artifacts, 2 runes, then bundles taken by scripts
SLOTS = {0: [(0, 10), (1, 6), (3, 4)], 1: [(36, 2)], 2: [(0, 3), (1, 3), (2, 2)],
         3: [(0, 5)],                 # troops that join from a kind-0 unit (special -1)
         4: [(31, 1)], 5: [(28, 1), (30, 1)], 6: [(34, 1), (35, 1)],
         21: [(37, 1)]}               # the four pieces 28 30 34 35 combine into bundle 21
SCRIPTS = [
    [0],                          # 0 game over
    [2],                          # 1 battle with the unit met
    [8, 4 << 2 | 1],              # 2 chest: bundle 4 (boots) into artifacts
    [8, 5 << 2 | 1],              # 3 chest: pieces 28, 30
    [8, 6 << 2 | 1],              # 4 chest: pieces 34, 35 (the set combines)
    [5, 0, 10, 2, 3],             # 5 portal: hero to level 10 at (2,3)
    [6, 17, 3, 18, 7, 19, 8, 20, 9],   # 6 camp: choice dialog
    [4, -1],                      # 7 hire: troops join, camp leaves
    [12, 21],                     # 8 answer
    [12, 22],                     # 9 goodbye
    [13, 4, 11, 12, 13, 14],      # 10 sage: start quest 6
    [10, 6], [3, 16, 8], [3, 15, 7], [12, 23],          # 11-14
    [12, 24],                     # 15 sage waits
    [13, 6, 18, 19, 20, 21, 22, 23],   # 16 well after the quest start
    [13, 2, 18, 24],              # 17 well: refill mana
    [4, 1], [11, 6], [10, 7], [3, 25, 7], [3, 17, 8], [12, 25],   # 18-23
    [12, 26],                     # 24
    [13, 3, 26, 27, 28],          # 25 sage: finish quest 7
    [11, 7], [3, 29, 7], [12, 27],  # 26-28
    [12, 28],                     # 29 sage afterwards
]


def unit(kind=0, scale=0, depth=0, x=0, y=0, level=31, moves=0, script=0, seq=-1):
    return [kind << 1 | scale << 5 | depth << 8, x | y << 5 | level << 10, moves | script << 5, seq]


WORLD = {0: unit(x=2, y=4, level=9, moves=8, seq=17),                                    # hero
         2: unit(6, 3, 2, 7, 2, 9, 1, 1, 18), 3: unit(x=4, y=7, level=9, script=2, seq=19),
         4: unit(x=10, y=7, level=9, script=3, seq=19), 5: unit(x=10, y=1, level=9, script=5, seq=36),
         6: unit(0, 0, 1, 3, 2, 9, 0, 6, 20),
         7: unit(x=5, y=5, level=10, script=10, seq=37), 8: unit(x=9, y=2, level=10, script=17, seq=21),
         9: unit(x=1, y=7, level=10, script=4, seq=19),
         25: unit(6, 1, 1, 5, 5, 31, 2, 1, -1), 26: unit(7, 2, 3, 9, 6, 10, 4, 1, 60),
         27: unit(7, 1, 2, 5, 5, 31, 2, 1, 60)}


def main():
    # font image /0.png: glyph g in a 10x8 cell at ((g % 12) * 10, (g // 12) * 8)
    font = Img(120, 88)
    ox, oy, widths = [0] * 128, [0] * 128, [1 + SPACING] * 128
    for ch, g in CODES.items():
        ox[g], oy[g] = g % 12 * 10, g // 12 * 8
        font.char(ox[g], oy[g], ch, WHITE)
        widths[g] = glyph_rows(ch)[1] + SPACING
    font.save('0.png')

    # /r: texts, glyph metrics, font header, frames, sequences, parts
    offs, data = [], []
    for i in range(N_TEXT):
        offs.append(len(data))
        data += encode(T.get(i, ''))
    offs.append(len(data))
    specs = frame_specs()
    r = be('H', len(offs)) + b''.join(be('h', o) for o in offs) + be('H', len(data)) + sbytes(data)
    r += sbytes([128]) + sbytes(ox) + sbytes(oy) + sbytes(widths) + sbytes([FONT_W, FONT_H, SPACING])
    r += be('h', N_FRAMES)
    for f in range(N_FRAMES):
        w, h = specs.get(f, (16, 16))[:2]
        r += be('bbbbbh', 5, f % 8 * 16, f // 8 * 16, w, h, 2 * f)   # extra = sequence start, see below
    r += be('h', N_FRAMES) + b''.join(be('h', 2 * k) for k in range(N_FRAMES))
    r += be('h', 2 * N_FRAMES) + b''.join(be('hbb', SEQ_FRAME.get(k, k), *SEQ_OFFSET.get(k, (-8, -16)))
                                          + be('hbb', -1, 0, 0) for k in range(N_FRAMES))
    save('r', r)

    # /tbl1: one block of 128 ASCII codes; unmapped characters are -1
    save('tbl1', be('h', 131) + sbytes([0, 0, 0] + [CODES.get(chr(c), -1) for c in range(128)]))

    # /t: three tile tables (8px UI, 16px terrain bank 0, bank 1) with their class bytes
    t = sbytes([16]) + sbytes(8 * i for i in range(16)) + sbytes([0] * 16) + sbytes(UI_CLASSES)
    for _ in range(2):
        t += sbytes([8]) + sbytes(16 * i for i in range(8)) + sbytes([0] * 8) + sbytes(TILE_CLASSES)
    save('t', t)

    # layout files u0, u1, u2 and level file 0 (levels 0..10, only 9 and 10 used)
    for n, count in enumerate([7, 7, 5]):
        save('u%d' % n, map_file([table_bytes(L['%d#%d' % (n, i)]) for i in range(count)], False))
    levels = []
    for lv in range(11):
        if lv in LEVELS:
            bank, rows = LEVELS[lv]
            grid = [[TERRAIN[rows[y][x]] for y in range(len(rows))] for x in range(len(rows[0]))]
            levels.append(sbytes([bank]) + table_bytes(grid) + be('h', 0))   # no units added on entry
        else:
            levels.append(sbytes([0]))          # empty entry: its bank byte only
    save('0', map_file(levels, True))

    # /d: unit types, item records, armyData + armySlotInfo
    stats = [v for t_, s in enumerate(STATS) for v in unit_type(1 + t_, t_, *s)]
    items = [v for i in range(40) for v in (item_icon(i), T_NAME + i, T_DESC + i, T_EXTRA)]
    army, info = [], []
    for slot in range(22):
        info += [len(army), len(SLOTS.get(slot, []))]
        army += [v for pair in SLOTS.get(slot, []) for v in pair]
    save('d', b''.join(be('h', len(a)) + sbytes(a) for a in (stats, items, army, info)))

    # /q: script offsets, script bytes, world units (4 shorts each, 28 units)
    offsets, code = [], []
    for s in SCRIPTS:
        offsets.append(len(code))
        code += s
    units = [v for u in range(28) for v in WORLD.get(u, unit(seq=-1))]
    save('q', be('h', len(offsets)) + b''.join(be('h', o) for o in offsets) + be('h', len(code)) + sbytes(code)
         + be('h', len(units)) + b''.join(be('h', v) for v in units))

    # images: 1 splash, 2 logo, 3 UI tiles, 4/8 terrain, 5 sprites, 9 mirror, 10 loading background
    splash = Img(120, 128, (20, 24, 48, 255))
    for y, line in ((40, 'PLACEHOLDER'), (52, 'STRATEGY GAME'), (100, 'placeholder art')):
        splash.text((120 - text_width(line)) // 2, y, line, WHITE)
    splash.save('1.png')
    logo = Img(100, 20, (60, 40, 20, 255))
    logo.rect(0, 0, 100, 20, (60, 40, 20, 255), (230, 190, 60, 255))
    logo.text((100 - text_width('PLACEHOLDER')) // 2, 6, 'PLACEHOLDER', (230, 190, 60, 255))
    logo.save('2.png')
    back = Img(120, 100, (30, 30, 60, 255))
    back.rect(4, 4, 112, 92, (30, 30, 60, 255), (90, 90, 150, 255))
    back.save('10.png')

    ui = Img(128, 8)
    # BG is the frame colour (473856) in which updateNameEntry erases the previous key's box
    colors = {BG: (7, 59, 0), HILITE: (230, 190, 60), BAR_A: (50, 60, 90), BAR_B: (50, 60, 90),
              CAP_T: (200, 200, 230), CAP_B: (200, 200, 230), MID: (160, 160, 200), TRACK: (50, 60, 90)}
    for i in range(16):
        ui.rect(8 * i, 0, 8, 8, colors.get(i, (44, 62, 110)) + (255,))
    ui.char(8 * STOP_L + 2, 0, '<', WHITE)
    ui.char(8 * STOP_R + 2, 0, '>', WHITE)
    ui.save('3.png')
    for name, palette in (('4.png', [(70, 150, 60), (190, 160, 100), (40, 90, 200), (120, 90, 60),
                                     (30, 100, 40), (130, 130, 130), (80, 110, 80), (90, 165, 70)]),
                          ('8.png', [(225, 230, 240), (170, 160, 150), (110, 160, 220), (140, 120, 110),
                                     (60, 110, 90), (150, 150, 165), (170, 190, 200), (235, 240, 250)])):
        ter = Img(128, 16)
        for i, rgb in enumerate(palette):
            ter.rect(16 * i, 0, 16, 16, rgb + (255,))
        ter.char(16 * 3 + 6, 4, '?', WHITE)
        for i, mark in ((4, 'T'), (5, 'M')):
            ter.char(16 * i + 6, 4, mark, tuple(v // 2 for v in palette[i]) + (255,))
        ter.save(name)
    sheet = Img(128, 128)
    for f, spec in specs.items():
        draw_frame(sheet, f % 8 * 16, f // 8 * 16, spec)
    sheet.save('5.png')
    sheet.mirrored().save('9.png')

    for i in range(7):
        save('%d.spf' % i, bytes(4))    # blank sound placeholders


if __name__ == '__main__':
    main()
