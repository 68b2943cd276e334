import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

    // --- Fields ---
    public static long frameTime = 0L;
    public static boolean inputBlocked = false;
    public static boolean forceRedraw = true;
    public static boolean cursorVisible = true;
    public static boolean paused = false;
    public static boolean hints = false;
    public static byte chapter = 1;
    public static byte volumeLevel = 2;
    public static byte selectedOption = 0;
    public static short screenState = -2;
    public static short nextState = -100;
    public static short[] textLines = null;
    public static int listScroll = 0;
    private static short activePlayer = 0;
    private static byte[] path = null;
    private static byte markedIndex = -1;
    private static short hoveredUnit = 0;
    private static short selectedUnit = 0;
    private static short attackTarget = 100;
    private static boolean attacking = false;
    private static boolean targetConfirmed = false;
    private static boolean choosingTarget = false;
    private static boolean targetLocked = false;
    private static short selectedSlot = -1;
    public static int cameraX = 0;
    public static int cameraY = 0;
    private static int lastUnitX;
    private static int lastUnitY = 0;
    public static int tileWidth = 8;
    public static int tileHeight = 8;
    public static byte[][] terrainMap = null;
    public static byte[][] objectMap = null;
    private static int visibleRows = 127 / tileWidth + 3;
    private static int mapCols = 111 / tileHeight + 3;
    public static byte periodIndex = 12;
    public static byte[][] costMap = new byte[17][17];
    public static byte[][] moveMap = new byte[17][17];
    public static Image tileImage;
    public static Graphics backBuffer;
    private static byte[] layoutData = new byte[0];
    public static boolean pathActive = false;
    public static boolean unitMoving = false;
    public static boolean pathFinished = false;
    public static boolean pathRequested = false;
    public static int hitPoints = 0;
    public static byte heroLevel = 1;
    public static int experience = 0;
    public static int gold = 100;
    public static byte attack = 0;
    public static byte defense = 0;
    public static byte magic = 0;
    public static byte luck = 0;
    public static short turn = 1;
    public static short selectedLine = -1;
    public static short[] worldFlags;
    public static byte[] buildingData;
    public static byte unitRecordSize = 6;
    public static byte[] unitTypes;
    public static byte[] slots;
    public static byte[] sectionInfo;
    public static byte[] questFlags = new byte[8];
    public static byte[] visitedTowns = new byte[21];
    public static short[] units;
    public static byte[] unitPositions;
    public static byte[] listItems;
    public static int menuChoice = 0;
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static boolean exitRequested = false;
    public static short nextPlayer = 0;
    public static int effectTimer = 0;
    public static int effectFrame = 0;
    public static int effectStep = 0;
    public static boolean vibrationEnabled = true;
    public static int dayCount = 0;
    public static int maxTurns = 25;
    public static byte[] baseAttack;
    public static byte[] baseDefense;
    public static int pendingSave = 0;
    public static int pendingRestart = 0;
    public static byte[] progress = new byte[0];
    public static int aiStep = 0;
    public static int aiTimer = 0;
    public static int aiPhase = 0;
    public static boolean mapDirty = false;
    public static int turnEnding = 0;
    public static int aiIndex = 0;
    public static int aiDelay = 1;
    public static boolean newGame = true;
    public static int totalKills = 0;
    public static int totalLosses = 0;
    public static int totalBattles = 0;
    public static int targetX = -1;
    public static int targetY = -1;
    public static boolean armyChanged = false;
    public static short[] lineIds = null;
    public static short textScroll = 0;
    public static int pageIndex = 0;
    public static boolean textScrolled = false;
    public static int lineIndex = 0;
    public static int columns = 0;
    public static int column = 0;
    public static int row = 0;
    public static short previousState = 0;
    public static short selectedEntry;
    public static short key;
    public static boolean canAct = true;
    // pairs of (id, paired id)
    private static final byte[] ITEM_PAIRS = {2, 2, 5, 5, 1, 1, 6, 6, 21, 105, 22, 106, 8, 8, 52, 2, 54, 5, 50, 1, 56,
            6, 53, 8};
    public static int initStep = -1;
    public static byte[] charTable;

    /**
     * Acts on the select key for the current screenState. Most branches only queue nextState and
     * leave the switch to the frame loop.
     */
    private static void handleSelect(boolean alternate) {
        switch (screenState) {
            case 0:
                if (!pathFinished && !pathActive) {
                    // The last two bytes of path are the destination in map tiles. The cursor is
                    // screen-relative, so the camera offset in tiles is taken off. Picking the
                    // same destination a second time starts the move.
                    if (path != null && cursorX == path[path.length - 2] - cameraX / tileWidth
                            && cursorY == path[path.length - 1] - cameraY / tileHeight) {
                        pathActive = true;
                        pathFinished = true;
                    }
                    if (!pathActive) {
                        pathRequested = true;
                        // The path runs from the active player's home to the cursor converted to
                        // map tiles. A found path only marks the map for redraw; moving waits for
                        // a second select.
                        path = findPath(costMap, moveMap, homeX(activePlayer), homeY(activePlayer),
                                (byte) (cursorX + cameraX / tileWidth), (byte) (cursorY + cameraY / tileHeight));
                        if (path != null) {
                            mapDirty = true;
                            return;
                        }
                    }
                    break;
                }
                return;
            case 1:
            case 10:
            case 12:
            case 23:
                handleMenuSelect();
                return;
            case 2:
            case 17:
            case 18:
            case 24: {
                byte index;
                // listItems holds pairs, so it has length / 2 entries. Grid cells past the last
                // entry are ignored.
                if ((index = (byte) (columns * (row + listScroll) + column)) >= listItems.length / 2) {
                    return;
                }
                // merge two stacks of the same type
                if (screenState == 17 && !alternate && selectedSlot != -1) {
                    if (selectedSlot != index && slots[index * 2] == slots[selectedSlot * 2]) {
                        // Stack cap grows by 25 per stack level and is held at 125 from level 5
                        // on, so it always fits in a byte. Level 0 gives 25, level 3 gives 100.
                        byte stackLimit = (byte) (stackLevel() > 4 ? 125 : 25 * (stackLevel() + 1));
                        // The sum is compared as an int, so two full stacks cannot wrap here. If
                        // it is over the cap, the selected slot is filled to the cap and the rest
                        // stays in the target. With cap 25, 20 + 15 leaves 25 and 10.
                        if (slots[selectedSlot * 2 + 1] + slots[index * 2 + 1] > stackLimit) {
                            slots[index * 2 + 1] = (byte) (slots[selectedSlot * 2 + 1] + slots[index * 2 + 1] - stackLimit);
                            slots[selectedSlot * 2 + 1] = stackLimit;
                        } else {
                            // Everything fits, so the target entry is removed. The list shrinks,
                            // so the scroll is reset to keep the grid index in range.
                            slots[selectedSlot * 2 + 1] += slots[index * 2 + 1];
                            removeEntries(0, index * 2, 2);
                            listScroll = 0;
                        }
                        selectedSlot = -1;
                        forceRedraw = true;
                        nextState = 17;
                    }
                    return;
                }
                key = screenState;
                nextState = 16;
                return;
            }
            case 6: {
                // -100 in nextState means no state change is pending. Input is ignored until a
                // queued change is taken.
                if (nextState != -100) {
                    return;
                }
                if (choosingTarget) {
                    short target;
                    // unitAt returns 100 for an empty cell. Ids above 100 are accepted only when
                    // selectedSlot % 6 is 0 to 2, and ids below 100 only when it is 3 to 5. The
                    // units index used is target % 110.
                    if ((target = unitAt(activePlayer, cursorX, cursorY)) != 100 && units[target % 110 * 2] < 13
                            && (target > 100 && selectedSlot % 6 < 3 || target < 100 && selectedSlot % 6 >= 3)) {
                        choosingTarget = false;
                        targetLocked = false;
                        targetConfirmed = true;
                    }
                    return;
                }
                short unitType = units[selectedUnit * 2];
                if (!pathActive && !attacking && canAct && unitType != 2) {
                    short target = unitAt(activePlayer, cursorX, cursorY);
                    // A cell with no move value and no unit id below 100 does nothing.
                    if (moveMap[cursorX][cursorY] <= 0 && target >= 100) {
                        break;
                    }
                    moveMap = buildMoveMap();
                    path = findPath((byte[][]) null, moveMap, unitPositions[selectedUnit * 2],
                            unitPositions[selectedUnit * 2 + 1], (byte) cursorX, (byte) cursorY);
                    int range;
                    // Movement range is half of byte 4 of the unit type record plus the unit's
                    // bonus, never less than 1. Byte 4 = 7 with bonus -3 gives 3 - 3 = 0, which is
                    // raised to 1.
                    int moveRange = (range = (unitTypes[unitType * unitRecordSize + 4] >> 1) + unitBonus(selectedUnit, 2)) < 1
                            ? 1 : range;
                    // path holds x,y byte pairs, so length / 2 is the number of points compared
                    // against the range.
                    if (path != null && path.length / 2 <= moveRange) {
                        pathActive = true;
                        unitMoving = true;
                        cursorVisible = false;
                        canAct = false;
                        return;
                    }
                    if (canAttack(unitType)) {
                        computeAttackPath();
                        if (path == null || path.length >= 2) {
                            path = null;
                            if (target < 100) {
                                attackTarget = target;
                                attacking = true;
                                canAct = false;
                            }
                        }
                    }
                    path = null;
                    return;
                }
                break;
            }
            case 7:
            case 11:
                // The pending state is restored only once forceRedraw has been cleared.
                if (!forceRedraw) {
                    nextState = key;
                }
                inputBlocked = false;
                return;
            case 13:
                if (menuChoice == 0) {
                    if (selectedEntry != 100 && units[selectedEntry * 2] < 13) {
                        byte stackSize = unitTypes[units[selectedEntry * 2] * unitRecordSize + 2];
                        // Battle size is whole stacks rounded up: 25 men with stack size 10 give
                        // 3.
                        startBattle(units[selectedEntry * 2],
                                (short) ((units[selectedEntry * 2 + 1] + stackSize - 1) / stackSize),
                                baseAttack[units[selectedEntry * 2]] + unitBonus(selectedEntry, 0),
                                baseDefense[units[selectedEntry * 2]] + unitBonus(selectedEntry, 1),
                                unitBonus(selectedEntry, 2));
                        key = 6;
                        nextState = 16;
                        return;
                    }
                    break;
                }
                if (menuChoice == 1) {
                    // The turn can be ended only after turn passes maxTurns. Before that a message
                    // is shown instead.
                    if (turn > maxTurns) {
                        rebuildArmy(2);
                        activePlayer = nextPlayer;
                        if (activePlayer != 0) {
                            startAiTurn();
                        }
                        selectedSlot = -1;
                        nextState = 0;
                        return;
                    }
                    showMessage(196, (short) 6, 2);
                    return;
                }
                if (menuChoice == 2) {
                    nextState = 6;
                    selectNextUnit();
                    lastUnitX = unitPositions[selectedUnit * 2];
                    lastUnitY = unitPositions[selectedUnit * 2 + 1];
                    return;
                }
                break;
            case 14: {
                int[] bounds;
                // Lines per page is the text box height over the line height, less one. A height
                // of 60 with lines of 12 gives 4.
                int linesPerPage = ((bounds = textBounds(layoutData, 2))[3] - bounds[1]) / SpriteRenderer.lineHeight() - 1;
                if (pageIndex == 0) {
                    // Goes to the second page once the next scroll would reach the last page of
                    // text.
                    if (textScroll + linesPerPage >= textLines.length - linesPerPage - 1) {
                        pageIndex++;
                    }
                    textScroll += linesPerPage;
                    textScrolled = true;
                    return;
                }
                selectedLine = lineIds[lineIndex];
                return;
            }
            case 15:
                if (menuChoice == 0) {
                    nextState = 4;
                } else if (menuChoice == 1) {
                    nextState = 2;
                } else if (menuChoice == 2) {
                    nextState = 18;
                    previousState = 0;
                } else if (menuChoice == 3) {
                    selectedSlot = -1;
                    nextState = 17;
                } else if (menuChoice == 4) {
                    nextState = 21;
                } else if (menuChoice == 5) {
                    hints = true;
                    aiIndex = 0;
                    mapDirty = true;
                    resetChannel(0);
                    resetChannel(1);
                    nextState = 0;
                } else if (menuChoice == 6) {
                    turnEnding = 1;
                    nextState = 0;
                }
                listScroll = 0;
                return;
            case 19:
                if (menuChoice == 0) {
                    if (selectedEntry == -1) {
                        return;
                    }
                    if (key == 17) {
                        for (int i = 0; i < sectionCount(0); i++) {
                            // selectedEntry is a byte offset into slots, so / 2 gives the slot
                            // index. Merge mode starts only if another slot holds the same type.
                            if (slots[i * 2] == slots[selectedEntry] && i != selectedEntry / 2) {
                                selectedSlot = (byte) (selectedEntry / 2);
                                nextState = 17;
                            }
                        }
                        break;
                    }
                    nextState = 16;
                    return;
                }
                if (menuChoice == 1) {
                    if (selectedEntry == -1) {
                        return;
                    }
                    if (key == 17) {
                        // split a stack in two
                        if (slots[selectedEntry + 1] <= 1) {
                            return;
                        }
                        if (sectionCount(0) < 6) {
                            slots = SpriteRenderer.replaceBytes(slots, SpriteRenderer.copyRange(slots, selectedEntry, 1, 2),
                                    sectionInfo[0] + sectionInfo[1] * 2, 0, 2);
                            adjustSectionCount(0, 1, 2);
                            // The new last slot gets the half rounded up and the original keeps
                            // the half rounded down. 7 splits into 4 and 3.
                            slots[(sectionCount(0) - 1) * 2 + 1] = (byte) (slots[selectedEntry + 1] / 2
                                    + (slots[selectedEntry + 1] % 2 == 1 ? 1 : 0));
                            slots[selectedEntry + 1] = (byte) (slots[selectedEntry + 1] / 2);
                            listScroll = 0;
                            nextState = 17;
                            return;
                        }
                        showMessage(206, (short) 17, 2);
                        return;
                    }
                    // Item 36 heals 50 at the cost of one from its stack, and only while below
                    // maximum. At full health nothing is used. The item is discarded when its
                    // count drops below 1.
                    if (slots[selectedEntry] == 36) {
                        if (hitPoints < maxHitPoints()) {
                            hitPoints += 50;
                            if (--slots[selectedEntry + 1] < 1) {
                                discardItem(slots[selectedEntry], 1);
                            }
                            nextState = key;
                            // Healing is capped: 100 + 50 against a maximum of 120 ends at 120.
                            if (hitPoints > maxHitPoints()) {
                                hitPoints = maxHitPoints();
                                return;
                            }
                        }
                        break;
                    }
                    nextState = 16;
                    return;
                }
                if (menuChoice == 2) {
                    if (key == 24) {
                        nextState = previousState;
                        return;
                    }
                    if (selectedEntry == -1) {
                        return;
                    }
                    textLines = SpriteRenderer.wrapText(205, 96);
                    nextState = 22;
                    return;
                }
                break;
            case 20:
                resetChannel(0);
                if (menuChoice == 0) {
                    pendingSave = 1;
                    nextState = 0;
                }
                if (menuChoice == 1) {
                    pendingRestart = 1;
                    nextState = 0;
                }
                if (menuChoice == 2) {
                    // Keeps the low 10 bits of worldFlags[1] and stores periodIndex from bit 10
                    // up. With 0x1234 and period 12 the result is 0x3234. Periods above 31 reach
                    // the sign bit of the short.
                    worldFlags[1] = (short) (worldFlags[1] & 0x3ff | periodIndex << 10);
                    nextState = 1;
                    return;
                }
                break;
            case 22:
                if (menuChoice == 0) {
                    // key is the list screen the entry came from, and it picks which section loses
                    // the entry. From screen 1 the application is closed instead.
                    if (key == 2) {
                        removeEntries(1, (int) selectedEntry, 2);
                    } else if (key == 18) {
                        removeEntries(2, (int) selectedEntry, 2);
                    } else if (key == 17) {
                        listScroll = 0;
                        removeEntries(0, (int) selectedEntry, 2);
                    } else if (key == 1) {
                        GameMidlet.instance.destroyApp(true);
                    }
                }
                nextState = key;
                break;
            default:
                break;
        }
    }

    // Rebuilds the first section of slots from the surviving units; returns the entries taken out
    private static byte[] rebuildArmy(int divisor) {
        armyChanged = false;
        byte[] rebuilt = new byte[20];
        byte[] leftover = new byte[0];
        int kept = 0;
        int removed = 0;
        for (int i = 0; i < sectionCount(0); i++) {
            if (units[i * 2 + 1] > 0) {
                // Writing at i - removed compacts survivors to the front. rebuilt holds 20 bytes,
                // so at most 10 survivors.
                rebuilt[(i - removed) * 2] = (byte) units[i * 2];
                byte stackSize = unitTypes[units[i * 2] * unitRecordSize + 2];
                int stacks = (units[i * 2 + 1] + stackSize - 1) / stackSize;
                // A unit's count becomes whole stacks, rounded up. More than one stack is divided
                // by divisor, while a single stack is kept whole. With 25 men, stack size 10 and
                // divisor 2, this gives 3 stacks and then 1.
                rebuilt[(i - removed) * 2 + 1] = (byte) (stacks > 1 ? stacks / divisor : stacks);
                // Any drop from the slot's previous count goes to leftover as a (type, amount)
                // pair.
                if (slots[i * 2 + 1] > rebuilt[(i - removed) * 2 + 1]) {
                    leftover = SpriteRenderer.replaceBytes(leftover,
                            new byte[]{slots[i * 2], (byte) (slots[i * 2 + 1] - rebuilt[(i - removed) * 2 + 1])},
                            leftover.length, 1, 0);
                }
                kept++;
            } else {
                leftover = SpriteRenderer.replaceBytes(leftover, new byte[]{slots[i * 2], slots[i * 2 + 1]},
                        leftover.length, 1, 0);
                removed++;
            }
        }
        byte[] trimmed = SpriteRenderer.truncate(rebuilt, kept * 2);
        slots = SpriteRenderer.replaceBytes(slots, trimmed, sectionStart(0), sectionCount(0), 2);
        // Moves the section 0 count by the difference, so it ends equal to kept.
        adjustSectionCount(0, kept - sectionCount(0), 2);
        return leftover;
    }

    /**
     * On return to the foreground, menu and message screens fall back to the screen below them.
     * Settings are reread because they may have changed while hidden.
     */
    public final void showNotify() {
        if (screenState == 19) nextState = key;
        if (screenState == 13) nextState = 6;
        if (screenState == 15 || screenState == 20) nextState = 0;
        if (hints) exitRequested = true;
        forceRedraw = true;
        loadSettings();
    }

    // Looks up the value paired with the given id in ITEM_PAIRS; 0 if there is none
    private static int pairedItem(int id) {
        for (int i = 0; i < ITEM_PAIRS.length / 2; i++) {
            if (ITEM_PAIRS[i * 2] == id) {
                return ITEM_PAIRS[i * 2 + 1];
            }
        }
        return 0;
    }

    public final void run() {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        while (!GameMidlet.destroyed) {
            // Loading runs one step per frame so the screen keeps repainting meanwhile. Steps
            // without work only take a frame. Any failure closes the application.
            if (initStep >= 0 && initStep < 12) try {
                if (initStep == 0) loadMainData();
                if (initStep == 1) loadCharTable();
                if (initStep == 2) SoundEffect.loadSounds();
                if (initStep == 4) loadTextTables();
                if (initStep == 8) loadSettings();
                if (initStep == 9) {
                    // Buffer size in pixels with 8-pixel tiles is (127 / 8 + 3) * 8 = 144 wide by
                    // (111 / 8 + 3) * 8 = 128 high.
                    tileImage = Image.createImage(visibleRows * tileWidth, mapCols * tileHeight);
                    backBuffer = tileImage.getGraphics();
                    forceRedraw = true;
                }
                initStep++;
            } catch (Exception ex) {
                GameMidlet.instance.destroyApp(true);
            }
            repaint();
            serviceRepaints();
            try {
                // Each frame waits about 30 ms, so the loop runs at most near 33 frames a second.
                Thread.sleep(30);
            } catch (InterruptedException ignored) {
            }
            Thread.yield();
        }
    }

    /**
     * Each store keeps a single record with id 1. Failures to open or write are dropped without
     * notice.
     */
    private static void writeRecord(ByteArrayOutputStream data, String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                store.setRecord(1, data.toByteArray(), 0, data.size());
            } catch (RecordStoreException ex) {
                // the store is new, so record 1 has to be added
                store.addRecord(data.toByteArray(), 0, data.size());
            }
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Field order must match loadSettings exactly.
     */
    private static void saveSettings() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(data)).writeBoolean(SoundEffect.musicEnabled);
            out.writeBoolean(SoundEffect.effectsEnabled);
            out.writeByte(chapter);
            out.writeByte(volumeLevel);
            out.writeBoolean(vibrationEnabled);
            writeRecord(data, "S");
        } catch (IOException ex) {
        }
    }

    private static void loadSettings() {
        if (recordExists("S")) {
            try {
                RecordStore store = RecordStore.openRecordStore("S", false);
                DataInputStream in;
                SoundEffect.setMusicEnabled((in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)))).readBoolean());
                SoundEffect.setEffectsEnabled(in.readBoolean());
                chapter = in.readByte();
                volumeLevel = in.readByte();
                vibrationEnabled = in.readBoolean();
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Field order must match loadGame exactly. Lengths written with writeByte must stay below 128
     * because they are read back signed. Short fields such as gold must stay within -32768 to
     * 32767 to come back unchanged.
     */
    private static void saveGame() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(data)).writeByte(chapter);
            out.writeByte(progress.length);
            out.write(progress);
            out.writeShort(hitPoints);
            out.writeShort(experience);
            out.writeByte(heroLevel);
            out.writeShort(gold);
            out.writeByte(attack);
            out.writeByte(defense);
            out.writeByte(magic);
            out.writeByte(luck);
            out.writeShort(dayCount);
            out.writeByte(visitedTowns.length);
            out.write(visitedTowns);
            out.writeByte(questFlags.length);
            out.write(questFlags);
            // periodIndex is packed into worldFlags[1] before writing, because it is only saved
            // through that word.
            worldFlags[1] = (short) (worldFlags[1] & 0x3ff | periodIndex << 10);
            out.writeShort(worldFlags.length);
            for (int i = 0; i < worldFlags.length; i++) {
                out.writeShort(worldFlags[i]);
            }
            out.writeShort(slots.length);
            out.write(slots);
            out.writeShort(sectionInfo.length);
            out.write(sectionInfo);
            out.writeInt(totalKills);
            out.writeInt(totalLosses);
            out.writeInt(targetX);
            out.writeInt(targetY);
            out.writeInt(totalBattles);
            writeRecord(data, "G");
        } catch (IOException ex) {
        }
    }

    // With headerOnly set, only the first byte of the save is read
    private static void loadGame(boolean headerOnly) {
        inputBlocked = true;
        if (recordExists("G")) {
            if (!headerOnly) {
                clearGameState();
                clearMapState();
            }
            try {
                RecordStore store = RecordStore.openRecordStore("G", false);
                DataInputStream in;
                chapter = (in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)))).readByte();
                if (headerOnly) {
                    in.close();
                    store.closeRecordStore();
                    inputBlocked = false;
                    return;
                }
                progress = SpriteRenderer.readBytes(in, in.readByte());
                hitPoints = in.readShort();
                experience = in.readShort();
                heroLevel = in.readByte();
                gold = in.readShort();
                attack = in.readByte();
                defense = in.readByte();
                magic = in.readByte();
                luck = in.readByte();
                dayCount = in.readShort();
                visitedTowns = SpriteRenderer.readBytes(in, in.readByte());
                questFlags = SpriteRenderer.readBytes(in, in.readByte());
                worldFlags = SpriteRenderer.readShorts(in, in.readShort());
                slots = SpriteRenderer.readBytes(in, in.readShort());
                sectionInfo = SpriteRenderer.readBytes(in, in.readShort());
                totalKills = in.readInt();
                totalLosses = in.readInt();
                targetX = in.readInt();
                targetY = in.readInt();
                totalBattles = in.readInt();
                in.close();
                store.closeRecordStore();
                effectTimer = 0;
                effectFrame = 0;
                effectStep = 0;
                // newGame is cleared only after every field was read without an exception.
                newGame = false;
            } catch (Exception ex) {
            }
        }
        inputBlocked = false;
    }

    /**
     * Opens without creating, so a missing store shows up as an exception and false.
     */
    private static boolean recordExists(String name) {
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore(name, false)).closeRecordStore();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static void loadMainData() {
        try {
            DataInputStream in;
            // Counts here are unsigned shorts, while the sprite counts below are signed.
            SpriteRenderer.textOffsets = SpriteRenderer.readShorts(in = SpriteRenderer.openResource("r"), in.readUnsignedShort());
            SpriteRenderer.textData = SpriteRenderer.readBytes(in, in.readUnsignedShort());
            int colorCount = in.readUnsignedByte();
            SpriteRenderer.paletteRed = SpriteRenderer.readBytes(in, colorCount);
            SpriteRenderer.paletteGreen = SpriteRenderer.readBytes(in, colorCount);
            SpriteRenderer.paletteBlue = SpriteRenderer.readBytes(in, colorCount);
            SpriteRenderer.fontWidth = in.readByte();
            SpriteRenderer.fontHeight = in.readByte();
            SpriteRenderer.fontGap = in.readByte();
            SpriteRenderer.fonts[0] = SpriteRenderer.loadFont(0);
            short spriteCount = in.readShort();
            int maxImageId = 0;
            SpriteRenderer.spriteImageIds = new byte[spriteCount];
            // Four rect bytes per sprite, at i * 4.
            SpriteRenderer.spriteRects = new byte[spriteCount << 2];
            SpriteRenderer.spriteExtras = new short[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                SpriteRenderer.spriteImageIds[i] = in.readByte();
                maxImageId = Math.max(maxImageId, SpriteRenderer.spriteImageIds[i]);
                SpriteRenderer.spriteRects[(i << 2) + 0] = in.readByte();
                SpriteRenderer.spriteRects[(i << 2) + 1] = in.readByte();
                SpriteRenderer.spriteRects[(i << 2) + 2] = in.readByte();
                SpriteRenderer.spriteRects[(i << 2) + 3] = in.readByte();
                SpriteRenderer.spriteExtras[i] = in.readShort();
            }
            short frameCount;
            SpriteRenderer.spriteFrames = new short[frameCount = in.readShort()];
            for (int i = 0; i < frameCount; i++) {
                SpriteRenderer.spriteFrames[i] = in.readShort();
            }
            short partCount;
            // Four shorts are reserved per part, but only the first three are filled. The fourth
            // stays 0.
            SpriteRenderer.spriteParts = new short[(partCount = in.readShort()) << 2];
            for (int i = 0; i < partCount; i++) {
                SpriteRenderer.spriteParts[(i << 2) + 0] = in.readShort();
                SpriteRenderer.spriteParts[(i << 2) + 1] = in.readByte();
                SpriteRenderer.spriteParts[(i << 2) + 2] = in.readByte();
            }
            in.close();
        } catch (Exception ex) {
        }
    }

    private static void loadCharTable() {
        try {
            DataInputStream in;
            charTable = SpriteRenderer.readBytes(in = SpriteRenderer.openResource("tbl1"), in.readShort());
        } catch (Exception ex) {
        }
    }

    // Maps a character to its glyph index through the block table in charTable; -1 if outside it
    private static byte charToIndex(char ch) {
        // Characters are split into blocks of 128. Bytes 0 and 1 hold the block count, and from
        // byte 2 there is one page number per block, blockCount + 1 entries. Pages of 128 glyph
        // indices follow at 3 + blockCount. For 'A' (0x41) the lookup is charTable[3 + blockCount
        // + charTable[2] * 128 + 0x41].
        int block = ch >>> 7;
        int blockCount = (charTable[0] << 8) + charTable[1];
        if (block <= blockCount) {
            return charTable[3 + blockCount + (charTable[2 + block] << 7) + (ch & 0x7f)];
        }
        return -1;
    }

    /**
     * One glyph index per character, and -1 where the character lies past the last block.
     */
    private static byte[] charToTile(String s) {
        byte[] t = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) t[i] = charToIndex(s.charAt(i));
        return t;
    }
}
