import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static long currentTime = 0L;
    public static boolean gameStarted = false;
    public static boolean needsRedraw = true;
    public static boolean running = true;
    public static boolean redrawDeferred = false;
    public static byte hasSave = 0;
    public static short currentState = -2;
    public static short nextState = -100;
    public static byte pendingLevel = -100;
    public static short[] textLines = null;
    public static short[] auxTextLines = null;
    public static int listOffset = 0;
    private static short battleUnit = 0;
    private static short centerX = 0;
    private static short centerY = 0;
    private static byte[] path = null;
    private static byte pathTargetX = -1;
    private static byte pathTargetY = -1;
    private static short battleScreenX = 0;
    private static short battleScreenY = 0;
    private static short selectedEnemyIndex = 0;
    private static short battleCountdown = 100;
    private static boolean battleMenuOpen = false;
    private static boolean battleAnimating = false;
    private static boolean battleResolved = false;
    private static boolean battleStarting = false;
    private static short selectedListItem = -1;
    private static int savedScrollX = 0;
    private static int savedScrollY = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    private static int savedCursorCol;
    private static int savedCursorRow = 0;
    private static int savedBattleCol;
    private static int savedBattleRow = 0;
    public static int tileWidth = 8;
    public static int tileHeight = 8;
    public static int offsetY = 8;
    public static int offsetX = 56;
    public static byte[][] mapTiles = null;
    public static byte[][] mapObjects = null;
    public static byte currentLevel = 12;
    public static byte battleVariant = 0;
    public static byte[][] terrainGrid = new byte[17][17];
    public static byte[][] occupancyGrid = new byte[17][17];
    public static short boxColumns = 0;
    public static short boxRows = 0;
    public static int lineHeight = 16;
    public static Graphics gameGraphics;
    private static byte[] hudLayout = new byte[0];
    private static byte[] menuLayout = new byte[0];
    private static byte[] statusLayout = new byte[0];
    private static byte[] shopLayout = new byte[0];
    private static byte[] slotLayout = new byte[0];
    public static long stateStartTime = 0L;
    public static boolean waitingForInput = false;
    public static boolean playerRelocated = false;
    public static boolean pathActive = false;
    public static int lastResult = 0;
    public static byte difficulty = 1;
    public static int score = 0;
    public static short currentUnit = 1;
    public static short pendingScript = -1;
    public static byte[] scriptData;
    public static short[] scriptOffsets;
    // four shorts per unit; the second packs x | y << 5 | level << 10
    public static short[] unitData;
    public static byte itemRecordSize = 6;
    public static byte[] typeData;
    public static byte[] inventory;
    public static byte[] questFlags = new byte[8];
    public static short[] enemyStats;
    public static short[] enemyTypes;
    public static byte[] enemyCoords;
    public static byte[] listItems;
    public static int menuIndex = 0;
    public static int menuSelection = 2;
    public static int cursorCol = 0;
    public static int cursorRow = 0;
    public static final int[] NO_CLIP = {};
    public static int[] clipRect = NO_CLIP;
    public static byte[] stateImages = {};
    public static short previousBattleUnit = 0;
    public static int sequenceStart = 0;
    public static int sequenceLength = 0;
    public static int sequenceStep = 0;
    public static int messageId = -1;
    public static boolean messagePreformatted = false;
    public static int enemyStart = 25;
    public static boolean battleWithUnit = false;
    public static int savedMenuIndex = 0;
    public static short textScroll = 0;
    public static int slotIndex = 0;
    public static boolean battleFirstTurn = true;
    public static int rewardIndex = -1;
    public static int askCount = -1;
    public static boolean battleOver = false;
    public static int battleTurn = 0;
    public static int battleAction = -1;
    public static short choiceTitleId = -1;
    public static short[] choiceTextIds = null;
    public static short[] choiceTargets = null;
    public static short choiceScroll = 0;
    public static short choiceSelected = 0;
    public static int choiceTimer = 0;
    public static boolean choiceVisible = false;
    public static boolean choiceConfirmed = false;
    public static int choiceIndex = 0;
    public static short messageMode;
    private static byte[] textBuffer;
    private static short helpTextId;
    public static boolean battleNeedsLayout = true;

    private static void runScript() {
        // a running sequence feeds the next script id each call
        if (sequenceLength != 0) {
            pendingScript = toUnsigned(scriptData[sequenceStart + 2 + sequenceStep]);
            sequenceStep++;
            if (sequenceStep >= sequenceLength) {
                sequenceStart = 0;
                sequenceLength = 0;
                sequenceStep = 0;
            }
        }
        if (pendingScript == -1) {
            return;
        }
        nextState = 0;
        waitingForInput = false;
        short offset = scriptOffsets[toUnsigned(pendingScript)];
        pendingScript = -1;
        // opcode 13 starts a sequence of script ids
        if (offset != -1 && scriptData[offset] == 13) {
            sequenceStart = offset;
            sequenceLength = scriptData[offset + 1];
            offset = scriptOffsets[toUnsigned(scriptData[sequenceStart + 2])];
            sequenceStep = 1;
        }
        switch (scriptData[offset]) {
            case 0:
                hasSave = (byte) (recordExists("") ? 1 : 0);
                showMessage(204, (short) 1, 2);
                return;
            case 1:
                if (battleUnit != 0) {
                    endBattle();
                }
                break;
            case 2:
                battleOver = false;
                battleMenuOpen = false;
                battleAnimating = false;
                battleResolved = false;
                battleStarting = true;
                previousBattleUnit = battleUnit;
                setupBattle((unitData[currentUnit * 4] & 1) + (unitData[currentUnit * 4 + 3] == -1 ? 2 : 0) + (unitFaction(currentUnit) == 0 ? 1 : 0),
                        unitData[currentUnit * 4] >> 1 & 0xf, (unitData[currentUnit * 4] >> 5 & 7) + random(attackLevel() + defenseLevel() + 1),
                        (unitData[currentUnit * 4] >> 8) + 1 + random(difficulty * 2));
                sortArmies();
                if (battleUnit != 0) {
                    battleWithUnit = true;
                    selectedEnemyIndex = armyCount(0);
                } else {
                    battleWithUnit = false;
                    int bestStrength = 0;
                    for (int i2 = 0; i2 < enemyStats.length; i2++) {
                        int strength = typeData[enemyTypes[i2 * 2] * itemRecordSize + 4] >> 1;
                        if (bestStrength < strength) {
                            bestStrength = strength;
                            selectedEnemyIndex = (short) i2;
                        }
                    }
                }
                battleUnit = selectedEnemyIndex < armyCount(0) ? (short) 0 : currentUnit;
                cursorCol = 0;
                cursorRow = 0;
                battleFirstTurn = true;
                SoundPlayer.play(5);
                nextState = 6;
                return;
            case 3:
                if (scriptData[offset + 2] == -1) {
                    setUnitLevel((int) currentUnit, scriptData[offset + 1]);
                    return;
                }
                setUnitLevel((int) scriptData[offset + 2], scriptData[offset + 1]);
                return;
            case 4:
                {
                    byte action;
                    if ((action = scriptData[offset + 1]) > 0) {
                        lastResult = computeResult();
                        return;
                    }
                    switch (-action) {
                        case 1:
                            if (!addItem((short) 0, (short) ((unitData[currentUnit * 4] >> 1 & 0xf) + 3), 0) && currentUnit >= enemyStart) {
                                if (battleUnit != 0) {
                                    endBattle();
                                }
                                showMessage(206, (short) 0, 2);
                                break;
                            }
                            retireUnit(currentUnit);
                            break;
                        case 2:
                        case 3:
                            if (armyCount(0) == 0) {
                                pendingScript = (short) (-action == 2 ? 19 : 20);
                                break;
                            }
                            pendingScript = 21;
                            break;
                        case 4:
                            if (questFlags[2] == 1 && findItem(1, 2) != -1 && findItem(2, 2) != -1) {
                                showMessage(46, (short) 0, 2);
                                retireUnit(currentUnit);
                                break;
                            }
                            showMessage(47, (short) 0, 2);
                            break;
                        case 5:
                            questFlags[2] = 2;
                            setUnitLevel(11, (byte) 44);
                            rewardIndex = 0;
                            questFlags[3] = 1;
                            nextState = 21;
                            break;
                        case 6:
                            askCount--;
                            pendingScript = 0;
                            break;
                        case 7:
                            hasSave = (byte) (recordExists("") ? 1 : 0);
                            showMessage(79, (short) 1, 1);
                            break;
                        case 8:
                            hasSave = (byte) (recordExists("") ? 1 : 0);
                            showMessage(81, (short) 1, 1);
                            break;
                        case 9:
                            if (findItem(38, 2) != -1) {
                                pendingScript = 3;
                                break;
                            }
                            pendingScript = 0;
                            break;
                        case 10:
                            nextState = -100;
                            if (findItem(32, 2) != -1) {
                                pendingScript = 112;
                                break;
                            }
                            if (questFlags[4] == 1) {
                                pendingScript = 111;
                                break;
                            }
                            pendingScript = 110;
                            break;
                        case 11:
                            {
                                nextState = -100;
                                byte progress;
                                if ((progress = countProgress()) >= 2 && (currentLevel == 13 || currentLevel == 9)
                                        || progress >= 4 && (currentLevel == 6 || currentLevel == 10) || progress >= 6) {
                                    setUnitLevel((int) currentUnit, (byte) ((unitData[currentUnit * 4 + 2] >> 5) + 1));
                                    pendingScript = 127;
                                    break;
                                }
                                pendingScript = 126;
                                break;
                            }
                        case 12:
                            nextState = -100;
                            if (questFlags[3] == 2) {
                                pendingScript = 145;
                                break;
                            }
                            pendingScript = 144;
                            break;
                        case 13:
                            {
                                if (currentLevel == 5) {
                                    addItem((short) 0, (short) 26, 2);
                                    break;
                                }
                                if (currentLevel == 9) {
                                    addItem((short) 0, (short) 24, 2);
                                    break;
                                }
                                addItem((short) 0, (short) 25, 2);
                                break;
                            }
                        case 101:
                            if (armyCount(0) == 0) {
                                pendingScript = 11;
                                break;
                            }
                            questFlags[0] = 2;
                            pendingScript = 14;
                            break;
                        case 102:
                            if (questFlags[1] == 1 && findItem(39, 2) != -1) {
                                questFlags[1] = 2;
                                removeItem(39, 2);
                                addItem((short) 0, (short) 26, 2);
                                showMessage(36, (short) 0, 2);
                                break;
                            }
                            lastResult = computeResult();
                            showMessage(37, (short) 0, 2);
                            break;
                        case 104:
                            if (askCount <= -5) {
                                questFlags[4] = 2;
                                pendingScript = 55;
                                break;
                            }
                            showMessage(57, (short) 0, 2);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 5:
                {
                    byte unitIndex = scriptData[offset + 1];
                    byte level = scriptData[offset + 2];
                    byte x = scriptData[offset + 3];
                    byte y = scriptData[offset + 4];
                    if (unitIndex == -1) {
                        unitData[currentUnit * 4 + 1] = (short) (unitX(currentUnit) | unitY(currentUnit) << 5 | currentLevel << 10);
                    } else {
                        unitData[unitIndex * 4 + 1] = (short) (x | y << 5 | level << 10);
                    }
                    if (unitIndex == 0) {
                        centerX = (short) (x * tileWidth);
                        centerY = (short) (y * tileHeight);
                        playerRelocated = true;
                        pendingLevel = scriptData[offset + 2];
                        return;
                    }
                    if (level != currentLevel) {
                        refreshUnits();
                        if (battleUnit != 0) {
                            endBattle();
                            return;
                        }
                    }
                    break;
                }
            case 6:
                {
                    if (scriptData[offset + 1] != -1) {
                        choiceTitleId = toUnsigned(scriptData[offset + 1]);
                    } else {
                        choiceTitleId = -1;
                    }
                    short count;
                    choiceTextIds = new short[count = (short) scriptData[offset + 2]];
                    choiceTargets = new short[count];
                    for (int i1 = 0; i1 < count; i1++) {
                        if (scriptData[offset + 3 + i1 * 2] != -1) {
                            choiceTextIds[i1] = toUnsigned(scriptData[offset + 3 + i1 * 2]);
                        } else {
                            choiceTextIds[i1] = -1;
                        }
                        choiceTargets[i1] = toUnsigned(scriptData[offset + 3 + i1 * 2 + 1]);
                    }
                    if (choiceTitleId != -1) {
                        textLines = Resources.loadText(choiceTitleId, 96);
                    } else {
                        textLines = null;
                    }
                    if (choiceTextIds[0] != -1) {
                        auxTextLines = Resources.loadText(choiceTextIds[0], 96);
                    } else {
                        auxTextLines = null;
                    }
                    choiceIndex = 0;
                    nextState = 14;
                    return;
                }
            case 8:
                {
                    int itemCode = scriptData[offset + 1] >> 2;
                    if (!addItem((short) 0, (short) (itemCode + (itemCode < 0 ? 64 : 0)), scriptData[offset + 1] & 3) && currentUnit >= enemyStart) {
                        if (battleUnit != 0) {
                            endBattle();
                        }
                        showMessage(206, (short) 0, 2);
                        return;
                    }
                    retireUnit(currentUnit);
                    // four pieces combine into item 21
                    if (findItem(28, 1) != -1 && findItem(30, 1) != -1 && findItem(34, 1) != -1 && findItem(35, 1) != -1) {
                        removeItem(28, 1);
                        removeItem(30, 1);
                        removeItem(34, 1);
                        removeItem(35, 1);
                        addItem((short) 0, (short) 21, 1);
                        return;
                    }
                    break;
                }
            case 9:
                retireUnit(scriptData[offset + 1] == -1 ? (int) currentUnit : (int) scriptData[offset + 1]);
                return;
            case 10:
                questFlags[scriptData[offset + 1]] = 1;
                return;
            case 11:
                questFlags[scriptData[offset + 1]] = 2;
                score += 40 * (2 + scriptData[offset + 1]) / 2;
                return;
            case 12:
                showMessage(toUnsigned(scriptData[offset + 1]), (short) 0, 2);
                return;
            case 14:
                removeItem(scriptData[offset + 1], 1);
                return;
            default:
                break;
        }
    }

    private static short toUnsigned(int value) {
        return (short) (value + (value >= 0 ? 0 : 256));
    }

    private static void showMessage(int textId, short mode, int sound) {
        if (textId != -1) {
            messageId = textId;
            messagePreformatted = false;
            nextState = 7;
            messageMode = mode;
            if (sound != -1) {
                SoundPlayer.play(sound);
            }
        }
    }

    private static void showMessage(byte[] text, short mode, int sound) {
        textLines = Resources.layoutText(text, 0, 96);
        messagePreformatted = true;
        nextState = 7;
        messageMode = mode;
        if (sound != -1) {
            SoundPlayer.play(sound);
        }
    }

    private static void setUnitLevel(int unit, byte level) {
        unitData[unit * 4 + 2] = (short) (unitData[unit * 4 + 2] & 0x1f | level << 5);
    }

    private static void retireUnit(int unit) {
        int level = unitData[unit * 4 + 1] >> 10;
        unitData[unit * 4 + 1] = (short) (unitData[unit * 4 + 1] & 0x3ff | (unit < enemyStart ? 31 : level > 0 ? -level : 31) << 10);
        refreshUnits();
        if (battleUnit != 0) {
            endBattle();
        }
    }

    private static void applyStateChange() {
        if (pendingLevel != -100) {
            setDisplayMode(0);
            currentLevel = pendingLevel;
            currentState = -1;
            nextState = -100;
            pendingLevel = -100;
        }
        if (nextState == -100) {
            return;
        }
        // these states are entered one call later, after a redraw
        if (!redrawDeferred && (nextState == 15 || nextState == 20 || nextState == 19 || nextState == 13 || nextState == 7 || nextState == 11 || nextState == 22)) {
            needsRedraw = true;
            redrawDeferred = true;
            return;
        }
        redrawDeferred = false;
        switch (currentState) {
            case -1:
                initLevel();
                break;
            case 0:
                savedCursorCol = cursorCol;
                savedCursorRow = cursorRow;
                savedScrollX = scrollX;
                savedScrollY = scrollY;
                break;
            case 1:
                savedMenuIndex = menuIndex;
                break;
            case 6:
                savedBattleCol = cursorCol;
                savedBattleRow = cursorRow;
                break;
            default:
                break;
        }
        scrollX = 0;
        scrollY = 0;
        offsetY = 0;
        offsetX = 0;
        needsRedraw = true;
        clipRect = NO_CLIP;
        textScroll = 0;
        if (nextState != 0 && nextState != 6) {
            setDisplayMode(0);
        } else {
            textLines = null;
            auxTextLines = null;
            textBuffer = null;
            hudLayout = null;
            menuLayout = null;
            statusLayout = null;
            shopLayout = null;
            slotLayout = null;
            setDisplayMode(1);
            waitingForInput = false;
            path = null;
            offsetY = 8;
            clipRect = new int[]{0, offsetY, 120, 120};
        }
        if (currentState != nextState) {
            loadStateImages(nextState);
        }
        switch (nextState) {
            case 0:
                refreshUnits();
                prepareMap();
                if (battleUnit == 0 && pathTargetX != -1 && pathTargetY != -1) {
                    pathActive = true;
                    path = findPath(terrainGrid, occupancyGrid, unitX((short) 0), unitY((short) 0), pathTargetX, pathTargetY);
                    if (path == null) {
                        pathTargetY = -1;
                        pathTargetX = -1;
                        return;
                    }
                }
                break;
            case 1:
                if (hasSave == 0) {
                    hasSave = (byte) (recordExists("") ? 1 : 0);
                }
                if (menuSelection - 2 + hasSave < 0) {
                    menuSelection = 2 - hasSave;
                }
                menuIndex = savedMenuIndex;
                cursorCol = menuColumn(menuLayout, menuIndex);
                cursorRow = menuRow(menuLayout, menuIndex);
                path = null;
                break;
            case 2:
            case 17:
            case 18:
            case 24:
                {
                    if (nextState != 24) {
                        int section = nextState == 17 ? 0 : nextState == 2 ? 1 : 2;
                        listItems = Resources.slice(inventory, sectionStart(0 + section), sectionEnd(0 + section), 2);
                        if (nextState == 17) {
                            textLines = Resources.loadText(305, 96);
                        }
                        break;
                    }
                    int firstCount = 0;
                    byte secondCount = 0;
                    byte thirdCount = 0;
                    selectedListItem = -1;
                    listOffset = 0;
                    listItems = new byte[0];
                    int firstIndex = findItem(0, 2);
                    int extraIndex = findItem(39, 2);
                    if (firstIndex != -1 || extraIndex != -1) {
                        firstCount = (firstIndex != -1 ? inventory[firstIndex + 1] : (byte) 0) + (extraIndex != -1 ? inventory[extraIndex + 1] : (byte) 0);
                        listItems = Resources.insert(listItems, new byte[]{}, listItems.length, 0, 2);
                    }
                    int secondIndex;
                    if ((secondIndex = findItem(1, 2)) != -1) {
                        secondCount = inventory[secondIndex + 1];
                        listItems = Resources.insert(listItems, new byte[]{}, listItems.length, 0, 2);
                    }
                    int thirdIndex;
                    if ((thirdIndex = findItem(2, 2)) != -1) {
                        thirdCount = inventory[thirdIndex + 1];
                        listItems = Resources.insert(listItems, new byte[]{}, listItems.length, 0, 2);
                    }
                    if (firstCount >= 2 && secondCount >= 2) {
                        listItems = Resources.insert(listItems, new byte[]{firstCount == 3 && secondCount == 3 ? (byte) 22 : (byte) 21, -1}, listItems.length, 0, 2);
                    }
                    if (firstCount >= 2 && thirdCount >= 2) {
                        listItems = Resources.insert(listItems, new byte[]{firstCount == 3 && thirdCount == 3 ? (byte) 24 : (byte) 23, -1}, listItems.length, 0, 2);
                    }
                    if (thirdCount >= 2 && secondCount >= 2) {
                        listItems = Resources.insert(listItems, new byte[]{thirdCount == 3 && secondCount == 3 ? (byte) 26 : (byte) 25, -1}, listItems.length, 0, 2);
                    }
                    break;
                }
            case 4:
            case 23:
                stateStartTime = 0L;
                menuIndex = 0;
                break;
            case 6:
                playerRelocated = false;
                battleCountdown = 100;
                battleScreenX = (short) toScreenX(enemyCoords[selectedEnemyIndex * 2], enemyCoords[selectedEnemyIndex * 2 + 1]);
                battleScreenY = (short) toScreenY(enemyCoords[selectedEnemyIndex * 2 + 1]);
                if (savedBattleCol == 0 && savedBattleRow == 0) {
                    cursorCol = enemyCoords[selectedEnemyIndex * 2];
                    cursorRow = enemyCoords[selectedEnemyIndex * 2 + 1];
                } else {
                    cursorCol = savedBattleCol;
                    cursorRow = savedBattleRow;
                }
                centerView();
                battleTurn = 0;
                battleAction = -1;
                battleNeedsLayout = true;
                break;
            case 7:
            case 11:
            case 22:
                if (!messagePreformatted && messageId != -1) {
                    textLines = Resources.layoutText(Resources.slice(Resources.data, Resources.offsets[messageId], 1, Resources.offsets[messageId + 1] - Resources.offsets[messageId]), Resources.offsets[messageId], 96);
                    messageId = -1;
                }
                // long messages use the scrolling message state
                if (nextState == 7 && textLines.length > 4) {
                    nextState = 11;
                    loadStateImages(nextState);
                }
                textScroll = 0;
                menuIndex = 0;
                offsetY = (128 - boxRows * tileHeight) / 2;
                break;
            case 8:
                {
                    short start = Resources.offsets[306];
                    textBuffer = Resources.slice(Resources.data, start, 1, Resources.offsets[307] - start);
                    textBuffer = Resources.insert(textBuffer, encodeText(GameMidlet.userText), textBuffer.length, 0, 4);
                    short middle = Resources.offsets[307];
                    textBuffer = Resources.insert(textBuffer, Resources.slice(Resources.data, middle, 1, Resources.offsets[308] - middle), textBuffer.length, 0, 4);
                    textLines = Resources.layoutText(textBuffer, 0, 96);
                    break;
                }
            case 9:
                textLines = Resources.loadText(309, 96);
                break;
            case 10:
                cursorCol = slotColumn(slotLayout, slotIndex);
                cursorRow = slotRow(slotLayout, slotIndex);
                break;
            case 13:
            case 20:
                offsetX = 120 - 8 * boxColumns;
                menuIndex = 0;
                offsetY = 128 - (boxRows + 1) * tileHeight;
                break;
            case 14:
                setDisplayMode(0);
                choiceVisible = true;
                choiceConfirmed = false;
                choiceScroll = 0;
                choiceSelected = 0;
                choiceTimer = 0;
                break;
            case 15:
            case 19:
                menuIndex = 0;
                offsetY = 128 - (boxRows + 1) * tileHeight;
                break;
            case 16:
                textLines = Resources.loadText(helpTextId, 96);
                textScroll = 0;
                break;
            case 21:
                textBuffer = new byte[0];
                for (int i1 = 0; i1 < questFlags.length; i1++) {
                    if (questFlags[i1] != 0) {
                        byte[] questText = Resources.slice(Resources.data, Resources.offsets[218 + i1], 1, Resources.offsets[218 + i1 + 1] - Resources.offsets[218 + i1]);
                        textBuffer = Resources.insert(textBuffer, new byte[]{questFlags[i1] == 1 ? (byte) 120 : (byte) 122, -1}, textBuffer.length, 0, 2);
                        textBuffer = Resources.insert(textBuffer, questText, textBuffer.length, 0, questText.length);
                    }
                }
                auxTextLines = Resources.layoutText(textBuffer, 0, 96);
                break;
            default:
                break;
        }
        currentState = nextState;
        nextState = -100;
        finishStateChange();
    }

    private static void loadStateImages(short state) {
        if (state == 0) {
            loadImages(state, new StringBuffer().append("").append(currentLevel / 11).toString(), (byte) (currentLevel % 11));
            return;
        }
        loadImages(state, new StringBuffer().append("").append((stateImages[state] - 1) / 7).toString(),
                (byte) (state == 6 && battleVariant == 1 ? 3 : (stateImages[state] - 1) % 7));
        if (state != 6) {
            resetGrid(terrainGrid);
        }
    }
}
