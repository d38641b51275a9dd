#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources/res, in the formats the loaders read
(../shared/DESIGN.md section 4): blank single-colour placeholder art, silent sounds, the sprite
sets RPGGame.loadSprites reads, dialogs.d, scr.s and maps.m. Run: python3 tools/mkres.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(name, width, height, rgb):
    """A plain single-colour PNG."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    rows = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def wav(name):
    """A silent tenth of a second, 8 kHz 8-bit mono."""
    samples = b'\x80' * 800
    write(name, b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt '
          + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(samples)) + samples)


def sprite_set(regions, sprites):
    """RPGGame.loadSprites layout. regions: [(x, y, w, h)]; sprites: [(frames, layers, offsets)],
    frames a list of region indices, layers a list of ints, offsets None or [(dx, dy)] per frame."""
    data = struct.pack('>h', len(regions)) + b''.join(struct.pack('>hhhh', *r) for r in regions)
    data += struct.pack('>h', len(sprites))
    for frames, layers, offsets in sprites:
        data += struct.pack('>h', len(frames)) + b''.join(struct.pack('>h', f) for f in frames)
        data += struct.pack('>h', len(layers)) + b''.join(struct.pack('>i', l) for l in layers)
        if offsets:
            data += b'\1' + b''.join(struct.pack('>h', o[0]) for o in offsets)
            data += b''.join(struct.pack('>h', o[1]) for o in offsets)
        else:
            data += b'\0'
    return data


def plain_set(count, size=(16, 16)):
    """count one-frame sprites over one region at the sheet's corner."""
    return sprite_set([(0, 0) + size], [([0], [], None)] * count)


def ui_set():
    """Set 601 on 600.png: HUD, panels, buttons, markers, projectiles, spell icons (table 4.6)."""
    sizes = {8: (20, 20), 9: (20, 20), 11: (16, 20), 29: (40, 20), 16: (48, 16), 17: (48, 16),
             6: (16, 16), 7: (16, 16), 40: (16, 16), 10: (16, 16), 33: (16, 16), 34: (16, 16),
             31: (16, 4), 32: (16, 4), 35: (16, 8)}
    frames = {4: 4, 8: 3, 22: 5, 10: 3}
    offsets = {31: (0, -6), 32: (0, -6), 25: (0, 0), 28: (0, 0), 36: (0, 0)}
    regions, sprites = [], []
    for index in range(41):
        regions.append((0, 0) + sizes.get(index, (8, 8)))
        count = frames.get(index, 1)
        offset = offsets.get(index)
        sprites.append(([index] * count, [], [offset] * count if offset else None))
    return sprite_set(regions, sprites)


def utf_record(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


# ---- dialogs.d: `k<key>: <value>` records in ascending key order (DESIGN.md 4.3) ----
DIALOGS = [
    (1, 'Home'), (2, 'Welcome to Elmvale, traveller.%The elder by the well has something for you. The man in the '
        'south east trains anyone who asks for a fight.%The road east of the village leads into the '
        'overworld. Keep to it at first: the wild beyond holds beasts that attack on sight.%'
        'If you strike one of us, the whole village will turn on you.'),
    (3, 'The old well. Its water is cold and clear.'),
    (4, 'So you are the one the road brought us. Take this bow and my blessing.%'
        'Face your foes and strike with the select key.'),
    (5, 'Go now. The overworld lies east of the village.'),
    (7, 'Show me what you have learned! Draw your weapon.'), (8, 'Plains'),
    (11, 'Well fought. Come back when you want another bout.'), (13, 'Forest'), (14, 'Hills'),
    (33, 'Lake'), (34, 'Ruins'), (35, 'Bridge'), (36, 'Tower'),
    (38, 'You struck down one of your own. The village turns against you.'),
    (39, 'Sword%Spear%Axe%Mace%Halberd%Greatsword%Bow%Crossbow'),
    (40, 'Light%Heavy%Ranged'),
    (42, 'Select%Back%More%Next'),
    (43, 'Name%Kind%Class%Damage%AP cost%exp%Squire%Level%Raise a stat%Train a class%Raise a spell'),
    (44, 'Heal%Power blow%Blind'),
    (45, 'New game%Continue%Options%Help%About%Exit'),
    (46, 'Weapons%Spells%World map%Status%Save%Load%Save and quit'),
    (47, 'Strength:%Speed:%Mind:%Attack:%Defence:%Max HP:%HP:%Exp:%Next level:%Level:%AP:%Regen:%'
         'Rank:%Title:'),
    (48, 'Scout'), (49, 'Warden'), (50, 'Champion'), (51, 'Wanderer%of the vale'),
    (52, 'Level up!%Spend your points.'),
    (53, 'Experience gained!%'),
    (54, 'Points left:'),
    (55, 'You have fallen. Your journey ends here.'),
    (58, 'Walk with the arrow keys or 2, 4, 6 and 8. Walk into people to talk to them.%'
         'Left soft key: open the bar below, press again for the menu. Right soft key: back, '
         'or start a fight among people, or end your turn in a fight.%'
         'Select or 5: attack the way you face. 0: cast the chosen spell. 1: weapons. 3: spells. '
         '*: world map, on the overworld.%'
         'In a fight each step and blow costs action points; they refill when your turn ends.%'
         'Gain experience to rise in level: then raise a stat, train your weapon classes and a spell.'),
    (59, 'Loading...'),
    (60, 'You wake in Elmvale, a village at the edge of the wild. Talk to its people, then set out '
         'into the overworld.'),
    (61, 'Sound:%Difficulty:%on%off%normal%relaxed'),
    (62, 'Tactical RPG%Version {v}%A hero, a village, an overworld and turn-based fights.'),
    (63, 'Arrows move, select attacks, soft keys open and close menus.'),
    (90, '0'), (91, '0'), (92, '0'), (93, '0'), (94, 'NORM_PRIORITY'), (95, '0'), (96, '200'),
    (97, '0'), (98, '0'), (99, '0'),
]

# ---- maps.m ----
GRASS, TREE, PATH, HOUSE, WELL, ITEMS, EFFECTS = 1, 2, 3, 4, 5, 16, 18
BLOCKS = [  # block id, colour; each block is one sprite over /res/<id>.png
    (GRASS, (70, 150, 60)), (TREE, (25, 80, 30)), (PATH, (200, 180, 120)), (HOUSE, (120, 70, 40)),
    (WELL, (110, 200, 230)), (ITEMS, (150, 150, 150)), (EFFECTS, (110, 20, 20))]
WALKABLE = {GRASS, PATH, WELL}
DRAW_BASE, FREE = 0x400000, 0x800000


def packed(x, y):
    return x | y << 8


def map_block(rows, legend, script, tile_scripts, units):
    """rows: strings of legend characters; legend: char -> (block, tile script number or 0);
    units: (12 byte values, script, waypoints)."""
    block_index = {block: i for i, (block, _) in enumerate(BLOCKS)}
    data = struct.pack('>b', len(BLOCKS))
    for block, _ in BLOCKS:
        payload = plain_set(1)
        data += struct.pack('>bh', block, len(payload)) + payload
    data += b'\0\0\0' + struct.pack('>b', len(BLOCKS)) + b'\0' * len(BLOCKS)
    data += struct.pack('>bb', len(rows[0]), len(rows))
    data += struct.pack('>h', len(script)) + script.encode('ascii')
    data += struct.pack('>b', len(tile_scripts))
    for text in tile_scripts:
        data += b'\0\0' + struct.pack('>h', len(text)) + text.encode('ascii')
    data += struct.pack('>b', len(units))
    for values, text, waypoints in units:
        data += struct.pack('>12b', *values) + struct.pack('>h', len(text)) + text.encode('ascii')
        data += struct.pack('>b', len(waypoints)) + b''.join(struct.pack('>h', packed(*w)) for w in waypoints)
    for row in rows:
        for char in row:
            block, tile_script = legend[char]
            tile = block_index[block] | DRAW_BASE | tile_script << 25
            if block in WALKABLE:
                tile |= FREE
            data += struct.pack('>i', tile)
    return data


def sorted_units(units):
    """The order GameWorld.sortUnits leaves the units in (by speed, the 5th byte)."""
    units = list(units)
    for i in range(len(units)):
        for j in range(len(units)):
            if units[i][0][4] > units[j][0][4]:
                units[i], units[j] = units[j], units[i]
    return units


VILLAGE_START, VILLAGE_GATE, OVERWORLD_GATE, VILLAGE_SCREEN = (6, 11), (12, 7), (1, 7), (2, 3)


def village():
    rows = ['TTTTTTTTTTTTTT',
            'T............T',
            'T.HHH....HHH.T',
            'T.HHH....HHH.T',
            'T............T',
            'T.....PP.....T',
            'T.....PW.....T',
            'T.....PPPPPPPE',
            'T............T',
            'T..HH....HH..T',
            'T..HH....HH..T',
            'T............T',
            'T............T',
            'T...T....T...T',
            'T............T',
            'TTTTTTTTTTTTTT']
    legend = {'T': (TREE, 0), '.': (GRASS, 0), 'H': (HOUSE, 0), 'P': (PATH, 0), 'W': (WELL, 1),
              'E': (PATH, 2)}
    tile_scripts = ['S3|s', 'H%d L0' % packed(*OVERWORLD_GATE)]
    # type, x, y, group, speed, -, level, power, melee weapon, skill, side, kind; script; waypoints
    villager = [(0, 3, 5, 0, 6, 0, 1, 2, 5, 1, 0, 0), 'S2|P', [(3, 5), (10, 5), (4, 12)]]
    elder = [(3, 8, 6, 0, 5, 0, 1, 3, 7, 1, 0, 0), 'T2|S5|M !T2|S4|M !T2|E500 !T2|UU20 !T2|O2', []]
    trainer = [(1, 10, 11, 0, 7, 0, 1, 4, 5, 1, 0, 0), None, []]
    units = sorted_units([villager, elder, trainer])
    trainer[1] = 'C0|S7|M e%d B1 K%d|S11|M' % (units.index(trainer), units.index(trainer))
    script = '!T1|H%d !T1|M1' % packed(*VILLAGE_START)
    return map_block(rows, legend, script, tile_scripts, units)


def overworld():
    rows = ['............',
            '...T....T...',
            '.....1......',
            '.0.......2..',
            '....T.......',
            '..T....3..T.',
            '............',
            '........4...',
            '..5.........',
            '.....T...6..',
            '............',
            '...7....T...',
            '.T..........',
            '............']
    legend = {'.': (GRASS, 0), 'T': (TREE, 0)}
    for sign in range(8):
        legend[str(sign)] = (PATH, sign + 1)
    tile_scripts = ['T%d' % sign for sign in range(8)]
    return map_block(rows, legend, '', tile_scripts, [])


def maps():
    blocks = [(5, village()), (0, overworld())]
    table, body = b'', b''
    for k, (map_id, block) in enumerate(blocks):
        table += struct.pack('>bi', map_id, 1 + 5 * len(blocks) + len(body) - (1 + 5 * (k + 1)))
        body += block
    return struct.pack('>b', len(blocks)) + table + body


def main():
    os.makedirs(OUT, exist_ok=True)
    for sheet, colour in [(100, (200, 40, 40)), (200, (230, 140, 30)), (300, (140, 60, 170)),
                          (400, (40, 80, 220)), (500, (90, 90, 90)), (600, (88, 51, 28)),
                          (700, (240, 210, 60))]:
        png('%d.png' % sheet, 64 if sheet == 600 else 16, 32 if sheet == 600 else 16, colour)
    for block, colour in BLOCKS:
        png('%d.png' % block, 96 if block == ITEMS else 16, 16, colour)
    png('panel.png', 8, 8, (30, 40, 90))
    png('logo.png', 64, 32, (88, 51, 28))
    write('601.spr', ui_set())
    for set_id, count in [(401, 28), (402, 28), (403, 28), (101, 20), (102, 20), (201, 16), (202, 16),
                          (301, 16), (302, 16), (510, 32), (520, 24), (530, 24), (801, 18), (700, 5)]:
        write('%d.spr' % set_id, plain_set(count))
    for name in (['LevelUp', 'moveforest', 'moveroad', 'movewood', 'movestone', 'blind', 'cure', 'osechka']
                 + ['m%d' % n for n in range(8, 18)] + ['menu_choose', 'menu_move', 'scroll']
                 + ['p%d' % n for n in range(21, 25)] + ['n%d' % n for n in range(25, 29)]
                 + ['s%d' % n for n in range(29, 38)] + ['PeaceTime', 'Fight', 'Death', 'Final']):
        wav(name + '.wav')
    write('dialogs.d', b''.join(utf_record('k%d: %s' % (key, text)) for key, text in DIALOGS))
    exits = ['T0', 'T0', 'Z%d|H%d Z%d|L5' % (packed(*VILLAGE_SCREEN), packed(*VILLAGE_GATE),
                                             packed(*VILLAGE_SCREEN)), 'T0']
    write('scr.s', b''.join(struct.pack('>h', len(s)) + s.encode('ascii') for s in exits))
    write('maps.m', maps())


if __name__ == '__main__':
    main()
