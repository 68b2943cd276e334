import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance = new GameCanvas();
    public static boolean loadHeaderOnly = false;
    public static boolean canMove = true;
    private static final byte[] keyMap = new byte[]{2, 2, 5, 5, 1, 1, 6, 6, 21, 105, 22, 106, 8, 8, '4', 2, '6', 5, '2', 1, '8', 6, '5', 8};
    public static long lastAcceptedKeyTime = 0L;
    public static boolean inputBlocked = false;
    public static boolean fullRedraw = true;
    public static boolean boardDirty = true;
    public static boolean paused = false;
    public static byte difficulty = 1;
    public static byte moveSpeed = 2;
    public static boolean overviewMode = false;
    public static byte extraMenuRows = 0;
    public static short screenState = -2;
    public static short nextState = -100;
    public static byte pendingLevel = -100;
    public static short[] textLines = null;
    public static short[] detailLines = null;
    public static int listScroll = 0;
    private static short turnOwner = 0;
    private static short walkerX = 0;
    private static short walkerY = 0;
    private static byte[] movePath = null;
    private static byte destCol = -1;
    private static byte destRow = -1;
    private static short actingUnitX = 0;
    private static short actingUnitY = 0;
    private static short actingUnit = 0;
    private static short defeatedUnit = -1;
    private static short attackTarget = 100;
    private static boolean attacking = false;
    private static boolean effectPlaying = false;
    private static boolean areaEffect = false;
    private static boolean choosingTarget = false;
    private static boolean canCast = false;
    private static boolean firstAction = true;
    private static short actionType = -1;
    private static int savedX = 0;
    private static int savedY = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int moveStep = 8;
    private static int leftCol;
    private static int topRow;
    private static int leftColSlot;
    private static int topRowSlot;
    private static int maxOffsetX = 0;
    private static int maxOffsetY = 0;
    private static int savedCol;
    private static int savedRow = 0;
    private static int savedBattleCol;
    private static int savedBattleRow = 0;
    public static int tileWidth = 8;
    public static int tileHeight = 8;
    public static int boardTop = 8;
    public static int boardLeft = 56;
    public static byte[][] uiTileCoords = null;
    public static byte[][] bank0TileCoords = null;
    public static byte[][] bank1TileCoords = null;
    public static byte[][] tileCoords = uiTileCoords;
    private static int visibleCols = 127 / tileWidth + 3;
    private static int visibleRows = 111 / tileHeight + 3;
    private static int[] bufferColumns = new int[visibleCols];
    private static int[] bufferRows = new int[visibleRows];
    public static byte levelIndex = 12;
    public static byte bankIndex = 0;
    public static byte[][] terrainGrid = new byte[17][17];
    public static byte[][] boardCells = new byte[17][17];
    public static short mapColumns = 0;
    public static short mapRows = 0;
    public static int cellWidthPx = 16;
    public static int cellHeightPx = 19;
    private static short tileSheetId = 0;
    public static Image backBufferImage;
    public static Graphics backBuffer;
    public static Graphics screenGraphics;
    private static byte[] textRegions = new byte[0];
    private static byte[] menuRegions = new byte[0];
    private static byte[] iconRegions = new byte[0];
    private static byte[] scrollBarMarks = new byte[0];
    private static byte[] cursorStops = new byte[0];
    private static int pendingKey = 0;
    public static long timerStart = 0L;
    public static boolean animating = false;
    public static boolean walkStarted = false;
    public static boolean panningView = false;
    public static boolean gridDirty = false;
    public static int coins = 0;
    public static byte level = 1;
    public static int score = 0;
    public static int levelUpScore = 100;
    public static byte baseHealing = 0;
    public static byte baseAttack = 0;
    public static byte baseDefense = 0;
    public static byte critMultiplier = 0;
    public static short encounterUnit = 1;
    public static short pendingScript = -1;
    public static short[] levelUnits;
    public static short[] levelTurnOrder;
    public static byte[] scriptCode;
    public static short[] scriptOffsets;
    public static short[] mapUnitData;
    public static byte[] itemInfo;
    public static byte unitRecordSize = 6;
    public static byte[] unitStats;
    public static byte[] armyData;
    public static byte[] armySlotInfo;
    public static byte[] eventFlags = new byte[8];
    public static byte[] visitedLevels = new byte[21];
    public static short[] unitDrawOrder;
    public static short[] battleUnits;
    public static byte[] unitPositions;
    public static byte[] unitFlags;
    public static byte[] listEntries;
    public static byte[] obstaclePositions;
    public static int menuChoice = 0;
    public static int menuScroll = 2;
    public static int selectorCol = 0;
    public static int selectorRow = 0;
    public static final int[] fullClipRect = {0, 0, 128, 128};
    public static final int[] innerClipRect = {0, 8, 128, 120};
    public static final int[] bufferClipRect = {0, 0, 144, 128};
    public static int[] activeClipRect = fullClipRect;
    public static byte[] stateLayouts = {0, 1, 6, 5, 9, 7, 16, 14, 3, 3, 2, 15, 4, 13, 11, 12, 10, 8, 8, 13, 13, 3, 17, 19, 6};
    private static byte[] tileClasses = null;
    private static byte[] uiTileClasses = null;
    private static byte[] bank0TileClasses = null;
    private static byte[] bank1TileClasses = null;
    public static long keyLockStart = 0L;
    public static boolean exitRequested = false;
    public static byte[] scrollBarTiles;
    public static long lastKeyTime = 0L;
    public static boolean firstKeyPress = true;
    public static short turnBeforeBattle = 0;
    public static int scriptSequenceStart = 0;
    public static int scriptSequenceLength = 0;
    public static int scriptSequenceStep = 0;
    public static int messageId = -1;
    public static boolean messageFromBytes = false;
    public static boolean cellMarksOn = true;
    public static int pathIndex = 0;
    public static boolean pathUpdated = false;
    public static int movesUsed = 0;
    public static int enemyStart = 25;
    public static byte[] typeAttackBonus;
    public static byte[] typeDefenseBonus;
    public static int cellCount = 0;
    public static int pendingSave = 0;
    public static int pendingLoad = 0;
    public static int pendingOptions = 0;
    public static int menuOffset = 0;
    public static short titleStage = 1;
    public static boolean ambushRound = false;
    public static int savedMenuRow = 0;
    public static short textScroll = 0;
    public static int optionIndex = 0;
    public static byte[] heroName = new byte[0];
    public static int prevKeyCol = 0;
    public static int prevKeyRow = 0;
    public static int keyCol = 0;
    public static int keyRow = 0;
    public static int blinkTimer = 0;
    public static boolean redrawMap = false;
    public static int endDayStep = 0;
    public static int overviewPage = 0;
    public static int overviewPageCount = 1;
    public static boolean firstRun = true;
    public static int dayCount = 0;
    public static int itemExpiryDays = 0;
    public static int unitRetireDays = 0;
    public static int spawnWave = -1;
    public static int lastItem = -1;
    public static int effectFrame = 0;
    public static boolean unitSummoned = false;
    public static int hitMarkTimer = 0;
    public static int hitMarkUnit = -1;
    public static short questionText = -1;
    public static short[] choiceTexts = null;
    public static short[] choiceScripts = null;
    public static short questionScroll = 0;
    public static short choiceScroll = 0;
    public static int choicePhase = 0;
    public static boolean questionDirty = false;
    public static boolean choiceDirty = false;
    public static int choiceIndex = 0;
    public static int gridCells = 0;
    public static int gridColumns = 0;
    public static int gridCol = 0;
    public static int gridRow = 0;
    public static short returnState = 0;
    public static short selectedEntry;
    public static short detailIcon;
    public static short detailCount;
    public static short detailName;
    public static short callerState;
    private static byte[] composedText;
    private static short detailText;
    public static int initStep = -1;
    public static byte[] charTable;

    private static short getSlotOffset(int slot) {
        return toUnsigned(armySlotInfo[slot * 2]);
    }

    private static short getSlotCount(int slot) {
        return (short)(armySlotInfo[slot * 2 + 1] + (slot == 0 && unitSummoned ? 1 : 0));
    }

    private static int getUnitStrength(short unit) {
        return (mapUnitData[unit * 4] >> 8) * (5 + levelIndex) / 5;
    }

    private static short findUnitAt(short tileX, short tileY) {
        for(short i = 0; i <= levelUnits.length - 1; ++i) {
            if(levelUnits[i] != -1 && tileX == getUnitX(levelUnits[i]) && tileY == getUnitY(levelUnits[i])) {
                return levelUnits[i];
            }
        }

        return -100;
    }

    private static byte getUnitX(short unit) {
        return (byte)(mapUnitData[unit * 4 + 1] & 31);
    }

    private static byte getUnitY(short unit) {
        return (byte)(mapUnitData[unit * 4 + 1] >> 5 & 31);
    }

    private static short getUnitMoves(short unit) {
        return (short)((mapUnitData[unit * 4 + 2] & 31) + (unit == 0?(indexOfEntry(38, 2) != -1?1:0) + (indexOfEntry(31, 1) != -1?2:0):0));
    }

    private static boolean isRanged(int type) {
        if((unitStats[type * unitRecordSize + 3] & 1) > 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isFlying(int type) {
        if((unitStats[type * unitRecordSize + 4] & 1) > 0) {
            return true;
        } else {
            return false;
        }
    }

    private static byte getUnitAttack(int type) {
        return (byte)((unitStats[type * unitRecordSize + 3] >> 1 & 7) + typeAttackBonus[type]);
    }

    private static byte getUnitDefense(int type) {
        return (byte)((unitStats[type * unitRecordSize + 5] >> 4 & 7) + typeDefenseBonus[type]);
    }

    private static void resetFrameClock() {
        keyLockStart = System.currentTimeMillis();
    }

    public GameCanvas() {
        instance = this;
        SpriteRenderer.getImage(1);
    }

    public final void keyPressed(int keyCode) {
        // Ignore input for a second after the frame clock was reset
        if(System.currentTimeMillis() - keyLockStart < 1000L) {
            return;
        }

        synchronized(this) {
            if(screenState == -1) {
                return;
            }

            // Debounce repeated presses
            if(System.currentTimeMillis() - lastAcceptedKeyTime < 300L || inputBlocked) {
                return;
            }

            lastAcceptedKeyTime = System.currentTimeMillis();
            if(screenState == 0 && overviewMode) {
                exitRequested = true;
            }

            if((screenState == 6 || screenState == 0) && (turnOwner != 0 || effectPlaying)) {
                return;
            }

            int key;
            switch (key = translateKeyCode(keyCode)) {
                case UP:
                case LEFT:
                case RIGHT:
                case DOWN:
                    if(screenState == 0 || screenState == 6) {
                        lastKeyTime = System.currentTimeMillis();
                        firstKeyPress = true;
                    }

                    pendingKey = key;
                    break;
                case FIRE:
                    handleSelect(false);
                    break;
                case 105:
                    handleLeftSoftKey();
                    break;
                case 106:
                    handleRightSoftKey();
                    break;
                default:
                    if(screenState == 0 && !animating && !panningView) {
                        if(keyCode == KEY_NUM0) {
                            short unit;
                            int strength;
                            if((unit = findUnitAt((short)(selectorCol + offsetX / tileWidth), (short)(selectorRow + offsetY / tileHeight))) != -100 && unit != 0 && (strength = getUnitStrength(unit)) > 0) {
                                showMessage(strength < 30?302:(strength < 50?303:304), (short)0, 2);
                            }
                        } else if(keyCode == KEY_STAR) {
                            endDayStep = 1;
                        } else if(keyCode == KEY_POUND && movePath != null) {
                            animating = true;
                            panningView = true;
                        }
                    }

                    if(screenState == 6 && turnOwner == 0 && !animating && !attacking && canMove && !choosingTarget && !effectPlaying) {
                        if(keyCode == KEY_NUM0) {
                            selectedEntry = (short)(findUnitIndex(turnOwner, selectorCol, selectorRow) % 110);
                            if(selectedEntry != 100 && battleUnits[selectedEntry * 2] < 13) {
                                byte stride = unitStats[battleUnits[selectedEntry * 2] * unitRecordSize + 2];
                                buildUnitInfo(battleUnits[selectedEntry * 2], (short)((battleUnits[selectedEntry * 2 + 1] + stride - 1) / stride), typeAttackBonus[battleUnits[selectedEntry * 2]] + statBonus(selectedEntry, 0), typeDefenseBonus[battleUnits[selectedEntry * 2]] + statBonus(selectedEntry, 1), statBonus(selectedEntry, 2));
                                detailText = 305;
                                callerState = screenState;
                                nextState = 16;
                                break;
                            }

                            return;
                        }

                        if(keyCode == KEY_STAR) {
                            nextBattleTurn();
                        }
                    }
                    break;
            }

            return;
        }
    }

    public final void keyReleased(int keyCode) {
        pendingKey = 0;
    }

    public final void paint(Graphics g) {
        synchronized(this) {
            try {
                updateScreen();
            } catch (Exception ex) {
                inputBlocked = false;
            }

            try {
                screenGraphics = g;
                runState();
                if (screenState != -2) {
                    g.setClip(0, 128, 120, 2);
                    g.setColor(0);
                    g.fillRect(0, 128, 120, 2);
                }
            } catch (Exception ex) {
                inputBlocked = false;
            }
        }
    }

    private static void releaseImages(int bank) {
        if(bank == 0) {
            SpriteRenderer.releaseImage(4);
            SpriteRenderer.releaseImage(8);
        } else {
            SpriteRenderer.releaseImage(2);
            SpriteRenderer.releaseImage(3);
        }

    }

    private static byte[][] loadMapGrid(String name, byte index, boolean withLevelData) {
        try {
            DataInputStream stream = SpriteRenderer.openResource(name);
            int skipBytes = 0;
            byte count = stream.readByte();

            for(int i = 0; i < index; ++i) {
                skipBytes += stream.readInt() + (withLevelData?1:0);
            }

            // Skip the remaining size entries and the preceding tables
            stream.skip((count - index) * 4 + skipBytes);
            if(withLevelData) {
                bankIndex = stream.readByte();
            }

            byte[][] table = new byte[stream.readShort()][stream.readShort()];

            for(int i = 0; i < table.length; ++i) {
                table[i] = SpriteRenderer.readBytes(stream, table[0].length);
            }

            if(withLevelData && visitedLevels[levelIndex] == 0) {
                visitedLevels[levelIndex] = 1;
                short extraCount = stream.readShort();

                for(int i = 0; i < extraCount; ++i) {
                    mapUnitData = SpriteRenderer.replaceShorts(mapUnitData, SpriteRenderer.readShorts(stream, 4), mapUnitData.length, 0, 4);
                }
            }

            stream.close();
            return table;
        } catch (Exception ex) {
            return null;
        }
    }

    private static void loadTileTables() throws Exception {
        DataInputStream stream = SpriteRenderer.openResource("t");

        for(int table = 0; table < 3; ++table) {
            byte length = stream.readByte();
            byte[][] rows = new byte[2][length];
            rows[0] = SpriteRenderer.readBytes(stream, length);
            rows[1] = SpriteRenderer.readBytes(stream, length);
            if(table == 0) {
                uiTileClasses = SpriteRenderer.readBytes(stream, length);
                scrollBarTiles = new byte[3];

                for(int i = 0; i < uiTileClasses.length; ++i) {
                    if(uiTileClasses[i] == 14) {
                        scrollBarTiles[0] = (byte)i;
                    }

                    if(uiTileClasses[i] == 15) {
                        scrollBarTiles[2] = (byte)i;
                    }

                    if(uiTileClasses[i] == 16) {
                        scrollBarTiles[1] = (byte)i;
                    }
                }
            } else if(table == 1) {
                bank0TileClasses = SpriteRenderer.readBytes(stream, length);
            } else {
                bank1TileClasses = SpriteRenderer.readBytes(stream, length);
            }

            switch(table) {
                case 0:
                    uiTileCoords = rows;
                    break;
                case 1:
                    bank0TileCoords = rows;
                    break;
                case 2:
                    bank1TileCoords = rows;
                    break;
                default:
                    break;
            }
        }
        stream.close();

    }

    private static void loadUnitData() {
        try {
            DataInputStream stream = SpriteRenderer.openResource("d");
            unitStats = SpriteRenderer.readBytes(stream, stream.readShort());
            itemInfo = SpriteRenderer.readBytes(stream, stream.readShort());
            armyData = SpriteRenderer.readBytes(stream, stream.readShort());
            armySlotInfo = SpriteRenderer.readBytes(stream, stream.readShort());
            stream.close();
        } catch (Exception ex) {
            return;
        }

    }

    private static void loadItemTables() {
        try {
            DataInputStream stream = SpriteRenderer.openResource("q");
            scriptOffsets = SpriteRenderer.readShorts(stream, stream.readShort());
            scriptCode = SpriteRenderer.readBytes(stream, stream.readShort());
            mapUnitData = SpriteRenderer.readShorts(stream, stream.readShort());
            stream.close();
        } catch (Exception ex) {
            return;
        }

    }

    private static short drawScrollList(Graphics g, byte[] text, short[] lineOffsets, short scroll, int[] rect, int align, boolean showScrollBar) {
        if(lineOffsets != null && text != null) {
            int visibleLines;
            int topPadding = (visibleLines = (rect[3] - rect[1]) / SpriteRenderer.getLineHeight() - 1) >= lineOffsets.length - 1?(rect[3] - rect[1] - (lineOffsets.length - 1) * SpriteRenderer.getLineHeight()) / 2:2;
            if(pendingKey == UP) {
                if(scroll - 1 >= 0) {
                    scroll = (short)(scroll - (screenState == 9?visibleLines:1));
                }
            } else if(pendingKey == DOWN && scroll <= lineOffsets.length - 2 - visibleLines) {
                scroll = (short)(scroll + (screenState == 9?visibleLines:1));
            }

            if(scroll < 0) {
                scroll = 0;
            }

            if(visibleLines >= lineOffsets.length - 1) {
                scroll = 0;
                visibleLines = lineOffsets.length - 1;
            } else if(showScrollBar) {
                int barY = (scrollBarMarks[1] + 1) * tileHeight + scroll * ((scrollBarMarks[3] - scrollBarMarks[1] - 1) * tileHeight) / (lineOffsets.length - 1) + boardTop;
                int barHeight = (scrollBarMarks[3] - scrollBarMarks[1] - 1) * tileHeight * visibleLines / (lineOffsets.length - 1) + 1;
                drawScrollBar(g, barY > scrollBarMarks[3] * tileHeight + boardTop - barHeight?scrollBarMarks[3] * tileHeight + boardTop - barHeight:barY, barHeight, scrollBarMarks[0] * tileWidth);
            }

            for(int line = scroll; line <= scroll + visibleLines - 1; ++line) {
                if(line + 1 < lineOffsets.length) {
                    if(align == 0) {
                        SpriteRenderer.drawTextBytes(g, text, lineOffsets[line], lineOffsets[line + 1], rect[0] + tileWidth, rect[1] + tileHeight + SpriteRenderer.getLineHeight() * (line - scroll), align, rect);
                    } else if(align == 2) {
                        SpriteRenderer.drawTextBytes(g, text, lineOffsets[line], lineOffsets[line + 1], rect[2], rect[1] + tileHeight + SpriteRenderer.getLineHeight() * (line - scroll), align, rect);
                    } else {
                        SpriteRenderer.drawTextBytes(g, text, lineOffsets[line], lineOffsets[line + 1], (rect[2] + tileWidth + rect[0]) / 2, topPadding + rect[1] + tileHeight + SpriteRenderer.getLineHeight() * (line - scroll), align, rect);
                    }
                }
            }

            return scroll;
        } else {
            return scroll;
        }
    }

    private static void drawScrollBar(Graphics g, int y, int height, int x) {
        if(height > 2 * tileHeight) {
            drawTile(g, scrollBarTiles[0], (short)3, x, y);

            int startY;
            for(startY = y; y + tileHeight * 2 < startY + height; drawTile(g, scrollBarTiles[1], (short)3, x, y)) {
                y += tileHeight;
            }

            drawTile(g, scrollBarTiles[2], (short)3, x, startY + height - tileHeight - 1);
        } else {
            // Too short for a middle section: draw the top and bottom caps, each clipped to half the height
            g.setClip(x, y, tileWidth, height / 2);
            g.drawImage(SpriteRenderer.getImage(3), x - getTileX(scrollBarTiles[0], tileCoords), y - getTileY(scrollBarTiles[0], tileCoords), 0);
            g.setClip(x, y + height / 2, tileWidth, height / 2);
            g.drawImage(SpriteRenderer.getImage(3), x - getTileX(scrollBarTiles[2], tileCoords), y + height - tileHeight - getTileY(scrollBarTiles[2], tileCoords), 0);
        }

    }

    private static void updateScreen() {
        if((screenState == 0 || screenState == 14) && nextState != 7) {
            runScript();
        }

        if(screenState == 0 && score >= levelUpScore && scriptSequenceLength == 0 && nextState == -100 && pendingScript == -1) {
            showMessage(211, (short)23, 2);
        }

        applyStateChange();
        if(!paused) {
            if(screenState == 0) {
                if(!animating && !panningView) {
                    applyPendingKey();
                }

                scrollToTarget();
                updateView();
            }

            if(screenState == 6) {
                if(!effectPlaying) {
                    applyPendingKey();
                }

                checkBattleEnd();
                processTurn();
            }
        }

    }

    private static void runScript() {
        // a running sequence feeds the next script id each call
        if (scriptSequenceLength != 0) {
            pendingScript = toUnsigned(scriptCode[scriptSequenceStart + 2 + scriptSequenceStep]);
            scriptSequenceStep++;
            if (scriptSequenceStep >= scriptSequenceLength) {
                scriptSequenceStart = 0;
                scriptSequenceLength = 0;
                scriptSequenceStep = 0;
            }
        }
        if (pendingScript == -1) {
            return;
        }
        nextState = 0;
        animating = false;
        short offset = scriptOffsets[toUnsigned(pendingScript)];
        pendingScript = -1;
        // opcode 13 starts a sequence of script ids
        if (offset != -1 && scriptCode[offset] == 13) {
            scriptSequenceStart = offset;
            scriptSequenceLength = scriptCode[offset + 1];
            offset = scriptOffsets[toUnsigned(scriptCode[scriptSequenceStart + 2])];
            scriptSequenceStep = 1;
        }
        switch (scriptCode[offset]) {
            case 0:
                extraMenuRows = (byte) (recordExists("G") ? 1 : 0);
                showMessage(204, (short) 1, 2);
                return;
            case 1:
                if (turnOwner != 0) {
                    nextMapTurn();
                }
                break;
            case 2:
                unitSummoned = false;
                attacking = false;
                effectPlaying = false;
                choosingTarget = false;
                canCast = true;
                turnBeforeBattle = turnOwner;
                setUpBattle((mapUnitData[encounterUnit * 4] & 1) + (mapUnitData[encounterUnit * 4 + 3] == -1 ? 2 : 0) + (getUnitMoves(encounterUnit) == 0 ? 1 : 0),
                        mapUnitData[encounterUnit * 4] >> 1 & 0xf, (mapUnitData[encounterUnit * 4] >> 5 & 7) + randomInt(computeAttack() + computeDefense() + 1),
                        (mapUnitData[encounterUnit * 4] >> 8) + 1 + randomInt(level * 2));
                buildSortedOrder();
                if (turnOwner != 0) {
                    ambushRound = true;
                    actingUnit = getSlotCount(0);
                } else {
                    ambushRound = false;
                    int bestStrength = 0;
                    for (int i2 = 0; i2 < unitDrawOrder.length; i2++) {
                        int strength = unitStats[battleUnits[i2 * 2] * unitRecordSize + 4] >> 1;
                        if (bestStrength < strength) {
                            bestStrength = strength;
                            actingUnit = (short) i2;
                        }
                    }
                }
                turnOwner = actingUnit < getSlotCount(0) ? 0 : encounterUnit;
                selectorCol = 0;
                selectorRow = 0;
                firstRun = true;
                SoundEffect.playSound(5);
                nextState = 6;
                return;
            case 3:
                if (scriptCode[offset + 2] == -1) {
                    setUnitScript(encounterUnit, scriptCode[offset + 1]);
                    return;
                }
                setUnitScript(scriptCode[offset + 2], scriptCode[offset + 1]);
                return;
            case 4:
                {
                    byte action;
                    if ((action = scriptCode[offset + 1]) > 0) {
                        coins = computeMaxCoins();
                        return;
                    }
                    switch (-action) {
                        case 1:
                            if (!mergeIntoSlot((short) 0, (short) ((mapUnitData[encounterUnit * 4] >> 1 & 0xf) + 3), 0) && encounterUnit >= enemyStart) {
                                if (turnOwner != 0) {
                                    nextMapTurn();
                                }
                                showMessage(206, (short) 0, 2);
                                break;
                            }
                            retireUnit(encounterUnit);
                            break;
                        case 2:
                        case 3:
                            if (getSlotCount(0) == 0) {
                                pendingScript = (short) (-action == 2 ? 19 : 20);
                                break;
                            }
                            pendingScript = 21;
                            break;
                        case 4:
                            if (eventFlags[2] == 1 && indexOfEntry(1, 2) != -1 && indexOfEntry(2, 2) != -1) {
                                showMessage(46, (short) 0, 2);
                                retireUnit(encounterUnit);
                                break;
                            }
                            showMessage(47, (short) 0, 2);
                            break;
                        case 5:
                            eventFlags[2] = 2;
                            setUnitScript(11, (byte) 44);
                            spawnWave = 0;
                            eventFlags[3] = 1;
                            nextState = 21;
                            break;
                        case 6:
                            lastItem--;
                            pendingScript = 0;
                            break;
                        case 7:
                            extraMenuRows = (byte) (recordExists("G") ? 1 : 0);
                            showMessage(79, (short) 1, 1);
                            break;
                        case 8:
                            extraMenuRows = (byte) (recordExists("G") ? 1 : 0);
                            showMessage(81, (short) 1, 1);
                            break;
                        case 9:
                            if (indexOfEntry(38, 2) != -1) {
                                pendingScript = 3;
                                break;
                            }
                            pendingScript = 0;
                            break;
                        case 10:
                            nextState = -100;
                            if (indexOfEntry(32, 2) != -1) {
                                pendingScript = 112;
                                break;
                            }
                            if (eventFlags[4] == 1) {
                                pendingScript = 111;
                                break;
                            }
                            pendingScript = 110;
                            break;
                        case 11:
                            {
                                nextState = -100;
                                byte progress;
                                if ((progress = countProgress()) >= 2 && (levelIndex == 13 || levelIndex == 9)
                                        || progress >= 4 && (levelIndex == 6 || levelIndex == 10) || progress >= 6) {
                                    setUnitScript(encounterUnit, (byte) ((mapUnitData[encounterUnit * 4 + 2] >> 5) + 1));
                                    pendingScript = 127;
                                    break;
                                }
                                pendingScript = 126;
                                break;
                            }
                        case 12:
                            nextState = -100;
                            if (eventFlags[3] == 2) {
                                pendingScript = 145;
                                break;
                            }
                            pendingScript = 144;
                            break;
                        case 13:
                            {
                                if (levelIndex == 5) {
                                    mergeIntoSlot((short) 0, (short) 26, 2);
                                    break;
                                }
                                if (levelIndex == 9) {
                                    mergeIntoSlot((short) 0, (short) 24, 2);
                                    break;
                                }
                                mergeIntoSlot((short) 0, (short) 25, 2);
                                break;
                            }
                        case 101:
                            if (getSlotCount(0) == 0) {
                                pendingScript = 11;
                                break;
                            }
                            eventFlags[0] = 2;
                            pendingScript = 14;
                            break;
                        case 102:
                            if (eventFlags[1] == 1 && indexOfEntry(39, 2) != -1) {
                                eventFlags[1] = 2;
                                removeEntry(39, 2);
                                mergeIntoSlot((short) 0, (short) 26, 2);
                                showMessage(36, (short) 0, 2);
                                break;
                            }
                            coins = computeMaxCoins();
                            showMessage(37, (short) 0, 2);
                            break;
                        case 104:
                            if (lastItem <= -5) {
                                eventFlags[4] = 2;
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
                    byte unitIndex = scriptCode[offset + 1];
                    byte mapIndex = scriptCode[offset + 2];
                    byte x = scriptCode[offset + 3];
                    byte y = scriptCode[offset + 4];
                    if (unitIndex == -1) {
                        mapUnitData[encounterUnit * 4 + 1] = (short) (getUnitX(encounterUnit) | getUnitY(encounterUnit) << 5 | levelIndex << 10);
                    } else {
                        mapUnitData[unitIndex * 4 + 1] = (short) (x | y << 5 | mapIndex << 10);
                    }
                    if (unitIndex == 0) {
                        walkerX = (short) (x * tileWidth);
                        walkerY = (short) (y * tileHeight);
                        panningView = true;
                        pendingLevel = scriptCode[offset + 2];
                        return;
                    }
                    if (mapIndex != levelIndex) {
                        listLevelUnits();
                        if (turnOwner != 0) {
                            nextMapTurn();
                            return;
                        }
                    }
                    break;
                }
            case 6:
                {
                    if (scriptCode[offset + 1] != -1) {
                        questionText = toUnsigned(scriptCode[offset + 1]);
                    } else {
                        questionText = -1;
                    }
                    short count;
                    choiceTexts = new short[count = scriptCode[offset + 2]];
                    choiceScripts = new short[count];
                    for (int i1 = 0; i1 < count; i1++) {
                        if (scriptCode[offset + 3 + i1 * 2] != -1) {
                            choiceTexts[i1] = toUnsigned(scriptCode[offset + 3 + i1 * 2]);
                        } else {
                            choiceTexts[i1] = -1;
                        }
                        choiceScripts[i1] = toUnsigned(scriptCode[offset + 3 + i1 * 2 + 1]);
                    }
                    if (questionText != -1) {
                        textLines = SpriteRenderer.wrapText(questionText, 96);
                    } else {
                        textLines = null;
                    }
                    if (choiceTexts[0] != -1) {
                        detailLines = SpriteRenderer.wrapText(choiceTexts[0], 96);
                    } else {
                        detailLines = null;
                    }
                    choiceIndex = 0;
                    nextState = 14;
                    return;
                }
            case 8:
                {
                    int itemCode = scriptCode[offset + 1] >> 2;
                    if (!mergeIntoSlot((short) 0, (short) (itemCode + (itemCode < 0 ? 64 : 0)), scriptCode[offset + 1] & 3) && encounterUnit >= enemyStart) {
                        if (turnOwner != 0) {
                            nextMapTurn();
                        }
                        showMessage(206, (short) 0, 2);
                        return;
                    }
                    retireUnit(encounterUnit);
                    // four pieces combine into item 21
                    if (indexOfEntry(28, 1) != -1 && indexOfEntry(30, 1) != -1 && indexOfEntry(34, 1) != -1 && indexOfEntry(35, 1) != -1) {
                        removeEntry(28, 1);
                        removeEntry(30, 1);
                        removeEntry(34, 1);
                        removeEntry(35, 1);
                        mergeIntoSlot((short) 0, (short) 21, 1);
                        return;
                    }
                    break;
                }
            case 9:
                retireUnit(scriptCode[offset + 1] == -1 ? encounterUnit : scriptCode[offset + 1]);
                return;
            case 10:
                eventFlags[scriptCode[offset + 1]] = 1;
                return;
            case 11:
                eventFlags[scriptCode[offset + 1]] = 2;
                score += 40 * (2 + scriptCode[offset + 1]) / 2;
                return;
            case 12:
                showMessage(toUnsigned(scriptCode[offset + 1]), (short) 0, 2);
                return;
            case 14:
                removeEntry(scriptCode[offset + 1], 1);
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
            messageFromBytes = false;
            nextState = 7;
            callerState = mode;
            if (sound != -1) {
                SoundEffect.playSound(sound);
            }
        }
    }

    private static void showMessage(byte[] text, short mode, int sound) {
        textLines = SpriteRenderer.splitLines(text, 0, 96);
        messageFromBytes = true;
        nextState = 7;
        callerState = mode;
        if (sound != -1) {
            SoundEffect.playSound(sound);
        }
    }

    // Counts the quests marked done (2) in eventFlags.
    private static byte countProgress() {
        byte count = 0;
        for (int i = 0; i < eventFlags.length; i++) {
            if (eventFlags[i] == 2) {
                count++;
            }
        }
        return count;
    }

    private static void setUnitScript(int unit, byte scriptId) {
        mapUnitData[unit * 4 + 2] = (short) (mapUnitData[unit * 4 + 2] & 0x1f | scriptId << 5);
    }

    private static void retireUnit(int unit) {
        int mapIndex = mapUnitData[unit * 4 + 1] >> 10;
        mapUnitData[unit * 4 + 1] = (short) (mapUnitData[unit * 4 + 1] & 0x3ff | (unit < enemyStart ? 31 : mapIndex > 0 ? -mapIndex : 31) << 10);
        listLevelUnits();
        if (turnOwner != 0) {
            nextMapTurn();
        }
    }

    private static void applyStateChange() {
        if (pendingLevel != -100) {
            releaseImages(0);
            levelIndex = pendingLevel;
            screenState = -1;
            nextState = -100;
            pendingLevel = -100;
        }
        if (nextState == -100) {
            return;
        }
        // these states are entered one call later, after a redraw
        if (!paused && (nextState == 15 || nextState == 20 || nextState == 19 || nextState == 13 || nextState == 7 || nextState == 11 || nextState == 22)) {
            fullRedraw = true;
            paused = true;
            return;
        }
        paused = false;
        switch (screenState) {
            case -1:
                admitWaitingUnits();
                break;
            case 0:
                savedCol = selectorCol;
                savedRow = selectorRow;
                savedX = offsetX;
                savedY = offsetY;
                break;
            case 1:
                savedMenuRow = menuChoice;
                break;
            case 6:
                savedBattleCol = selectorCol;
                savedBattleRow = selectorRow;
                break;
            default:
                break;
        }
        offsetX = 0;
        offsetY = 0;
        boardTop = 0;
        boardLeft = 0;
        fullRedraw = true;
        activeClipRect = fullClipRect;
        textScroll = 0;
        if (nextState != 0 && nextState != 6) {
            releaseImages(0);
        } else {
            textLines = null;
            detailLines = null;
            composedText = null;
            textRegions = null;
            menuRegions = null;
            iconRegions = null;
            scrollBarMarks = null;
            cursorStops = null;
            releaseImages(1);
            animating = false;
            movePath = null;
            boardTop = 8;
            activeClipRect = new int[]{0, boardTop, 120, 120};
        }
        if (screenState != nextState) {
            loadStateMap(nextState);
        }
        switch (nextState) {
            case 0:
                listLevelUnits();
                startLevel();
                if (turnOwner == 0 && destCol != -1 && destRow != -1) {
                    gridDirty = true;
                    movePath = findPath(terrainGrid, boardCells, getUnitX((short) 0), getUnitY((short) 0), destCol, destRow);
                    if (movePath == null) {
                        destRow = -1;
                        destCol = -1;
                        return;
                    }
                }
                break;
            case 1:
                if (extraMenuRows == 0) {
                    extraMenuRows = (byte) (recordExists("G") ? 1 : 0);
                }
                if (menuScroll - 2 + extraMenuRows < 0) {
                    menuScroll = 2 - extraMenuRows;
                }
                menuChoice = savedMenuRow;
                selectorCol = getRegionX1(menuRegions, menuChoice);
                selectorRow = getRegionY1(menuRegions, menuChoice);
                movePath = null;
                break;
            case 2:
            case 17:
            case 18:
            case 24:
                {
                    if (nextState != 24) {
                        int section = nextState == 17 ? 0 : nextState == 2 ? 1 : 2;
                        listEntries = SpriteRenderer.copyRange(armyData, getSlotOffset(section), getSlotCount(section), 2);
                        if (nextState == 17) {
                            textLines = SpriteRenderer.wrapText(305, 96);
                        }
                        break;
                    }
                    int firstCount = 0;
                    byte secondCount = 0;
                    byte thirdCount = 0;
                    actionType = -1;
                    listScroll = 0;
                    listEntries = new byte[0];
                    int firstIndex = indexOfEntry(0, 2);
                    int extraIndex = indexOfEntry(39, 2);
                    if (firstIndex != -1 || extraIndex != -1) {
                        firstCount = (firstIndex != -1 ? armyData[firstIndex + 1] : 0) + (extraIndex != -1 ? armyData[extraIndex + 1] : 0);
                        listEntries = SpriteRenderer.replaceBytes(listEntries, new byte[]{}, listEntries.length, 0, 2);
                    }
                    int secondIndex;
                    if ((secondIndex = indexOfEntry(1, 2)) != -1) {
                        secondCount = armyData[secondIndex + 1];
                        listEntries = SpriteRenderer.replaceBytes(listEntries, new byte[]{}, listEntries.length, 0, 2);
                    }
                    int thirdIndex;
                    if ((thirdIndex = indexOfEntry(2, 2)) != -1) {
                        thirdCount = armyData[thirdIndex + 1];
                        listEntries = SpriteRenderer.replaceBytes(listEntries, new byte[]{}, listEntries.length, 0, 2);
                    }
                    if (firstCount >= 2 && secondCount >= 2) {
                        listEntries = SpriteRenderer.replaceBytes(listEntries, new byte[]{firstCount == 3 && secondCount == 3 ? (byte) 22 : (byte) 21, -1}, listEntries.length, 0, 2);
                    }
                    if (firstCount >= 2 && thirdCount >= 2) {
                        listEntries = SpriteRenderer.replaceBytes(listEntries, new byte[]{firstCount == 3 && thirdCount == 3 ? (byte) 24 : (byte) 23, -1}, listEntries.length, 0, 2);
                    }
                    if (thirdCount >= 2 && secondCount >= 2) {
                        listEntries = SpriteRenderer.replaceBytes(listEntries, new byte[]{thirdCount == 3 && secondCount == 3 ? (byte) 26 : (byte) 25, -1}, listEntries.length, 0, 2);
                    }
                    break;
                }
            case 4:
            case 23:
                timerStart = 0L;
                menuChoice = 0;
                break;
            case 6:
                panningView = false;
                attackTarget = 100;
                actingUnitX = (short) cellToPixelX(unitPositions[actingUnit * 2], unitPositions[actingUnit * 2 + 1]);
                actingUnitY = (short) rowToPixelY(unitPositions[actingUnit * 2 + 1]);
                if (savedBattleCol == 0 && savedBattleRow == 0) {
                    selectorCol = unitPositions[actingUnit * 2];
                    selectorRow = unitPositions[actingUnit * 2 + 1];
                } else {
                    selectorCol = savedBattleCol;
                    selectorRow = savedBattleRow;
                }
                computeHints();
                hitMarkTimer = 0;
                hitMarkUnit = -1;
                canMove = true;
                break;
            case 7:
            case 11:
            case 22:
                if (!messageFromBytes && messageId != -1) {
                    textLines = SpriteRenderer.splitLines(SpriteRenderer.copyRange(SpriteRenderer.textData, SpriteRenderer.textOffsets[messageId], 1, SpriteRenderer.textOffsets[messageId + 1] - SpriteRenderer.textOffsets[messageId]), SpriteRenderer.textOffsets[messageId], 96);
                    messageId = -1;
                }
                // long messages use the scrolling message state
                if (nextState == 7 && textLines.length > 4) {
                    nextState = 11;
                    loadStateMap(nextState);
                }
                textScroll = 0;
                menuChoice = 0;
                boardTop = (128 - mapRows * tileHeight) / 2;
                break;
            case 8:
                {
                    short start = SpriteRenderer.textOffsets[306];
                    composedText = SpriteRenderer.copyRange(SpriteRenderer.textData, start, 1, SpriteRenderer.textOffsets[307] - start);
                    composedText = SpriteRenderer.replaceBytes(composedText, encodeText(GameMidlet.appVersion), composedText.length, 0, 4);
                    short middle = SpriteRenderer.textOffsets[307];
                    composedText = SpriteRenderer.replaceBytes(composedText, SpriteRenderer.copyRange(SpriteRenderer.textData, middle, 1, SpriteRenderer.textOffsets[308] - middle), composedText.length, 0, 4);
                    textLines = SpriteRenderer.splitLines(composedText, 0, 96);
                    break;
                }
            case 9:
                textLines = SpriteRenderer.wrapText(309, 96);
                break;
            case 10:
                selectorCol = getRegionX1(cursorStops, optionIndex);
                selectorRow = getRegionY1(cursorStops, optionIndex);
                break;
            case 13:
            case 20:
                boardLeft = 120 - 8 * mapColumns;
                menuChoice = 0;
                boardTop = 128 - (mapRows + 1) * tileHeight;
                break;
            case 14:
                releaseImages(0);
                questionDirty = true;
                choiceDirty = false;
                questionScroll = 0;
                choiceScroll = 0;
                choicePhase = 0;
                break;
            case 15:
            case 19:
                menuChoice = 0;
                boardTop = 128 - (mapRows + 1) * tileHeight;
                break;
            case 16:
                textLines = SpriteRenderer.wrapText(detailText, 96);
                textScroll = 0;
                break;
            case 21:
                composedText = new byte[0];
                for (int i1 = 0; i1 < eventFlags.length; i1++) {
                    if (eventFlags[i1] != 0) {
                        byte[] questText = SpriteRenderer.copyRange(SpriteRenderer.textData, SpriteRenderer.textOffsets[218 + i1], 1, SpriteRenderer.textOffsets[218 + i1 + 1] - SpriteRenderer.textOffsets[218 + i1]);
                        composedText = SpriteRenderer.replaceBytes(composedText, new byte[]{eventFlags[i1] == 1 ? (byte) 120 : (byte) 122, -1}, composedText.length, 0, 2);
                        composedText = SpriteRenderer.replaceBytes(composedText, questText, composedText.length, 0, questText.length);
                    }
                }
                detailLines = SpriteRenderer.splitLines(composedText, 0, 96);
                break;
            default:
                break;
        }
        screenState = nextState;
        nextState = -100;
        redrawBackBuffer();
    }

    private static void loadStateMap(short state) {
        if (state == 0) {
            loadMap(state, new StringBuffer().append("").append(levelIndex / 11).toString(), (byte) (levelIndex % 11));
            return;
        }
        loadMap(state, new StringBuffer().append("u").append((stateLayouts[state] - 1) / 7).toString(),
                (byte) (state == 6 && bankIndex == 1 ? 3 : (stateLayouts[state] - 1) % 7));
        if (state != 6) {
            findLayoutRegions(terrainGrid);
        }
    }

   private static void loadMap(final short state, final String fileName, final byte tableIndex) {
      GameCanvas.terrainGrid = loadMapGrid(fileName, tableIndex, state == 0);
      // A null table leaves the previous map and tile settings in place.
      if (GameCanvas.terrainGrid == null) {
         return;
      }
      // Maps of type 0 and 6 use 16px tiles, all others 8px tiles
      if (state != 0 && state != 6) {
         GameCanvas.tileWidth = 8;
         GameCanvas.tileHeight = 8;
         GameCanvas.tileSheetId = 3;
         GameCanvas.tileCoords = GameCanvas.uiTileCoords;
         tileClasses = uiTileClasses;
      }
      else {
         GameCanvas.tileWidth = 16;
         GameCanvas.tileHeight = 16;
         // For 16px maps, bankIndex picks the sheet, the tile table and the colour table together.
         if (bankIndex == 0) {
            tileSheetId = 4;
            tileCoords = bank0TileCoords;
            tileClasses = bank0TileClasses;
         }
         else {
            tileSheetId = 8;
            tileCoords = bank1TileCoords;
            tileClasses = bank1TileClasses;
         }
      }
      // terrainGrid is indexed [column][row].
      mapColumns = (short)terrainGrid.length;
      mapRows = (short)terrainGrid[0].length;
      // This is the largest offsetX that keeps the 128px view on the map, e.g. 20 columns of 8px
      // give 160 - 128 = 32.
      maxOffsetX = mapColumns * tileWidth - 128;
      // The view is one tile row shorter than 128px, e.g. 20 rows of 8px give 160 - 120 = 40.
      maxOffsetY = mapRows * tileHeight - (128 - tileHeight);
      // One spare column and row cover partial scrolling: 17 columns and 16 rows for 8px tiles, 9
      // and 8 for 16px. That never exceeds what bufferColumns and bufferRows hold.
      GameCanvas.visibleCols = 127 / GameCanvas.tileWidth + 2;
      GameCanvas.visibleRows = (128 - GameCanvas.tileHeight - 1) / GameCanvas.tileHeight + 2;
      // A map smaller than the view draws only its own columns and rows.
      if (GameCanvas.mapColumns < GameCanvas.visibleCols) {
         GameCanvas.visibleCols = GameCanvas.mapColumns;
      }
      if (GameCanvas.mapRows < GameCanvas.visibleRows) {
         GameCanvas.visibleRows = GameCanvas.mapRows;
      }
   }

   // Redraws only the column or row that scrolled into the wrapping back buffer
   private static void updateView() {
      int newLeftCol = GameCanvas.offsetX / GameCanvas.tileWidth;
      final int newTopRow = GameCanvas.offsetY / GameCanvas.tileHeight;
      // Only one column is redrawn per call, so offsetX may move by at most one tile between
      // calls. A larger jump leaves the skipped columns undrawn until drawTilesIn rebuilds the
      // buffer.
      if (newLeftCol != GameCanvas.leftCol) {
         int mapCol;
         int colSlot;
         // Scrolling left steps the ring start back, wrapping to visibleCols - 1, and that slot
         // receives the new leftmost column newLeftCol.
         if (newLeftCol < GameCanvas.leftCol) {
            --GameCanvas.leftColSlot;
            if (GameCanvas.leftColSlot < 0) {
               GameCanvas.leftColSlot = GameCanvas.visibleCols - 1;
            }
            mapCol = newLeftCol;
            colSlot = GameCanvas.leftColSlot;
         }
         else {
            // Scrolling right reuses the slot that held the leftmost column for the new rightmost
            // column, map column newLeftCol + visibleCols - 1, and only then advances the ring start.
            colSlot = GameCanvas.leftColSlot;
            ++GameCanvas.leftColSlot;
            if (GameCanvas.leftColSlot >= GameCanvas.visibleCols) {
               GameCanvas.leftColSlot = 0;
            }
            mapCol = newLeftCol + GameCanvas.visibleCols - 1;
         }
         GameCanvas.bufferColumns[colSlot] = mapCol;
         for (int i = 0; i < GameCanvas.visibleRows; ++i) {
            drawCell(GameCanvas.backBuffer, terrainGrid, tileSheetId, colSlot * GameCanvas.tileWidth, i * GameCanvas.tileHeight, mapCol, GameCanvas.bufferRows[i]);
         }
      }
      // This runs after the column pass, so the new row is drawn with the updated bufferColumns.
      // That also fixes the corner cell both passes touch.
      if (newTopRow != GameCanvas.topRow) {
         int mapRow;
         int rowSlot;
         if (newTopRow < GameCanvas.topRow) {
            --GameCanvas.topRowSlot;
            if (GameCanvas.topRowSlot < 0) {
               GameCanvas.topRowSlot = GameCanvas.visibleRows - 1;
            }
            mapRow = newTopRow;
            rowSlot = GameCanvas.topRowSlot;
         }
         else {
            rowSlot = GameCanvas.topRowSlot;
            ++GameCanvas.topRowSlot;
            if (GameCanvas.topRowSlot >= GameCanvas.visibleRows) {
               GameCanvas.topRowSlot = 0;
            }
            mapRow = newTopRow + GameCanvas.visibleRows - 1;
         }
         GameCanvas.bufferRows[rowSlot] = mapRow;
         for (int j = 0; j < GameCanvas.visibleCols; ++j) {
            drawCell(GameCanvas.backBuffer, terrainGrid, tileSheetId, j * GameCanvas.tileWidth, rowSlot * GameCanvas.tileHeight, GameCanvas.bufferColumns[j], mapRow);
         }
      }
      GameCanvas.leftCol = newLeftCol;
      GameCanvas.topRow = newTopRow;
   }

   private static void redrawBackBuffer() {
      drawTilesIn(new short[]{0, 0, (short)(GameCanvas.visibleCols - 1), (short)(GameCanvas.visibleRows - 1)});
      if (screenState == 6) {
         for (int i = 0; i < GameCanvas.obstaclePositions.length / 2; ++i) {
            // A card pair with neither coordinate positive is empty.
            if (GameCanvas.obstaclePositions[i * 2] > 0 || GameCanvas.obstaclePositions[i * 2 + 1] > 0) {
               SpriteRenderer.drawSequence(GameCanvas.backBuffer, (bankIndex == 0) ? 31 : 32, cellToPixelX(obstaclePositions[i * 2], obstaclePositions[i * 2 + 1]) + GameCanvas.cellWidthPx / 2, rowToPixelY(obstaclePositions[i * 2 + 1]) + GameCanvas.cellHeightPx, 0, GameCanvas.fullClipRect);
            }
         }
         if (GameCanvas.cellMarksOn) {
            for (byte col = 0; col < GameCanvas.boardCells.length; ++col) {
               for (byte row = 0; row < GameCanvas.boardCells[0].length; ++row) {
                  // -100 marks an empty board cell. Markers are drawn only while cellMarksOn is
                  // set.
                  if (GameCanvas.boardCells[col][row] != -100) {
                     drawCellMark(GameCanvas.backBuffer, col, row, 0, 0, 0);
                  }
               }
            }
         }
      }
   }

   private static void drawTilesIn(final short[] region) {
      // Resets the ring so slot i holds column leftCol + i and slot j row topRow + j. Only slots inside
      // region = {x0, y0, x1, y1}, inclusive, are drawn.
      GameCanvas.leftCol = GameCanvas.offsetX / GameCanvas.tileWidth;
      GameCanvas.topRow = GameCanvas.offsetY / GameCanvas.tileHeight;
      GameCanvas.leftColSlot = (GameCanvas.topRowSlot = 0);
      for (int i = 0; i < GameCanvas.visibleCols; ++i) {
         GameCanvas.bufferColumns[i] = GameCanvas.leftCol + i;
         for (int j = 0; j < GameCanvas.visibleRows; ++j) {
            GameCanvas.bufferRows[j] = GameCanvas.topRow + j;
            if (i >= region[0] && i <= region[2] && j >= region[1] && j <= region[3]) {
               drawCell(GameCanvas.backBuffer, terrainGrid, tileSheetId, i * GameCanvas.tileWidth, j * GameCanvas.tileHeight, GameCanvas.bufferColumns[i], GameCanvas.bufferRows[j]);
            }
         }
      }
   }

   private static int getTileX(final int tile, final byte[][] table) {
      return table[0][tile];
   }

   private static int getTileY(final int tile, final byte[][] table) {
      return table[1][tile];
   }

   private static byte tileAt(final byte[][] grid, final int col, final int row) {
      // An index one past the last column or row is pulled back onto the edge. The view draws one
      // column and row beyond the screen, and scrollBy allows 16px past maxOffsetX. An
      // index two or more past the edge still throws.
      return grid[col - ((col > GameCanvas.mapColumns - 1) ? 1 : 0)][row - ((row > GameCanvas.mapRows - 1) ? 1 : 0)];
   }

   private static void drawCell(final Graphics graphics, final byte[][] grid, final short sheet, final int x, final int y, final int col, final int row) {
      drawTile(graphics, tileAt(grid, col, row), sheet, x, y);
      // In screenState 0, frame 24 is drawn over cells on the map border.
      if (screenState == 0 && (col == 0 || row == 0 || col >= grid.length - 1 || row >= grid[0].length - 1)) {
         SpriteRenderer.drawFrame(graphics, 24, x, y, 0, GameCanvas.bufferClipRect);
      }
   }

   private static void drawTile(final Graphics graphics, final short tile, final short sheet, final int x, final int y) {
      // The clip limits drawing to one tile. The whole sheet is offset so the tile's source
      // position, from rows 0 (x) and 1 (y) of tileCoords, lands at (x, y).
      graphics.setClip(x, y, GameCanvas.tileWidth, GameCanvas.tileHeight);
      graphics.drawImage(SpriteRenderer.getImage(sheet), x - getTileX(tile, GameCanvas.tileCoords), y - getTileY(tile, GameCanvas.tileCoords), 0);
   }

   private static void findLayoutRegions(final byte[][] grid) {
      GameCanvas.scrollBarMarks = new byte[8];
      GameCanvas.textRegions = new byte[0];
      GameCanvas.iconRegions = new byte[0];
      GameCanvas.menuRegions = new byte[0];
      GameCanvas.cursorStops = new byte[0];
      // The scan is row by row, so the first marker found is the topmost, then the leftmost.
      // Regions are stored as x0, y0, x1, y1.
      for (byte row = 0; row < GameCanvas.mapRows; ++row) {
         for (byte col = 0; col < GameCanvas.mapColumns; ++col) {
            if (GameCanvas.tileClasses[grid[col][row]] == 1 || GameCanvas.tileClasses[grid[col][row]] == 4 || GameCanvas.tileClasses[grid[col][row]] == 7) {
               // Walk down to the bottom marker, then right to the corner marker
               byte endCol = col;
               byte endRow = row;
               // Each start marker needs a type-2 marker below it in its column and a type-3
               // marker to the right in that row. Without them the walk runs off the grid and
               // throws.
               while (GameCanvas.tileClasses[grid[endCol][endRow]] != 2) {
                  ++endRow;
               }
               while (GameCanvas.tileClasses[grid[endCol][endRow]] != 3) {
                  ++endCol;
               }
               if (GameCanvas.tileClasses[grid[col][row]] == 1) {
                  GameCanvas.textRegions = SpriteRenderer.replaceBytes(GameCanvas.textRegions, new byte[] { col, row, endCol, endRow }, GameCanvas.textRegions.length, 0, 4);
               }
               else if (GameCanvas.tileClasses[grid[col][row]] == 7) {
                  GameCanvas.iconRegions = SpriteRenderer.replaceBytes(GameCanvas.iconRegions, new byte[] { col, row, endCol, endRow }, GameCanvas.iconRegions.length, 0, 4);
               }
               else if (GameCanvas.tileClasses[grid[col][row]] == 4) {
                  GameCanvas.menuRegions = SpriteRenderer.replaceBytes(GameCanvas.menuRegions, new byte[] { col, row, endCol, endRow }, GameCanvas.menuRegions.length, 0, 4);
               }
            }
            else if (GameCanvas.tileClasses[grid[col][row]] == 10 || GameCanvas.tileClasses[grid[col][row]] == 11) {
               // These are single-cell regions: both corners are the same cell.
               GameCanvas.cursorStops = SpriteRenderer.replaceBytes(GameCanvas.cursorStops, new byte[] { col, row, col, row }, GameCanvas.cursorStops.length, 0, 4);
            }
            else if (GameCanvas.tileClasses[grid[col][row]] == 12) {
               // A scrollBarMarks pair of (0,0) counts as unset, so a type-12 marker at (0,0) leaves the
               // slot open for the next one. A third marker overwrites slots 4 and 5.
               if (GameCanvas.scrollBarMarks[0] == 0 && GameCanvas.scrollBarMarks[1] == 0) {
                  GameCanvas.scrollBarMarks[0] = col;
                  GameCanvas.scrollBarMarks[1] = row;
               }
               else {
                  GameCanvas.scrollBarMarks[4] = col;
                  GameCanvas.scrollBarMarks[5] = row;
               }
            }
            else if (GameCanvas.tileClasses[grid[col][row]] == 13) {
               // Same rule for type 13, using slots 2-3 and 6-7.
               if (GameCanvas.scrollBarMarks[2] == 0 && GameCanvas.scrollBarMarks[3] == 0) {
                  GameCanvas.scrollBarMarks[2] = col;
                  GameCanvas.scrollBarMarks[3] = row;
               }
               else {
                  GameCanvas.scrollBarMarks[6] = col;
                  GameCanvas.scrollBarMarks[7] = row;
               }
            }
         }
      }
   }

   private static boolean mergeIntoSlot(final short slotBase, final short sourceSlot, final int section) {
      boolean changed = false;
      // The cap is 25 per healing level plus one and reaches 125 from level 4 up, e.g.
      // computeHealing() == 2 gives 75. Capping at 125 keeps every stored sum inside a byte.
      final int cap = (computeHealing() > 4) ? 125 : (25 * (computeHealing() + 1));
      // armySlotInfo holds (offset, count) pairs per slot, and armyData entries are (id, value)
      // byte pairs. Each entry of slot sourceSlot is merged into slot slotBase + section.
      for (int i = 0; i < GameCanvas.armySlotInfo[sourceSlot * 2 + 1]; ++i) {
         final short sourceStart = getSlotOffset(sourceSlot);
         int merged = 0;
         for (int j = 0; j < GameCanvas.armySlotInfo[(slotBase + section) * 2 + 1]; ++j) {
            if (GameCanvas.armyData[sourceStart + i * 2] == GameCanvas.armyData[getSlotOffset(slotBase + section) + j * 2]) {
               // With section == 0 an extra randomInt(5) is added, and it also counts in the cap test.
               int total = (section == 0) ? randomInt(5) : 0;
               if (GameCanvas.armyData[getSlotOffset(slotBase + section) + j * 2 + 1] + total < cap) {
                  total += GameCanvas.armyData[getSlotOffset(slotBase + section) + j * 2 + 1] + GameCanvas.armyData[sourceStart + i * 2 + 1];
                  // E.g. values 60 and 30 under a cap of 75 store 75.
                  GameCanvas.armyData[getSlotOffset(slotBase + section) + j * 2 + 1] = (byte)((total < cap) ? total : cap);
                  merged = 1;
                  changed = true;
                  break;
               }
            }
         }
         // An id missing from the target slot is appended at its end. When section == 0 this happens
         // only while getSlotCount(slotBase) is below 6.
         if (merged == 0 && (section != 0 || getSlotCount(slotBase) < 6)) {
            GameCanvas.armyData = SpriteRenderer.replaceBytes(GameCanvas.armyData, SpriteRenderer.copyRange(GameCanvas.armyData, sourceStart + i * 2, 1, 2), getSlotOffset(slotBase + section) + GameCanvas.armySlotInfo[(slotBase + section) * 2 + 1] * 2, 0, 2);
            resizeSlot(slotBase + section, 1, 2);
            changed = true;
         }
      }
      // Any change in the section == 1 case also calls showMessage(15, 0, 2).
      if (section == 1 && changed) {
         showMessage(15, (short)0, 2);
      }
      return changed;
   }

   /**
    * Returns the armyData index of the entry with the given id in the slot, or -1 when it is absent.
    * getSlotCount is used as the entry count and getSlotOffset as the start offset.
    */
   private static int indexOfEntry(final int id, final int slot) {
      for (int i = 0; i < getSlotCount(slot); ++i) {
         final int index = i * 2 + getSlotOffset(slot);
         if (GameCanvas.armyData[index] == id) {
            return index;
         }
      }
      return -1;
   }

   /**
    * Removes one 2-byte entry; an id not in the slot is ignored.
    */
   private static void removeEntry(final int id, final int slot) {
      int index;
      if ((index = indexOfEntry(id, slot)) != -1) {
         removeEntryAt(slot, index, 2);
      }
   }

   /**
    * Later offsets shift by -entrySize and the count drops by one, so the replaceBytes call is taken
    * to remove entrySize bytes at offset.
    */
   private static void removeEntryAt(final int slot, final int offset, final int entrySize) {
      GameCanvas.armyData = SpriteRenderer.replaceBytes(GameCanvas.armyData, new byte[0], offset, 1, entrySize);
      resizeSlot(slot, -1, entrySize);
   }

   /**
    * Slots lie back to back in armyData. Changing a slot by entryDelta entries of entrySize bytes
    * moves every later slot's offset by entryDelta * entrySize and the slot's count by entryDelta,
    * e.g. appending a 2-byte entry to slot 1 adds 2 to the offsets of slots 2 and up.
    */
   private static void resizeSlot(final int slot, final int entryDelta, final int entrySize) {
      for (int i = 0; i < GameCanvas.armySlotInfo.length / 2; ++i) {
         if (i > slot) {
            GameCanvas.armySlotInfo[i * 2] += entryDelta * entrySize;
         }
      }
      GameCanvas.armySlotInfo[slot * 2 + 1] += entryDelta;
   }

   /**
    * Regions are 4 bytes each: x0, y0, x1, y1.
    */
   private static byte getRegionX0(final byte[] regions, final int index) {
      return regions[index * 4];
   }

   private static byte getRegionY0(final byte[] regions, final int index) {
      return regions[index * 4 + 1];
   }

   private static byte getRegionX1(final byte[] regions, final int index) {
      return regions[index * 4 + 2];
   }

   private static byte getRegionY1(final byte[] regions, final int index) {
      return regions[index * 4 + 3];
   }

   private static byte getRegionHeight(final byte[] regions, final int index) {
      // The height is inclusive, e.g. y0 3 and y1 5 give 3.
      return (byte)(regions[index * 4 + 3] - regions[index * 4 + 1] + 1);
   }

   /**
    * Open cells get 100 and blocked cells 0, the values floodFill expects. A tile class of 2 or
    * more blocks, as does an item whose value is 0 or more; findUnitAt gives -100 for no item.
    */
   private static byte[][] buildWalkableMask(final byte[][] grid) {
      final byte[][] mask = new byte[GameCanvas.mapColumns][GameCanvas.mapRows];
      for (byte b = 0; b < GameCanvas.mapRows; ++b) {
         for (byte b2 = 0; b2 < GameCanvas.mapColumns; ++b2) {
            mask[b2][b] = (byte)((GameCanvas.tileClasses[grid[b2][b]] >= 2) ? 0 : 100);
            if (mask[b2][b] != 0 && findUnitAt(b2, b) != -100 && getUnitStrength(findUnitAt(b2, b)) >= 0) {
               mask[b2][b] = 0;
            }
         }
      }
      return mask;
   }

   /**
    * When the active unit's cell value is a tile trigger, every cell of the 7x7 board is open.
    */
   private static byte[][] buildUnitMask() {
      final byte[][] mask = new byte[7][7];
      for (int i = 0; i < 7; ++i) {
         for (int j = 0; j < 7; ++j) {
            mask[i][j] = isFlying(GameCanvas.battleUnits[GameCanvas.actingUnit * 2]) ? 100 : cellCost(i, j);
         }
      }
      return mask;
   }

   /**
    * A cell is blocked (0) when it holds a unit with a positive value or a card. A card pair of
    * (0,0) counts as empty.
    */
   private static byte cellCost(final int x, final int y) {
      for (int i = 0; i < GameCanvas.unitDrawOrder.length; ++i) {
         if (x == GameCanvas.unitPositions[GameCanvas.unitDrawOrder[i] * 2] && y == GameCanvas.unitPositions[GameCanvas.unitDrawOrder[i] * 2 + 1] && GameCanvas.battleUnits[GameCanvas.unitDrawOrder[i] * 2 + 1] > 0) {
            return 0;
         }
      }
      for (int j = 0; j < GameCanvas.obstaclePositions.length / 2; ++j) {
         if ((x != 0 || y != 0) && x == GameCanvas.obstaclePositions[j * 2] && y == GameCanvas.obstaclePositions[j * 2 + 1]) {
            return 0;
         }
      }
      return 100;
   }

   private static void scrollToTarget() {
      if (GameCanvas.animating || GameCanvas.panningView) {
         final int oldOffsetX = GameCanvas.offsetX;
         final int oldOffsetY = GameCanvas.offsetY;
         // Each call pans one moveStep toward keeping the cursor, in pixels, near 60px
         // rounded down to a tile across (56 for 8px, 48 for 16px) and 64px down.
         if (GameCanvas.offsetX > 0 && GameCanvas.walkerX - GameCanvas.offsetX < 60 / GameCanvas.tileWidth * GameCanvas.tileWidth) {
            GameCanvas.offsetX -= GameCanvas.moveStep;
         }
         if (GameCanvas.offsetX < GameCanvas.maxOffsetX && GameCanvas.walkerX - GameCanvas.offsetX > 60 / GameCanvas.tileWidth * GameCanvas.tileWidth) {
            GameCanvas.offsetX += GameCanvas.moveStep;
         }
         if (GameCanvas.offsetY > 0 && GameCanvas.walkerY - GameCanvas.offsetY < 65 / GameCanvas.tileHeight * GameCanvas.tileHeight) {
            GameCanvas.offsetY -= GameCanvas.moveStep;
         }
         if (GameCanvas.offsetY < GameCanvas.maxOffsetY && GameCanvas.walkerY - GameCanvas.offsetY > 65 / GameCanvas.tileHeight * GameCanvas.tileHeight) {
            GameCanvas.offsetY += GameCanvas.moveStep;
         }
         // When panningView is set and no step moved the view, the pan is over, and the item's tile
         // position becomes the view-relative cursor.
         if (oldOffsetX == GameCanvas.offsetX && oldOffsetY == GameCanvas.offsetY && GameCanvas.panningView) {
            GameCanvas.panningView = false;
            GameCanvas.selectorCol = getUnitX(GameCanvas.turnOwner) - GameCanvas.offsetX / GameCanvas.tileWidth;
            GameCanvas.selectorRow = getUnitY(GameCanvas.turnOwner) - GameCanvas.offsetY / GameCanvas.tileHeight;
         }
      }
   }

   private static void scrollBy(final int dx, final int dy) {
      // A step leaving the range is dropped, not clamped. Horizontally, 16px past
      // maxOffsetX is allowed for the half-tile step taken at the right edge.
      if (GameCanvas.offsetX + dx >= 0 && GameCanvas.offsetX + dx <= GameCanvas.maxOffsetX + 16) {
         GameCanvas.offsetX += dx;
      }
      if (GameCanvas.offsetY + dy >= 0 && GameCanvas.offsetY + dy <= GameCanvas.maxOffsetY) {
         GameCanvas.offsetY += dy;
      }
   }

   private static boolean navigateMenu(final int itemCount, final byte[] regions) {
      boolean moved = false;
      // UP moves up and DOWN down. menuChoice wraps within 0..itemCount - 1, so itemCount must be
      // at least 1.
      if (GameCanvas.pendingKey == UP) {
         if (GameCanvas.menuChoice > 0) {
            --GameCanvas.menuChoice;
         }
         else {
            GameCanvas.menuChoice = itemCount - 1;
         }
         moved = true;
      }
      else if (GameCanvas.pendingKey == DOWN) {
         if (GameCanvas.menuChoice < itemCount - 1) {
            ++GameCanvas.menuChoice;
         }
         else {
            GameCanvas.menuChoice = 0;
         }
         moved = true;
      }
      // The key is consumed whether or not it was used.
      GameCanvas.pendingKey = 0;
      // The cursor jumps to the (x1, y1) corner of the selected region.
      if (regions != null) {
         GameCanvas.selectorCol = getRegionX1(regions, GameCanvas.menuChoice);
         GameCanvas.selectorRow = getRegionY1(regions, GameCanvas.menuChoice);
      }
      return moved;
   }

   // Moves the cursor, scrolling the map once the cursor reaches the view edge
   private static void applyPendingKey() {
      // A held key repeats at most once every 500 ms; the first press passes at once.
      if (GameCanvas.pendingKey != 0 && (System.currentTimeMillis() - GameCanvas.lastKeyTime >= 500L || GameCanvas.firstKeyPress)) {
         GameCanvas.firstKeyPress = false;
         switch (GameCanvas.pendingKey) {
            case UP: {
               if (GameCanvas.selectorRow > 0) {
                  --GameCanvas.selectorRow;
                  break;
               }
               if (GameCanvas.offsetY > 0) {
                  scrollBy(0, -1 * GameCanvas.tileHeight);
                  // redrawMap is set on every key that scrolls the view.
                  GameCanvas.redrawMap = true;
                  break;
               }
               break;
            }
            case DOWN: {
               if (GameCanvas.screenState == 6) {
                  // Screen 6 is a fixed 7-row board with no scrolling.
                  if (GameCanvas.selectorRow < 6) {
                     ++GameCanvas.selectorRow;
                     break;
                  }
                  break;
               }
               else {
                  // The cursor stops three rows short of visibleRows and the view scrolls instead.
                  // Only at the bottom scroll limit may it go one row further.
                  if (GameCanvas.selectorRow < GameCanvas.visibleRows - 1 - 1 - 1) {
                     ++GameCanvas.selectorRow;
                     break;
                  }
                  if (GameCanvas.selectorRow == GameCanvas.visibleRows - 1 - 1 - 1 && GameCanvas.offsetY == GameCanvas.maxOffsetY) {
                     ++GameCanvas.selectorRow;
                     break;
                  }
                  if (GameCanvas.offsetY < GameCanvas.maxOffsetY) {
                     scrollBy(0, 1 * GameCanvas.tileHeight);
                     GameCanvas.redrawMap = true;
                     break;
                  }
                  break;
               }
            }
            case RIGHT: {
               if (GameCanvas.selectorCol < GameCanvas.visibleCols - 1 - 1 - 1 + ((GameCanvas.screenState == 6) ? 1 : 0)) {
                  ++GameCanvas.selectorCol;
                  break;
               }
               if (GameCanvas.offsetX < GameCanvas.maxOffsetX) {
                  scrollBy(1 * GameCanvas.tileWidth, 0);
                  GameCanvas.redrawMap = true;
                  break;
               }
               // At the right scroll limit the cursor takes one more column, and the view shifts
               // half a tile beyond maxOffsetX.
               if (GameCanvas.offsetX == GameCanvas.maxOffsetX && GameCanvas.screenState != 6) {
                  ++GameCanvas.selectorCol;
                  scrollBy(GameCanvas.tileWidth / 2, 0);
                  GameCanvas.redrawMap = true;
                  break;
               }
               break;
            }
            case LEFT: {
               // That half-tile overshoot is undone before the cursor moves further left.
               if (GameCanvas.offsetX > GameCanvas.maxOffsetX) {
                  scrollBy(-GameCanvas.tileWidth / 2, 0);
                  --GameCanvas.selectorCol;
                  GameCanvas.redrawMap = true;
                  break;
               }
               if (GameCanvas.selectorCol > 0) {
                  --GameCanvas.selectorCol;
                  break;
               }
               if (GameCanvas.offsetX > 0) {
                  scrollBy(-1 * GameCanvas.tileWidth, 0);
                  GameCanvas.redrawMap = true;
                  break;
               }
               break;
            }
         }
      }
   }

   private static boolean inBounds(final byte[][] grid, final int x, final int y) {
      return x <= grid.length - 1 && x >= 0 && y <= grid[0].length - 1 && y >= 0;
   }

   /**
    * A cell holding more than the current distance is open (100) or the target (99), and 0 is a
    * wall. Returns 2 on reaching the target and 1 after marking a cell. Otherwise it returns the
    * incoming status, so an earlier 1 in the same pass is kept.
    */
   private static byte floodCell(final byte[][] grid, final int x, final int y, final int distance, final byte status) {
      if (inBounds(grid, x, y)) {
         if (grid[x][y] > distance) {
            if (grid[x][y] == 99) {
               return 2;
            }
            grid[x][y] = (byte)(distance + 1);
            return 1;
         }
         else if (grid[x][y] == 0 && (GameCanvas.screenState == 6 || GameCanvas.nextState == 6) && findUnitIndex(GameCanvas.turnOwner, x, y) < 100) {
            grid[x][y] = (byte)(-(distance + 1));
         }
      }
      return status;
   }

   // Step-by-step distance fill from (startX, startY) towards the target (targetX, targetY), marked 99;
   // returns the distance reached, or 0 when the fill can spread no further
   private static byte floodFill(final byte[][] grid, final byte targetX, final byte targetY, final byte startX, final byte startY, final boolean staggered) {
      grid[targetX][targetY] = 99;
      grid[startX][startY] = 1;
      byte distance = 1;
      byte status = 0;
      for (byte pass = 0; pass < grid.length * grid[0].length; ++pass) {
         // A found target (2) carries into the next pass; any other status restarts at 0, so a
         // pass that marks no new cell ends the fill.
         status = ((status != 2) ? 0 : status);
         for (byte y = 0; y < grid[0].length; ++y) {
            for (byte x = 0; x < grid.length; ++x) {
               if (grid[x][y] == distance) {
                  if ((status = floodCell(grid, x + 1, y, distance, status)) != 2) {
                     status = floodCell(grid, x - 1, y, distance, status);
                  }
                  if (status != 2) {
                     status = floodCell(grid, x, y + 1, distance, status);
                  }
                  if (status != 2) {
                     status = floodCell(grid, x, y - 1, distance, status);
                  }
                  // Staggered rows: the diagonal neighbours depend on the row's parity
                  if (staggered) {
                     // Even rows reach column - 1 diagonally and odd rows column + 1.
                     if (y % 2 == 0) {
                        if (status != 2) {
                           status = floodCell(grid, x - 1, y - 1, distance, status);
                        }
                        if (status != 2) {
                           status = floodCell(grid, x - 1, y + 1, distance, status);
                        }
                     }
                     else {
                        if (status != 2) {
                           status = floodCell(grid, x + 1, y - 1, distance, status);
                        }
                        if (status != 2) {
                           status = floodCell(grid, x + 1, y + 1, distance, status);
                        }
                     }
                  }
               }
               if (status == 2) {
                  break;
               }
            }
            if (status == 2) {
               break;
            }
         }
         // E.g. with start and target adjacent, the first pass reaches 99 and returns 1.
         if (status == 2) {
            return distance;
         }
         if (status != 1) {
            return 0;
         }
         ++distance;
      }
      return distance;
   }

   // Stores the neighbour holding the distance as path step (length / 2 - distance)
   private static byte[] findAdjacentCell(byte[] path, final byte[][] grid, final byte x, final byte y, final int distance) {
      // Neighbours are tried in this order: row above, row below, column left, column right, then
      // the parity diagonals floodFill uses. The first one holding distance wins, and null is returned
      // when none does. distance must lie in 1..length / 2, e.g. with 3 pairs distance 3 goes to pair 0
      // and distance 1 to pair 2.
      int nextX;
      int nextY;
      if (inBounds(grid, x, y - 1) && grid[x][y - 1] == distance) {
         nextX = x;
         nextY = y - 1;
      }
      else if (inBounds(grid, x, y + 1) && grid[x][y + 1] == distance) {
         nextX = x;
         nextY = y + 1;
      }
      else if (inBounds(grid, x - 1, y) && grid[x - 1][y] == distance) {
         nextX = x - 1;
         nextY = y;
      }
      else if (inBounds(grid, x + 1, y) && grid[x + 1][y] == distance) {
         nextX = x + 1;
         nextY = y;
      }
      else if (y % 2 == 0 && inBounds(grid, x - 1, y - 1) && grid[x - 1][y - 1] == distance) {
         nextX = x - 1;
         nextY = y - 1;
      }
      else if (y % 2 == 0 && inBounds(grid, x - 1, y + 1) && grid[x - 1][y + 1] == distance) {
         nextX = x - 1;
         nextY = y + 1;
      }
      else if (y % 2 != 0 && inBounds(grid, x + 1, y - 1) && grid[x + 1][y - 1] == distance) {
         nextX = x + 1;
         nextY = y - 1;
      }
      else {
         if (y % 2 == 0 || !inBounds(grid, x + 1, y + 1) || grid[x + 1][y + 1] != distance) {
            return null;
         }
         nextX = x + 1;
         nextY = y + 1;
      }
      path[(path.length / 2 - distance) * 2] = (byte)nextX;
      path[(path.length / 2 - distance) * 2 + 1] = (byte)nextY;
      return path;
   }
	// ---------------------------------------------------------------
	// Pathfinding
	// ---------------------------------------------------------------

	private static byte[] findPath(byte[][] cells, byte[][] board, byte fromX, byte fromY, byte toX, byte toY) {
		try {

			// Target tile is blocked, or is the start tile itself
			if (screenState != 6 && (tileClasses[cells[toX][toY]] > 3 || tileClasses[cells[toX][toY]] == 2 || toX == fromX && toY == fromY)) {
				if (screenState == 0 && turnOwner == 0 && (toX != fromX || toY != fromY)) {
					showMessage(210, (short) 0, 2);
				}
			} else {
				byte len;

				// An adjacent target returns a one-tile path without consulting the board.
				if (screenState != 6 && (Math.abs(fromX - toX) == 1 && fromY == toY || Math.abs(fromY - toY) == 1 && fromX == toX)) {
					return new byte[] { toX, toY };
				}
				// Screen state 6 uses a staggered grid with diagonal neighbours depending on the column
				if (screenState == 6 && (fromX == toX && toY - fromY == 1 || fromX == toX && fromY - toY == 1
						|| fromX - toX == 1 && toY == fromY || toX - fromX == 1 && fromY == toY
						|| fromY % 2 == 0 && (fromX - toX == 1 && toY - fromY == 1 || fromX - toX == 1 && fromY - toY == 1)
						|| fromY % 2 == 1 && (toX - fromX == 1 && fromY - toY == 1 || toX - fromX == 1 && toY - fromY == 1))) {
					return new byte[] { toX, toY };
				}
				// The path length must fit in 63 so that len * 2 stays below 127 and the byte
				// arithmetic on len stays valid; a longer path is treated as unreachable.
				if ((len = floodFill(board, fromX, fromY, toX, toY, screenState == 6)) != 0 && len <= 63) {
					byte[] route = findAdjacentCell(new byte[len * 2], board, fromX, fromY, len);

					// Each pass lowers len before the break test, so findAdjacentCell runs len − 1
					// times in all. For len 4 the route has 8 bytes: the loop passes the pair at
					// index 0, then the pair at index 2, and stops when prev reaches 2. The last
					// pair is then overwritten with the target.
					while (true) {
						byte prev = len;
						len = (byte) (prev - 1);
						if (prev <= 2) {
							break;
						}
						route = findAdjacentCell(route, board,
								route[(route.length / 2 - (len + 1)) * 2],
								route[(route.length / 2 - (len + 1)) * 2 + 1], len);
					}

					route[route.length - 2] = toX;
					route[route.length - 1] = toY;
					return route;
				}

				if (turnOwner == 0 && screenState == 0) {
					showMessage(209, screenState, 2);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	// ---------------------------------------------------------------
	// Unit movement on the map
	// ---------------------------------------------------------------
	// Advances one walking unit along its stored path; when the walk ends, handles the tile it
	// stopped on or moves it to the neighbouring map when it crossed the edge.
	private static void updateWalker(short unit) {
		if (!animating) {
			if (unit != 0) {
				int needed;
				if ((needed = getUnitMoves(unit) * 2) != 0) {
					movePath = findPath(terrainGrid, boardCells,
							getUnitX(unit), getUnitY(unit),
							getUnitX((short) 0), getUnitY((short) 0));
					// Needed counts bytes, two per tile. A path is used if it fits within the
					// unit's moves, or at any length once needed exceeds 19, in which case it is
					// cut to the move limit. With 3 slots, needed is 6 and a 4-tile path (8 bytes)
					// is rejected; with 10 slots, a 15-tile path is cut to 10 tiles.
					if (movePath != null && (needed >= movePath.length || needed > 19)) {
						if (movePath.length > needed) {
							movePath = SpriteRenderer.copyBytes(movePath, needed);
						}
						animating = true;
						return;
					}
					movePath = null;
					nextMapTurn();
				} else {
					movePath = null;
					nextMapTurn();
				}
			}
		} else if (walkerX - offsetX >= 0 && walkerX - offsetX <= 128 && walkerY - offsetY >= 0 && walkerY - offsetY <= 128) {
			if (movePath != null) {
				// A step is only taken while the path has tiles left and the unit has moves
				// remaining. Otherwise control falls through to the end-of-walk handling below.
				if (pathIndex <= movePath.length - 2 && getUnitMoves(unit) > movesUsed) {
					// Check whether the next path tile is held by another unit.
					int blocked = 0;
					for (int i = 0; i <= levelUnits.length - 1; ++i) {
						short otherUnit;
						// A tile only blocks a move when one of the two units is unit 0; other
						// units pass through each other.
						if ((otherUnit = levelUnits[i]) != -1 && otherUnit != unit
								&& movePath[pathIndex] == getUnitX(otherUnit)
								&& movePath[pathIndex + 1] == getUnitY(otherUnit)
								&& (unit == 0 || otherUnit == 0)) {
							blocked = 1;
							encounterUnit = unit == 0 ? otherUnit : unit;
							break;
						}
					}

					// Step toward the next tile unless it is terrain class 3 or occupied.
					if (tileClasses[terrainGrid[movePath[pathIndex]][movePath[pathIndex + 1]]] != 3 && blocked == 0) {
						walkerX = stepToward(walkerX, (short) (movePath[pathIndex] * 16));
						walkerY = stepToward(walkerY, (short) (movePath[pathIndex + 1] * 16));
						if (walkerX == movePath[pathIndex] * 16 && walkerY == movePath[pathIndex + 1] * 16) {
							pathIndex += 2;
							++movesUsed;
						}
					} else {
						// Stop on the current tile.
						pathIndex = 0;
						movePath = null;
						// The position word packs tile x in bits 0–4, tile y in bits 5–9 and the
						// level from bit 10 up. For x 3, y 7 and level 12 that gives 3 | 224 |
						// 12288 = 12515. The shift right is signed, so a negative level survives
						// unpacking.
						mapUnitData[unit * 4 + 1] = (short) (walkerX / 16 | walkerY / 16 << 5 | levelIndex << 10);
						animating = false;
						++movesUsed;
						selectorCol = (walkerX - offsetX) / 16;
						selectorRow = (walkerY - offsetY) / 16;
						destRow = -1;
						destCol = -1;

						if (blocked == 0) {
							// Stopped by terrain: pick a random unit and event.
							encounterUnit = (short) (enemyStart + randomInt(mapUnitData.length / 4 - 1 - enemyStart));
							if (randomInt(3) == 1 && !SpriteRenderer.containsShort(encounterUnit, levelUnits) && getUnitMoves(encounterUnit) > 0) {
								showMessage(214, (short) 0, 2);
								pendingScript = (short) (mapUnitData[encounterUnit * 4 + 2] >> 5);
							} else {
								showMessage((short) (198 + randomInt(3)), (short) 0, 2);
							}
						} else {
							// Another unit occupies the next tile.
							if (getUnitMoves(encounterUnit) != 0 && mapUnitData[encounterUnit * 4 + 3] == -1) {
								showMessage(214, (short) 0, 2);
							}
							pendingScript = (short) (mapUnitData[encounterUnit * 4 + 2] >> 5);
						}
					}
					return;
				}

				// Path finished or moves used up: the player re-plans from the current tile.
				if (pathIndex <= movePath.length - 2 && unit == 0) {
					movePath = findPath(terrainGrid, boardCells,
							(byte) (walkerX / 16), (byte) (walkerY / 16),
							movePath[movePath.length - 2], movePath[movePath.length - 1]);
				} else {
					movePath = null;
					destRow = -1;
					destCol = -1;
				}

				pathIndex = 0;
				animating = false;
				pathUpdated = true;
				// Crossing a map edge wraps to the opposite side of the neighbouring level.
				if ((walkerX + offsetX) / 16 <= 0) {
					// Level 8 raises event 216 at its left edge instead of wrapping.
					if (levelIndex == 8) {
						showMessage(216, (short) 0, 2);
					} else {
						walkerX = (short) ((terrainGrid.length - 2) * 16);
						pendingLevel = (byte) (levelIndex - 1);
					}
				} else if (offsetX >= maxOffsetX && walkerX >= (terrainGrid.length - 1) * 16) {
					walkerX = 16;
					pendingLevel = (byte) (levelIndex + 1);
				} else if ((walkerY + offsetY) / 16 <= 0) {
					walkerY = (short) ((terrainGrid[0].length - 2) * 16);
					pendingLevel = (byte) (levelIndex - 4);
				} else if (offsetY == maxOffsetY && walkerY >= (terrainGrid[0].length - 1) * 16) {
					walkerY = 16;
					pendingLevel = (byte) (levelIndex + 4);
				}

				// Store the new tile position, keeping the level bits.
				mapUnitData[unit * 4 + 1] = (short) (walkerX / 16 | walkerY / 16 << 5 | mapUnitData[unit * 4 + 1] >> 10 << 10);
				selectorCol = (walkerX - offsetX) / 16;
				selectorRow = (walkerY - offsetY) / 16;
				boardCells = buildWalkableMask(terrainGrid);
				sortLevelUnits();

				if (unit != 0) {
					nextMapTurn();
				}

				// Player has used up its moves.
				if (unit == 0 && getUnitMoves(unit) <= movesUsed) {
					endDayStep = 1;
				}
			}
		}
	}
	// Randomly moves units parked at -levelIndex onto the current level when no unit of the
	// current level stands on their tile and the tile is away from the map border.
	private static void admitWaitingUnits() {
		for (int unit = enemyStart; unit < mapUnitData.length / 4; ++unit) {
			// A level field of −levelIndex marks a unit waiting to enter this level. Each call
			// gives it a 1-in-randomInt(4) chance to do so.
			if (levelIndex > 0 && mapUnitData[unit * 4 + 1] >> 10 == -levelIndex && randomInt(4) == 1) {
				int occupied = 0;

				for (int unit2 = enemyStart; unit2 < mapUnitData.length / 4; ++unit2) {
					if (mapUnitData[unit2 * 4 + 1] >> 10 == levelIndex
							&& getUnitX((short) unit) == getUnitX((short) unit2)
							&& getUnitY((short) unit) == getUnitY((short) unit2)) {
						occupied = 1;
						break;
					}
				}

				// The tile must be free of units already on this level and at least two tiles away
				// from every map border.
				if (occupied == 0 && getUnitX((short) unit) > 1 && getUnitX((short) unit) < terrainGrid.length - 2
						&& getUnitY((short) unit) > 1 && getUnitY((short) unit) < terrainGrid[0].length - 2) {
					// Masking with 1023 keeps the x and y bits and replaces only the level.
					mapUnitData[unit * 4 + 1] = (short) (mapUnitData[unit * 4 + 1] & 1023 | levelIndex << 10);
				}
			}
		}
	}
	// Runs one step of the computer side's turn: walks the current path, attacks when the path
	// ends at a target, or plans the next move.
	private static void processTurn() {

		if (movePath != null) {
			short unit;
			// A result below 100 means the last path tile holds an opposing unit.
			if (pathIndex == movePath.length - 2 && (unit = findUnitIndex(turnOwner, movePath[pathIndex], movePath[pathIndex + 1])) < 100
					&& unit != actingUnit) {
				// Path ends at an opposing unit: attack it from the previous tile.
				animating = false;
				boardDirty = true;
				// A one-tile path means the attacker is already adjacent, so its position stays
				// unchanged.
				if (movePath.length > 2) {
					unitPositions[actingUnit * 2]     = movePath[(movePath.length - 4)];
					unitPositions[actingUnit * 2 + 1] = movePath[(movePath.length - 3)];
				}
				pathIndex = 0;
				movePath = null;
				// A defender of the solid type is attacked in mode 3, which halves its defense.
				attackUnit(actingUnit, unit, isRanged(battleUnits[unit * 2]) ? 3 : 0);
			} else if (pathIndex > movePath.length - 2) {
				// Path complete: snap to the final tile and continue with the next unit.
				animating = false;
				unitPositions[actingUnit * 2]     = movePath[(movePath.length - 2)];
				unitPositions[actingUnit * 2 + 1] = movePath[(movePath.length - 1)];
				pathIndex = 0;
				movePath = null;
				nextBattleTurn();
			} else {
				// Step toward the next tile; advance the index when the tile is reached.
				actingUnitX = stepToward(actingUnitX, (short) cellToPixelX(movePath[pathIndex], movePath[pathIndex + 1]));
				actingUnitY = stepToward(actingUnitY, (short) rowToPixelY(movePath[pathIndex + 1]));
				if (actingUnitX == cellToPixelX(movePath[pathIndex], movePath[pathIndex + 1])
						&& actingUnitY == rowToPixelY(movePath[pathIndex + 1])) {
					pathIndex += 2;
				}
			}
		} else if (!attacking && !choosingTarget && !effectPlaying && attackTarget == 100) {
			if (!firstRun && battleUnits[actingUnit * 2 + 1] > 0 && (turnOwner == encounterUnit || battleUnits[actingUnit * 2] == 2)) {

				// On the first action, sometimes choose a special action instead.
				if (turnOwner == encounterUnit && firstAction && battleUnits[getSlotCount(0) * 2] >= 8 && battleUnits[getSlotCount(0) * 2] <= 9 && randomInt(10) < (encounterUnit == 1 ? 7 : 5)) {
					short chosen = chooseTarget();
					short[] choices = { 3, 4, 5, isRanged(battleUnits[chosen * 2]) ? (short) 5 : (short) 15 };
					actionType = choices[randomInt(choices.length - 1)];
					selectorCol = unitPositions[chosen * 2];
					selectorRow  = unitPositions[chosen * 2 + 1];
					effectPlaying = true;
					firstAction = false;
					areaEffect = false;
					movePath = null;
					animating = false;
					hitMarkUnit = -1;
					return;
				} else if (turnOwner == encounterUnit && battleUnits[battleUnits.length - 2] > 12 && battleUnits[battleUnits.length - 1] > 0) {
					// No live unit of the solid type left: zero the counts of the last three units.
					int allClear = 1;
					// Any live solid-type unit from getSlotCount(0) on cancels the reset.
					for (short k = getSlotCount(0); k < battleUnits.length / 2; ++k) {
						if (battleUnits[k * 2 + 1] > 0 && isRanged(battleUnits[k * 2])) {
							allClear = 0;
						}
					}
					if (allClear != 0) {
						for (int j = 0; j < 3; ++j) {
							battleUnits[battleUnits.length - j * 2 - 1] = 0;
						}
						return;
					}
				}

				short unit;
				if (isRanged((int) (unit = battleUnits[actingUnit * 2]))) {
					// Solid type: pick a target directly.
					attackTarget = chooseTarget();
					attacking = true;
				} else {
					// Otherwise walk toward the nearest target, limited by the unit's range.
					gridDirty = true;
					computeBestPath();
					if (movePath != null) {
						// Range is half the stat at offset 4 plus the tile bonus, and never less
						// than 1 tile. A stat of 7 with a bonus of 1 gives 4 tiles, so the path is
						// cut to 8 bytes.
						int range = (unitStats[unit * unitRecordSize + 4] >> 1) + statBonus(actingUnit, 2);
						int len;
						if ((len = 2 * (range < 1 ? 1 : range)) < movePath.length) {
							movePath = SpriteRenderer.copyBytes(movePath, len);
						}
						// The walk only starts if the path is at most two tiles, or if its last or
						// second-to-last tile is empty. Otherwise the turn passes to the next
						// unit.
						if (movePath.length <= 4
								|| movePath.length > 4 && (findUnitIndex(turnOwner, movePath[movePath.length - 2], movePath[movePath.length - 1]) == 100
								|| findUnitIndex(turnOwner, movePath[movePath.length - 4], movePath[movePath.length - 3]) == 100)) {
							// Start the walk animation.
							animating = true;
							walkStarted = true;
							boardDirty = false;
							return;
						}
					}
					nextBattleTurn();
				}
			}
			// Only reached when no action returned early, so a special action on the first pass
			// leaves firstRun set.
			firstRun = false;
		}
	}
	// Picks the target for the acting unit: the unit at the end of a one-step path, else the first
	// opposing unit of the solid type, else the one with the largest count (100 if none).
	private static short chooseTarget() {
		short unit;
		computeBestPath();
		if (movePath != null && movePath.length <= 2) {
			unit = findUnitIndex(turnOwner, movePath[0], movePath[1]);
		} else {
			movePath = null;
			unit = 100;
			short bestCount = 0;

			// Side 0 searches units from getSlotCount(0) up; the other side searches those below
			// it.
			for (short j = turnOwner == 0 ? getSlotCount(0) : 0; j < (turnOwner == 0 ? unitPositions.length / 2 : getSlotCount(0)); ++j) {
				if (battleUnits[j * 2 + 1] > 0) {
					// The first live solid-type unit wins at once, over any count comparison.
					if (isRanged(battleUnits[j * 2])) {
						unit = j;
						break;
					}
					// Keep the unit with the largest count.
					if (bestCount < battleUnits[j * 2 + 1]) {
						bestCount = battleUnits[j * 2 + 1];
						unit = j;
					}
				}
			}
		}
		return unit;
	}
	// Finds the shortest path from the acting unit to any living opposing unit.
	// The result is written to movePath (null = unreachable).
	private static void computeBestPath() {
		// 127 is above any path length findPath can return, so the first reachable target is
		// always taken.
		short bestLen = 127;
		short bestIdx = -1;
		for (int i = (turnOwner == 0 ? getSlotCount(0) : 0); i < (turnOwner == 0 ? unitPositions.length / 2 : getSlotCount(0)); ++i) {
			// Only live units of type 13 or lower count as targets.
			if (battleUnits[i * 2 + 1] > 0 && battleUnits[i * 2] <= 13) {

				// For some unit types the cells around the target get their own values.
				boardCells = buildUnitMask();
				if (isFlying(battleUnits[actingUnit * 2])) {
					// The window runs from one tile before the target to two tiles after it,
					// clipped to indices 0–5. A target at (2, 4) covers rows 1–4 and columns 3–5.
					for (byte j = (byte) Math.max(unitPositions[i * 2] - 1, 0); j < Math.min(6, unitPositions[i * 2] + 3); ++j) {
						for (byte k = (byte) Math.max(unitPositions[i * 2 + 1] - 1, 0); k < Math.min(6, unitPositions[i * 2 + 1] + 3); ++k) {
							boardCells[j][k] = cellCost(j, k);
						}
					}
				}

				movePath = findPath(null, boardCells,
						unitPositions[actingUnit * 2], unitPositions[actingUnit * 2 + 1],
						unitPositions[i * 2],          unitPositions[i * 2 + 1]);
				// The strict less-than keeps the first target found among paths of equal length.
				if (movePath != null && movePath.length / 2 < bestLen) {
					bestLen = (short) (movePath.length / 2);
					bestIdx = (short) i;
				}
			}
		}
		if (bestIdx != -1) {

			// Re-compute the path to the nearest target found above.
			boardCells = buildUnitMask();
			if (isFlying(battleUnits[actingUnit * 2])) {
				for (byte j = (byte) Math.max(0, unitPositions[bestIdx * 2] - 1); j < Math.min(6, unitPositions[bestIdx * 2] + 3); ++j) {
					for (byte k = (byte) Math.max(0, unitPositions[bestIdx * 2 + 1] - 1); k < Math.min(6, unitPositions[bestIdx * 2 + 1] + 3); ++k) {
						boardCells[j][k] = cellCost(j, k);
					}
				}
			}
			movePath = findPath(null, boardCells,
					unitPositions[actingUnit * 2], unitPositions[actingUnit * 2 + 1],
					unitPositions[bestIdx * 2],    unitPositions[bestIdx * 2 + 1]);
		} else {
			movePath = null;
		}
	}
	// Returns the live unit on the given tile: its index when side is -1 or the unit belongs to
	// the other side, 110 + index when it belongs to the given side, 100 when there is none.
	private static short findUnitIndex(int side, int cellX, int cellY) {
		for (short unit = 0; unit <= unitDrawOrder.length - 1; ++unit) {
			if (cellX == unitPositions[unit * 2]
					&& cellY == unitPositions[unit * 2 + 1]
					&& battleUnits[unit * 2 + 1] > 0) {
				// Units below getSlotCount(0) belong to side 0, and those from it up belong to
				// encounterUnit. A unit of the asked side is reported as 110 + index, so any result
				// below 100 is an opposing unit.
				if (side != -1 && (side != 0 || unit < getSlotCount(0)) && (side != encounterUnit || unit >= getSlotCount(0))) {
					return (short) (110 + unit);
				}
				return unit;
			}
		}
		return 100;
	}
	// Resolves one attack. Mode 2 halves the attack, mode 3 halves the defense; modes 0 and 3
	// keep the defender as the next target, and mode 1 leaves the flags untouched.
	private static void attackUnit(short attacker, short defender, int mode) {
		short attackerType = battleUnits[attacker * 2];
		short defenderType = battleUnits[defender * 2];
		if (getUnitAttack(attackerType) == 0) {
			// Attacker has no attack value; abort.
			attackTarget = 100;
		} else {
			int attack  = (getUnitAttack(attackerType) + statBonus(attacker, 0)) / (mode == 2 ? 2 : 1);
			// Only units below getSlotCount(0) get the 20% doubling from owned item 29.
			if (attacker < getSlotCount(0) && indexOfEntry(29, 2) != -1 && randomInt(100) < 20) {

				attack *= 2;
			}
			int defense = (getUnitDefense(defenderType) + statBonus(defender, 1)) / (mode == 3 ? 2 : 1);
			if (defender < getSlotCount(0) && indexOfEntry(32, 2) != -1 && randomInt(100) < 20) {

				defense *= 2;
			}
			int count;
			// Damage is count × attack × (6 × attack − defense) / (3 × attack + 2 × defense), in
			// integer arithmetic. With count 3, attack 4 and defense 6 that is 3 × 4 × 18 / 24 =
			// 9. When defense is more than six times attack, the result is negative and the clamp
			// below turns it into 1.
			int damage = (count = battleUnits[attacker * 2 + 1] / unitStats[attackerType * unitRecordSize + 2])
								* attack * (6 * attack - defense) / (3 * attack + 2 * defense);
			// Defender types above 12 take damage scaled by critMultiplier + 1; a multiplier of 0
			// leaves the damage unchanged.
			if (defenderType > 12) {

				damage *= critMultiplier + 1;
			}
			battleUnits[defender * 2 + 1] -= damage < 1 ? 1 : damage;
			// Modes 0 and 3 keep the defender as attackTarget, so processTurn waits while it is
			// not 100.
			if (mode != 0 && mode != 3) {

				attackTarget = 100;
				
			} else {
				attackTarget = defender;
				
			}
			hitMarkTimer = 1;
			hitMarkUnit = defender;
			SoundEffect.playSound(3);
			if (mode != 1) {
				if (battleUnits[defender * 2] == 10) {
					// The first four bits are kept, bit 4 is cleared and bits 5 and 6 are set. A
					// type-10 unit applies this to its opponent in either role.
					unitFlags[attacker] = (byte) (unitFlags[attacker] & 1 | (unitFlags[attacker] >> 1 & 7) << 1 | 96);
				}
				if (battleUnits[attacker * 2] == 10) {
					unitFlags[defender] = (byte) (unitFlags[defender] & 1 | (unitFlags[defender] >> 1 & 7) << 1 | 96);
				}
			}

			resetFrameClock();
		}
	}
	// Lists unit 0 and every unit on the current level in levelUnits, with a copy in levelTurnOrder.
	private static void listLevelUnits() {

		// Unit 0 is always listed first, whatever its level. Only 99 further units fit before the
		// array overflows.
		levelUnits = new short[100];
		levelUnits[0] = 0;
		int count = 1;
		for (int i = 1; i < mapUnitData.length / 4; ++i) {
			if (mapUnitData[i * 4 + 1] >> 10 == levelIndex) {
				levelUnits[count] = (short) i;
				++count;
			}
		}
		// The list is trimmed to the count actually found; levelTurnOrder is a separate array with the
		// same contents.
		levelUnits = SpriteRenderer.copyShorts(levelUnits, count);
		levelTurnOrder = new short[count];
		System.arraycopy(levelUnits, 0, levelTurnOrder, 0, count);
	}
	// Base attack plus a bonus for each owned item that raises it.
	private static byte computeAttack() {
		int bonus = 0;
		if (indexOfEntry(30, 1) != -1) {
			++bonus;
		}
		if (indexOfEntry(35, 1) != -1) {
			++bonus;
		}
		if (indexOfEntry(34, 1) != -1) {
			++bonus;
		}
		if (indexOfEntry(37, 1) != -1) {
			// Item 37 adds 3 to attack, defense and healing alike.
			bonus += 3;
		}
		if (indexOfEntry(29, 2) != -1) {
			++bonus;
		}
		// The sum is cast to a byte, so totals above 127 wrap to negative values.
		return (byte) (baseAttack + bonus);
	}
	// Base defense plus a bonus for each owned item that raises it.
	private static byte computeDefense() {
		int bonus = 0;
		if (indexOfEntry(28, 1) != -1) {
			++bonus;
		}
		if (indexOfEntry(35, 1) != -1) {
			++bonus;
		}
		if (indexOfEntry(37, 1) != -1) {
			bonus += 3;
		}
		if (indexOfEntry(32, 2) != -1) {
			++bonus;
		}
		return (byte) (baseDefense + bonus);
	}
	// Base healing plus a bonus for each owned item that raises it.
	private static byte computeHealing() {
		int bonus = 0;
		if (indexOfEntry(28, 1) != -1) {
			++bonus;
		}
		if (indexOfEntry(30, 1) != -1) {
			++bonus;
		}
		if (indexOfEntry(34, 1) != -1) {
			++bonus;
		}
		if (indexOfEntry(37, 1) != -1) {
			bonus += 3;
		}
		if (indexOfEntry(33, 2) != -1) {
			++bonus;
		}
		return (byte) (baseHealing + bonus);
	}
	// Sums the armyData values of four owned entries, times 50.
	private static int computeMaxCoins() {
		int sum = 0;
		int i0;
		if ((i0 = indexOfEntry(39, 2)) != -1) {
			sum += armyData[i0 + 1];
		}
		int i1;
		if ((i1 = indexOfEntry(0, 2)) != -1) {
			sum += armyData[i1 + 1];
		}
		int i2;
		if ((i2 = indexOfEntry(1, 2)) != -1) {
			sum += armyData[i2 + 1];
		}
		int i3;
		if ((i3 = indexOfEntry(2, 2)) != -1) {
			sum += armyData[i3 + 1];
		}
		// Each entry adds the armyData byte that follows it; values of 2 and 3 give 250.
		return sum * 50;
	}


    // Sets up the units, rolled enemies and bonus offsets for a new level.
    private static void setUpBattle(int mode, int kind, int scale, int depth) {
        int count;
        byte[] kinds = new byte[count = 1 + (
            encounterUnit != 1 && encounterUnit != 22 
                ? randomInt(depth < 20 ? 2 : 5) : 5)]; 
        short[] values = new short[count];
        kinds[0] = (byte) kind;
        // Indexed by kind, so kind must lie in 0..12 or this throws; the entry caps how far below
        // kind a group's rolled kind can fall.
        byte[] weights = new byte[] {0, 1, 2, 3, 0, 1, 0, 1, 2, 3, 0, 0, 0};
        int matches = 1;
        for (int j = 1; j < kinds.length; j++) {
            kinds[j] = (byte)(kind - randomInt(weights[kind]));
            if (kinds[j] == kind) matches++;
        }
        // Example: depth 10 and difficulty 1 give 3*10*3 = 90, tripled to 270 when encounterUnit is
        // 22.
        int total = 3 * depth * (difficulty + 2) 
            * (encounterUnit == 22 ? 3 : 1);
        // Groups of the requested kind split the total evenly. The other groups split half of it,
        // so with 4 groups and 2 matches, total 90 gives 45, 45, 22, 22. The else branch only runs
        // when count > matches, so its divisor is never zero.
        for (int j = 0; j < count; j++) {
            if (kinds[j] == kind) {
                values[j] = (short)(total / matches);
            } else {
                values[j] = (short)(total / (2 * (count - matches)));
            }
        }
        typeAttackBonus = new byte[15];
        typeDefenseBonus = new byte[15];
        // The loop stops one short, so the last entry keeps the array default of 0. Entries 0-5
        // and 12 come from the computed attack and defense, 13 is 0, and 6-11 are rolled.
        for (int j = 0; j < typeAttackBonus.length - 1; j++) {
            if (j < 6 || j == 12) {
                typeAttackBonus[j] = computeAttack();
                typeDefenseBonus[j] = computeDefense();
            } else if (j > 12) {
                typeDefenseBonus[j] = typeAttackBonus[j] = 0;
            } else {
                typeAttackBonus[j] = (byte) randomInt(scale / 2);
                typeDefenseBonus[j] = (byte) randomInt(scale);
            }
        }
        obstaclePositions = new byte[0];
        // Player units come first, then one entry per enemy group. unitPositions and battleUnits
        // hold two values per id: x and y, or type and amount.
        unitDrawOrder = new short[getSlotCount(0) + count];
        unitPositions = new byte[unitDrawOrder.length * 2];
        battleUnits = new short[unitDrawOrder.length * 2];
        for (int j = 0; j <= unitDrawOrder.length - 1; j++) {
            unitDrawOrder[j] = (short) (byte) j;
            if (j < getSlotCount(0)) {
                if (mode == 2) {
                    // Mode 2 places player units in two columns, so j = 3 lands at (2, 2).
                    unitPositions[j * 2] = (byte)(1 + j % 2);
                    unitPositions[j * 2 + 1] = (byte)(1 + j / 2);
                } else {
                    unitPositions[j * 2] = 0;
                    unitPositions[j * 2 + 1] = (byte) j;
                }
                short typeId = armyData[j * 2 + getSlotOffset(0)];
                battleUnits[j * 2] = typeId;
                // The amount is the army count times the type's stat at offset 2 of its
                // unitRecordSize-wide row.
                battleUnits[j * 2 + 1] = (short)(armyData[j * 2 + 1 + getSlotOffset(0)] * unitStats[typeId * unitRecordSize + 2]);
            } else {
                if (mode == 2) {
                    short typeId, rolledY;
                    // Rolls until cellCost is nonzero, so the loop only ends once some rolled type
                    // and level pair has a nonzero cost.
                    do {
                        typeId = (short) randomInt(6);
                        rolledY = (short)(1 + randomInt(4));
                    } while (cellCost(typeId, rolledY) == 0);
                    unitPositions[j * 2] = (byte) typeId;
                    unitPositions[j * 2 + 1] = (byte) rolledY;
                } else {
                    unitPositions[j * 2] = 6;
                    unitPositions[j * 2 + 1] = (byte)(j - getSlotCount(0));
                }
                battleUnits[j * 2] = kinds[j - getSlotCount(0)];
                battleUnits[j * 2 + 1] = values[j - getSlotCount(0)];
            }
        }
        // Taken before mode 1 adds its seven fixed entries, so cellCount counts only the player
        // units and rolled groups.
        cellCount = battleUnits.length / 2;
        if (mode == 1) {
            unitPositions = SpriteRenderer.replaceBytes(
                unitPositions, new byte[] {3, 0, 3, 1, 3, 5, 3, 6, 3, 2, 3, 3, 3, 4}, 
                unitPositions.length, 0, 2);
            unitDrawOrder = SpriteRenderer.replaceShorts(
                unitDrawOrder, new short[] {(short) unitDrawOrder.length, (short)(unitDrawOrder.length + 1), 
                (short)(unitDrawOrder.length + 2), (short)(unitDrawOrder.length + 3), 
                (short)(unitDrawOrder.length + 4), (short)(unitDrawOrder.length + 5), 
                (short)(unitDrawOrder.length + 6)}, unitDrawOrder.length, 0, 1);
            battleUnits = SpriteRenderer.replaceShorts(
                battleUnits, new short[] {14, 300, 14, 300, 14, 300, 14, 300, 13, 300, 13, 300, 13, 300}, 
                battleUnits.length, 0, 2);
        } else {
            // Slot 0 (bytes 0-1) always stays zero. A slot from 1 to 3 also stays zero when its
            // rolled pair has zero cost.
            obstaclePositions = new byte[8];
            for (int j = 1; j < 4; j++) {
                int roll1 = 1 + randomInt(4);
                int roll2 = 1 + randomInt(5);
                if (cellCost(roll1, roll2) != 0) {
                    obstaclePositions[j * 2] = (byte) roll1;
                    obstaclePositions[j * 2 + 1] = (byte) roll2;
                }
            }
        }
        // Sized after the mode 1 additions, with one spare slot past the last id.
        unitFlags = new byte[unitDrawOrder.length + 1];
    }

    // Marks the cells the active unit can reach or attack.
    private static void computeHints() {
        boardDirty = true;
        boardCells = buildUnitMask();
        byte unitX = unitPositions[actingUnit * 2];
        byte unitY = unitPositions[actingUnit * 2 + 1];
        // Reach and attack cells are marked by the sign of their value, counted from the active
        // unit's own cell.
        floodFill(boardCells, unitX, unitY, unitX, unitY, true);
        // Half the type's stat at offset 4 plus the variant, at least 1. A stat of 7 with variant
        // 1 gives 3 + 1 = 4, so values 1..5 mark reach and -1..-5 mark attack.
        int raw = (unitStats[battleUnits[actingUnit * 2] * unitRecordSize + 4] >> 1) 
            + statBonus(actingUnit, 2);
        int maxHint = (raw < 1) ? 1 : raw;
        // The outer loop runs over y and the inner over x; every cell is addressed [x][y].
        for (byte y = 0; y < boardCells[0].length; y++) {
            for (byte x = 0; x < boardCells.length; x++) {
                if (boardCells[x][y] > 0 && boardCells[x][y] <= maxHint + 1) {
                    // Reachable cells take their move cost, attackable ones become 100, and -100
                    // cells are kept. All other cells are cleared to 0.
                    boardCells[x][y] = cellCost(x, y);
                } else if (boardCells[x][y] < 0 && boardCells[x][y] >= -(maxHint + 1)) {
                    boardCells[x][y] = 100;
                } else if (boardCells[x][y] != -100) {
                    boardCells[x][y] = 0;
                }
            }
        }
    }

    /**
     * Moves moveStep per call and snaps once within one step. With moveStep 8, going from 0 to 20
     * gives 8, 16, 20.
     */
    private static short stepToward(short current, short target) {
        if (Math.abs(current - target) > moveStep) {
            return (short)(current + (current > target ? -moveStep : moveStep));
        }
        return target;
    }

    // Updates and draws one frame of the current screen state.
    private static void runState() {

        if (screenState >= 0 && fullRedraw) {
            drawMap();
        }

        switch (screenState) {

            case -2:
                drawTitle();
                return;

            case -1:
                drawLoadingScreen();
                nextState = 0;
                return;

            case 0:
                paintMain(screenGraphics);
                return;

            case 1:
                updateSelectMenu();
                drawSelector();

                // A value of 1 clears the screen and becomes 2. The load itself runs on the next
                // call, so the cleared screen comes one call before the work. The 2 check must
                // stay above the 1 check, or both would run in the same call.
                if (pendingLoad != 0) {
                    drawLoadingScreen();
                    if (pendingLoad == 2) {
                        loadGame(loadHeaderOnly);
                        turnOwner = 0;
                      menuScroll = 0;
                   // The level index is kept in the bits above bit 9 of this entry.
                   levelIndex = (byte)(mapUnitData[1] >> 10);
                      pendingLoad = 0;
                        nextState = 0;
                    }
                    if (pendingLoad == 1) {
                        pendingLoad = 2;
                    }
                }

                // Uses the same two-call deferral as pendingLoad. Returning on 1 skips the rest of
                // this call.
                if (pendingOptions != 0) {
                    drawLoadingScreen();
                    if (pendingOptions == 2) {
                        loadSettings();
                        loadGame(true);
                        nextState = 10;
                        pendingOptions = 0;
                    }
                    if (pendingOptions == 1) {
                        pendingOptions = 2;
                        return;
                    }
                }
                break;

            case 2: case 18: case 24: {
                drawItemList(screenGraphics,
                    screenState == 2 ? 286 : 
                    screenState == 18 ? 234 : 263,
                    listEntries, itemInfo, (byte) 4);
                return;
            }

            case 4: {
                if (navigateMenu(2, null)) {
                    fullRedraw = true;
                }
                // This screen repaints only on a full redraw, including the one navigateMenu
                // requests.
                if (!fullRedraw) return;

                drawMap();
                drawMenuFrame(screenGraphics, 261, 0, 235);
                drawIcon(screenGraphics, (short) 0, (short) -1, 0);
                drawLayoutEntry(screenGraphics, 259, textRegions, 2, 0);

                if (heroName != null) {
                    drawLayoutText(screenGraphics, heroName, textRegions, 3, 0);
                }

                drawLayoutEntry(screenGraphics, 291, textRegions, 4, 0);

                // Text 293 is used for levels 0-4, 294 for 5-9, and 295 for 10 and up.
                drawLayoutEntry(screenGraphics, 293 + (level / 5 < 3 ? level / 5 : 2), textRegions, 5, 0);

                // menuChoice selects which page of figures is shown, 0 or 1.
                if (menuChoice == 0) {
                    drawLayoutEntry(screenGraphics, 296, textRegions, 6, 0);
                    drawLayoutText(screenGraphics, toDigits(score), textRegions, 7, 0);

                    drawLayoutEntry(screenGraphics, 290, textRegions, 8, 0);
                    drawLayoutText(screenGraphics, toDigits(levelUpScore), textRegions, 9, 0);

                    drawLayoutEntry(screenGraphics, 284, textRegions, 10, 0);
                    drawLayoutText(screenGraphics, toDigits(level), textRegions, 11, 0);

                    drawLayoutEntry(screenGraphics, 297, textRegions, 12, 0);
                    drawLayoutText(screenGraphics,
                        formatStat(mapUnitData[2] & 31, getUnitMoves((short) 0)),
                        textRegions, 13, 0);

                } else {
                    drawLayoutEntry(screenGraphics, 298, textRegions, 6, 0);
                    drawLayoutText(screenGraphics,
                        formatStat(baseHealing, computeHealing()),
                        textRegions, 7, 0);

                    drawLayoutEntry(screenGraphics, 299, textRegions, 8, 0);
                    drawLayoutText(screenGraphics,
                        formatStat(baseAttack, computeAttack()),
                        textRegions, 9, 0);

                    drawLayoutEntry(screenGraphics, 300, textRegions, 10, 0);
                    drawLayoutText(screenGraphics,
                        formatStat(baseDefense, computeDefense()),
                        textRegions, 11, 0);

                    drawLayoutEntry(screenGraphics, 301, textRegions, 12, 0);
                    drawLayoutText(screenGraphics,
                        toDigits(critMultiplier),
                        textRegions, 13, 0);
                }

                // scrollBarMarks must hold at least four entries by now. The bar is half the inner region
                // height and moves down one bar height on page 1. With scrollBarMarks[1] = 2, scrollBarMarks[3]
                // = 13 and tileHeight 8, the bar is 40 px tall at y 24 or 64.
                int barHeight =
                    (scrollBarMarks[3] - scrollBarMarks[1] - 1) * tileHeight / 2;

                drawScrollBar(screenGraphics,
                    (scrollBarMarks[1] + 1) * tileHeight + menuChoice * barHeight,
                    barHeight,
                    scrollBarMarks[0] * tileWidth);

                fullRedraw = false;
                return;
            }

            case 6:
                paintBoard(screenGraphics);
                return;

            case 7: case 11:
                // Repaints only on a full redraw or after a key, and pendingKey is consumed here.
                if (fullRedraw || pendingKey != 0) {
                    inputBlocked = false;
                    drawMap();
                    drawMenuFrame(screenGraphics, 289, 0, 0);
                    drawLayoutEntry(screenGraphics, 240, menuRegions, 0, 0);
                    // The cursor is centred under the first region, two columns to the right.
                    selectorCol = (getRegionX0(menuRegions, 0)
                        + getRegionX1(menuRegions, 0) + 1) / 2 + 2;
                    selectorRow = getRegionY1(menuRegions, 0);
                    drawSelector();
                    if (messageFromBytes) {
                        textScroll = drawScrollList(screenGraphics,
                            composedText, textLines, textScroll,
                            layoutRect(textRegions, 1), 5, true);
                    } else {
                        textScroll = drawScrollList(screenGraphics,
                            SpriteRenderer.textData, textLines, textScroll,
                            layoutRect(textRegions, 1), 5, true);
                    }
                    fullRedraw = false;
                    pendingKey = 0;
                }
                return;

            case 8:
                drawMenuFrame(screenGraphics, 231, 0, 235);
                textScroll = drawScrollList(screenGraphics,
                    composedText, textLines, textScroll,
                    layoutRect(textRegions, 1), 5, true);
                return;

            case 9:
                // The header goes to backBuffer, so it must be drawn before fullRedraw is cleared
                // below.
                if (fullRedraw) drawMenuFrame(backBuffer, 230, 0, 235);
                if (fullRedraw || pendingKey != 0) {
                    drawMap();
                    textScroll = drawScrollList(screenGraphics,
                        SpriteRenderer.textData, textLines, textScroll,
                        layoutRect(textRegions, 1), 0, true);
                    fullRedraw = false;
                    pendingKey = 0;
                }
                return;

            case 10:
                updateOptionsMenu();
                drawMap();
                drawSelector();

                if (pendingSave != 0) {
                    drawLoadingScreen();
                    if (pendingSave == 2) {
                        pendingSave = 0;
                        saveSettings();
                        nextState = 1;
                    }
                    if (pendingSave == 1) {
                        pendingSave = 2;
                        return;
                    }
                }
                break;
                
            case 12: updateNameEntry(screenGraphics); return;

            case 13: {
                navigateMenu(menuRegions.length / 4, menuRegions);
                drawLayoutEntry(screenGraphics, 273, menuRegions, 0, 0);
                drawLayoutEntry(screenGraphics, 264, menuRegions, 1, 0);
                drawLayoutEntry(screenGraphics, 265, menuRegions, 2, 0);
                drawCursor();
                drawSoftKeys(screenGraphics, 0, 235);
                drawSelector();
                return;
            }

            case 14: updateChoiceDialog(); return;
            case 15: {
                navigateMenu(menuRegions.length / 4, menuRegions);
                drawLayoutEntry(screenGraphics, 278, menuRegions, 0, 0);
                drawLayoutEntry(screenGraphics, 279, menuRegions, 1, 0);
                drawLayoutEntry(screenGraphics, 234, menuRegions, 2, 0);
                drawLayoutEntry(screenGraphics, 285, menuRegions, 3, 0);
                drawLayoutEntry(screenGraphics, 281, menuRegions, 4, 0);
                drawLayoutEntry(screenGraphics, 280, menuRegions, 5, 0);
                drawLayoutEntry(screenGraphics, 238, menuRegions, 6, 0);
                drawCursor();
                drawSelector();
                return;
            }

            case 16: {
                if (fullRedraw) {
                    drawMenuFrame(backBuffer, 273, 0, 237);
                    drawIcon(backBuffer, detailIcon, detailCount, 0);
                    drawLayoutEntry(backBuffer, detailName, textRegions, 2, 0);
                }
                drawMap();
                if (fullRedraw) {
                    fullRedraw = false;
                    // From here on, drawMap, drawSelector and the title drawing clip with
                    // innerClipRect instead of fullClipRect.
                    activeClipRect = innerClipRect;
                }
                int[] rect = layoutRect(textRegions, 3);
                if (callerState == 17 || callerState == 6) {
                    textScroll = drawScrollList(screenGraphics,
                        SpriteRenderer.textData, textLines, textScroll, rect, 0, true);
                    // Draws a second list at the same scroll position. Passing false leaves
                    // textScroll as the first list set it.
                    drawScrollList(screenGraphics,
                        composedText, detailLines, textScroll, rect, 2, false);
                } else {
                    textScroll = drawScrollList(screenGraphics,
                        composedText, detailLines, textScroll, rect, 0, true);
                }
                return;
            }

            case 17:
                drawItemList(screenGraphics, 285,
                    listEntries, unitStats, unitRecordSize);
                return;

            case 19: {
                navigateMenu(menuRegions.length / 4, menuRegions);
                drawLayoutEntry(screenGraphics,
                    callerState == 17 ? 277 : 273, menuRegions, 0, 0);
                drawLayoutEntry(screenGraphics,
                    callerState == 17 ? 276 : 274, menuRegions, 1, 0);
                drawLayoutEntry(screenGraphics,
                    callerState == 24 ? 237 : 275, menuRegions, 2, 0);
                drawCursor();
                drawSelector();
                return;
            }

            case 20: {
                navigateMenu(menuRegions.length / 4, menuRegions);
                drawLayoutEntry(screenGraphics, 282, menuRegions, 0, 0);
                drawLayoutEntry(screenGraphics, 227, menuRegions, 1, 0);
                drawLayoutEntry(screenGraphics, 283, menuRegions, 2, 0);
                drawCursor();
                drawSoftKeys(screenGraphics, 0, 232);
                drawSelector();
                return;
            }

            case 21:
                drawMenuFrame(screenGraphics, 281, 0, 237);
                textScroll = drawScrollList(screenGraphics,
                    composedText, detailLines, textScroll,
                    layoutRect(textRegions, 1), 0, true);
                return;

            case 22: {
                if (fullRedraw) {
                    SpriteRenderer.setClipRect(screenGraphics, fullClipRect);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 120, 128);
                    drawMap();
                    drawMenuFrame(screenGraphics, 289, 0, 0);
                    drawLayoutEntry(screenGraphics, 245, menuRegions, 0, 0);
                    drawLayoutEntry(screenGraphics, 246, menuRegions, 1, 0);
                }
                if (fullRedraw || pendingKey != 0) {
                    switch (pendingKey) {
                        // Keys 2 and 5 flip between the two options, 0 and 1.
                        case LEFT: case RIGHT: menuChoice = menuChoice == 0 ? 1 : 0; break;
                    }
                }
                selectorCol = (getRegionX0(menuRegions, menuChoice)
                    + getRegionX1(menuRegions, menuChoice) + 1) / 2 + 1;
                selectorRow = getRegionY1(menuRegions, menuChoice);
                drawSelector();
                textScroll = drawScrollList(screenGraphics,
                    SpriteRenderer.textData, textLines, textScroll,
                    layoutRect(textRegions, 1), 5, true);
                pendingKey = 0;
                return;
            }

            case 23: {
                navigateMenu(menuRegions.length / 4, menuRegions);
                if (fullRedraw) {
                    drawMenuFrame(screenGraphics, 242, 242, 0);
                    drawLayoutEntry(screenGraphics, 292, textRegions, 2, 0);
                    drawLayoutEntry(screenGraphics, 298, textRegions, 3, 0);
                    drawLayoutEntry(screenGraphics, 299, textRegions, 4, 0);
                    drawLayoutEntry(screenGraphics, 300, textRegions, 5, 0);
                    drawLayoutEntry(screenGraphics, 301, textRegions, 6, 0);
                    drawLayoutText(screenGraphics, formatStat(baseHealing, computeHealing()), menuRegions, 0, 0);
                    drawLayoutText(screenGraphics, formatStat(baseAttack, computeAttack()), menuRegions, 1, 0);
                    drawLayoutText(screenGraphics, formatStat(baseDefense, computeDefense()), menuRegions, 2, 0);
                    drawLayoutText(screenGraphics, toDigits(critMultiplier), menuRegions, 3, 0);
                }
                // timerStart serves as a start time here. Once it is set and 500 ms have passed,
                // the screen returns to state 0.
                if (timerStart != 0L
                    && System.currentTimeMillis() - timerStart > 500L) {
                    nextState = 0;
                }
                drawSelector();
                return;
            }
        }
    }

    private static void drawCursor() {
        drawTile(screenGraphics, (short) 2, (short) 3, 
            (selectorCol + 1) * tileWidth - SpriteRenderer.frameBounds[110] + boardLeft, 128 - tileHeight);
        drawTile(screenGraphics, (short) 2, (short) 3, 
            selectorCol * tileWidth - SpriteRenderer.frameBounds[110] + boardLeft, 128 - tileHeight);
    }

    // Splits a number into its decimal digits, most significant first.
    private static byte[] toDigits(int value) {
        // Holds at most seven digits, so value must stay below 10,000,000. For 0 the loop never
        // runs and the single result digit stays 0. A negative value returns an empty array.
        byte[] digits = new byte[7];
        int count = 0;
        for (int place = 1; place <= value; place *= 10) {
            // 305 yields 5, 0, 3, which are then reversed to {3, 0, 5}.
            digits[count++] = (byte)(value % (place * 10) / place);
        }
        byte[] result = new byte[value == 0 ? 1 : count];
        for (int k = 0; k < count; k++) {
            result[k] = digits[count - k - 1];
        }
        return result;
    }

    private static void drawTitle() {
        if (initStep >= 0) {
            screenGraphics.setColor(2434341);
            screenGraphics.fillRect(0, 0, 120, 130);
        }
        if (titleStage == 2) {
            SpriteRenderer.drawImage(screenGraphics, 10, 60, 65 - SpriteRenderer.getImage(10).getHeight() / 2, 1, activeClipRect);
        }
        SpriteRenderer.drawImage(screenGraphics, titleStage, 60, 65 - SpriteRenderer.getImage(titleStage).getHeight() / 2, 1, activeClipRect);
        if (initStep >= 0) {
            // loading progress bar
            screenGraphics.setClip(9, 114, 103, 7);
            screenGraphics.setColor(-1);
            screenGraphics.drawRect(9, 114, 101, 6);
            screenGraphics.setColor(9742177);
            // Each init step adds 8 px, so step 12 fills 96 px inside the 101 px outline.
            screenGraphics.fillRect(10, 115, 8 * initStep, 5);
        }
        // timerStart serves as a start time. After 6 s the first title image is released and
        // loading begins.
        if (System.currentTimeMillis() - timerStart >= 6000L
            && titleStage == 1) {
            SpriteRenderer.releaseImage(1);
            titleStage = 2;
            initStep = 0;
        }
        // Loading has finished. Image 10 is only drawn in stage 2, so it can be freed now.
        if (initStep >= 12) {
            timerStart = 0L;
            SpriteRenderer.releaseImage(10);
            // menuScroll is set to 1 only when a saved "G" record exists.
            if (recordExists("G")) {
                menuScroll = 1;
            }
            nextState = 1;
            SoundEffect.playSound(0);
        }
    }

    private static void drawLoadingScreen() {
        screenGraphics.setClip(0, 0, 120, 128);
        // Filling the whole area and then a rectangle inset by 2 px leaves a 2-pixel frame in the
        // first colour.
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 120, 128);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(2, 2, 116, 124);
        SpriteRenderer.drawText(screenGraphics, 197, 60, 65, 5, fullClipRect);
        // Clears any selection, so none carries over into the next screen.
        destRow = -1;
        destCol = -1;
    }

    private static void drawMap() {
       SpriteRenderer.setClipRect(screenGraphics, activeClipRect);
       // The scroll position within a tile plus the buffer's tile origin gives where the buffer
       // image starts on screen.
       int baseX = offsetX % tileWidth + leftColSlot * tileWidth;
       int baseY = offsetY % tileHeight 
          + topRowSlot * tileHeight - boardTop;
       switch (screenState) {
          case 0:
             screenGraphics.drawImage(backBufferImage, -baseX, -baseY, 0);
             // maps larger than the screen wrap around the buffer image
             if (mapColumns * tileWidth > 128 
                || mapRows * tileHeight > 128) {
                screenGraphics.drawImage(backBufferImage, 
                   backBufferImage.getWidth() - baseX, -baseY, 0);
                screenGraphics.drawImage(backBufferImage, 
                   -baseX, backBufferImage.getHeight() - baseY, 0);
                screenGraphics.drawImage(backBufferImage, 
                   backBufferImage.getWidth() - baseX, 
                   backBufferImage.getHeight() - baseY, 0);
             }
             break;
          case 6:
             // State 6 clips to the band between y 8 and 120 and uses a fixed 8 px top instead of
             // boardTop.
             screenGraphics.clipRect(0, 8, 120, 112);
             int rowY = offsetY % tileHeight 
                + topRowSlot * tileHeight - 8;
             screenGraphics.drawImage(backBufferImage, -baseX, -rowY, 0);
             break;
          default:
             // Other states draw the whole map unscrolled, clipped to its own size at the panel
             // offset.
             screenGraphics.clipRect(boardLeft, boardTop, 
                mapColumns * tileWidth, mapRows * tileHeight);
             screenGraphics.drawImage(backBufferImage, boardLeft, boardTop, 0);
       }

    }
    private static void drawSelector() {
        if (paused) return;

        int selX, selY;
        int col = selectorCol, row = selectorRow;

        if (screenState == 10) {
            selX = col * tileWidth + tileWidth / 2;
            selY = row * tileHeight + tileHeight / 2;
        } else if (screenState == 0) {
            // Once the view has scrolled past maxOffsetX, the half-tile centring offset
            // is dropped.
            if (offsetX > maxOffsetX) {
                selX = col * tileWidth;
            } else {
                selX = col * tileWidth + tileWidth / 2;
            }
            selY = row * tileHeight + tileHeight / 2;
            // Returns after the position is computed, so nothing is drawn while a move animates or
            // panningView is set.
            if (animating || panningView) return;
        } else if (screenState == 6) {
            selX = cellToPixelX(col, row) + cellWidthPx / 2;
            selY = rowToPixelY(row) + cellHeightPx / 2;
        } else {
            selX = col * tileWidth + tileWidth / 2 
                - SpriteRenderer.getFrameWidth(27) + 3;
            selY = row * tileHeight - tileHeight / 2 + 2;
        }

        // Frame 25 is drawn 7 px higher and marks a pending action. Frame 63 marks a unit whose
        // type counts as solid.
        if ((screenState == 17 && actionType != -1) 
            || (screenState == 6 && choosingTarget)) {
            SpriteRenderer.drawFrame(screenGraphics, 25,
                selX + boardLeft, selY - 7 + boardTop, 1, activeClipRect);
        } else if (screenState == 6
            && isRanged(battleUnits[actingUnit * 2])) {
            SpriteRenderer.drawFrame(screenGraphics, 63,
                selX + boardLeft, selY + boardTop, 1, activeClipRect);
        } else {
            SpriteRenderer.drawFrame(screenGraphics, 27, selX + boardLeft, selY + boardTop, 0, activeClipRect);
        }
    }

    // Draws one unit; the unit being moved follows its path and faces its direction.
    private static void drawMapUnit(Graphics graphics, short unit) {
        int baseX = -offsetX + tileWidth / 2;
        int baseY = -offsetY + tileHeight + boardTop;
        short frame = mapUnitData[unit * 4 + 3];
        // Only the unit being moved updates the cursor, and it does so before its position is read
        // below.
        if (unit == levelTurnOrder[turnOwner]) {
            updateWalker(unit);
        }
        int x, y, flip = 0;
        if (animating && unit == levelTurnOrder[turnOwner]) {
            x = baseX + walkerX;
            y = baseY + walkerY;
            // movePath holds a path of x,y pairs with 16 px per cell. The sprite faces the next
            // waypoint, or the current one at the end of the path, and keeps its facing when the x
            // values are equal.
            if (pathIndex + 2 < movePath.length) {
                if (walkerX > movePath[pathIndex + 2] * 16) {
                    flip = 1;
                } else if (walkerX < movePath[pathIndex + 2] * 16) {
                    flip = 0;
                }
            } else if (pathIndex < movePath.length) {
                if (walkerX > movePath[pathIndex] * 16) {
                    flip = 1;
                } else if (walkerX
                    < movePath[pathIndex] * 16) {
                    flip = 0;
                }
            }
        } else {
            x = baseX + getUnitX(unit) * tileWidth;
            y = baseY + getUnitY(unit) * tileHeight;
        }
        // A frame of -1 means nothing is drawn. Sprites more than one tile outside the 128 px view
        // are skipped.
        if (frame != -1 && x > -tileWidth && y > -tileHeight
            && x < 128 + tileWidth && y < 128 + tileHeight) {
            SpriteRenderer.drawSequence(graphics, frame, x, y, flip, activeClipRect);
        }
    }

    private static void nextMapTurn() {
        turnOwner++;
        // levelTurnOrder is indexed by the same cursor, so it must be at least as long as levelUnits.
        if (turnOwner >= levelUnits.length) {
            turnOwner = 0;
        }
        short unit;
        if (getUnitMoves(unit = levelTurnOrder[turnOwner]) == 0) {
            // Skips entries with no slots and entries not listed in levelUnits. This recurses
            // until one qualifies, so at least one must.
            nextMapTurn();
            return;
        }
        if (SpriteRenderer.containsShort(unit, levelUnits)) {
            walkerX = (short) (getUnitX(unit) * tileWidth);
            walkerY = (short) (getUnitY(unit) * tileHeight);
            movesUsed = 0;
            animating = false;
            panningView = false;
            // -100 means nextState has not been set. Selecting item 0 sets it to 0 once.
            if (unit == 0 && nextState == -100) {
                nextState = 0;
            }
        } else {
            nextMapTurn();
            return;
        }
    }

    private static void nextBattleTurn() {
        resetFrameClock();
        // Before the normal rotation there is a chance (randomInt(100) below 20) for a unit
        // indexed below getSlotCount(0) with strength left to get an extra go, provided
        // indexOfEntry(33, 1) finds something. The unit stays active and actionType is set to 27.
        if (defeatedUnit == -1 && actingUnit < getSlotCount(0) && battleUnits[actingUnit * 2 + 1] > 0
                && indexOfEntry(33, 1) != -1 && randomInt(100) < 20) {
            canMove = true;
            buildSortedOrder();
            computeHints();
            selectorCol = unitPositions[actingUnit * 2];
            selectorRow = unitPositions[actingUnit * 2 + 1];
            actionType = 27;
            effectPlaying = true;
            return;
        }
        if (!ambushRound) {
            int currentSpeed = unitStats[battleUnits[actingUnit * 2] * unitRecordSize + 4] >> 1;
            boolean found = false;
            // First look for a later unit on the same level (record byte 4 shifted right by one).
            for (int next = actingUnit + 1; next < unitDrawOrder.length; next++) {
                if (unitStats[battleUnits[next * 2] * unitRecordSize + 4] >> 1 == currentSpeed) {
                    actingUnit = (short) next;
                    found = true;
                    break;
                }
            }
            if (!found) {
                int highestSpeed = 0;
                int nextSpeed = 0;
                int bestUnit = -1;
                for (int i = 0; i < unitDrawOrder.length; i++) {
                    int unitSpeed = unitStats[battleUnits[i * 2] * unitRecordSize + 4] >> 1;
                    if (highestSpeed < unitSpeed) {
                        bestUnit = i;
                        highestSpeed = unitSpeed;
                    }
                    // Otherwise take the highest level that is still below the current one. Ties
                    // go to the earliest unit.
                    if (unitSpeed < currentSpeed && nextSpeed < unitSpeed) {
                        nextSpeed = unitSpeed;
                        actingUnit = (short) i;
                    }
                }
                // No lower level left: start over from the highest one.
                if (nextSpeed == 0) {
                    // No unit had a level below the current one, so a new round starts from the
                    // highest level.
                    actingUnit = (short) bestUnit;
                    canCast = true;
                    firstAction = true;
                    for (int i = 0; i < cellCount; i++) {
                        if (battleUnits[i * 2] == 12 && battleUnits[i * 2 + 1] > 0) {
                            byte memberStrength = unitStats[battleUnits[i * 2] * unitRecordSize + 2];
                            // Rounds strength up to the next multiple of the unit's move range,
                            // e.g. strength 7 with range 3 gives (7 + 2) / 3 * 3 = 9. Only units
                            // of type 12 with strength left are touched, and only the first
                            // cellCount of them. A move range of 0 would throw.
                            battleUnits[i * 2 + 1] = (short) ((battleUnits[i * 2 + 1] + memberStrength - 1) / memberStrength * memberStrength);
                        }
                    }
                }
            }
        } else {
            actingUnit++;
            if (actingUnit >= unitDrawOrder.length) {
                firstAction = true;
                ambushRound = false;
                actingUnit = 0;
            }
        }
        if (battleUnits[actingUnit * 2 + 1] > 0 && unitStats[battleUnits[actingUnit * 2] * unitRecordSize + 4] >> 1 != 0
                || defeatedUnit == actingUnit) {
            // Units indexed below getSlotCount(0) select item 0, all others select the current
            // stage.
            turnOwner = actingUnit < getSlotCount(0) ? 0 : encounterUnit;
            selectorCol = unitPositions[actingUnit * 2];
            selectorRow = unitPositions[actingUnit * 2 + 1];
            actingUnitX = (short) cellToPixelX(selectorCol, selectorRow);
            actingUnitY = (short) rowToPixelY(selectorRow);
            buildSortedOrder();
            canMove = true;
            computeHints();
            resetFrameClock();
            return;
        }
        // Recurses until it reaches a unit with strength left and a non-zero level, or the unit
        // held in defeatedUnit. At least one such unit must exist.
        nextBattleTurn();
    }

    private static void drawUnits(Graphics graphics, boolean drawActive, int[] clip) {
        for (int i1 = 0; i1 <= unitDrawOrder.length - 1; i1++) {
            short unit = unitDrawOrder[i1];
            if (battleUnits[unit * 2 + 1] > 0) {
                byte memberStrength = unitStats[battleUnits[unit * 2] * unitRecordSize + 2];
                byte sprite = unitStats[battleUnits[unit * 2] * unitRecordSize];
                int side = unit < getSlotCount(0) ? 0 : 1;
                if (unit == actingUnit) {
                    if (drawActive) {
                        // The active unit is drawn at its animated position actingUnitX/actingUnitY, not at
                        // its cell, and only when drawActive is set.
                        drawUnit(graphics, sprite, actingUnitX + cellWidthPx / 2, actingUnitY + cellHeightPx,
                                (battleUnits[unit * 2 + 1] + memberStrength - 1) / memberStrength, side, true, clip);
                    }
                } else {
                    drawUnit(graphics, sprite, cellToPixelX(unitPositions[unit * 2], unitPositions[unit * 2 + 1]) + cellWidthPx / 2,
                            rowToPixelY(unitPositions[unit * 2 + 1]) + cellHeightPx,
                            battleUnits[unit * 2] > 12 ? -1 : (battleUnits[unit * 2 + 1] + memberStrength - 1) / memberStrength, side, false, clip);
                }
            }
        }
    }

    private static void drawUnit(Graphics graphics, int sprite, int x, int y, int count, int side, boolean selected, int[] clip) {
        SpriteRenderer.drawSequence(graphics, sprite, x, y - 6, side, clip);
        if (selected) {
            SpriteRenderer.setClipRect(graphics, clip);
            graphics.setColor(130816);
            graphics.drawArc(x - 10, y - 6 - 6, 21, 6, 120, 300);
        }
        if (!animating && count > 0) {
            byte[] digits = toDigits(count);
            // clipRect narrows the current clip, so the clip is reset to the given one first.
            SpriteRenderer.setClipRect(graphics, clip);
            int labelX = x - (side == 0 ? 5 : -4);
            // The count label sits 25 pixels above the unit, in a box 7 pixels high.
            y -= 25;
            // Each digit takes 5 pixels, or 4 when the first byte is 1, plus one, e.g. two wide
            // digits give 11.
            int labelWidth = 1 + (digits[0] == 1 ? 4 : 5) * digits.length;
            // Keep the label inside the 128 pixel wide screen.
            int shift = labelX + labelWidth + 1 > 128 ? 128 - labelX - labelWidth - 1 : 0;
            graphics.clipRect(labelX - 1 + shift, y - 7, labelWidth + 2, 7);
            graphics.setColor(selected ? 8261648 : side == 1 ? 0 : 1317518);
            graphics.fillRect(labelX - 1 + shift, y - 7, labelWidth + 2, 7);
            SpriteRenderer.drawTextBytes(graphics, digits, 0, digits.length, labelX + shift, y, 8, clip);
        }
    }

    private static void checkBattleEnd() {
        short playerCount;
        if ((playerCount = getSlotCount(0)) == 0) {
            if (encounterUnit != 1) {
                extraMenuRows = (byte) (recordExists("G") ? 1 : 0);
                showMessage(204, (short) 1, 2);
                return;
            }
            showMessage(204, (short) 0, 2);
            turnOwner = 0;
        }
        for (int i1 = 0; i1 < unitDrawOrder.length; i1++) {
            if (battleUnits[i1 * 2 + 1] <= 0) {
                int allDown = 1;
                if (i1 < playerCount) {
                    for (int i3 = 0; i3 < playerCount; i3++) {
                        if (battleUnits[i3 * 2 + 1] > 0) {
                            allDown = 0;
                        }
                    }
                    if (allDown != 0) {
                        extraMenuRows = (byte) (recordExists("G") ? 1 : 0);
                        boardDirty = true;
                        if (encounterUnit == 1) {
                            showMessage(204, (short) 0, 2);
                            // In stage 1 the whole squad is dropped and the counter is lowered by
                            // the same number.
                            armyData = SpriteRenderer.replaceBytes(armyData, new byte[0], 0, 1, getSlotCount(0));
                            resizeSlot(0, -getSlotCount(0), 1);
                            turnOwner = 0;
                            return;
                        }
                        showMessage(204, (short) 1, 2);
                        return;
                    }
                } else {
                    for (int i3 = playerCount; i3 <= unitDrawOrder.length - 1; i3++) {
                        // Units on the other side that have a level of 0 do not count as still
                        // standing.
                        if (battleUnits[i3 * 2 + 1] > 0 && unitStats[battleUnits[i3 * 2] * unitRecordSize + 4] >> 1 > 0) {
                            allDown = 0;
                        }
                    }
                    if (allDown != 0) {
                        byte[] rewards = rebuildArmy(1);
                        for (int i3 = 0; i3 < levelUnits.length; i3++) {
                            if (levelUnits[i3] == encounterUnit) {
                                // -1 marks the stage as cleared. sortLevelUnits turns such
                                // entries into slot 0.
                                levelUnits[i3] = -1;
                            }
                        }
                        retireUnit(encounterUnit);
                        // Bits 5 to 7 of the stage's first info entry give 0 to 7, so the bonus is
                        // 15 to 120, e.g. 3 gives 60.
                        score += 15 * ((mapUnitData[encounterUnit * 4] >> 5 & 7) + 1);
                        turnOwner = turnBeforeBattle;
                        paused = true;
                        if (turnOwner != 0) {
                            if (turnOwner < levelUnits.length) {
                                movesUsed = 0;
                                animating = false;
                            } else {
                                nextMapTurn();
                            }
                        }
                        // Sum up the rewards as (item, amount) pairs.
                        short[] totals = new short[0];
                        for (int i3 = 0; i3 < rewards.length / 2; i3++) {
                            int merged = 0;
                            if (i3 > 0) {
                                for (int i5 = 0; i5 < totals.length / 2; i5++) {
                                    // Repeated items are summed into their first entry, so totals
                                    // keeps the order in which items were first seen. Amounts come
                                    // from bytes, but the sums are kept as shorts.
                                    if (totals[i5 * 2] == rewards[i3 * 2]) {
                                        merged = 1;
                                        totals[i5 * 2 + 1] += rewards[i3 * 2 + 1];
                                        break;
                                    }
                                }
                            }
                            if (merged == 0) {
                                totals = SpriteRenderer.replaceShorts(totals, new short[]{rewards[i3 * 2], rewards[i3 * 2 + 1]}, totals.length, 1, 0);
                            }
                        }
                        composedText = SpriteRenderer.copyRange(SpriteRenderer.textData, SpriteRenderer.textOffsets[203], 1,
                                SpriteRenderer.textOffsets[204] - SpriteRenderer.textOffsets[203]);
                        if (totals.length == 0) {
                            // With no rewards only the fixed bytes {-1, 0} follow the header text.
                            composedText = SpriteRenderer.replaceBytes(composedText, new byte[]{-1, 0}, composedText.length, 1, 0);
                        } else {
                            for (int i3 = 0; i3 < totals.length / 2; i3++) {
                                // Each reward line is a -2 byte, the unit's name text (record byte
                                // 1 selects it), the bytes {-1, 120, -1}, then the amount.
                                composedText = SpriteRenderer.replaceBytes(composedText, new byte[]{-2}, composedText.length, 1, 0);
                                byte nameIndex = unitStats[totals[i3 * 2] * unitRecordSize + 1];
                                composedText = SpriteRenderer.replaceBytes(composedText,
                                        SpriteRenderer.copyRange(SpriteRenderer.textData, SpriteRenderer.textOffsets[nameIndex], 1,
                                                SpriteRenderer.textOffsets[nameIndex + 1] - SpriteRenderer.textOffsets[nameIndex]),
                                        composedText.length, 1, 0);
                                composedText = SpriteRenderer.replaceBytes(composedText, new byte[]{-1, 120, -1}, composedText.length, 1, 0);
                                composedText = SpriteRenderer.replaceBytes(composedText, toDigits(totals[i3 * 2 + 1]), composedText.length, 1, 0);
                            }
                        }
                        showMessage(composedText, (short) 0, 1);
                        return;
                    }
                }
            }
        }
        // 100 marks "no pending unit". This only runs once movement has stopped and no action is
        // waiting.
        if (attackTarget != 100 && !attacking && hitMarkUnit == -1) {
            if (battleUnits[attackTarget * 2 + 1] > 0 && (unitFlags[attackTarget] & 1) == 0) {
                // Sets bit 0 and keeps the other bits, e.g. 6 becomes 7. The bit makes
                // attackUnit run only once per unit.
                unitFlags[attackTarget] = (byte) (1 | unitFlags[attackTarget] >> 1 << 1);
                attackUnit(attackTarget, actingUnit, 2);
            }
            attackTarget = 100;
            nextBattleTurn();
        }
    }

    private static void drawCellMark(Graphics graphics, byte cellX, byte cellY, int shiftX, int shiftY, int frame) {
        SpriteRenderer.drawSequence(graphics, 28 + frame, cellToPixelX(cellX, cellY) + shiftX,
                cellHeightPx + rowToPixelY(cellY) + shiftY, 0, fullClipRect);
    }

    private static void drawMarks(Graphics graphics) {
        // The byte loop counters limit the grid to 127 cells per side.
        for (byte cellX = 0; cellX < boardCells.length; cellX++) {
            for (byte cellY = 0; cellY < boardCells[0].length; cellY++) {
                if (boardCells[cellX][cellY] > 0) {
                    drawCellMark(graphics, cellX, cellY, 0, 0, 1);
                }
            }
        }
    }

    private static void drawPath(Graphics graphics) {
        if (!animating && !panningView && turnOwner == 0) {
            if (movePath != null) {
                for (int i1 = 0; i1 <= movePath.length / 2 - 1; i1++) {
                    drawPathStep(graphics, movePath, i1, getUnitMoves(turnOwner) - movesUsed, getUnitMoves(turnOwner));
                }
            }
            if (gridDirty) {
                gridDirty = false;
                // The shown marks are refreshed from terrainGrid only after gridDirty is set and no
                // move or walk animation is running.
                boardCells = buildWalkableMask(terrainGrid);
            }
        }
    }

    private static void drawPathStep(Graphics graphics, byte[] path, int step, int reachable, int stepsPerTurn) {
        int x = movePath[step * 2] * tileWidth - offsetX + tileWidth / 2;
        int y = movePath[step * 2 + 1] * tileHeight - offsetY + boardTop + (tileHeight - 10) / 2;
        // Steps whose cell lies wholly off the 128 by 128 screen are skipped.
        if (x >= -tileWidth && y >= -tileHeight && x <= 128 && y <= 128) {
            // Steps past what can be covered this turn use tiles 5 frames further on.
            int frameShift = step < reachable ? 0 : 5;
            if (path.length / 2 - 1 == step) {
                SpriteRenderer.drawFrame(graphics, 42 + frameShift, x, y, 5, activeClipRect);
                graphics.setColor(0);
                SpriteRenderer.setClipRect(graphics, activeClipRect);
                // The turn count is drawn only when there is room for it below the last step.
                if (y < 106 - tileHeight + SpriteRenderer.getLineHeight()) {
                    graphics.clipRect(x - 1, y + 6 + tileHeight - SpriteRenderer.getLineHeight(), 13, SpriteRenderer.getLineHeight());
                    graphics.fillRect(x - 1, y + 6 + tileHeight - SpriteRenderer.getLineHeight(), 13, SpriteRenderer.getLineHeight());
                    SpriteRenderer.drawText(graphics, 272, x, y + 6 + tileHeight, 8, activeClipRect);
                    // Number of turns needed to reach the end of the route.
                    byte[] turns = toDigits((movePath.length / 2 + movesUsed + stepsPerTurn - 1) / stepsPerTurn);
                    SpriteRenderer.drawTextBytes(graphics, turns, 0, turns.length, x + tileWidth / 2, y + 6 + tileHeight, 8, activeClipRect);
                }
            } else {
                int arrowFrame = 0;
                int nextX = movePath[step * 2 + 2] * tileWidth - offsetX + tileWidth / 2;
                int nextY = movePath[step * 2 + 3] * tileHeight - offsetY + boardTop + (tileHeight - 10) / 2;
                // The direction comes from the next step's screen position. Equal or diagonal
                // positions leave frame 0.
                if (nextX == x && nextY < y) {
                    arrowFrame = 39 + frameShift;
                } else if (nextX == x && nextY > y) {
                    arrowFrame = 38 + frameShift;
                } else if (nextX < x && nextY == y) {
                    arrowFrame = 41 + frameShift;
                } else if (nextX > x && nextY == y) {
                    arrowFrame = 40 + frameShift;
                }
                SpriteRenderer.drawFrame(graphics, arrowFrame, x, y, 5, activeClipRect);
            }
        }
    }

    private static void drawMenuFrame(Graphics graphics, int title, int leftKey, int rightKey) {
        if (title != -1) {
            drawLayoutEntry(graphics, title, textRegions, 0, 0);
        }
        // Level 24 shows coins, the listed levels show no score, and every other level shows
        // score.
        if (screenState == 24) {
            drawLayoutText(graphics, toDigits(coins), textRegions, 1, 0);
        } else if (screenState != 21 && screenState != 8 && screenState != 12 && screenState != 10 && screenState != 9 && screenState != 7 && screenState != 11 && screenState != 22) {
            drawLayoutText(graphics, toDigits(score), textRegions, 1, 0);
        }
        drawSoftKeys(graphics, leftKey, rightKey);
    }

    private static void drawSoftKeys(Graphics graphics, int leftKey, int rightKey) {
        if (leftKey != 0) {
            SpriteRenderer.drawText(graphics, leftKey, 2, 128, 8, fullClipRect);
        }
        if (rightKey != 0) {
            // Soft key labels sit on the bottom edge, one near the left border and one near the
            // right.
            SpriteRenderer.drawText(graphics, rightKey, 118, 128, 10, fullClipRect);
        }
    }

    private static void updateSelectMenu() {
        if (pendingKey == UP) {
            if (menuChoice > 0) {
                menuChoice--;
            } else if (menuScroll > 2 - extraMenuRows) {
                if (menuScroll > 0) {
                    menuScroll--;
                    fullRedraw = true;
                }
            } else {
                menuScroll = 2;
                menuChoice = 4;
                fullRedraw = true;
            }
        } else if (pendingKey == DOWN) {
            if (menuChoice < 4) {
                menuChoice++;
            } else if (menuScroll < 2) {
                if (menuScroll + 1 <= 2) {
                    menuScroll++;
                    fullRedraw = true;
                }
            } else {
                menuChoice = 0;
                menuScroll = 2 - extraMenuRows;
                fullRedraw = true;
            }
        }
        pendingKey = 0;
        selectorRow = getRegionY1(menuRegions, menuChoice);
        if (fullRedraw) {
            drawTilesIn(new short[]{getRegionX0(menuRegions, 0), getRegionY0(menuRegions, 0),
                    (short) (getRegionX1(menuRegions, 4) + 1), (short) (getRegionY1(menuRegions, 4) + 3)});
            for (int i1 = 0; i1 <= 4; i1++) {
                // Page p shows texts 226 + p to 230 + p, so changing the page scrolls the list by
                // one entry.
                drawLayoutEntry(backBuffer, 226 + menuScroll + i1, menuRegions, i1, 0);
            }
            fullRedraw = false;
            if (extraMenuRows > 0) {
                // An arrow is drawn for each direction that still has a page to scroll to.
                if (menuScroll >= 2 - (extraMenuRows - 1)) {
                    SpriteRenderer.drawFrame(backBuffer, 51, 51, 124, 0, activeClipRect);
                }
                if (menuScroll <= 1) {
                    SpriteRenderer.drawFrame(backBuffer, 52, 62, 124, 0, activeClipRect);
                }
            }
        }
        SpriteRenderer.setClipRect(screenGraphics, activeClipRect);
        // The buffer is copied to the screen on every call, even when nothing was redrawn.
        screenGraphics.drawImage(backBufferImage, 0, 0, 0);
    }

    private static void updateOptionsMenu() {
        if (pendingKey == 105 || fullRedraw) {
            if (pendingKey == 105) {
                // Options come in pairs of cursor stops: 0 and 1 sound, 2 and 3 vibration, 4 and 5
                // difficulty down and up, 6 and 7 moveSpeed down and up, 8 and 9 hints.
                if (optionIndex == 0 || optionIndex == 1) {
                    SoundEffect.setSoundEnabled(!SoundEffect.isSoundEnabled());
                }
                if (optionIndex == 2 || optionIndex == 3) {
                    SoundEffect.setVibrationEnabled(!SoundEffect.isVibrationEnabled());
                }
                if (optionIndex == 4) {
                    // difficulty and moveSpeed cycle through 0 to 2. The value texts 248 + difficulty
                    // and 252 + moveSpeed depend on that range.
                    if (difficulty > 0) {
                        difficulty--;
                    } else {
                        difficulty = 2;
                    }
                }
                if (optionIndex == 5) {
                    if (difficulty < 2) {
                        difficulty++;
                    } else {
                        difficulty = 0;
                    }
                }
                if (optionIndex == 6) {
                    if (moveSpeed > 0) {
                        moveSpeed--;
                    } else {
                        moveSpeed = 2;
                    }
                }
                if (optionIndex == 7) {
                    if (moveSpeed < 2) {
                        moveSpeed++;
                    } else {
                        moveSpeed = 0;
                    }
                }
                if (optionIndex == 8 || optionIndex == 9) {
                    cellMarksOn = !cellMarksOn;
                }
            }
            drawTilesIn(new short[]{getRegionX0(textRegions, 2), getRegionY0(textRegions, 2),
                    getRegionX1(textRegions, 10), getRegionY1(textRegions, 10)});
            drawLayoutEntry(backBuffer, SoundEffect.isSoundEnabled() ? 245 : 246, textRegions, 2, 0);
            drawLayoutEntry(backBuffer, SoundEffect.isVibrationEnabled() ? 245 : 246, textRegions, 4, 0);
            drawLayoutEntry(backBuffer, 248 + difficulty, textRegions, 6, 0);
            drawLayoutEntry(backBuffer, 252 + moveSpeed, textRegions, 8, 0);
            drawLayoutEntry(backBuffer, cellMarksOn ? 245 : 246, textRegions, 10, 0);
        }
        if (fullRedraw) {
            drawMenuFrame(backBuffer, 229, 236, 235);
            drawLayoutEntry(backBuffer, 243, textRegions, 1, 0);
            drawLayoutEntry(backBuffer, 244, textRegions, 3, 0);
            drawLayoutEntry(backBuffer, 247, textRegions, 5, 0);
            drawLayoutEntry(backBuffer, 251, textRegions, 7, 0);
            drawLayoutEntry(backBuffer, 255, textRegions, 9, 0);
            fullRedraw = false;
        }
        if (pendingKey != 0) {
            switch (pendingKey) {
                case UP:
                    if (optionIndex > 0) {
                        optionIndex--;
                        break;
                    }
                    // cursorStops holds 4 bytes per cursor stop, and the cursor wraps at
                    // both ends.
                    optionIndex = cursorStops.length / 4 - 1;
                    break;
                case DOWN:
                    if (optionIndex < cursorStops.length / 4 - 1) {
                        optionIndex++;
                        break;
                    }
                    optionIndex = 0;
                    break;
                default:
                    break;
            }
            pendingKey = 0;
            // selectorCol and selectorRow are reused here as the menu cursor position.
            selectorCol = getRegionX1(cursorStops, optionIndex);
            selectorRow = getRegionY1(cursorStops, optionIndex);
        }
    }

    // Screen rectangle {left, top, right, bottom} of one layout entry given in cells.
    private static int[] layoutRect(byte[] layout, int index) {
        return new int[]{getRegionX0(layout, index) * tileWidth + boardLeft, getRegionY0(layout, index) * tileHeight + boardTop,
                getRegionX1(layout, index) * tileWidth + boardLeft, getRegionY1(layout, index) * tileHeight + boardTop};
    }

    private static void drawLayoutEntry(Graphics graphics, int textId, byte[] layout, int index, int anchor) {
        drawLayoutTextRange(graphics, SpriteRenderer.textData, SpriteRenderer.textOffsets[textId], SpriteRenderer.textOffsets[textId + 1], layout, index, anchor);
    }

    private static void drawLayoutText(Graphics graphics, byte[] text, byte[] layout, int index, int anchor) {
        drawLayoutTextRange(graphics, text, (short) 0, (short) text.length, layout, index, anchor);
    }

    private static void drawLayoutTextRange(Graphics graphics, byte[] text, short start, short end, byte[] layout, int index, int anchor) {
        int[] rect = layoutRect(layout, index);
        // Anchor 4 starts one cell in from the left edge, anchor 6 ends at the right edge, and any
        // other value centres the text.
        if (anchor == 4) {
            SpriteRenderer.drawTextBytes(graphics, text, start, end, rect[0] + tileWidth, (rect[1] + rect[3] + tileHeight) / 2, 4, activeClipRect);
            return;
        }
        if (anchor == 6) {
            SpriteRenderer.drawTextBytes(graphics, text, start, end, rect[2], (rect[1] + rect[3] + tileHeight) / 2, 6, activeClipRect);
            return;
        }
        // Right and bottom name the last cell, so one cell is added before halving, e.g. left 56
        // and right 72 with 8 pixel cells centre at (56 + 72 + 8) / 2 = 68.
        SpriteRenderer.drawTextBytes(graphics, text, start, end, (rect[0] + rect[2] + tileWidth) / 2, (rect[1] + rect[3] + tileHeight) / 2, 5, activeClipRect);
    }

    private static void drawIcon(Graphics graphics, short frame, short amount, int index) {
        int[] rect = layoutRect(iconRegions, index);
        SpriteRenderer.drawSequence(graphics, frame, (rect[0] + rect[2] + tileWidth) / 2, rect[3] + tileHeight - 4, 0, fullClipRect);
        // A negative amount draws the icon without a number.
        if (amount >= 0) {
            byte[] digits = toDigits(amount);
            SpriteRenderer.drawTextBytes(graphics, digits, 0, digits.length, (rect[0] + rect[2] + tileWidth) / 2, rect[3] + tileHeight * 3 / 2 - 2, 5, activeClipRect);
        }
    }

    private static void updateNameEntry(Graphics graphics) {
        // The grid has 7 columns. A character set longer than 7 * 4 = 28 needs a fifth row.
        int rows = SpriteRenderer.textOffsets[309] - SpriteRenderer.textOffsets[308] > 28 ? 5 : 4;
        if (pendingKey != 0) {
            prevKeyCol = keyCol;
            prevKeyRow = keyRow;
            switch (pendingKey) {
                case UP:
                    keyRow--;
                    if (keyRow < 0) {
                        keyRow = rows - 1;
                    }
                    break;
                case LEFT:
                    keyCol--;
                    if (keyCol < 0) {
                        keyCol = 6;
                    }
                    break;
                case RIGHT:
                    keyCol++;
                    if (keyCol > 6) {
                        keyCol = 0;
                    }
                    break;
                case DOWN:
                    keyRow++;
                    if (keyRow > rows - 1) {
                        keyRow = 0;
                    }
                    break;
                default:
                    break;
            }
            pendingKey = 0;
        }
        int rowY = 44;
        // Rows share 76 pixels, e.g. 4 rows with a 10 pixel font leave a 9 pixel gap.
        int rowGap = 76 / rows - SpriteRenderer.getLineHeight();
        if (fullRedraw) {
            drawMenuFrame(graphics, 233, 242, 239);
            SpriteRenderer.setClipRect(graphics, fullClipRect);
            graphics.setColor(0);
            graphics.fillRect(10, 22, 100, SpriteRenderer.getLineHeight() + 6);
            if (heroName != null) {
                SpriteRenderer.drawTextBytes(graphics, heroName, 0, heroName.length, 60, 28, 5, activeClipRect);
            }
            int charIndex = 0;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < 7; col++) {
                    // Column x is 8 + 104 * (col + 1) / 8, so column 0 sits at 21 and column 6 at
                    // 99.
                    SpriteRenderer.drawChar(graphics, SpriteRenderer.textData[SpriteRenderer.textOffsets[308] + charIndex], 8 + 104 * (col + 1) / 8, rowY, 5, activeClipRect);
                    charIndex++;
                }
                rowY += SpriteRenderer.getLineHeight() + rowGap;
            }
            fullRedraw = false;
            // A full redraw ends the frame, so the caret and the key highlight first appear on the
            // next call.
            return;
        }
        blinkTimer++;
        SpriteRenderer.setClipRect(graphics, fullClipRect);
        // blinkTimer runs 1 to 11 and the caret shows for counts 1 to 4. It stays hidden once the
        // name has 6 bytes.
        if (blinkTimer < 5 && heroName.length < 6) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }
        int caretX = 61 + SpriteRenderer.measureText(heroName, 0, heroName.length) / 2;
        graphics.drawLine(caretX, 23, caretX, 33);
        if (blinkTimer > 10) {
            blinkTimer = 0;
        }
        graphics.setColor(473856);
        // The previous key's box is redrawn in the frame colour to erase it before the current key
        // is highlighted.
        graphics.drawRect(8 + 104 * (prevKeyCol + 1) / 8 - 7, 44 + (SpriteRenderer.getLineHeight() + rowGap) * prevKeyRow - 7, 15, 14);
        graphics.setColor(16777215);
        graphics.drawRect(8 + 104 * (keyCol + 1) / 8 - 7, 44 + (SpriteRenderer.getLineHeight() + rowGap) * keyRow - 7, 15, 14);
    }

    private static void sortLevelUnits() {
        // Cleared entries (-1) map to level slot 0.
        short[] rows = new short[levelUnits.length];
        for (int i1 = 0; i1 <= levelUnits.length - 1; i1++) {
            rows[i1] = levelUnits[i1] != -1 ? getUnitY(levelUnits[i1]) : 0;
        }
        sortByKey(levelUnits, rows);
    }

    /**
     * Orders unitDrawOrder by the row byte of each unit's position. Entries of -1 get key 0 and sort
     * before any unit on a row above 0.
     */
    private static void buildSortedOrder() {
        int count = unitDrawOrder.length;
        short[] keys = new short[count];
        for (int i = 0; i <= count - 1; i++) {
            keys[i] = (unitDrawOrder[i] != -1) ? unitPositions[unitDrawOrder[i] * 2 + 1] : 0;
        }
        sortByKey(unitDrawOrder, keys);
    }

    /**
     * Bubble sort, ascending by key, moving data and keys together. The strict comparison keeps
     * equal keys in their current order, and arrays of length 0 or 1 are left unchanged.
     */
    private static void sortByKey(short[] data, short[] keys) {
        for (int i = 0; i <= data.length - 1; i++) {
            for (int j = data.length - 1; j > i; j--) {
                if (keys[j - 1] > keys[j]) {
                    short d = data[j - 1];
                    short k = keys[j - 1];
                    data[j - 1] = data[j];
                    keys[j - 1] = keys[j];
                    data[j] = d;
                    keys[j] = k;
                }
            }
        }
    }

    private static void startLevel() {
        redrawMap = true;
        extraMenuRows = 2;
        savedBattleCol = 0;
        savedBattleRow = 0;
        walkerX = (short) (getUnitX(levelTurnOrder[turnOwner]) * tileWidth);
        walkerY = (short) (getUnitY(levelTurnOrder[turnOwner]) * tileHeight);
        // With moveSpeed 2 this gives 2 << 2 = 8.
        moveStep = 2 << moveSpeed;
        if (screenState == -1) {
            // Scrolls so the cursor lands in the last visible column, never scrolling below 0.
            offsetX = (walkerX - (visibleCols - 1) * 16) > 0 ? (walkerX - (visibleCols - 1) * 16) : 0;
            offsetY = (walkerY - (visibleRows - 1) * 16) > 0 ? (walkerY - (visibleRows - 1) * 16) : 0;
        } else {
            // Both offsets at 0 means there is no saved view, so the cursor cell is derived from
            // the current scroll. Otherwise the saved cursor and scroll are restored together.
            if (savedX == 0 && savedY == 0) {
                selectorCol = (walkerX - offsetX) / tileWidth;
                selectorRow = (walkerY - offsetY) / tileHeight;
            } else {
                selectorCol = savedCol;
                selectorRow = savedRow;
                offsetX = savedX;
                offsetY = savedY;
            }
        }
        boardCells = buildWalkableMask(terrainGrid);
        sortLevelUnits();
        if (turnOwner == 0) {
            panningView = true;
        }
    }

    private static void paintMain(Graphics g) {
        if (fullRedraw) {
            drawTopBar(235, 232);
            SpriteRenderer.drawText(g, 267, 1, 0, 0, fullClipRect);
            byte[] digits = toDigits(dayCount);
            SpriteRenderer.drawTextBytes(g, digits, 0, digits.length, 119, 0, 2, fullClipRect);
            byte[] timeDigits = toDigits(getUnitMoves(turnOwner) - movesUsed);
            SpriteRenderer.drawTextBytes(g, timeDigits, 0, timeDigits.length,
                    SpriteRenderer.getTextWidth(267) + 5, 0, 0, fullClipRect);
            // Right-aligns the label against the score, allowing 6 pixels per digit plus one spare
            // digit.
            SpriteRenderer.drawText(g, 269, 120 - (digits.length + 1) * 6 - SpriteRenderer.getTextWidth(269), 0, 0,
                    fullClipRect);
            // A first digit of 0 on level 0 starts the end-of-turn sequence through endDayStep.
            if (turnOwner == 0 && timeDigits[0] == 0) {
                endDayStep = 1;
            }
        }
        if (overviewMode) {
            if (exitRequested) {
                exitRequested = false;
                overviewMode = false;
                loadStateMap((short) 0);
                nextState = 0;
                fullRedraw = true;
                redrawMap = true;
                return;
            }
            panningView = false;
            if (!redrawMap) {
                return;
            }
            releaseImages(1);
            releaseImages(0);
            // Three pages of 2-pixel cells across: with a 17x17 grid this is 6*17 = 102 pixels,
            // matching the 3*17*2 that the page offsets below step through.
            int overviewWidth = 6 * terrainGrid.length;
            int overviewHeight = 6 * terrainGrid[0].length;
            overviewPageCount = 9;
            int overviewX = (120 - overviewWidth) / 2;
            int overviewY = boardTop + 3 + (128 - overviewHeight - 24) / 2;
            if (fullRedraw) {
                g.setClip(0, 0, 120, 128);
                g.setColor(7237230);
                g.fillRect(0, 0, 120, 128);
                g.setColor(4543257);
                g.fillRect(overviewX - 3, overviewY - 3, overviewWidth + 6, overviewHeight + 6);
                g.setColor(0);
                g.fillRect(overviewX, overviewY, overviewWidth, overviewHeight);
                fullRedraw = false;
            }
            // the overview shows 3x3 map pages, one page per frame
            int page = overviewPage;
            // Index into visitedLevels for the current overview page, laid out four to a row. With
            // levelIndex 12 the base terms are 0 and 1, so page 0 reads visitedLevels[4], page 1
            // reads [5] and page 3 reads [8].
            int pageLevel = levelIndex % 4 / 2 + page % 3 + (levelIndex / 4 / 2 + page / 3) * 4;
            if (visitedLevels[pageLevel] != 0) {
                loadMap((short) 0, "" + pageLevel / 11, (byte) (pageLevel % 11));
                int[] colors = {3963691, 9016670, 15661852, 15126092, 5131575, 4427237, 15126092};
                for (int r = 0; r < terrainGrid.length; r++) {
                    for (int c = overviewPage % 1 * terrainGrid[0].length / 1; c < overviewPage % 1 * terrainGrid[0].length / 1 + terrainGrid[0].length / 1; c++) {
                        g.setColor(colors[tileClasses[terrainGrid[r][c]]]);
                        g.fillRect(overviewX + r * 2 + page % 3 * terrainGrid.length * 2,
                                overviewY + c * 2 + page / 3 * terrainGrid.length * 2, 2, 2);
                    }
                }
            }
            overviewPage++;
            // The red 3x3 marker is drawn only on the page of the current level, centred on the
            // cursor's cell.
            if (pageLevel == levelIndex) {
                g.setColor(16713993);
                g.fillRect(overviewX + walkerX / tileWidth * 2 - 1 + page % 3 * terrainGrid.length * 2,
                        overviewY + walkerY / tileHeight * 2 - 1 + page / 3 * terrainGrid.length * 2, 3, 3);
            }
            // overviewPageCount is 9 pages (3x3), so the overview ends after nine frames; once redrawMap
            // is false the early return above stops further drawing.
            if (overviewPage >= overviewPageCount) {
                redrawMap = false;
            }
            return;
        }
        if (redrawMap || animating || panningView) {
            drawMap();
            drawPath(g);
        }
        if (fullRedraw || pathUpdated) {
            fullRedraw = false;
            pathUpdated = false;
            byte[] movesDigits = toDigits(getUnitMoves(turnOwner) - movesUsed);
            // Only the 16x6 timer area is cleared and redrawn, leaving the rest of the top bar
            // untouched.
            g.setClip(SpriteRenderer.getTextWidth(267) + 5, 0, 16, 6);
            g.setColor(4543257);
            g.fillRect(SpriteRenderer.getTextWidth(267) + 5, 0, 16, 6);
            SpriteRenderer.drawTextBytes(g, movesDigits, 0, movesDigits.length, SpriteRenderer.getTextWidth(267) + 5, 0, 0, fullClipRect);
        }
        for (short i = 0; i <= levelUnits.length - 1; i++) {
            if (levelUnits[i] != -1) {
                drawMapUnit(g, levelUnits[i]);
            }
        }
        if (turnOwner == 0 && nextState == -100 && endDayStep == 0) {
            drawSelector();
        }
        if (endDayStep == 2) {
            endDayStep = 0;
            dayCount++;
            if (turnOwner == 0) {
                if (movePath != null) {
                    // The last (col,row) pair of movePath is the destination.
                    destCol = movePath[movePath.length - 2];
                    destRow = movePath[movePath.length - 1];
                } else {
                    destRow = destCol = -1;
                }
            }
            if (spawnWave >= 0) {
                if (terrainGrid[getUnitX((short) 0)][getUnitY((short) 0)] > 42) {
                    // The post-increment lets the values 0, 1 and 2 pass, so the fourth turn
                    // counted here ends the spawning.
                    if (spawnWave++ > 2) {
                        eventFlags[3] = 2;
                        spawnWave = -1;
                        encounterUnit = 11;
                        pendingScript = 45;
                    } else {
                        int opp = randomInt(2);
                        int[] offsets = new int[] {8, 19, 4, 18, 1, 14};
                        for (int i = 0; i < opp + 1; i++) {
                            // Packs column into bits 0-4, row into bits 5-9 and level from bit 10:
                            // 8 | 19<<5 | 12<<10 = 12904. Records are four shorts wide, and the
                            // second short of records 12..14 is written. opp+1 is 1..3, matching
                            // the three pairs in offsets.
                            mapUnitData[(12 + i) * 4 + 1] = (short) (offsets[i * 2] | offsets[i * 2 + 1] << 5 | levelIndex << 10);
                        }
                    }
                    listLevelUnits();
                } else {
                    spawnWave = -1;
                    pendingScript = 47;
                }
            }
            if (eventFlags[5] == 1 && unitRetireDays >= 0) {
                unitRetireDays++;
                // unitRetireDays counts 15 turns and is then set to -1, which stops further counting.
                if (unitRetireDays > 14) {
                    retireUnit(17);
                    unitRetireDays = -1;
                }
            }
            movePath = null;
            movesUsed = 0;
            nextState = 0;
            nextMapTurn();
            pathUpdated = true;
            if (levelIndex == 8) {
                // Decay is 5 per turn when neither cell 39 nor cell 0 is in list 2, otherwise 2.
                int decay = indexOfEntry(39, 2) == -1 && indexOfEntry(0, 2) == -1 ? 5 : 2;
                for (int i = 0; i < getSlotCount(0); i++) {
                    if ((armyData[i * 2 + 1 + getSlotOffset(0)] -= decay) <= 0) {
                        removeEntryAt(0, i * 2 + getSlotOffset(0), 2);
                        // The entry now at this index is examined again after the call, so no
                        // entry is skipped.
                        i--;
                    }
                }
                showMessage(215, (short) 0, 2);
            }
            if (eventFlags[1] == 1 && itemExpiryDays < 40) {
                itemExpiryDays++;
                // itemExpiryDays stops at 40, so this branch runs once.
                if (itemExpiryDays >= 40) {
                    removeEntry(39, 2);
                    showMessage(217, (short) 0, 2);
                }
            }
        }
        // endDayStep is a small state machine: 1 is set when the timer reaches zero, it becomes
        // 2 here after this frame is drawn, and the turn change at the block above runs on the
        // following frame.
        if (turnOwner != 0 || endDayStep == 1) {
            if (endDayStep == 1) {
                endDayStep = 2;
            }
            SpriteRenderer.drawFrame(g, 26, 114 - SpriteRenderer.getFrameWidth(26), 14, 0, activeClipRect);
        }
        if (firstRun) {
            firstRun = false;
            showMessage(16, (short) 0, 2);
            return;
        }
        if (pendingSave != 0) {
            if (nextState != -100) {
                return;
            }
            inputBlocked = true;
            drawLoadingScreen();
            // pendingSave steps 1 to 2 on one frame and saves on the next, so the cleared screen is
            // drawn before the save runs. pendingLoad below follows the same two-frame pattern.
            if (pendingSave == 2) {
                // Keeps the low 10 bits and replaces the level field above them; the load path
                // reads it back with >> 10.
                mapUnitData[1] = (short) (mapUnitData[1] & 0x3ff | levelIndex << 10);
                saveGame();
                pendingSave = 0;
                showMessage(207, (short) 0, 2);
            }
            if (pendingSave == 1) {
                pendingSave = 2;
            }
        }
        if (pendingLoad != 0) {
            drawLoadingScreen();
            if (pendingLoad == 2) {
                loadGame(false);
                pendingLoad = 0;
                pendingLevel = (byte) (mapUnitData[1] >> 10);
            }
            if (pendingLoad == 1) {
                pendingLoad = 2;
            }
        }
    }

    // odd rows are shifted right by half a cell
    private static int cellToPixelX(int col, int row) {
        // With 16-pixel cells, column 2 is at x 32 on even rows and at x 40 on odd rows.
        return col * cellWidthPx + (row % 2 != 0 ? cellWidthPx / 2 : 0);
    }

    private static int rowToPixelY(int row) {
        // With cellHeightPx 19, rows are 9+4 = 13 pixels apart, so row 0 is at y 13 and row 2 at y
        // 39. Cells 19 pixels high therefore overlap their neighbours.
        return (row + 1) * (cellHeightPx / 2 + cellHeightPx / 4);
    }

    private static void drawTopBar(int leftKey, int rightKey) {
        screenGraphics.setColor(4543257);
        screenGraphics.setClip(0, 0, 120, boardTop);
        screenGraphics.fillRect(0, 0, 120, boardTop);
        screenGraphics.setClip(0, 120, 120, 8);
        screenGraphics.fillRect(0, 120, 120, 8);
        screenGraphics.setColor(9742177);
        screenGraphics.drawLine(0, 120, 120, 120);
        drawSoftKeys(screenGraphics, leftKey, rightKey);
    }

    private static void paintBoard(Graphics g) {
        // While paused, boardDirty is forced on so the full board repaint below runs every frame.
        if (paused) {
            boardDirty = true;
        }
        if (fullRedraw) {
            fullRedraw = false;
            drawTopBar(263, 235);
            SpriteRenderer.drawText(g, 262, 60, tileHeight / 4, 5, fullClipRect);
        }
        if (boardDirty) {
            boardDirty = false;
            walkStarted = false;
            redrawBackBuffer();
            if (actingUnit < getSlotCount(0) && attackTarget == 100) {
                drawMarks(backBuffer);
            }
            drawUnits(backBuffer, true, fullClipRect);
        }
        if (walkStarted) {
            redrawBackBuffer();
            drawUnits(backBuffer, false, fullClipRect);
        }
        drawMap();
        // The path is drawn only while pathIndex is 1..3.
        if (movePath != null && pathIndex > 0 && pathIndex < 4) {
            for (int i = 0; i < movePath.length / 2; i++) {
                drawCellMark(g, movePath[i * 2], movePath[i * 2 + 1], boardLeft, boardTop, 2);
            }
        }
        if (animating || walkStarted) {
            walkStarted = false;
            int flipFlag = turnOwner == 0 ? 0 : 1;
            if (animating) {
                // face the unit towards the next step of its path
                if (pathIndex + 2 < movePath.length) {
                    if (actingUnitX > cellToPixelX(movePath[pathIndex + 2], movePath[pathIndex + 2 + 1])) {
                        flipFlag = 1;
                    } else if (actingUnitX < cellToPixelX(movePath[pathIndex + 2], movePath[pathIndex + 2 + 1])) {
                        flipFlag = 0;
                    }
                } else if (pathIndex < movePath.length) {
                    if (actingUnitX > cellToPixelX(movePath[pathIndex], movePath[pathIndex + 1])) {
                        flipFlag = 1;
                    } else if (actingUnitX < cellToPixelX(movePath[pathIndex], movePath[pathIndex + 1])) {
                        flipFlag = 0;
                    }
                }
            }
            // unitStats holds records of unitRecordSize (6) bytes; the unit's type picks which
            // record's first byte is drawn.
            drawUnit(g, unitStats[battleUnits[actingUnit * 2] * unitRecordSize], actingUnitX + cellWidthPx / 2,
                    actingUnitY + cellHeightPx + boardTop, 0, flipFlag, true, activeClipRect);
        }
        if (!attacking && !animating && turnOwner == 0) {
            drawCellMark(g, (byte) selectorCol, (byte) selectorRow, boardLeft, boardTop, 2);
            drawSelector();
        }
        if (choosingTarget && SpriteRenderer.containsShort(actionType, new short[] {8, 10, 11, 14, 17, 20, 21, 22, 23, 24})) {
            choosingTarget = false;
            effectPlaying = true;
            canCast = false;
            if (actionType < 23) {
                areaEffect = true;
            } else {
                selectorRow = 0;
                selectorCol = 0;
            }
            effectFrame = 0;
        }
        if (effectPlaying) {
            releaseImages(0);
            if (effectFrame == 0) {
                SoundEffect.playSound(6);
            }
            effectFrame++;
            if (effectFrame < 5) {
                byte seq = itemInfo[actionType * 4];
                if (!areaEffect) {
                    SpriteRenderer.drawSequence(screenGraphics, seq, cellToPixelX(selectorCol, selectorRow) + cellWidthPx / 2,
                            rowToPixelY(selectorRow) + cellHeightPx, 0, activeClipRect);
                } else {
                    short[] areaSkills = new short[] {10, 11, 17, 22};
                    // Area skills 10, 11, 17 and 22 cover indices getSlotCount(0)..cellCount, type
                    // 21 covers 0..cellCount, and the rest cover 0..getSpriteCol(0). These are the
                    // same ranges the switch below changes. Only units whose value is above 0 are
                    // drawn.
                    for (int i = SpriteRenderer.containsShort(actionType, areaSkills) ? getSlotCount(0) : 0;
                            i < (!SpriteRenderer.containsShort(actionType, areaSkills) && actionType != 21 ? getSlotCount(0) : cellCount); i++) {
                        if (battleUnits[i * 2 + 1] > 0) {
                            SpriteRenderer.drawSequence(screenGraphics, seq,
                                    cellToPixelX(unitPositions[i * 2], unitPositions[i * 2 + 1]) + cellWidthPx / 2,
                                    rowToPixelY(unitPositions[i * 2 + 1]) + cellHeightPx, 0, activeClipRect);
                        }
                    }
                }
            } else {
                effectPlaying = false;
                effectFrame = 0;
                int target = findUnitIndex(turnOwner, selectorCol, selectorRow) % 110;
                switch (actionType) {
                    case 3:
                    case 4:
                    case 5:
                        // Types 3, 4 and 5 subtract 100, 200 and 300.
                        battleUnits[target * 2 + 1] -= (actionType - 3 + 1) * 100;
                        break;
                    case 6:
                    case 7:
                        // unitFlags keeps bit 0 and holds two 3-bit fields, bits 1-3 and bits 4-6;
                        // each case rewrites one or both. Case 7 on 0x51 gives 1 | 3<<1 | 5<<4 =
                        // 0x57.
                        unitFlags[target] = (byte) (unitFlags[target] & 1 | (actionType == 6 ? 2 : 3) << 1 | (unitFlags[target] >> 4 & 7) << 4);
                        break;
                    case 8:
                        for (int i = 0; i < getSlotCount(0); i++) {
                            unitFlags[i] = (byte) (unitFlags[i] & 1 | 8 | (unitFlags[i] >> 4 & 7) << 4);
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                        if (actionType == 9) {
                            // Moves the unit to column 6, one row per index above getSlotCount(0).
                            unitPositions[target * 2] = 6;
                            unitPositions[target * 2 + 1] = (byte) (target - getSlotCount(0));
                        } else {
                            for (int i = getSlotCount(0); i < cellCount; i++) {
                                unitPositions[i * 2] = 6;
                                unitPositions[i * 2 + 1] = (byte) (i - getSlotCount(0));
                                if (actionType == 11) {
                                    battleUnits[i * 2 + 1] -= 100;
                                }
                            }
                        }
                        computeHints();
                        break;
                    case 12:
                    case 13:
                        unitFlags[target] = (byte) (unitFlags[target] & 1 | (unitFlags[target] >> 1 & 7) << 1 | (actionType == 12 ? 2 : 3) << 4);
                        nextState = 6;
                        break;
                    case 14:
                        for (int i = 0; i < getSlotCount(0); i++) {
                            unitFlags[i] = (byte) (unitFlags[i] & 1 | (unitFlags[i] >> 1 & 7) << 1 | 0x40);
                        }
                        break;
                    case 15:
                    case 16:
                        unitFlags[target] = (byte) (unitFlags[target] & 1 | (unitFlags[target] >> 1 & 7) << 1 | (actionType == 15 ? 5 : 6) << 4);
                        break;
                    case 17:
                        for (int i = getSlotCount(0); i < cellCount; i++) {
                            unitFlags[i] = (byte) (unitFlags[i] & 1 | (unitFlags[i] >> 1 & 7) << 1 | 0x70);
                        }
                        break;
                    case 18:
                    case 19:
                        unitFlags[target] = (byte) (unitFlags[target] & 1 | (actionType == 18 ? 5 : 6) << 1 | (unitFlags[target] >> 4 & 7) << 4);
                        break;
                    case 20:
                        for (int i = 0; i < getSlotCount(0); i++) {
                            unitFlags[i] = (byte) (unitFlags[i] & 1 | 0xe | (unitFlags[i] >> 4 & 7) << 4);
                        }
                        break;
                    case 21:
                    case 22:
                        for (int i = actionType == 21 ? 0 : getSlotCount(0); i < battleUnits.length / 2; i++) {
                            battleUnits[i * 2 + 1] -= 200;
                        }
                        break;
                    case 23:
                    case 24:
                        {
                            // place the new unit on the first free cell of the 7x7 board
                            search:
                            for (byte r = 0; r < 7; r++) {
                                for (byte c = 0; c < 7; c++) {
                                    if (findUnitIndex(turnOwner, r, c) == 100) {
                                        unitPositions = SpriteRenderer.replaceBytes(unitPositions, new byte[] {r, c},
                                                getSlotCount(0) * 2, 0, 2);
                                        break search;
                                    }
                                }
                            }
                            unitDrawOrder = SpriteRenderer.replaceShorts(unitDrawOrder, new short[] {(short) unitDrawOrder.length},
                                    unitDrawOrder.length, 0, 1);
                            battleUnits = SpriteRenderer.replaceShorts(battleUnits,
                                    new short[] {12, (short) ((actionType - 23 + 1) * 350)}, getSlotCount(0) * 2, 0, 2);
                            unitSummoned = true;
                            // The new unit must be placed in unitDrawOrder before sorting, or it would
                            // not appear in the order.
                            buildSortedOrder();
                            boardDirty = true;
                            break;
                        }
                    case 25:
                        unitFlags[target] = (byte) (unitFlags[target] & 1 | 4 | 0x20);
                        break;
                    case 26:
                        unitFlags[target] = (byte) (unitFlags[target] & 1 | 6 | 0x30);
                        break;
                    default:
                        break;
                }
                if (battleUnits[actingUnit * 2 + 1] < 0) {
                    // defeatedUnit holds the defeated active unit only while nextBattleTurn
                    // runs.
                    defeatedUnit = actingUnit;
                    nextBattleTurn();
                    defeatedUnit = -1;
                } else {
                    computeHints();
                }
                boardDirty = true;
                actionType = -1;
            }
        }
        if (attacking) {
            if (effectFrame < 11) {
                if (attackTarget != 100) {
                    int startScreenX = cellToPixelX(unitPositions[actingUnit * 2], unitPositions[actingUnit * 2 + 1]) + cellWidthPx;
                    int startScreenY = rowToPixelY(unitPositions[actingUnit * 2 + 1]) + cellHeightPx / 2;
                    int endScreenX = cellToPixelX(unitPositions[attackTarget * 2], unitPositions[attackTarget * 2 + 1]) + cellWidthPx / 2;
                    int endScreenY = rowToPixelY(unitPositions[attackTarget * 2 + 1]) + cellHeightPx / 2;
                    // The step is divided by 10 before multiplying, so the remainder is lost: a
                    // 45-pixel gap advances 4 per step and ends at 40. Steps run from 0 to 10,
                    // eleven frames in all.
                    int shotX = startScreenX + (endScreenX - startScreenX) / 10 * effectFrame;
                    int shotY = startScreenY + (endScreenY - startScreenY) / 10 * effectFrame - tileHeight / 2;
                    if (battleUnits[actingUnit * 2] != 8) {
                        g.setColor(-1);
                        // The clip shows only a tile-sized piece of the full line around the
                        // current position, so the line appears to travel.
                        g.setClip(shotX, shotY, tileWidth, tileHeight);
                        g.drawLine(startScreenX, startScreenY, endScreenX, endScreenY);
                    } else {
                        SpriteRenderer.drawSequence(g, 34, shotX, shotY, 5, activeClipRect);
                    }
                    if (effectFrame == 0) {
                        SoundEffect.playSound(4);
                    }
                    effectFrame++;
                }
            } else {
                effectFrame = 0;
                attacking = false;
                computeBestPath();
                // A path of at most one (col,row) pair passes 2, a longer path passes 1.
                attackUnit(actingUnit, attackTarget, movePath != null && movePath.length <= 2 ? 2 : 1);
                movePath = null;
                nextBattleTurn();
            }
        }
        if (!paused && hitMarkUnit != -1) {
            SpriteRenderer.drawSequence(g, 33,
                    cellToPixelX(unitPositions[hitMarkUnit * 2], unitPositions[hitMarkUnit * 2 + 1]) + cellWidthPx / 2,
                    rowToPixelY(unitPositions[hitMarkUnit * 2 + 1]) - 6 + cellHeightPx, 0, activeClipRect);
            hitMarkTimer++;
            // The hint marker stays for six frames and is then cleared.
            if (hitMarkTimer > 5) {
                hitMarkTimer = 0;
                hitMarkUnit = -1;
            }
            resetFrameClock();
        }
    }

    private static int randomInt(int max) {
        if (max <= 0) {
            return 0;
        }
        try {
            Thread.sleep(1L);
        } catch (InterruptedException e) {
        }
        // Result lies in 0..n inclusive, not 0..n-1; randomInt(2) gives 0, 1 or 2. The sign bit is
        // masked so the modulo never goes negative. The 1 ms sleep makes back-to-back calls seed
        // from different clock values, since each call builds a new Random from the current time.
        return (new Random(System.currentTimeMillis()).nextInt() & 0x7fffffff) % (max + 1);
    }


    private static void updateChoiceDialog() {
      if (choicePhase != 0) {
         if (pendingKey == UP || pendingKey == DOWN) {
            choiceDirty = true;
         }

         // Keys 2 and 5 step through pages, stopping at the first and last. Each step reloads the
         // page text at width 96.
         if (pendingKey == LEFT && choiceIndex > 0) {
            --choiceIndex;
            detailLines = SpriteRenderer.wrapText(choiceTexts[choiceIndex], 96);
            choiceDirty = true;
         }

         if (pendingKey == RIGHT && choiceIndex < choiceTexts.length - 1) {
            ++choiceIndex;
            detailLines = SpriteRenderer.wrapText(choiceTexts[choiceIndex], 96);
            choiceDirty = true;
         }
      }

      if (fullRedraw) {
         drawMenuFrame(screenGraphics, 266, 0, 0);
         int[] listRect;
         // One line of the rectangle is kept back. If every entry fits, the detail pane opens
         // right away (choicePhase 1) without waiting for a key.
         int visibleLines = ((listRect = layoutRect(textRegions, 2))[3] - listRect[1]) / SpriteRenderer.getLineHeight() - 1;
         if (textLines == null || textLines.length - 1 <= visibleLines) {
            choicePhase = 1;
         }
      }

      // The return value of drawScrollList is dropped here. Only the choice pane below keeps its
      // scroll position.
      if (questionDirty || fullRedraw) {
         screenGraphics.setClip(0, getRegionY0(textRegions, 2) * tileHeight, 120, getRegionHeight(textRegions, 2) * tileHeight);
         screenGraphics.drawImage(backBufferImage, 0, 0, 0);
         drawScrollList(screenGraphics, SpriteRenderer.textData, textLines, questionScroll, layoutRect(textRegions, 2), 0, false);
         questionDirty = false;
         if (choicePhase == 1) {
            choiceDirty = true;
         }
      }

      if (choiceDirty || fullRedraw) {
         byte regionTop = getRegionY0(textRegions, 3);
         byte regionHeight = getRegionHeight(textRegions, 3);
         if (choicePhase != 0 && detailLines != null) {
            choiceDirty = false;
            screenGraphics.setClip(0, (regionTop - 1) * tileHeight, 120, regionHeight * tileHeight);
            screenGraphics.drawImage(backBufferImage, 0, 0, 0);
            choiceScroll = drawScrollList(screenGraphics, SpriteRenderer.textData, detailLines, choiceScroll, layoutRect(textRegions, 3), 5, true);
            // Keys are consumed only after the pane has been redrawn with them.
            pendingKey = 0;
            // one tab per page when the entry has several pages
            if (choiceTexts.length > 1) {
               int tabY = regionTop * 8 - 8 + 1;
               int tabWidth = 108 / choiceTexts.length;

               for(int tab = 0; tab < choiceTexts.length; ++tab) {
                  screenGraphics.setClip(10 + SpriteRenderer.getFrameWidth(29) + tab * tabWidth, tabY, tabWidth - SpriteRenderer.getFrameWidth(31) - SpriteRenderer.getFrameWidth(29), 10);
                  if (tab == choiceIndex) {
                     screenGraphics.setColor(473856);
                     screenGraphics.fillRect(10 + SpriteRenderer.getFrameWidth(29) + tab * tabWidth, tabY + 1, tabWidth - 2 * SpriteRenderer.getFrameWidth(31), SpriteRenderer.getFrameHeight(29) - 1);
                     screenGraphics.setClip(10 + SpriteRenderer.getFrameWidth(29) + tab * tabWidth, tabY + 1, tabWidth - SpriteRenderer.getFrameWidth(31) - SpriteRenderer.getFrameWidth(29), 1);
                     screenGraphics.setColor(7632133);
                     screenGraphics.drawLine(0, tabY + 1, 120, tabY + 1);
                     SpriteRenderer.drawFrame(screenGraphics, 29, 10 + tab * tabWidth, tabY, 0, activeClipRect);
                     SpriteRenderer.drawFrame(screenGraphics, 31, 10 + tab * tabWidth + tabWidth - SpriteRenderer.getFrameWidth(31), tabY, 0, activeClipRect);
                     SpriteRenderer.drawTextBytes(screenGraphics, new byte[]{(byte)(10 + tab)}, 0, 1, 10 + tab * tabWidth + tabWidth / 2, tabY + 3, 0, activeClipRect);
                  } else {
                     screenGraphics.setColor(0);
                     screenGraphics.fillRect(10 + SpriteRenderer.getFrameWidth(28) + tab * tabWidth, tabY, tabWidth - 2 * SpriteRenderer.getFrameWidth(30), SpriteRenderer.getFrameHeight(28));
                     screenGraphics.setClip(10 + SpriteRenderer.getFrameWidth(29) + tab * tabWidth, tabY, tabWidth - SpriteRenderer.getFrameWidth(30) - SpriteRenderer.getFrameWidth(28), 1);
                     screenGraphics.setColor(7632133);
                     screenGraphics.drawLine(0, tabY, 120, tabY);
                     SpriteRenderer.drawFrame(screenGraphics, 28, 10 + tab * tabWidth, tabY, 0, activeClipRect);
                     SpriteRenderer.drawFrame(screenGraphics, 30, 10 + tab * tabWidth + tabWidth - SpriteRenderer.getFrameWidth(30), tabY, 0, activeClipRect);
                     SpriteRenderer.drawTextBytes(screenGraphics, new byte[]{(byte)(10 + tab)}, 0, 1, 10 + tab * tabWidth + tabWidth / 2, tabY + 1, 0, activeClipRect);
                  }
               }
            }
         } else {
            drawLayoutEntry(screenGraphics, 287, textRegions, 3, 0);
         }

         // With 8-pixel tiles this puts the selector at column 13.
         selectorCol = 120 / tileWidth - 2;
         selectorRow = regionTop + 4;
         drawSelector();
         fullRedraw = false;
      }

   }

   private static void drawItemList(Graphics graphics, int titleId, byte[] entries, byte[] entryTable, byte tableStride) {
      if (fullRedraw) {
         drawMenuFrame(backBuffer, titleId, 235, screenState == 24 ? 288 : 237);
         // Each region in iconRegions takes 4 bytes, so this is the number of visible cells. States 2
         // and 24 lay them out 4 per row; other states use a single column.
         gridCells = iconRegions.length / 4;
         gridColumns = screenState != 2 && screenState != 24 ? 1 : 4;
         drawMap();
      }

      // Reset before the empty check, so an empty list leaves nothing selected.
      selectedEntry = -1;
      if (entries.length <= 0) {
         return;
      }

      int entryCount = entries.length / 2;
      int pageRows = gridCells / gridColumns;
      // Rows are rounded up: 10 entries in 4 columns make 3 rows.
      int totalRows = entryCount / gridColumns + (entryCount % gridColumns > 0 ? 1 : 0);
      // Clamps the cursor after a layout change, for example when the column count drops from 4 to
      // 1.
      if (gridCol >= gridColumns) {
         gridCol = (byte)(gridColumns - 1);
      }

      if (gridRow >= pageRows) {
         gridRow = (byte)(pageRows - 1);
      }

      if (pendingKey == LEFT && gridCol > 0) {
         --gridCol;
      }

      if (pendingKey == RIGHT && gridCol < gridColumns - 1) {
         ++gridCol;
      }

      if (pendingKey == UP) {
         if (gridRow > 0) {
            --gridRow;
         } else if (listScroll - 1 >= 0) {
            --listScroll;
         }
      }

      if (pendingKey == DOWN) {
         if (gridRow < pageRows - 1) {
            ++gridRow;
         } else if ((listScroll + 1) * gridColumns + gridCells < entryCount + gridColumns) {
            ++listScroll;
         }
      }

      if (pendingKey != 0 || fullRedraw) {
         pendingKey = 0;
         drawMap();
         // The scroll bar appears only when entries outnumber the cells. The thumb advances in
         // whole steps of barSpan*tileHeight/totalRows per scrolled row.
         if (gridCells < entryCount) {
            int barSpan = scrollBarMarks[3] - scrollBarMarks[1] - 1;
            drawScrollBar(graphics, (scrollBarMarks[1] + 1) * tileHeight + listScroll * (barSpan * tileHeight / totalRows), barSpan * tileHeight * pageRows / totalRows + 1, scrollBarMarks[0] * tileWidth);
         }

         // The last index drawn is the smaller of the list end and the last visible cell. The
         // third argument is the cell position on screen.
         for(int entry = gridColumns * listScroll; entry <= (gridCells + gridColumns * listScroll > entryCount - 1 ? entryCount - 1 : gridCells + gridColumns * listScroll - 1); ++entry) {
            drawIcon(graphics, entryTable[entries[entry * 2] * tableStride], entries[entry * 2 + 1], entry - gridColumns * listScroll);
         }

         selectorCol = getRegionX0(iconRegions, gridColumns * gridRow + gridCol);
         selectorRow = getRegionY1(iconRegions, gridColumns * gridRow + gridCol);
         drawSelector();
         fullRedraw = false;
         byte selected;
         // The cursor can rest on an empty cell of the last page, so the selected index is checked
         // against the entry count before anything is read.
         if ((selected = (byte)(gridColumns * (gridRow + listScroll) + gridCol)) < entries.length / 2) {
            selectedEntry = (short)(selected * 2 + getSlotOffset(screenState == 17 ? 0 : (screenState == 2 ? 1 : 2)));
            if (screenState == 17) {
               buildUnitInfo(entries[selected << 1], entries[(selected << 1) + 1], computeAttack(), computeDefense(), 0);
               drawScrollList(screenGraphics, SpriteRenderer.textData, textLines, textScroll, layoutRect(textRegions, 2), 0, false);
               drawScrollList(screenGraphics, composedText, detailLines, textScroll, layoutRect(textRegions, 2), 2, false);
            } else {
               byte entryType = entries[selected << 1];
               detailCount = entries[(selected << 1) + 1];
               detailIcon = itemInfo[entryType * 4];
               detailName = toUnsigned(entryTable[entryType * tableStride + 1]);
               detailText = toUnsigned(entryTable[entryType * tableStride + 2]);
               // The description is the text entry from table byte 2. It is followed by the byte 3
               // entry when that byte is not -1; otherwise types 0-5 get a generated three-byte
               // suffix instead.
               composedText = SpriteRenderer.copyRange(SpriteRenderer.textData, SpriteRenderer.textOffsets[detailText], 1, SpriteRenderer.textOffsets[detailText + 1] - SpriteRenderer.textOffsets[detailText]);
               if (entryTable[entryType * tableStride + 3] != -1) {
                  short extraText = toUnsigned(entryTable[entryType * tableStride + 3]);
                  composedText = SpriteRenderer.replaceBytes(composedText, SpriteRenderer.copyRange(SpriteRenderer.textData, SpriteRenderer.textOffsets[extraText], 1, SpriteRenderer.textOffsets[extraText + 1] - SpriteRenderer.textOffsets[extraText]), composedText.length, 0, 1);
               } else if (entryType <= 5) {
                  composedText = SpriteRenderer.replaceBytes(composedText, new byte[]{(byte)(entryType + 1 - 3), 0, 0}, composedText.length, 0, 1);
               }

               if (screenState == 24) {
                  composedText = SpriteRenderer.replaceBytes(composedText, SpriteRenderer.copyRange(SpriteRenderer.textData, SpriteRenderer.textOffsets[271], 1, SpriteRenderer.textOffsets[272] - SpriteRenderer.textOffsets[271]), composedText.length, 0, 1);
                  composedText = SpriteRenderer.replaceBytes(composedText, toDigits(((entryType < 21 ? entryType % 3 : ((entryType & 1) == 0 ? 4 : 2)) + 1) * 10), composedText.length, 0, 1);
               }

               // States 17 and 18 show the text themselves; the other states only prepare it for
               // later screens.
               detailLines = SpriteRenderer.splitLines(composedText, 0, 80);
               if (screenState == 18) {
                  drawScrollList(screenGraphics, composedText, detailLines, textScroll, layoutRect(textRegions, 2), 0, false);
               }
            }

            SpriteRenderer.drawText(graphics, detailName, 60, 17, 1, activeClipRect);
         }
      }

   }

   private static void buildUnitInfo(short type, short count, int attackBonus, int defenseBonus, int speedBonus) {
      detailCount = count;
      detailName = unitStats[type * unitRecordSize + 1];
      detailIcon = unitStats[type * unitRecordSize];
      detailText = 305;
      // Packed fields: byte 3 bits 1-3 and bits 4 and up (sign-extended), byte 4 shifted right by
      // one. The last two entries are -1/-2 flags that select text 245 or 246 instead of digits.
      byte[] fields = new byte[]{unitStats[type * unitRecordSize + 2], (byte)(unitStats[type * unitRecordSize + 3] >> 1 & 7), (byte)(unitStats[type * unitRecordSize + 3] >> 4), (byte)(unitStats[type * unitRecordSize + 4] >> 1), (byte)(isRanged(type) ? -1 : -2), (byte)(isFlying(type) ? -1 : -2)};
      int length = 0;
      // The text is assembled in a fixed 500-byte buffer and trimmed at the end. All parts plus
      // their separators must fit in it.
      composedText = new byte[500];

      for(int part = 0; part < fields.length; ++part) {
         byte[] text;
         if (fields[part] >= 0) {
            // Bonuses change only fields 1-3, and only for type 12 or below. Field 0 and the flags
            // always show their raw value.
            text = formatStat(fields[part], fields[part] + (type > 12 ? 0 : (part == 1 ? attackBonus : (part == 2 ? defenseBonus : (part == 3 ? speedBonus : 0)))));
         } else {
            int textId = fields[part] == -1 ? 245 : 246;
            text = SpriteRenderer.copyRange(SpriteRenderer.textData, SpriteRenderer.textOffsets[textId], 1, SpriteRenderer.textOffsets[textId + 1] - SpriteRenderer.textOffsets[textId]);
         }

         System.arraycopy(text, 0, composedText, length, text.length);
         length += text.length;
         // -2 separates fields and -1 ends the block.
         composedText[length] = (byte)(part < fields.length - 1 ? -2 : -1);
         ++length;
         // extra separator after the first and the fourth field
         if (part == 0 || part == 3) {
            composedText[length] = -2;
            ++length;
         }
      }

      composedText = SpriteRenderer.copyBytes(composedText, length);
      detailLines = SpriteRenderer.splitLines(composedText, 0, 72);
   }

   private static int statBonus(int unit, int kind) {
      int bonus;
      if (kind == 2) {
         int high;
         // The arithmetic shift keeps the sign of the flag byte. High values 0-4 are used as is; 5
         // gives -2 and 6 gives -3.
         bonus = (high = unitFlags[unit] >> 4) < 5 ? high : 3 - high;
      } else {
         int middle = unitFlags[unit] >> 1 & 7;
         if (kind == 0) {
            bonus = middle < 5 ? middle : 0;
         } else {
            // Kind 0 keeps bit values 0-4; kind 1 maps 5-7 to 2-4. Any other value gives 0, so
            // each unit yields at most one nonzero bonus of the two kinds.
            bonus = middle >= 5 ? middle - 3 : 0;
         }
      }

      return bonus;
   }

   private static byte[] formatStat(int baseStat, int effectiveStat) {
      byte[] digits = toDigits(baseStat);
      if (effectiveStat != baseStat) {
         digits = SpriteRenderer.replaceBytes(digits, new byte[]{117}, digits.length, 0, 1);
         // A changed value is appended between bytes 117 and 118. It is clamped to at least 1
         // unless the base is 0, so a penalty never shows 0 or a negative next to a nonzero base.
         byte[] currentDigits = toDigits(effectiveStat < 1 ? (baseStat == 0 ? 0 : 1) : effectiveStat);
         digits = SpriteRenderer.replaceBytes(digits, currentDigits, digits.length, 0, currentDigits.length);
         digits = SpriteRenderer.replaceBytes(digits, new byte[]{118}, digits.length, 0, 1);
      }

      return digits;
   }

   private static void handleLeftSoftKey() {
      switch(screenState) {
      case 0:
         if (!animating && !panningView && !paused) {
            nextState = 15;
            if (movePath != null) {
               destCol = movePath[movePath.length - 2];
               destRow = movePath[movePath.length - 1];
               movePath = null;
            }
         }
         break;
      case 1:
         switch(menuChoice + menuScroll) {
         case 0:
            loadHeaderOnly = true;
            pendingLoad = 1;
            break;
         case 1:
            loadHeaderOnly = false;
            pendingLoad = 1;
            break;
         case 2:
            animating = false;
            menuScroll = 0;
            loadUnitData();
            loadItemTables();
            movesUsed = 0;
            firstRun = true;
            // levelIndex takes mapUnitData[1] shifted right by 10, so it is read after the two
            // tables are loaded.
            levelIndex = (byte)(mapUnitData[1] >> 10);
            eventFlags = new byte[8];
            visitedLevels = new byte[21];
            scriptSequenceStart = 0;
            scriptSequenceLength = 0;
            scriptSequenceStep = 0;
            dayCount = 0;
            itemExpiryDays = 0;
            unitRetireDays = 0;
            spawnWave = -1;
            lastItem = -1;
            score = 0;
            coins = 0;
            level = 1;
            // A new game resets every stat and starts level-up prices at 300.
            levelUpScore = 300;
            baseHealing = 0;
            baseAttack = 0;
            baseDefense = 0;
            critMultiplier = 0;
            listLevelUnits();
            turnOwner = 0;
            nextState = 12;
            break;
         case 3:
            pendingOptions = 1;
            break;
         case 4:
            nextState = 9;
            break;
         case 5:
            nextState = 8;
            break;
         case 6:
            messageId = 205;
            messageFromBytes = false;
            callerState = 1;
            nextState = 22;
            SoundEffect.playSound(2);
            break;
         default:
            break;
         }
         break;
      case 2:
      case 17:
      case 18:
      case 24:
         callerState = screenState;
         nextState = 19;
         break;
      case 6:
         // Leaving this screen is refused while any action, dialog, hint, animation or pending
         // candidate is in progress.
         if (!canCast || choosingTarget || effectPlaying || hitMarkUnit != -1 || attacking || animating || attackTarget != 100 || turnOwner != 0) {
            return;
         }

         nextState = 24;
         returnState = 6;
         break;
      case 10:
         pendingKey = 105;
         break;
      case 12:
         fullRedraw = true;
         int key = keyCol + keyRow * 7;
         if (heroName == null) {
            heroName = new byte[0];
         }

         // the last key of the grid deletes a character
         if (key == 7 * (SpriteRenderer.textOffsets[309] - SpriteRenderer.textOffsets[308] > 28 ? 5 : 4) - 1) {
            heroName = SpriteRenderer.copyBytes(heroName, heroName.length - 1);
            break;
         }

         // The name is capped at 6 characters; extra key presses are ignored.
         if (heroName.length < 6) {
            heroName = SpriteRenderer.copyBytes(heroName, heroName.length + 1);
            heroName[heroName.length - 1] = SpriteRenderer.textData[SpriteRenderer.textOffsets[308] + key];
         }
         break;
      case 13:
         nextState = 6;
         break;
      case 15:
      case 20:
         nextState = 0;
         break;
      case 19:
         nextState = callerState;
         break;
      case 23:
         // timerStart acts as a once-only guard: a second press does nothing until it is zero
         // again. When the chosen stat is already capped, the guard is cleared and no level is
         // gained.
         if (timerStart == 0L) {
            timerStart = System.currentTimeMillis();
            if (menuChoice == 0 && baseHealing < 4) {
               ++baseHealing;
            } else if (menuChoice == 1 && baseAttack < 5) {
               ++baseAttack;
            } else if (menuChoice == 2 && baseDefense < 5) {
               ++baseDefense;
            } else {
               if (menuChoice != 3 || critMultiplier >= 5) {
                  timerStart = 0L;
                  showMessage(208, (short)23, 2);
                  break;
               }

               ++critMultiplier;
            }

            ++level;
            // Each level raises the next price by half, with integer division: 300, 450, 675,
            // 1012.
            levelUpScore = 3 * levelUpScore / 2;
         }
         break;
      default:
         break;
      }

   }

   private static void handleRightSoftKey() {
      switch(screenState) {
      case 0:
         if (!animating && !panningView && !paused && endDayStep == 0) {
            nextState = 20;
         }
         break;
      case 2:
      case 4:
      case 15:
      case 17:
      case 20:
      case 21:
         composedText = null;
         detailLines = null;
         nextState = 0;
         break;
      case 6:
         if (attackTarget != 100 || choosingTarget || effectPlaying || attacking || animating) {
            return;
         }

         // The turn ends only when actingUnit is below the limit from getSlotCount(0).
         if (actingUnit < getSlotCount(0) && !choosingTarget) {
            computeHints();
            selectedEntry = findUnitIndex(-1, selectorCol, selectorRow);
            nextState = 13;
         }
         break;
      case 8:
      case 9:
         nextState = 1;
         break;
      case 10:
         pendingSave = 1;
         break;
      case 12:
         pendingSave = 1;
         nextState = 0;
         break;
      case 13:
         nextState = 6;
         break;
      case 16:
         composedText = null;
         detailLines = null;
         nextState = callerState;
         break;
      case 18:
         nextState = returnState;
         break;
      case 19:
         nextState = callerState;
         break;
      case 24: {
         byte selected;
         // The cursor may be on an empty cell, in which case there is no card to buy.
         if ((selected = (byte)(gridColumns * (gridRow + listScroll) + gridCol)) >= listEntries.length / 2) {
            return;
         }

         actionType = listEntries[selected * 2];
         // Price is (type % 3 + 1) * 10 for types below 21; from 21 on, even types cost 50 and odd
         // types cost 30. For example, type 7 costs 20. drawItemList shows the same formula and must
         // stay in sync with it.
         int cost = ((actionType < 21 ? actionType % 3 : ((actionType & 1) == 0 ? 4 : 2)) + 1) * 10;
         if (coins < cost) {
            showMessage(212, (short)24, 2);
         } else if (actionType != 23 && actionType != 24 || !unitSummoned) {
            coins -= cost;
            choosingTarget = true;
            areaEffect = false;
            effectFrame = 0;
            nextState = returnState;
         }
         break;
      }
      default:
         break;
      }

   }

    /**
     * Acts on the select key for the current screenState. Most branches only queue nextState and
     * leave the switch to the frame loop.
     */
    private static void handleSelect(boolean alternate) {
        switch (screenState) {
            case 0:
                if (!panningView && !animating) {
                    // The last two bytes of movePath are the destination in map tiles. The cursor is
                    // screen-relative, so the camera offset in tiles is taken off. Picking the
                    // same destination a second time starts the move.
                    if (movePath != null && selectorCol == movePath[movePath.length - 2] - offsetX / tileWidth
                            && selectorRow == movePath[movePath.length - 1] - offsetY / tileHeight) {
                        animating = true;
                        panningView = true;
                    }
                    if (!animating) {
                        gridDirty = true;
                        // The path runs from the active player's home to the cursor converted to
                        // map tiles. A found path only marks the map for redraw; moving waits for
                        // a second select.
                        movePath = findPath(terrainGrid, boardCells, getUnitX(turnOwner), getUnitY(turnOwner),
                                (byte) (selectorCol + offsetX / tileWidth), (byte) (selectorRow + offsetY / tileHeight));
                        if (movePath != null) {
                            redrawMap = true;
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
                handleLeftSoftKey();
                return;
            case 2:
            case 17:
            case 18:
            case 24: {
                byte index;
                // listEntries holds pairs, so it has length / 2 entries. Grid cells past the last
                // entry are ignored.
                if ((index = (byte) (gridColumns * (gridRow + listScroll) + gridCol)) >= listEntries.length / 2) {
                    return;
                }
                // merge two stacks of the same type
                if (screenState == 17 && !alternate && actionType != -1) {
                    if (actionType != index && armyData[index * 2] == armyData[actionType * 2]) {
                        // Stack cap grows by 25 per stack level and is held at 125 from level 5
                        // on, so it always fits in a byte. Level 0 gives 25, level 3 gives 100.
                        byte stackLimit = (byte) (computeHealing() > 4 ? 125 : 25 * (computeHealing() + 1));
                        // The sum is compared as an int, so two full stacks cannot wrap here. If
                        // it is over the cap, the selected slot is filled to the cap and the rest
                        // stays in the target. With cap 25, 20 + 15 leaves 25 and 10.
                        if (armyData[actionType * 2 + 1] + armyData[index * 2 + 1] > stackLimit) {
                            armyData[index * 2 + 1] = (byte) (armyData[actionType * 2 + 1] + armyData[index * 2 + 1] - stackLimit);
                            armyData[actionType * 2 + 1] = stackLimit;
                        } else {
                            // Everything fits, so the target entry is removed. The list shrinks,
                            // so the scroll is reset to keep the grid index in range.
                            armyData[actionType * 2 + 1] += armyData[index * 2 + 1];
                            removeEntryAt(0, index * 2, 2);
                            listScroll = 0;
                        }
                        actionType = -1;
                        fullRedraw = true;
                        nextState = 17;
                    }
                    return;
                }
                callerState = screenState;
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
                    // findUnitIndex returns 100 for an empty cell. Ids above 100 are accepted only when
                    // actionType % 6 is 0 to 2, and ids below 100 only when it is 3 to 5. The
                    // battleUnits index used is target % 110.
                    if ((target = findUnitIndex(turnOwner, selectorCol, selectorRow)) != 100 && battleUnits[target % 110 * 2] < 13
                            && (target > 100 && actionType % 6 < 3 || target < 100 && actionType % 6 >= 3)) {
                        choosingTarget = false;
                        canCast = false;
                        effectPlaying = true;
                    }
                    return;
                }
                short unitType = battleUnits[actingUnit * 2];
                if (!animating && !attacking && canMove && unitType != 2) {
                    short target = findUnitIndex(turnOwner, selectorCol, selectorRow);
                    // A cell with no move value and no unit id below 100 does nothing.
                    if (boardCells[selectorCol][selectorRow] <= 0 && target >= 100) {
                        break;
                    }
                    boardCells = buildUnitMask();
                    movePath = findPath(null, boardCells, unitPositions[actingUnit * 2],
                            unitPositions[actingUnit * 2 + 1], (byte) selectorCol, (byte) selectorRow);
                    int range;
                    // Movement range is half of byte 4 of the unit type record plus the unit's
                    // bonus, never less than 1. Byte 4 = 7 with bonus -3 gives 3 - 3 = 0, which is
                    // raised to 1.
                    int moveRange = (range = (unitStats[unitType * unitRecordSize + 4] >> 1) + statBonus(actingUnit, 2)) < 1
                            ? 1 : range;
                    // movePath holds x,y byte pairs, so length / 2 is the number of points compared
                    // against the range.
                    if (movePath != null && movePath.length / 2 <= moveRange) {
                        animating = true;
                        walkStarted = true;
                        boardDirty = false;
                        canMove = false;
                        return;
                    }
                    if (isRanged(unitType)) {
                        computeBestPath();
                        if (movePath == null || movePath.length >= 2) {
                            movePath = null;
                            if (target < 100) {
                                attackTarget = target;
                                attacking = true;
                                canMove = false;
                            }
                        }
                    }
                    movePath = null;
                    return;
                }
                break;
            }
            case 7:
            case 11:
                // The pending state is restored only once fullRedraw has been cleared.
                if (!fullRedraw) {
                    nextState = callerState;
                }
                inputBlocked = false;
                return;
            case 13:
                if (menuChoice == 0) {
                    if (selectedEntry != 100 && battleUnits[selectedEntry * 2] < 13) {
                        byte stackSize = unitStats[battleUnits[selectedEntry * 2] * unitRecordSize + 2];
                        // Battle size is whole stacks rounded up: 25 men with stack size 10 give
                        // 3.
                        buildUnitInfo(battleUnits[selectedEntry * 2],
                                (short) ((battleUnits[selectedEntry * 2 + 1] + stackSize - 1) / stackSize),
                                typeAttackBonus[battleUnits[selectedEntry * 2]] + statBonus(selectedEntry, 0),
                                typeDefenseBonus[battleUnits[selectedEntry * 2]] + statBonus(selectedEntry, 1),
                                statBonus(selectedEntry, 2));
                        callerState = 6;
                        nextState = 16;
                        return;
                    }
                    break;
                }
                if (menuChoice == 1) {
                    // The turn can be ended only after encounterUnit passes enemyStart. Before that a message
                    // is shown instead.
                    if (encounterUnit > enemyStart) {
                        rebuildArmy(2);
                        turnOwner = turnBeforeBattle;
                        if (turnOwner != 0) {
                            nextMapTurn();
                        }
                        actionType = -1;
                        nextState = 0;
                        return;
                    }
                    showMessage(196, (short) 6, 2);
                    return;
                }
                if (menuChoice == 2) {
                    nextState = 6;
                    nextBattleTurn();
                    savedBattleCol = unitPositions[actingUnit * 2];
                    savedBattleRow = unitPositions[actingUnit * 2 + 1];
                    return;
                }
                break;
            case 14: {
                int[] bounds;
                // Lines per page is the text box height over the line height, less one. A height
                // of 60 with lines of 12 gives 4.
                int linesPerPage = ((bounds = layoutRect(textRegions, 2))[3] - bounds[1]) / SpriteRenderer.getLineHeight() - 1;
                if (choicePhase == 0) {
                    // Goes to the second page once the next scroll would reach the last page of
                    // text.
                    if (questionScroll + linesPerPage >= textLines.length - linesPerPage - 1) {
                        choicePhase++;
                    }
                    questionScroll += linesPerPage;
                    questionDirty = true;
                    return;
                }
                pendingScript = choiceScripts[choiceIndex];
                return;
            }
            case 15:
                if (menuChoice == 0) {
                    nextState = 4;
                } else if (menuChoice == 1) {
                    nextState = 2;
                } else if (menuChoice == 2) {
                    nextState = 18;
                    returnState = 0;
                } else if (menuChoice == 3) {
                    actionType = -1;
                    nextState = 17;
                } else if (menuChoice == 4) {
                    nextState = 21;
                } else if (menuChoice == 5) {
                    overviewMode = true;
                    overviewPage = 0;
                    redrawMap = true;
                    releaseImages(0);
                    releaseImages(1);
                    nextState = 0;
                } else if (menuChoice == 6) {
                    endDayStep = 1;
                    nextState = 0;
                }
                listScroll = 0;
                return;
            case 19:
                if (menuChoice == 0) {
                    if (selectedEntry == -1) {
                        return;
                    }
                    if (callerState == 17) {
                        for (int i = 0; i < getSlotCount(0); i++) {
                            // selectedEntry is a byte offset into armyData, so / 2 gives the slot
                            // index. Merge mode starts only if another slot holds the same type.
                            if (armyData[i * 2] == armyData[selectedEntry] && i != selectedEntry / 2) {
                                actionType = (byte) (selectedEntry / 2);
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
                    if (callerState == 17) {
                        // split a stack in two
                        if (armyData[selectedEntry + 1] <= 1) {
                            return;
                        }
                        if (getSlotCount(0) < 6) {
                            armyData = SpriteRenderer.replaceBytes(armyData, SpriteRenderer.copyRange(armyData, selectedEntry, 1, 2),
                                    armySlotInfo[0] + armySlotInfo[1] * 2, 0, 2);
                            resizeSlot(0, 1, 2);
                            // The new last slot gets the half rounded up and the original keeps
                            // the half rounded down. 7 splits into 4 and 3.
                            armyData[(getSlotCount(0) - 1) * 2 + 1] = (byte) (armyData[selectedEntry + 1] / 2
                                    + (armyData[selectedEntry + 1] % 2 == 1 ? 1 : 0));
                            armyData[selectedEntry + 1] = (byte) (armyData[selectedEntry + 1] / 2);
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
                    if (armyData[selectedEntry] == 36) {
                        if (coins < computeMaxCoins()) {
                            coins += 50;
                            if (--armyData[selectedEntry + 1] < 1) {
                                removeEntry(armyData[selectedEntry], 1);
                            }
                            nextState = callerState;
                            // Healing is capped: 100 + 50 against a maximum of 120 ends at 120.
                            if (coins > computeMaxCoins()) {
                                coins = computeMaxCoins();
                                return;
                            }
                        }
                        break;
                    }
                    nextState = 16;
                    return;
                }
                if (menuChoice == 2) {
                    if (callerState == 24) {
                        nextState = returnState;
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
                releaseImages(0);
                if (menuChoice == 0) {
                    pendingSave = 1;
                    nextState = 0;
                }
                if (menuChoice == 1) {
                    pendingLoad = 1;
                    nextState = 0;
                }
                if (menuChoice == 2) {
                    // Keeps the low 10 bits of mapUnitData[1] and stores levelIndex from bit 10
                    // up. With 0x1234 and period 12 the result is 0x3234. Periods above 31 reach
                    // the sign bit of the short.
                    mapUnitData[1] = (short) (mapUnitData[1] & 0x3ff | levelIndex << 10);
                    nextState = 1;
                    return;
                }
                break;
            case 22:
                if (menuChoice == 0) {
                    // callerState is the list screen the entry came from, and it picks which section loses
                    // the entry. From screen 1 the application is closed instead.
                    if (callerState == 2) {
                        removeEntryAt(1, selectedEntry, 2);
                    } else if (callerState == 18) {
                        removeEntryAt(2, selectedEntry, 2);
                    } else if (callerState == 17) {
                        listScroll = 0;
                        removeEntryAt(0, selectedEntry, 2);
                    } else if (callerState == 1) {
                        GameMidlet.instance.destroyApp(true);
                    }
                }
                nextState = callerState;
                break;
            default:
                break;
        }
    }

    // Rebuilds the first section of armyData from the surviving units; returns the entries taken out
    private static byte[] rebuildArmy(int divisor) {
        unitSummoned = false;
        byte[] rebuilt = new byte[20];
        byte[] leftover = new byte[0];
        int kept = 0;
        int removed = 0;
        for (int i = 0; i < getSlotCount(0); i++) {
            if (battleUnits[i * 2 + 1] > 0) {
                // Writing at i - removed compacts survivors to the front. rebuilt holds 20 bytes,
                // so at most 10 survivors.
                rebuilt[(i - removed) * 2] = (byte) battleUnits[i * 2];
                byte stackSize = unitStats[battleUnits[i * 2] * unitRecordSize + 2];
                int stacks = (battleUnits[i * 2 + 1] + stackSize - 1) / stackSize;
                // A unit's count becomes whole stacks, rounded up. More than one stack is divided
                // by divisor, while a single stack is kept whole. With 25 men, stack size 10 and
                // divisor 2, this gives 3 stacks and then 1.
                rebuilt[(i - removed) * 2 + 1] = (byte) (stacks > 1 ? stacks / divisor : stacks);
                // Any drop from the slot's previous count goes to leftover as a (type, amount)
                // pair.
                if (armyData[i * 2 + 1] > rebuilt[(i - removed) * 2 + 1]) {
                    leftover = SpriteRenderer.replaceBytes(leftover,
                            new byte[]{armyData[i * 2], (byte) (armyData[i * 2 + 1] - rebuilt[(i - removed) * 2 + 1])},
                            leftover.length, 1, 0);
                }
                kept++;
            } else {
                leftover = SpriteRenderer.replaceBytes(leftover, new byte[]{armyData[i * 2], armyData[i * 2 + 1]},
                        leftover.length, 1, 0);
                removed++;
            }
        }
        byte[] trimmed = SpriteRenderer.copyBytes(rebuilt, kept * 2);
        armyData = SpriteRenderer.replaceBytes(armyData, trimmed, getSlotOffset(0), getSlotCount(0), 2);
        // Moves the section 0 count by the difference, so it ends equal to kept.
        resizeSlot(0, kept - getSlotCount(0), 2);
        return leftover;
    }

    /**
     * On return to the foreground, menu and message screens fall back to the screen below them.
     * Settings are reread because they may have changed while hidden.
     */
    public final void showNotify() {
        if (screenState == 19) nextState = callerState;
        if (screenState == 13) nextState = 6;
        if (screenState == 15 || screenState == 20) nextState = 0;
        if (overviewMode) exitRequested = true;
        fullRedraw = true;
        loadSettings();
    }

    // Looks up the value paired with the given key code in keyMap; 0 if there is none
    private static int translateKeyCode(int keyCode) {
        for (int i = 0; i < keyMap.length / 2; i++) {
            if (keyMap[i * 2] == keyCode) {
                return keyMap[i * 2 + 1];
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
                if (initStep == 4) loadTileTables();
                if (initStep == 8) loadSettings();
                if (initStep == 9) {
                    // Buffer size in pixels with 8-pixel tiles is (127 / 8 + 3) * 8 = 144 wide by
                    // (111 / 8 + 3) * 8 = 128 high.
                    backBufferImage = Image.createImage(visibleCols * tileWidth, visibleRows * tileHeight);
                    backBuffer = backBufferImage.getGraphics();
                    fullRedraw = true;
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
            (out = new DataOutputStream(data)).writeBoolean(SoundEffect.soundEnabled);
            out.writeBoolean(SoundEffect.vibrationEnabled);
            out.writeByte(difficulty);
            out.writeByte(moveSpeed);
            out.writeBoolean(cellMarksOn);
            writeRecord(data, "S");
        } catch (IOException ex) {
        }
    }

    private static void loadSettings() {
        if (recordExists("S")) {
            try {
                RecordStore store = RecordStore.openRecordStore("S", false);
                DataInputStream in;
                SoundEffect.setSoundEnabled((in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)))).readBoolean());
                SoundEffect.setVibrationEnabled(in.readBoolean());
                difficulty = in.readByte();
                moveSpeed = in.readByte();
                cellMarksOn = in.readBoolean();
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Field order must match loadGame exactly. Lengths written with writeByte must stay below 128
     * because they are read back signed. Short fields such as levelUpScore must stay within -32768 to
     * 32767 to come back unchanged.
     */
    private static void saveGame() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(data)).writeByte(difficulty);
            out.writeByte(heroName.length);
            out.write(heroName);
            out.writeShort(coins);
            out.writeShort(score);
            out.writeByte(level);
            out.writeShort(levelUpScore);
            out.writeByte(baseHealing);
            out.writeByte(baseAttack);
            out.writeByte(baseDefense);
            out.writeByte(critMultiplier);
            out.writeShort(movesUsed);
            out.writeByte(visitedLevels.length);
            out.write(visitedLevels);
            out.writeByte(eventFlags.length);
            out.write(eventFlags);
            // levelIndex is packed into mapUnitData[1] before writing, because it is only saved
            // through that word.
            mapUnitData[1] = (short) (mapUnitData[1] & 0x3ff | levelIndex << 10);
            out.writeShort(mapUnitData.length);
            for (int i = 0; i < mapUnitData.length; i++) {
                out.writeShort(mapUnitData[i]);
            }
            out.writeShort(armyData.length);
            out.write(armyData);
            out.writeShort(armySlotInfo.length);
            out.write(armySlotInfo);
            out.writeInt(dayCount);
            out.writeInt(itemExpiryDays);
            out.writeInt(spawnWave);
            out.writeInt(lastItem);
            out.writeInt(unitRetireDays);
            writeRecord(data, "G");
        } catch (IOException ex) {
        }
    }

    // With headerOnly set, only the first byte of the save is read
    private static void loadGame(boolean headerOnly) {
        inputBlocked = true;
        if (recordExists("G")) {
            if (!headerOnly) {
                loadUnitData();
                loadItemTables();
            }
            try {
                RecordStore store = RecordStore.openRecordStore("G", false);
                DataInputStream in;
                difficulty = (in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)))).readByte();
                if (headerOnly) {
                    in.close();
                    store.closeRecordStore();
                    inputBlocked = false;
                    return;
                }
                heroName = SpriteRenderer.readBytes(in, in.readByte());
                coins = in.readShort();
                score = in.readShort();
                level = in.readByte();
                levelUpScore = in.readShort();
                baseHealing = in.readByte();
                baseAttack = in.readByte();
                baseDefense = in.readByte();
                critMultiplier = in.readByte();
                movesUsed = in.readShort();
                visitedLevels = SpriteRenderer.readBytes(in, in.readByte());
                eventFlags = SpriteRenderer.readBytes(in, in.readByte());
                mapUnitData = SpriteRenderer.readShorts(in, in.readShort());
                armyData = SpriteRenderer.readBytes(in, in.readShort());
                armySlotInfo = SpriteRenderer.readBytes(in, in.readShort());
                dayCount = in.readInt();
                itemExpiryDays = in.readInt();
                spawnWave = in.readInt();
                lastItem = in.readInt();
                unitRetireDays = in.readInt();
                in.close();
                store.closeRecordStore();
                scriptSequenceStart = 0;
                scriptSequenceLength = 0;
                scriptSequenceStep = 0;
                // firstRun is cleared only after every field was read without an exception.
                firstRun = false;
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
            int glyphCount = in.readUnsignedByte();
            SpriteRenderer.originX = SpriteRenderer.readBytes(in, glyphCount);
            SpriteRenderer.originY = SpriteRenderer.readBytes(in, glyphCount);
            SpriteRenderer.charWidths = SpriteRenderer.readBytes(in, glyphCount);
            SpriteRenderer.defaultWidth = in.readByte();
            SpriteRenderer.defaultHeight = in.readByte();
            SpriteRenderer.charSpacing = in.readByte();
            SpriteRenderer.images[0] = SpriteRenderer.getImage(0);
            short spriteCount = in.readShort();
            int maxImageId = 0;
            SpriteRenderer.imageIds = new byte[spriteCount];
            // Four rect bytes per sprite, at i * 4.
            SpriteRenderer.frameBounds = new byte[spriteCount << 2];
            SpriteRenderer.spareShorts = new short[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                SpriteRenderer.imageIds[i] = in.readByte();
                maxImageId = Math.max(maxImageId, SpriteRenderer.imageIds[i]);
                SpriteRenderer.frameBounds[(i << 2) + 0] = in.readByte();
                SpriteRenderer.frameBounds[(i << 2) + 1] = in.readByte();
                SpriteRenderer.frameBounds[(i << 2) + 2] = in.readByte();
                SpriteRenderer.frameBounds[(i << 2) + 3] = in.readByte();
                SpriteRenderer.spareShorts[i] = in.readShort();
            }
            short sequenceCount;
            SpriteRenderer.sequenceStart = new short[sequenceCount = in.readShort()];
            for (int i = 0; i < sequenceCount; i++) {
                SpriteRenderer.sequenceStart[i] = in.readShort();
            }
            short partCount;
            // Four shorts are reserved per part, but only the first three are filled. The fourth
            // stays 0.
            SpriteRenderer.sequenceData = new short[(partCount = in.readShort()) << 2];
            for (int i = 0; i < partCount; i++) {
                SpriteRenderer.sequenceData[(i << 2) + 0] = in.readShort();
                SpriteRenderer.sequenceData[(i << 2) + 1] = in.readByte();
                SpriteRenderer.sequenceData[(i << 2) + 2] = in.readByte();
            }
            in.close();
        } catch (Exception ex) {
        }
    }

    private static void loadCharTable() {
        try {
            DataInputStream in;
            charTable = SpriteRenderer.readBytes(in = SpriteRenderer.openResource("tbl1"), in.readShort());
            in.close();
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
    private static byte[] encodeText(String text) {
        byte[] glyphs = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) glyphs[i] = charToIndex(text.charAt(i));
        return glyphs;
    }

}