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
    public static boolean isMuted = false;
    public static boolean canMove = true;
    private static final byte[] keyMap = new byte[]{2, 2, 5, 5, 1, 1, 6, 6, 21, 105, 22, 106, 8, 8, '4', 2, '6', 5, '2', 1, '8', 6, '5', 8};
    public static long elapsedTicks = 0L;
    public static boolean busy = false;
    public static boolean fullRedraw = true;
    public static boolean soundOn = true;
    public static boolean paused = false;
    public static byte difficulty = 1;
    public static byte modeB = 2;
    public static boolean hintsOn = false;
    public static byte cursorIndex = 0;
    public static short screenState = -2;
    public static short nextState = -100;
    public static byte lastTool = -100;
    public static short[] itemIds = null;
    public static short[] itemData = null;
    public static int frameCounter = 0;
    private static short currentLevel = 0;
    private static short cursorX = 0;
    private static short cursorY = 0;
    private static byte[] cellData = null;
    private static byte selectedRow = -1;
    private static byte selectedCol = -1;
    private static short cursorX2 = 0;
    private static short animY = 0;
    private static short activeUnit2 = 0;
    private static short lastMenuItem = -1;
    private static short bestCandidate = 100;
    private static boolean attacking = false;
    private static boolean dialogOpen = false;
    private static boolean confirmOpen = false;
    private static boolean busy3 = false;
    private static boolean confirmFlag = false;
    private static boolean firstAction = true;
    private static short actionType = -1;
    private static int savedX = 0;
    private static int savedY = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int cellSize = 8;
    private static int bufX;
    private static int bufY;
    private static int bufW;
    private static int bufH;
    private static int lastScrollThreshold = 0;
    private static int layoutY = 0;
    private static int savedCol;
    private static int flashTimer = 0;
    private static int lastPageX;
    private static int lastPageY = 0;
    public static int tileWidth = 8;
    public static int tileHeight = 8;
    public static int boardTop = 8;
    public static int panelHeight = 56;
    public static byte[][] baseMap = null;
    public static byte[][] grassMap = null;
    public static byte[][] dialogTable = null;
    public static byte[][] activeMap = baseMap;
    private static int mapCols = 127 / tileWidth + 3;
    private static int visibleRows = 111 / tileHeight + 3;
    private static int[] columnTiles = new int[mapCols];
    private static int[] colStamp = new int[visibleRows];
    public static byte levelIndex = 12;
    public static byte bankIndex = 0;
    public static byte[][] terrainGrid = new byte[17][17];
    public static byte[][] boardCells = new byte[17][17];
    public static short mapColumns = 0;
    public static short enemyLevel = 0;
    public static int cellPixels = 16;
    public static int cellHeightPx = 19;
    private static short lastAction = 0;
    public static Image tileImage;
    public static Graphics backBuffer;
    public static Graphics bufferGraphics;
    private static byte[] bridgeCells = new byte[0];
    private static byte[] flagBuf = new byte[0];
    private static byte[] bufferB = new byte[0];
    private static byte[] bufferC = new byte[0];
    private static byte[] coinCells = new byte[0];
    private static int pendingKey = 0;
    public static long randomSeed = 0L;
    public static boolean animating = false;
    public static boolean actionDone = false;
    public static boolean busy2 = false;
    public static boolean gridDirty = false;
    public static int coins = 0;
    public static byte level = 1;
    public static int score = 0;
    public static int baseValue = 100;
    public static byte baseHealing = 0;
    public static byte baseAttack = 0;
    public static byte baseDefense = 0;
    public static byte critMultiplier = 0;
    public static short activeUnit = 1;
    public static short focusCell = -1;
    public static short[] levelEnemies;
    public static short[] levelData;
    public static byte[] levelBytes;
    public static short[] actorTable;
    public static short[] levelData2;
    public static byte[] animFrames;
    public static byte cellStride = 6;
    public static byte[] unitStats;
    public static byte[] armyData;
    public static byte[] armySlotInfo;
    public static byte[] eventFlags = new byte[8];
    public static byte[] inventory = new byte[21];
    public static short[] cellIds;
    public static short[] cellValues;
    public static byte[] unitPositions;
    public static byte[] cellFlags;
    public static byte[] cardData;
    public static byte[] cardStates;
    public static int loadCount = 0;
    public static int menuIndex2 = 2;
    public static int cursorCol2 = 0;
    public static int cursorRow = 0;
    public static final int[] boardClipRect = {0, 0, 128, 128};
    public static final int[] frameOffsetsB = {0, 8, 128, 120};
    public static final int[] bubbleOffsetB = {0, 0, 144, 128};
    public static int[] activeClipRect = boardClipRect;
    public static byte[] stageSizes = {0, 1, 6, 5, 9, 7, 16, 14, 3, 3, 2, 15, 4, 13, 11, 12, 10, 8, 8, 13, 13, 3, 17, 19, 6};
    private static byte[] colorIndex = null;
    private static byte[] labelBytes = null;
    private static byte[] choiceBytes = null;
    private static byte[] stateBytes = null;
    public static long lastFrameTime = 0L;
    public static boolean exitRequested = false;
    public static byte[] stairTiles;
    public static long lastKeyTime = 0L;
    public static boolean firstKeyPress = true;
    public static short goldCount = 0;
    public static int animFrame2 = 0;
    public static int animTimer = 0;
    public static int animPhase = 0;
    public static int mapTarget = -1;
    public static boolean dataIsRaw = false;
    public static boolean soundEnabled = true;
    public static int pathIndex = 0;
    public static boolean pathUpdated = false;
    public static int elapsedTicks2 = 0;
    public static int enemyStart = 25;
    public static byte[] levelOffsetA;
    public static byte[] levelOffsetB;
    public static int cellCount = 0;
    public static int introShown = 0;
    public static int actionCount = 0;
    public static int menuIndex = 0;
    public static int menuOffset = 0;
    public static short titleStage = 1;
    public static boolean isPlayerPhase = false;
    public static int hintCount = 0;
    public static short animFrame = 0;
    public static int hintIndex = 0;
    public static byte[] messageBytes = new byte[0];
    public static int cursorCountE = 0;
    public static int cursorCountF = 0;
    public static int cursorCol = 0;
    public static int cursorCountH = 0;
    public static int blinkTimer = 0;
    public static boolean battleMode = false;
    public static int cursorCountJ = 0;
    public static int animTick = 0;
    public static int animLength = 1;
    public static boolean firstRun = true;
    public static int scoreA = 0;
    public static int scoreB = 0;
    public static int scoreC = 0;
    public static int lastEnemy = -1;
    public static int lastItem = -1;
    public static int pendingCount = 0;
    public static boolean actionDone2 = false;
    public static int hintTimer = 0;
    public static int hintNode = -1;
    public static short lastSound = -1;
    public static short[] animFrames2 = null;
    public static short[] animDelays = null;
    public static short cursorLeft = 0;
    public static short cursorTop = 0;
    public static int fadeLevel = 0;
    public static boolean fadeIn = false;
    public static boolean doorOpen = false;
    public static int bonusA = 0;
    public static int bonusB = 0;
    public static int bonusC = 0;
    public static int bonusD = 0;
    public static int bonusE = 0;
    public static short returnState = 0;
    public static short chosenMove;
    public static short bgTileA;
    public static short bgTileB;
    public static short bgIndex;
    public static short chosenAction;
    private static byte[] dataBlock;
    private static short endingMap;
    public static int initStep = -1;
    public static byte[] charTable;

    private static short getSpriteRow(int index) {
        return toUnsigned(armySlotInfo[index * 2]);
    }

    private static short getSpriteCol(int index) {
        return (short)(armySlotInfo[index * 2 + 1] + (index == 0 && actionDone2 ? 1 : 0));
    }

    private static int getItemValue(short itemId) {
        return (levelData2[itemId * 4] >> 8) * (5 + levelIndex) / 5;
    }

    private static short findItemId(short type, short itemLevel) {
        for(short i = 0; i <= levelEnemies.length - 1; ++i) {
            if(levelEnemies[i] != -1 && type == getItemType(levelEnemies[i]) && itemLevel == getItemLevel(levelEnemies[i])) {
                return levelEnemies[i];
            }
        }

        return -100;
    }

    private static byte getItemType(short itemId) {
        return (byte)(levelData2[itemId * 4 + 1] & 31);
    }

    private static byte getItemLevel(short itemId) {
        return (byte)(levelData2[itemId * 4 + 1] >> 5 & 31);
    }

    private static short getItemSlots(short itemId) {
        return (short)((levelData2[itemId * 4 + 2] & 31) + (itemId == 0?(indexOfCell(38, 2) != -1?1:0) + (indexOfCell(31, 1) != -1?2:0):0));
    }

    private static boolean isTileSolid(int type) {
        if((unitStats[type * cellStride + 3] & 1) > 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isTileTrigger(int type) {
        if((unitStats[type * cellStride + 4] & 1) > 0) {
            return true;
        } else {
            return false;
        }
    }

    private static byte getActorLevel(int type) {
        return (byte)((unitStats[type * cellStride + 3] >> 1 & 7) + levelOffsetA[type]);
    }

    private static byte getActorHp(int type) {
        return (byte)((unitStats[type * cellStride + 5] >> 4 & 7) + levelOffsetB[type]);
    }

    private static void resetFrameClock() {
        lastFrameTime = System.currentTimeMillis();
    }

    public GameCanvas() {
        instance = this;
        SpriteRenderer.getImage(1);
    }

    public final void keyPressed(int keyCode) {
        // Ignore input for a second after the frame clock was reset
        if(System.currentTimeMillis() - lastFrameTime < 1000L) {
            return;
        }

        synchronized(this) {
            if(screenState == -1) {
                return;
            }

            // Debounce repeated presses
            if(System.currentTimeMillis() - elapsedTicks < 300L || busy) {
                return;
            }

            elapsedTicks = System.currentTimeMillis();
            if(screenState == 0 && hintsOn) {
                exitRequested = true;
            }

            if((screenState == 6 || screenState == 0) && (currentLevel != 0 || dialogOpen)) {
                return;
            }

            int key;
            switch (key = pairedItem(keyCode)) {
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
                    processKeyAction();
                    break;
                case 106:
                    updateState();
                    break;
                default:
                    if(screenState == 0 && !animating && !busy2) {
                        if(keyCode == KEY_NUM0) {
                            short itemId;
                            int value;
                            if((itemId = findItemId((short)(cursorCol2 + offsetX / tileWidth), (short)(cursorRow + offsetY / tileHeight))) != -100 && itemId != 0 && (value = getItemValue(itemId)) > 0) {
                                showMessage(value < 30?302:(value < 50?303:304), (short)0, 2);
                            }
                        } else if(keyCode == KEY_STAR) {
                            cursorCountJ = 1;
                        } else if(keyCode == KEY_POUND && cellData != null) {
                            animating = true;
                            busy2 = true;
                        }
                    }

                    if(screenState == 6 && currentLevel == 0 && !animating && !attacking && canMove && !busy3 && !dialogOpen) {
                        if(keyCode == KEY_NUM0) {
                            chosenMove = (short)(findUnitIndex(currentLevel, cursorCol2, cursorRow) % 110);
                            if(chosenMove != 100 && cellValues[chosenMove * 2] < 13) {
                                byte stride = unitStats[cellValues[chosenMove * 2] * cellStride + 2];
                                loadSpriteFrame(cellValues[chosenMove * 2], (short)((cellValues[chosenMove * 2 + 1] + stride - 1) / stride), levelOffsetA[cellValues[chosenMove * 2]] + tileVariant(chosenMove, 0), levelOffsetB[cellValues[chosenMove * 2]] + tileVariant(chosenMove, 1), tileVariant(chosenMove, 2));
                                endingMap = 305;
                                chosenAction = screenState;
                                nextState = 16;
                                break;
                            }

                            return;
                        }

                        if(keyCode == KEY_STAR) {
                            chooseNextTarget();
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
                busy = false;
            }

            try {
                bufferGraphics = g;
                runState();
                if (screenState != -2) {
                    g.setClip(0, 128, 120, 2);
                    g.setColor(0);
                    g.fillRect(0, 128, 120, 2);
                }
            } catch (Exception ex) {
                busy = false;
            }
        }
    }

    private static void loadSoundBank(int bank) {
        if(bank == 0) {
            SpriteRenderer.releaseImage(4);
            SpriteRenderer.releaseImage(8);
        } else {
            SpriteRenderer.releaseImage(2);
            SpriteRenderer.releaseImage(3);
        }

    }

    private static byte[][] loadTextTable(String name, byte index, boolean withLevelData) {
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

            if(withLevelData && inventory[levelIndex] == 0) {
                inventory[levelIndex] = 1;
                short extraCount = stream.readShort();

                for(int i = 0; i < extraCount; ++i) {
                    levelData2 = SpriteRenderer.replaceShorts(levelData2, SpriteRenderer.readShorts(stream, 4), levelData2.length, 0, 4);
                }
            }

            stream.close();
            return table;
        } catch (Exception ex) {
            return null;
        }
    }

    private static void loadTextTables() throws Exception {
        DataInputStream stream = SpriteRenderer.openResource("t");

        for(int table = 0; table < 3; ++table) {
            byte length = stream.readByte();
            byte[][] rows = new byte[2][length];
            rows[0] = SpriteRenderer.readBytes(stream, length);
            rows[1] = SpriteRenderer.readBytes(stream, length);
            if(table == 0) {
                labelBytes = SpriteRenderer.readBytes(stream, length);
                stairTiles = new byte[3];

                for(int i = 0; i < labelBytes.length; ++i) {
                    if(labelBytes[i] == 14) {
                        stairTiles[0] = (byte)i;
                    }

                    if(labelBytes[i] == 15) {
                        stairTiles[2] = (byte)i;
                    }

                    if(labelBytes[i] == 16) {
                        stairTiles[1] = (byte)i;
                    }
                }
            } else if(table == 1) {
                choiceBytes = SpriteRenderer.readBytes(stream, length);
            } else {
                stateBytes = SpriteRenderer.readBytes(stream, length);
            }

            switch(table) {
                case 0:
                    baseMap = rows;
                    break;
                case 1:
                    grassMap = rows;
                    break;
                case 2:
                    dialogTable = rows;
                    break;
                default:
                    break;
            }
        }
        stream.close();

    }

    private static void loadRecords() {
        try {
            DataInputStream stream = SpriteRenderer.openResource("d");
            unitStats = SpriteRenderer.readBytes(stream, stream.readShort());
            animFrames = SpriteRenderer.readBytes(stream, stream.readShort());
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
            short actorCount = stream.readShort();
            actorTable = SpriteRenderer.readShorts(stream, actorCount);
            levelBytes = SpriteRenderer.readBytes(stream, stream.readShort());
            levelData2 = SpriteRenderer.readShorts(stream, stream.readShort());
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
                int barY = (bufferC[1] + 1) * tileHeight + scroll * ((bufferC[3] - bufferC[1] - 1) * tileHeight) / (lineOffsets.length - 1) + boardTop;
                int barHeight = (bufferC[3] - bufferC[1] - 1) * tileHeight * visibleLines / (lineOffsets.length - 1) + 1;
                drawScrollBar(g, barY > bufferC[3] * tileHeight + boardTop - barHeight?bufferC[3] * tileHeight + boardTop - barHeight:barY, barHeight, bufferC[0] * tileWidth);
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
            loadSpriteFrame(g, stairTiles[0], (short)3, x, y);

            int startY;
            for(startY = y; y + tileHeight * 2 < startY + height; loadSpriteFrame(g, stairTiles[1], (short)3, x, y)) {
                y += tileHeight;
            }

            loadSpriteFrame(g, stairTiles[2], (short)3, x, startY + height - tileHeight - 1);
        } else {
            // Too short for a middle section: draw the top and bottom caps, each clipped to half the height
            g.setClip(x, y, tileWidth, height / 2);
            g.drawImage(SpriteRenderer.getImage(3), x - getTileX(stairTiles[0], activeMap), y - getTileY(stairTiles[0], activeMap), 0);
            g.setClip(x, y + height / 2, tileWidth, height / 2);
            g.drawImage(SpriteRenderer.getImage(3), x - getTileX(stairTiles[2], activeMap), y + height - tileHeight - getTileY(stairTiles[2], activeMap), 0);
        }

    }

    private static void updateScreen() {
        if((screenState == 0 || screenState == 14) && nextState != 7) {
            runScript();
        }

        if(screenState == 0 && score >= baseValue && animTimer == 0 && nextState == -100 && focusCell == -1) {
            showMessage(211, (short)23, 2);
        }

        applyStateChange();
        if(!paused) {
            if(screenState == 0) {
                if(!animating && !busy2) {
                    applyPendingKey();
                }

                scrollToTarget();
                updateView();
            }

            if(screenState == 6) {
                if(!dialogOpen) {
                    applyPendingKey();
                }

                checkBattleEnd();
                processTurn();
            }
        }

    }

    private static void runScript() {
        // a running sequence feeds the next script id each call
        if (animTimer != 0) {
            focusCell = toUnsigned(levelBytes[animFrame2 + 2 + animPhase]);
            animPhase++;
            if (animPhase >= animTimer) {
                animFrame2 = 0;
                animTimer = 0;
                animPhase = 0;
            }
        }
        if (focusCell == -1) {
            return;
        }
        nextState = 0;
        animating = false;
        short offset = actorTable[toUnsigned(focusCell)];
        focusCell = -1;
        // opcode 13 starts a sequence of script ids
        if (offset != -1 && levelBytes[offset] == 13) {
            animFrame2 = offset;
            animTimer = levelBytes[offset + 1];
            offset = actorTable[toUnsigned(levelBytes[animFrame2 + 2])];
            animPhase = 1;
        }
        switch (levelBytes[offset]) {
            case 0:
                cursorIndex = (byte) (recordExists("G") ? 1 : 0);
                showMessage(204, (short) 1, 2);
                return;
            case 1:
                if (currentLevel != 0) {
                    selectNextTarget();
                }
                break;
            case 2:
                actionDone2 = false;
                attacking = false;
                dialogOpen = false;
                busy3 = false;
                confirmFlag = true;
                goldCount = currentLevel;
                buildLevel((levelData2[activeUnit * 4] & 1) + (levelData2[activeUnit * 4 + 3] == -1 ? 2 : 0) + (getItemSlots(activeUnit) == 0 ? 1 : 0),
                        levelData2[activeUnit * 4] >> 1 & 0xf, (levelData2[activeUnit * 4] >> 5 & 7) + randomInt(computeAttack() + computeDefense() + 1),
                        (levelData2[activeUnit * 4] >> 8) + 1 + randomInt(level * 2));
                buildSortedOrder();
                if (currentLevel != 0) {
                    isPlayerPhase = true;
                    activeUnit2 = getSpriteCol(0);
                } else {
                    isPlayerPhase = false;
                    int bestStrength = 0;
                    for (int i2 = 0; i2 < cellIds.length; i2++) {
                        int strength = unitStats[cellValues[i2 * 2] * cellStride + 4] >> 1;
                        if (bestStrength < strength) {
                            bestStrength = strength;
                            activeUnit2 = (short) i2;
                        }
                    }
                }
                currentLevel = activeUnit2 < getSpriteCol(0) ? 0 : activeUnit;
                cursorCol2 = 0;
                cursorRow = 0;
                firstRun = true;
                SoundEffect.playSound(5);
                nextState = 6;
                return;
            case 3:
                if (levelBytes[offset + 2] == -1) {
                    setUnitLevel(activeUnit, levelBytes[offset + 1]);
                    return;
                }
                setUnitLevel(levelBytes[offset + 2], levelBytes[offset + 1]);
                return;
            case 4:
                {
                    byte action;
                    if ((action = levelBytes[offset + 1]) > 0) {
                        coins = computeArmyValue();
                        return;
                    }
                    switch (-action) {
                        case 1:
                            if (!expandRegion((short) 0, (short) ((levelData2[activeUnit * 4] >> 1 & 0xf) + 3), 0) && activeUnit >= enemyStart) {
                                if (currentLevel != 0) {
                                    selectNextTarget();
                                }
                                showMessage(206, (short) 0, 2);
                                break;
                            }
                            retireUnit(activeUnit);
                            break;
                        case 2:
                        case 3:
                            if (getSpriteCol(0) == 0) {
                                focusCell = (short) (-action == 2 ? 19 : 20);
                                break;
                            }
                            focusCell = 21;
                            break;
                        case 4:
                            if (eventFlags[2] == 1 && indexOfCell(1, 2) != -1 && indexOfCell(2, 2) != -1) {
                                showMessage(46, (short) 0, 2);
                                retireUnit(activeUnit);
                                break;
                            }
                            showMessage(47, (short) 0, 2);
                            break;
                        case 5:
                            eventFlags[2] = 2;
                            setUnitLevel(11, (byte) 44);
                            lastEnemy = 0;
                            eventFlags[3] = 1;
                            nextState = 21;
                            break;
                        case 6:
                            lastItem--;
                            focusCell = 0;
                            break;
                        case 7:
                            cursorIndex = (byte) (recordExists("G") ? 1 : 0);
                            showMessage(79, (short) 1, 1);
                            break;
                        case 8:
                            cursorIndex = (byte) (recordExists("G") ? 1 : 0);
                            showMessage(81, (short) 1, 1);
                            break;
                        case 9:
                            if (indexOfCell(38, 2) != -1) {
                                focusCell = 3;
                                break;
                            }
                            focusCell = 0;
                            break;
                        case 10:
                            nextState = -100;
                            if (indexOfCell(32, 2) != -1) {
                                focusCell = 112;
                                break;
                            }
                            if (eventFlags[4] == 1) {
                                focusCell = 111;
                                break;
                            }
                            focusCell = 110;
                            break;
                        case 11:
                            {
                                nextState = -100;
                                byte progress;
                                if ((progress = countProgress()) >= 2 && (levelIndex == 13 || levelIndex == 9)
                                        || progress >= 4 && (levelIndex == 6 || levelIndex == 10) || progress >= 6) {
                                    setUnitLevel(activeUnit, (byte) ((levelData2[activeUnit * 4 + 2] >> 5) + 1));
                                    focusCell = 127;
                                    break;
                                }
                                focusCell = 126;
                                break;
                            }
                        case 12:
                            nextState = -100;
                            if (eventFlags[3] == 2) {
                                focusCell = 145;
                                break;
                            }
                            focusCell = 144;
                            break;
                        case 13:
                            {
                                if (levelIndex == 5) {
                                    expandRegion((short) 0, (short) 26, 2);
                                    break;
                                }
                                if (levelIndex == 9) {
                                    expandRegion((short) 0, (short) 24, 2);
                                    break;
                                }
                                expandRegion((short) 0, (short) 25, 2);
                                break;
                            }
                        case 101:
                            if (getSpriteCol(0) == 0) {
                                focusCell = 11;
                                break;
                            }
                            eventFlags[0] = 2;
                            focusCell = 14;
                            break;
                        case 102:
                            if (eventFlags[1] == 1 && indexOfCell(39, 2) != -1) {
                                eventFlags[1] = 2;
                                removeCell(39, 2);
                                expandRegion((short) 0, (short) 26, 2);
                                showMessage(36, (short) 0, 2);
                                break;
                            }
                            coins = computeArmyValue();
                            showMessage(37, (short) 0, 2);
                            break;
                        case 104:
                            if (lastItem <= -5) {
                                eventFlags[4] = 2;
                                focusCell = 55;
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
                    byte unitIndex = levelBytes[offset + 1];
                    byte level = levelBytes[offset + 2];
                    byte x = levelBytes[offset + 3];
                    byte y = levelBytes[offset + 4];
                    if (unitIndex == -1) {
                        levelData2[activeUnit * 4 + 1] = (short) (getItemType(activeUnit) | getItemLevel(activeUnit) << 5 | levelIndex << 10);
                    } else {
                        levelData2[unitIndex * 4 + 1] = (short) (x | y << 5 | level << 10);
                    }
                    if (unitIndex == 0) {
                        cursorX = (short) (x * tileWidth);
                        cursorY = (short) (y * tileHeight);
                        busy2 = true;
                        lastTool = levelBytes[offset + 2];
                        return;
                    }
                    if (level != levelIndex) {
                        buildOwnedCells();
                        if (currentLevel != 0) {
                            selectNextTarget();
                            return;
                        }
                    }
                    break;
                }
            case 6:
                {
                    if (levelBytes[offset + 1] != -1) {
                        lastSound = toUnsigned(levelBytes[offset + 1]);
                    } else {
                        lastSound = -1;
                    }
                    short count;
                    animFrames2 = new short[count = levelBytes[offset + 2]];
                    animDelays = new short[count];
                    for (int i1 = 0; i1 < count; i1++) {
                        if (levelBytes[offset + 3 + i1 * 2] != -1) {
                            animFrames2[i1] = toUnsigned(levelBytes[offset + 3 + i1 * 2]);
                        } else {
                            animFrames2[i1] = -1;
                        }
                        animDelays[i1] = toUnsigned(levelBytes[offset + 3 + i1 * 2 + 1]);
                    }
                    if (lastSound != -1) {
                        itemIds = SpriteRenderer.wrapText(lastSound, 96);
                    } else {
                        itemIds = null;
                    }
                    if (animFrames2[0] != -1) {
                        itemData = SpriteRenderer.wrapText(animFrames2[0], 96);
                    } else {
                        itemData = null;
                    }
                    bonusA = 0;
                    nextState = 14;
                    return;
                }
            case 8:
                {
                    int itemCode = levelBytes[offset + 1] >> 2;
                    if (!expandRegion((short) 0, (short) (itemCode + (itemCode < 0 ? 64 : 0)), levelBytes[offset + 1] & 3) && activeUnit >= enemyStart) {
                        if (currentLevel != 0) {
                            selectNextTarget();
                        }
                        showMessage(206, (short) 0, 2);
                        return;
                    }
                    retireUnit(activeUnit);
                    // four pieces combine into item 21
                    if (indexOfCell(28, 1) != -1 && indexOfCell(30, 1) != -1 && indexOfCell(34, 1) != -1 && indexOfCell(35, 1) != -1) {
                        removeCell(28, 1);
                        removeCell(30, 1);
                        removeCell(34, 1);
                        removeCell(35, 1);
                        expandRegion((short) 0, (short) 21, 1);
                        return;
                    }
                    break;
                }
            case 9:
                retireUnit(levelBytes[offset + 1] == -1 ? activeUnit : levelBytes[offset + 1]);
                return;
            case 10:
                eventFlags[levelBytes[offset + 1]] = 1;
                return;
            case 11:
                eventFlags[levelBytes[offset + 1]] = 2;
                score += 40 * (2 + levelBytes[offset + 1]) / 2;
                return;
            case 12:
                showMessage(toUnsigned(levelBytes[offset + 1]), (short) 0, 2);
                return;
            case 14:
                removeCell(levelBytes[offset + 1], 1);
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
            mapTarget = textId;
            dataIsRaw = false;
            nextState = 7;
            chosenAction = mode;
            if (sound != -1) {
                SoundEffect.playSound(sound);
            }
        }
    }

    private static void showMessage(byte[] text, short mode, int sound) {
        itemIds = SpriteRenderer.splitLines(text, 0, 96);
        dataIsRaw = true;
        nextState = 7;
        chosenAction = mode;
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

    private static void setUnitLevel(int unit, byte level) {
        levelData2[unit * 4 + 2] = (short) (levelData2[unit * 4 + 2] & 0x1f | level << 5);
    }

    private static void retireUnit(int unit) {
        int level = levelData2[unit * 4 + 1] >> 10;
        levelData2[unit * 4 + 1] = (short) (levelData2[unit * 4 + 1] & 0x3ff | (unit < enemyStart ? 31 : level > 0 ? -level : 31) << 10);
        buildOwnedCells();
        if (currentLevel != 0) {
            selectNextTarget();
        }
    }

    private static void applyStateChange() {
        if (lastTool != -100) {
            loadSoundBank(0);
            levelIndex = lastTool;
            screenState = -1;
            nextState = -100;
            lastTool = -100;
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
                updateCellLayers();
                break;
            case 0:
                savedCol = cursorCol2;
                flashTimer = cursorRow;
                savedX = offsetX;
                savedY = offsetY;
                break;
            case 1:
                hintCount = loadCount;
                break;
            case 6:
                lastPageX = cursorCol2;
                lastPageY = cursorRow;
                break;
            default:
                break;
        }
        offsetX = 0;
        offsetY = 0;
        boardTop = 0;
        panelHeight = 0;
        fullRedraw = true;
        activeClipRect = boardClipRect;
        animFrame = 0;
        if (nextState != 0 && nextState != 6) {
            loadSoundBank(0);
        } else {
            itemIds = null;
            itemData = null;
            dataBlock = null;
            bridgeCells = null;
            flagBuf = null;
            bufferB = null;
            bufferC = null;
            coinCells = null;
            loadSoundBank(1);
            animating = false;
            cellData = null;
            boardTop = 8;
            activeClipRect = new int[]{0, boardTop, 120, 120};
        }
        if (screenState != nextState) {
            loadStateImages(nextState);
        }
        switch (nextState) {
            case 0:
                buildOwnedCells();
                startLevel();
                if (currentLevel == 0 && selectedRow != -1 && selectedCol != -1) {
                    gridDirty = true;
                    cellData = findPath(terrainGrid, boardCells, getItemType((short) 0), getItemLevel((short) 0), selectedRow, selectedCol);
                    if (cellData == null) {
                        selectedCol = -1;
                        selectedRow = -1;
                        return;
                    }
                }
                break;
            case 1:
                if (cursorIndex == 0) {
                    cursorIndex = (byte) (recordExists("G") ? 1 : 0);
                }
                if (menuIndex2 - 2 + cursorIndex < 0) {
                    menuIndex2 = 2 - cursorIndex;
                }
                loadCount = hintCount;
                cursorCol2 = getRegionX1(flagBuf, loadCount);
                cursorRow = getRegionY1(flagBuf, loadCount);
                cellData = null;
                break;
            case 2:
            case 17:
            case 18:
            case 24:
                {
                    if (nextState != 24) {
                        int section = nextState == 17 ? 0 : nextState == 2 ? 1 : 2;
                        cardData = SpriteRenderer.copyRange(armyData, getSpriteRow(0 + section), getSpriteCol(0 + section), 2);
                        if (nextState == 17) {
                            itemIds = SpriteRenderer.wrapText(305, 96);
                        }
                        break;
                    }
                    int firstCount = 0;
                    byte secondCount = 0;
                    byte thirdCount = 0;
                    actionType = -1;
                    frameCounter = 0;
                    cardData = new byte[0];
                    int firstIndex = indexOfCell(0, 2);
                    int extraIndex = indexOfCell(39, 2);
                    if (firstIndex != -1 || extraIndex != -1) {
                        firstCount = (firstIndex != -1 ? armyData[firstIndex + 1] : 0) + (extraIndex != -1 ? armyData[extraIndex + 1] : 0);
                        cardData = SpriteRenderer.replaceBytes(cardData, new byte[]{}, cardData.length, 0, 2);
                    }
                    int secondIndex;
                    if ((secondIndex = indexOfCell(1, 2)) != -1) {
                        secondCount = armyData[secondIndex + 1];
                        cardData = SpriteRenderer.replaceBytes(cardData, new byte[]{}, cardData.length, 0, 2);
                    }
                    int thirdIndex;
                    if ((thirdIndex = indexOfCell(2, 2)) != -1) {
                        thirdCount = armyData[thirdIndex + 1];
                        cardData = SpriteRenderer.replaceBytes(cardData, new byte[]{}, cardData.length, 0, 2);
                    }
                    if (firstCount >= 2 && secondCount >= 2) {
                        cardData = SpriteRenderer.replaceBytes(cardData, new byte[]{firstCount == 3 && secondCount == 3 ? (byte) 22 : (byte) 21, -1}, cardData.length, 0, 2);
                    }
                    if (firstCount >= 2 && thirdCount >= 2) {
                        cardData = SpriteRenderer.replaceBytes(cardData, new byte[]{firstCount == 3 && thirdCount == 3 ? (byte) 24 : (byte) 23, -1}, cardData.length, 0, 2);
                    }
                    if (thirdCount >= 2 && secondCount >= 2) {
                        cardData = SpriteRenderer.replaceBytes(cardData, new byte[]{thirdCount == 3 && secondCount == 3 ? (byte) 26 : (byte) 25, -1}, cardData.length, 0, 2);
                    }
                    break;
                }
            case 4:
            case 23:
                randomSeed = 0L;
                loadCount = 0;
                break;
            case 6:
                busy2 = false;
                bestCandidate = 100;
                cursorX2 = (short) cellToPixelX(unitPositions[activeUnit2 * 2], unitPositions[activeUnit2 * 2 + 1]);
                animY = (short) rowToPixelY(unitPositions[activeUnit2 * 2 + 1]);
                if (lastPageX == 0 && lastPageY == 0) {
                    cursorCol2 = unitPositions[activeUnit2 * 2];
                    cursorRow = unitPositions[activeUnit2 * 2 + 1];
                } else {
                    cursorCol2 = lastPageX;
                    cursorRow = lastPageY;
                }
                computeHints();
                hintTimer = 0;
                hintNode = -1;
                canMove = true;
                break;
            case 7:
            case 11:
            case 22:
                if (!dataIsRaw && mapTarget != -1) {
                    itemIds = SpriteRenderer.splitLines(SpriteRenderer.copyRange(SpriteRenderer.textData, SpriteRenderer.textOffsets[mapTarget], 1, SpriteRenderer.textOffsets[mapTarget + 1] - SpriteRenderer.textOffsets[mapTarget]), SpriteRenderer.textOffsets[mapTarget], 96);
                    mapTarget = -1;
                }
                // long messages use the scrolling message state
                if (nextState == 7 && itemIds.length > 4) {
                    nextState = 11;
                    loadStateImages(nextState);
                }
                animFrame = 0;
                loadCount = 0;
                boardTop = (128 - enemyLevel * tileHeight) / 2;
                break;
            case 8:
                {
                    short start = SpriteRenderer.textOffsets[306];
                    dataBlock = SpriteRenderer.copyRange(SpriteRenderer.textData, start, 1, SpriteRenderer.textOffsets[307] - start);
                    dataBlock = SpriteRenderer.replaceBytes(dataBlock, charToTile(GameMidlet.appVersion), dataBlock.length, 0, 4);
                    short middle = SpriteRenderer.textOffsets[307];
                    dataBlock = SpriteRenderer.replaceBytes(dataBlock, SpriteRenderer.copyRange(SpriteRenderer.textData, middle, 1, SpriteRenderer.textOffsets[308] - middle), dataBlock.length, 0, 4);
                    itemIds = SpriteRenderer.splitLines(dataBlock, 0, 96);
                    break;
                }
            case 9:
                itemIds = SpriteRenderer.wrapText(309, 96);
                break;
            case 10:
                cursorCol2 = getRegionX1(coinCells, hintIndex);
                cursorRow = getRegionY1(coinCells, hintIndex);
                break;
            case 13:
            case 20:
                panelHeight = 120 - 8 * mapColumns;
                loadCount = 0;
                boardTop = 128 - (enemyLevel + 1) * tileHeight;
                break;
            case 14:
                loadSoundBank(0);
                fadeIn = true;
                doorOpen = false;
                cursorLeft = 0;
                cursorTop = 0;
                fadeLevel = 0;
                break;
            case 15:
            case 19:
                loadCount = 0;
                boardTop = 128 - (enemyLevel + 1) * tileHeight;
                break;
            case 16:
                itemIds = SpriteRenderer.wrapText(endingMap, 96);
                animFrame = 0;
                break;
            case 21:
                dataBlock = new byte[0];
                for (int i1 = 0; i1 < eventFlags.length; i1++) {
                    if (eventFlags[i1] != 0) {
                        byte[] questText = SpriteRenderer.copyRange(SpriteRenderer.textData, SpriteRenderer.textOffsets[218 + i1], 1, SpriteRenderer.textOffsets[218 + i1 + 1] - SpriteRenderer.textOffsets[218 + i1]);
                        dataBlock = SpriteRenderer.replaceBytes(dataBlock, new byte[]{eventFlags[i1] == 1 ? (byte) 120 : (byte) 122, -1}, dataBlock.length, 0, 2);
                        dataBlock = SpriteRenderer.replaceBytes(dataBlock, questText, dataBlock.length, 0, questText.length);
                    }
                }
                itemData = SpriteRenderer.splitLines(dataBlock, 0, 96);
                break;
            default:
                break;
        }
        screenState = nextState;
        nextState = -100;
        drawOverlay();
    }

    private static void loadStateImages(short state) {
        if (state == 0) {
            loadMap(state, new StringBuffer().append("").append(levelIndex / 11).toString(), (byte) (levelIndex % 11));
            return;
        }
        loadMap(state, new StringBuffer().append("u").append((stageSizes[state] - 1) / 7).toString(),
                (byte) (state == 6 && bankIndex == 1 ? 3 : (stageSizes[state] - 1) % 7));
        if (state != 6) {
            classifyCells(terrainGrid);
        }
    }

   private static void loadMap(final short n, final String s, final byte b) {
      GameCanvas.terrainGrid = loadTextTable(s, b, n == 0);
      // A null table leaves the previous map and tile settings in place.
      if (GameCanvas.terrainGrid == null) {
         return;
      }
      // Maps of type 0 and 6 use 16px tiles, all others 8px tiles
      if (n != 0 && n != 6) {
         GameCanvas.tileWidth = 8;
         GameCanvas.tileHeight = 8;
         GameCanvas.lastAction = 3;
         GameCanvas.activeMap = GameCanvas.baseMap;
         colorIndex = labelBytes;
      }
      else {
         GameCanvas.tileWidth = 16;
         GameCanvas.tileHeight = 16;
         // For 16px maps, bankIndex picks the sheet, the tile table and the colour table together.
         if (bankIndex == 0) {
            lastAction = 4;
            activeMap = grassMap;
            colorIndex = choiceBytes;
         }
         else {
            lastAction = 8;
            activeMap = dialogTable;
            colorIndex = stateBytes;
         }
      }
      // terrainGrid is indexed [column][row].
      mapColumns = (short)terrainGrid.length;
      enemyLevel = (short)terrainGrid[0].length;
      // This is the largest offsetX that keeps the 128px view on the map, e.g. 20 columns of 8px
      // give 160 - 128 = 32.
      lastScrollThreshold = mapColumns * tileWidth - 128;
      // The view is one tile row shorter than 128px, e.g. 20 rows of 8px give 160 - 120 = 40.
      layoutY = enemyLevel * tileHeight - (128 - tileHeight);
      // One spare column and row cover partial scrolling: 17 columns and 16 rows for 8px tiles, 9
      // and 8 for 16px. That never exceeds what columnTiles and colStamp hold.
      GameCanvas.mapCols = 127 / GameCanvas.tileWidth + 2;
      GameCanvas.visibleRows = (128 - GameCanvas.tileHeight - 1) / GameCanvas.tileHeight + 2;
      // A map smaller than the view draws only its own columns and rows.
      if (GameCanvas.mapColumns < GameCanvas.mapCols) {
         GameCanvas.mapCols = GameCanvas.mapColumns;
      }
      if (GameCanvas.enemyLevel < GameCanvas.visibleRows) {
         GameCanvas.visibleRows = GameCanvas.enemyLevel;
      }
   }

   // Redraws only the column or row that scrolled into the wrapping back buffer
   private static void updateView() {
      int n = GameCanvas.offsetX / GameCanvas.tileWidth;
      final int n2 = GameCanvas.offsetY / GameCanvas.tileHeight;
      // Only one column is redrawn per call, so offsetX may move by at most one tile between
      // calls. A larger jump leaves the skipped columns undrawn until drawTilesIn rebuilds the
      // buffer.
      if (n != GameCanvas.bufX) {
         int offsetX;
         int bufW;
         // Scrolling left steps the ring start back, wrapping to mapCols - 1, and that slot
         // receives the new leftmost column n.
         if (n < GameCanvas.bufX) {
            --GameCanvas.bufW;
            if (GameCanvas.bufW < 0) {
               GameCanvas.bufW = GameCanvas.mapCols - 1;
            }
            offsetX = n;
            bufW = GameCanvas.bufW;
         }
         else {
            // Scrolling right reuses the slot that held the leftmost column for the new rightmost
            // column, map column n + mapCols - 1, and only then advances the ring start.
            bufW = GameCanvas.bufW;
            ++GameCanvas.bufW;
            if (GameCanvas.bufW >= GameCanvas.mapCols) {
               GameCanvas.bufW = 0;
            }
            offsetX = n + GameCanvas.mapCols - 1;
         }
         GameCanvas.columnTiles[bufW] = offsetX;
         for (int i = 0; i < GameCanvas.visibleRows; ++i) {
            drawCell(GameCanvas.backBuffer, terrainGrid, lastAction, bufW * GameCanvas.tileWidth, i * GameCanvas.tileHeight, offsetX, GameCanvas.colStamp[i]);
         }
      }
      // This runs after the column pass, so the new row is drawn with the updated columnTiles.
      // That also fixes the corner cell both passes touch.
      if (n2 != GameCanvas.bufY) {
         int offsetY;
         int bufH;
         if (n2 < GameCanvas.bufY) {
            --GameCanvas.bufH;
            if (GameCanvas.bufH < 0) {
               GameCanvas.bufH = GameCanvas.visibleRows - 1;
            }
            offsetY = n2;
            bufH = GameCanvas.bufH;
         }
         else {
            bufH = GameCanvas.bufH;
            ++GameCanvas.bufH;
            if (GameCanvas.bufH >= GameCanvas.visibleRows) {
               GameCanvas.bufH = 0;
            }
            offsetY = n2 + GameCanvas.visibleRows - 1;
         }
         GameCanvas.colStamp[bufH] = offsetY;
         for (int j = 0; j < GameCanvas.mapCols; ++j) {
            drawCell(GameCanvas.backBuffer, terrainGrid, lastAction, j * GameCanvas.tileWidth, bufH * GameCanvas.tileHeight, GameCanvas.columnTiles[j], offsetY);
         }
      }
      GameCanvas.bufX = n;
      GameCanvas.bufY = n2;
   }

   private static void drawOverlay() {
      drawTilesIn(new short[]{0, 0, (short)(GameCanvas.mapCols - 1), (short)(GameCanvas.visibleRows - 1)});
      if (screenState == 6) {
         for (int i = 0; i < GameCanvas.cardStates.length / 2; ++i) {
            // A card pair with neither coordinate positive is empty.
            if (GameCanvas.cardStates[i * 2] > 0 || GameCanvas.cardStates[i * 2 + 1] > 0) {
               SpriteRenderer.drawSequence(GameCanvas.backBuffer, (bankIndex == 0) ? 31 : 32, cellToPixelX(cardStates[i * 2], cardStates[i * 2 + 1]) + GameCanvas.cellPixels / 2, rowToPixelY(cardStates[i * 2 + 1]) + GameCanvas.cellHeightPx, 0, GameCanvas.boardClipRect);
            }
         }
         if (GameCanvas.soundEnabled) {
            for (byte b = 0; b < GameCanvas.boardCells.length; ++b) {
               for (byte b2 = 0; b2 < GameCanvas.boardCells[0].length; ++b2) {
                  // -100 marks an empty board cell. Markers are drawn only while soundEnabled is
                  // set.
                  if (GameCanvas.boardCells[b][b2] != -100) {
                     drawCellMark(GameCanvas.backBuffer, b, b2, 0, 0, 0);
                  }
               }
            }
         }
      }
   }

   private static void drawTilesIn(final short[] array) {
      // Resets the ring so slot i holds column bufX + i and slot j row bufY + j. Only slots inside
      // array = {x0, y0, x1, y1}, inclusive, are drawn.
      GameCanvas.bufX = GameCanvas.offsetX / GameCanvas.tileWidth;
      GameCanvas.bufY = GameCanvas.offsetY / GameCanvas.tileHeight;
      GameCanvas.bufW = (GameCanvas.bufH = 0);
      for (int i = 0; i < GameCanvas.mapCols; ++i) {
         GameCanvas.columnTiles[i] = GameCanvas.bufX + i;
         for (int j = 0; j < GameCanvas.visibleRows; ++j) {
            GameCanvas.colStamp[j] = GameCanvas.bufY + j;
            if (i >= array[0] && i <= array[2] && j >= array[1] && j <= array[3]) {
               drawCell(GameCanvas.backBuffer, terrainGrid, lastAction, i * GameCanvas.tileWidth, j * GameCanvas.tileHeight, GameCanvas.columnTiles[i], GameCanvas.colStamp[j]);
            }
         }
      }
   }

   private static int getTileX(final int n, final byte[][] array) {
      return array[0][n];
   }

   private static int getTileY(final int n, final byte[][] array) {
      return array[1][n];
   }

   private static byte tileAt(final byte[][] array, final int n, final int n2) {
      // An index one past the last column or row is pulled back onto the edge. The view draws one
      // column and row beyond the screen, and scrollBy allows 16px past lastScrollThreshold. An
      // index two or more past the edge still throws.
      return array[n - ((n > GameCanvas.mapColumns - 1) ? 1 : 0)][n2 - ((n2 > GameCanvas.enemyLevel - 1) ? 1 : 0)];
   }

   private static void drawCell(final Graphics graphics, final byte[][] array, final short n, final int n2, final int n3, final int n4, final int n5) {
      loadSpriteFrame(graphics, tileAt(array, n4, n5), n, n2, n3);
      // In screenState 0, frame 24 is drawn over cells on the map border.
      if (screenState == 0 && (n4 == 0 || n5 == 0 || n4 >= array.length - 1 || n5 >= array[0].length - 1)) {
         SpriteRenderer.drawFrame(graphics, 24, n2, n3, 0, GameCanvas.bubbleOffsetB);
      }
   }

   private static void loadSpriteFrame(final Graphics graphics, final short n, final short n2, final int n3, final int n4) {
      // The clip limits drawing to one tile. The whole sheet is offset so the tile's source
      // position, from rows 0 (x) and 1 (y) of activeMap, lands at (n3, n4).
      graphics.setClip(n3, n4, GameCanvas.tileWidth, GameCanvas.tileHeight);
      graphics.drawImage(SpriteRenderer.getImage(n2), n3 - getTileX(n, GameCanvas.activeMap), n4 - getTileY(n, GameCanvas.activeMap), 0);
   }

   private static void classifyCells(final byte[][] array) {
      GameCanvas.bufferC = new byte[8];
      GameCanvas.bridgeCells = new byte[0];
      GameCanvas.bufferB = new byte[0];
      GameCanvas.flagBuf = new byte[0];
      GameCanvas.coinCells = new byte[0];
      // The scan is row by row, so the first marker found is the topmost, then the leftmost.
      // Regions are stored as x0, y0, x1, y1.
      for (byte b = 0; b < GameCanvas.enemyLevel; ++b) {
         for (byte b2 = 0; b2 < GameCanvas.mapColumns; ++b2) {
            if (GameCanvas.colorIndex[array[b2][b]] == 1 || GameCanvas.colorIndex[array[b2][b]] == 4 || GameCanvas.colorIndex[array[b2][b]] == 7) {
               // Walk down to the bottom marker, then right to the corner marker
               byte b3 = b2;
               byte b4 = b;
               // Each start marker needs a type-2 marker below it in its column and a type-3
               // marker to the right in that row. Without them the walk runs off the grid and
               // throws.
               while (GameCanvas.colorIndex[array[b3][b4]] != 2) {
                  ++b4;
               }
               while (GameCanvas.colorIndex[array[b3][b4]] != 3) {
                  ++b3;
               }
               if (GameCanvas.colorIndex[array[b2][b]] == 1) {
                  GameCanvas.bridgeCells = SpriteRenderer.replaceBytes(GameCanvas.bridgeCells, new byte[] { b2, b, b3, b4 }, GameCanvas.bridgeCells.length, 0, 4);
               }
               else if (GameCanvas.colorIndex[array[b2][b]] == 7) {
                  GameCanvas.bufferB = SpriteRenderer.replaceBytes(GameCanvas.bufferB, new byte[] { b2, b, b3, b4 }, GameCanvas.bufferB.length, 0, 4);
               }
               else if (GameCanvas.colorIndex[array[b2][b]] == 4) {
                  GameCanvas.flagBuf = SpriteRenderer.replaceBytes(GameCanvas.flagBuf, new byte[] { b2, b, b3, b4 }, GameCanvas.flagBuf.length, 0, 4);
               }
            }
            else if (GameCanvas.colorIndex[array[b2][b]] == 10 || GameCanvas.colorIndex[array[b2][b]] == 11) {
               // These are single-cell regions: both corners are the same cell.
               GameCanvas.coinCells = SpriteRenderer.replaceBytes(GameCanvas.coinCells, new byte[] { b2, b, b2, b }, GameCanvas.coinCells.length, 0, 4);
            }
            else if (GameCanvas.colorIndex[array[b2][b]] == 12) {
               // A bufferC pair of (0,0) counts as unset, so a type-12 marker at (0,0) leaves the
               // slot open for the next one. A third marker overwrites slots 4 and 5.
               if (GameCanvas.bufferC[0] == 0 && GameCanvas.bufferC[1] == 0) {
                  GameCanvas.bufferC[0] = b2;
                  GameCanvas.bufferC[1] = b;
               }
               else {
                  GameCanvas.bufferC[4] = b2;
                  GameCanvas.bufferC[5] = b;
               }
            }
            else if (GameCanvas.colorIndex[array[b2][b]] == 13) {
               // Same rule for type 13, using slots 2-3 and 6-7.
               if (GameCanvas.bufferC[2] == 0 && GameCanvas.bufferC[3] == 0) {
                  GameCanvas.bufferC[2] = b2;
                  GameCanvas.bufferC[3] = b;
               }
               else {
                  GameCanvas.bufferC[6] = b2;
                  GameCanvas.bufferC[7] = b;
               }
            }
         }
      }
   }

   private static boolean expandRegion(final short n, final short n2, final int n3) {
      boolean b = false;
      // The cap is 25 per healing level plus one and reaches 125 from level 4 up, e.g.
      // computeHealing() == 2 gives 75. Capping at 125 keeps every stored sum inside a byte.
      final int n4 = (computeHealing() > 4) ? 125 : (25 * (computeHealing() + 1));
      // armySlotInfo holds (offset, count) pairs per slot, and armyData entries are (id, value)
      // byte pairs. Each entry of slot n2 is merged into slot n + n3.
      for (int i = 0; i < GameCanvas.armySlotInfo[n2 * 2 + 1]; ++i) {
         final short n5 = toUnsigned(GameCanvas.armySlotInfo[n2 * 2]);
         int n6 = 0;
         for (int j = 0; j < GameCanvas.armySlotInfo[(n + n3) * 2 + 1]; ++j) {
            if (GameCanvas.armyData[n5 + i * 2] == GameCanvas.armyData[getSpriteRow(n + n3) + j * 2]) {
               // With n3 == 0 an extra randomInt(5) is added, and it also counts in the cap test.
               int randomInt = (n3 == 0) ? randomInt(5) : 0;
               if (GameCanvas.armyData[getSpriteRow(n + n3) + j * 2 + 1] + randomInt < n4) {
                  randomInt += GameCanvas.armyData[getSpriteRow(n + n3) + j * 2 + 1] + GameCanvas.armyData[n5 + i * 2 + 1];
                  // E.g. values 60 and 30 under a cap of 75 store 75.
                  GameCanvas.armyData[getSpriteRow(n + n3) + j * 2 + 1] = (byte)((randomInt < n4) ? randomInt : n4);
                  n6 = 1;
                  b = true;
                  break;
               }
            }
         }
         // An id missing from the target slot is appended at its end. When n3 == 0 this happens
         // only while getSpriteCol(n) is below 6.
         if (n6 == 0 && (n3 != 0 || getSpriteCol(n) < 6)) {
            GameCanvas.armyData = SpriteRenderer.replaceBytes(GameCanvas.armyData, SpriteRenderer.copyRange(GameCanvas.armyData, n5 + i * 2, 1, 2), getSpriteRow(n + n3) + GameCanvas.armySlotInfo[(n + n3) * 2 + 1] * 2, 0, 2);
            shiftRegionOffsets(n + n3, 1, 2);
            b = true;
         }
      }
      // Any change in the n3 == 1 case also calls showMessage(15, 0, 2).
      if (n3 == 1 && b) {
         showMessage(15, (short)0, 2);
      }
      return b;
   }

   /**
    * Returns the armyData index of the entry with id n in slot n2, or -1 when it is absent.
    * getSpriteCol is used as the entry count and getSpriteRow as the start offset.
    */
   private static int indexOfCell(final int n, final int n2) {
      for (int i = 0; i < getSpriteCol(0 + n2); ++i) {
         final int n3 = i * 2 + getSpriteRow(0 + n2);
         if (GameCanvas.armyData[n3] == n) {
            return n3;
         }
      }
      return -1;
   }

   /**
    * Removes one 2-byte entry; an id not in the slot is ignored.
    */
   private static void removeCell(final int n, final int n2) {
      int indexOfCell;
      if ((indexOfCell = indexOfCell(n, n2)) != -1) {
         insertCell(0 + n2, indexOfCell, 2);
      }
   }

   /**
    * Later offsets shift by -n3 and the count drops by one, so the replaceBytes call is taken to
    * remove n3 bytes at n2.
    */
   private static void insertCell(final int n, final int n2, final int n3) {
      GameCanvas.armyData = SpriteRenderer.replaceBytes(GameCanvas.armyData, new byte[0], n2, 1, n3);
      shiftRegionOffsets(n, -1, n3);
   }

   /**
    * Slots lie back to back in armyData. Changing slot n by n2 entries of n3 bytes moves every
    * later slot's offset by n2 * n3 and slot n's count by n2, e.g. appending a 2-byte entry to
    * slot 1 adds 2 to the offsets of slots 2 and up.
    */
   private static void shiftRegionOffsets(final int n, final int n2, final int n3) {
      for (int i = 0; i < GameCanvas.armySlotInfo.length / 2; ++i) {
         if (i > n) {
            final byte[] armySlotInfo = GameCanvas.armySlotInfo;
            final int n4 = i * 2;
            armySlotInfo[n4] += (byte)(n2 * n3);
         }
      }
      final byte[] armySlotInfo2 = GameCanvas.armySlotInfo;
      final int n5 = n * 2 + 1;
      armySlotInfo2[n5] += (byte)n2;
   }

   /**
    * Regions are 4 bytes each: x0, y0, x1, y1.
    */
   private static byte getRegionX0(final byte[] array, final int n) {
      return array[n * 4];
   }

   private static byte getRegionY0(final byte[] array, final int n) {
      return array[n * 4 + 1];
   }

   private static byte getRegionX1(final byte[] array, final int n) {
      return array[n * 4 + 2];
   }

   private static byte getRegionY1(final byte[] array, final int n) {
      return array[n * 4 + 3];
   }

   private static byte getRegionHeight(final byte[] array, final int n) {
      // The height is inclusive, e.g. y0 3 and y1 5 give 3.
      return (byte)(array[n * 4 + 3] - array[n * 4 + 1] + 1);
   }

   /**
    * Open cells get 100 and blocked cells 0, the values floodFill expects. A colorIndex of 2 or
    * more blocks, as does an item whose value is 0 or more; findItemId gives -100 for no item.
    */
   private static byte[][] buildWalkableMask(final byte[][] array) {
      final byte[][] array2 = new byte[GameCanvas.mapColumns][GameCanvas.enemyLevel];
      for (byte b = 0; b < GameCanvas.enemyLevel; ++b) {
         for (byte b2 = 0; b2 < GameCanvas.mapColumns; ++b2) {
            array2[b2][b] = (byte)((GameCanvas.colorIndex[array[b2][b]] >= 2) ? 0 : 100);
            if (array2[b2][b] != 0 && findItemId(b2, b) != -100 && getItemValue(findItemId(b2, b)) >= 0) {
               array2[b2][b] = 0;
            }
         }
      }
      return array2;
   }

   /**
    * When the active unit's cell value is a tile trigger, every cell of the 7x7 board is open.
    */
   private static byte[][] buildUnitMask() {
      final byte[][] array = new byte[7][7];
      for (int i = 0; i < 7; ++i) {
         for (int j = 0; j < 7; ++j) {
            array[i][j] = isTileTrigger(GameCanvas.cellValues[GameCanvas.activeUnit2 * 2]) ? 100 : cellCost(i, j);
         }
      }
      return array;
   }

   /**
    * A cell is blocked (0) when it holds a unit with a positive value or a card. A card pair of
    * (0,0) counts as empty.
    */
   private static byte cellCost(final int n, final int n2) {
      for (int i = 0; i < GameCanvas.cellIds.length; ++i) {
         if (n == GameCanvas.unitPositions[GameCanvas.cellIds[i] * 2] && n2 == GameCanvas.unitPositions[GameCanvas.cellIds[i] * 2 + 1] && GameCanvas.cellValues[GameCanvas.cellIds[i] * 2 + 1] > 0) {
            return 0;
         }
      }
      for (int j = 0; j < GameCanvas.cardStates.length / 2; ++j) {
         if ((n != 0 || n2 != 0) && n == GameCanvas.cardStates[j * 2] && n2 == GameCanvas.cardStates[j * 2 + 1]) {
            return 0;
         }
      }
      return 100;
   }

   private static void scrollToTarget() {
      if (GameCanvas.animating || GameCanvas.busy2) {
         final int offsetX = GameCanvas.offsetX;
         final int offsetY = GameCanvas.offsetY;
         // Each call pans one cellSize step toward keeping the cursor, in pixels, near 60px
         // rounded down to a tile across (56 for 8px, 48 for 16px) and 64px down.
         if (GameCanvas.offsetX > 0 && GameCanvas.cursorX - GameCanvas.offsetX < 60 / GameCanvas.tileWidth * GameCanvas.tileWidth) {
            GameCanvas.offsetX -= GameCanvas.cellSize;
         }
         if (GameCanvas.offsetX < GameCanvas.lastScrollThreshold && GameCanvas.cursorX - GameCanvas.offsetX > 60 / GameCanvas.tileWidth * GameCanvas.tileWidth) {
            GameCanvas.offsetX += GameCanvas.cellSize;
         }
         if (GameCanvas.offsetY > 0 && GameCanvas.cursorY - GameCanvas.offsetY < 65 / GameCanvas.tileHeight * GameCanvas.tileHeight) {
            GameCanvas.offsetY -= GameCanvas.cellSize;
         }
         if (GameCanvas.offsetY < GameCanvas.layoutY && GameCanvas.cursorY - GameCanvas.offsetY > 65 / GameCanvas.tileHeight * GameCanvas.tileHeight) {
            GameCanvas.offsetY += GameCanvas.cellSize;
         }
         // When busy2 is set and no step moved the view, the pan is over, and the item's tile
         // position becomes the view-relative cursor.
         if (offsetX == GameCanvas.offsetX && offsetY == GameCanvas.offsetY && GameCanvas.busy2) {
            GameCanvas.busy2 = false;
            GameCanvas.cursorCol2 = getItemType(GameCanvas.currentLevel) - GameCanvas.offsetX / GameCanvas.tileWidth;
            GameCanvas.cursorRow = getItemLevel(GameCanvas.currentLevel) - GameCanvas.offsetY / GameCanvas.tileHeight;
         }
      }
   }

   private static void scrollBy(final int n, final int n2) {
      // A step leaving the range is dropped, not clamped. Horizontally, 16px past
      // lastScrollThreshold is allowed for the half-tile step taken at the right edge.
      if (GameCanvas.offsetX + n >= 0 && GameCanvas.offsetX + n <= GameCanvas.lastScrollThreshold + 16) {
         GameCanvas.offsetX += n;
      }
      if (GameCanvas.offsetY + n2 >= 0 && GameCanvas.offsetY + n2 <= GameCanvas.layoutY) {
         GameCanvas.offsetY += n2;
      }
   }

   private static boolean navigateMenu(final int n, final byte[] array) {
      boolean b = false;
      // UP moves up and DOWN down. loadCount wraps within 0..n - 1, so n must be at least 1.
      if (GameCanvas.pendingKey == UP) {
         if (GameCanvas.loadCount > 0) {
            --GameCanvas.loadCount;
         }
         else {
            GameCanvas.loadCount = n - 1;
         }
         b = true;
      }
      else if (GameCanvas.pendingKey == DOWN) {
         if (GameCanvas.loadCount < n - 1) {
            ++GameCanvas.loadCount;
         }
         else {
            GameCanvas.loadCount = 0;
         }
         b = true;
      }
      // The key is consumed whether or not it was used.
      GameCanvas.pendingKey = 0;
      // The cursor jumps to the (x1, y1) corner of the selected region.
      if (array != null) {
         GameCanvas.cursorCol2 = getRegionX1(array, GameCanvas.loadCount);
         GameCanvas.cursorRow = getRegionY1(array, GameCanvas.loadCount);
      }
      return b;
   }

   // Moves the cursor, scrolling the map once the cursor reaches the view edge
   private static void applyPendingKey() {
      // A held key repeats at most once every 500 ms; the first press passes at once.
      if (GameCanvas.pendingKey != 0 && (System.currentTimeMillis() - GameCanvas.lastKeyTime >= 500L || GameCanvas.firstKeyPress)) {
         GameCanvas.firstKeyPress = false;
         switch (GameCanvas.pendingKey) {
            case UP: {
               if (GameCanvas.cursorRow > 0) {
                  --GameCanvas.cursorRow;
                  break;
               }
               if (GameCanvas.offsetY > 0) {
                  scrollBy(0, -1 * GameCanvas.tileHeight);
                  // battleMode is set on every key that scrolls the view.
                  GameCanvas.battleMode = true;
                  break;
               }
               break;
            }
            case DOWN: {
               if (GameCanvas.screenState == 6) {
                  // Screen 6 is a fixed 7-row board with no scrolling.
                  if (GameCanvas.cursorRow < 6) {
                     ++GameCanvas.cursorRow;
                     break;
                  }
                  break;
               }
               else {
                  // The cursor stops three rows short of visibleRows and the view scrolls instead.
                  // Only at the bottom scroll limit may it go one row further.
                  if (GameCanvas.cursorRow < GameCanvas.visibleRows - 1 - 1 - 1) {
                     ++GameCanvas.cursorRow;
                     break;
                  }
                  if (GameCanvas.cursorRow == GameCanvas.visibleRows - 1 - 1 - 1 && GameCanvas.offsetY == GameCanvas.layoutY) {
                     ++GameCanvas.cursorRow;
                     break;
                  }
                  if (GameCanvas.offsetY < GameCanvas.layoutY) {
                     scrollBy(0, 1 * GameCanvas.tileHeight);
                     GameCanvas.battleMode = true;
                     break;
                  }
                  break;
               }
            }
            case RIGHT: {
               if (GameCanvas.cursorCol2 < GameCanvas.mapCols - 1 - 1 - 1 + ((GameCanvas.screenState == 6) ? 1 : 0)) {
                  ++GameCanvas.cursorCol2;
                  break;
               }
               if (GameCanvas.offsetX < GameCanvas.lastScrollThreshold) {
                  scrollBy(1 * GameCanvas.tileWidth, 0);
                  GameCanvas.battleMode = true;
                  break;
               }
               // At the right scroll limit the cursor takes one more column, and the view shifts
               // half a tile beyond lastScrollThreshold.
               if (GameCanvas.offsetX == GameCanvas.lastScrollThreshold && GameCanvas.screenState != 6) {
                  ++GameCanvas.cursorCol2;
                  scrollBy(GameCanvas.tileWidth / 2, 0);
                  GameCanvas.battleMode = true;
                  break;
               }
               break;
            }
            case LEFT: {
               // That half-tile overshoot is undone before the cursor moves further left.
               if (GameCanvas.offsetX > GameCanvas.lastScrollThreshold) {
                  scrollBy(-GameCanvas.tileWidth / 2, 0);
                  --GameCanvas.cursorCol2;
                  GameCanvas.battleMode = true;
                  break;
               }
               if (GameCanvas.cursorCol2 > 0) {
                  --GameCanvas.cursorCol2;
                  break;
               }
               if (GameCanvas.offsetX > 0) {
                  scrollBy(-1 * GameCanvas.tileWidth, 0);
                  GameCanvas.battleMode = true;
                  break;
               }
               break;
            }
         }
      }
   }

   private static boolean inBounds(final byte[][] array, final int n, final int n2) {
      return n <= array.length - 1 && n >= 0 && n2 <= array[0].length - 1 && n2 >= 0;
   }

   /**
    * A cell holding more than the current distance is open (100) or the target (99), and 0 is a
    * wall. Returns 2 on reaching the target and 1 after marking a cell. Otherwise it returns the
    * incoming status, so an earlier 1 in the same pass is kept.
    */
   private static byte floodCell(final byte[][] array, final int n, final int n2, final int n3, final byte b) {
      if (inBounds(array, n, n2)) {
         if (array[n][n2] > n3) {
            if (array[n][n2] == 99) {
               return 2;
            }
            array[n][n2] = (byte)(n3 + 1);
            return 1;
         }
         else if (array[n][n2] == 0 && (GameCanvas.screenState == 6 || GameCanvas.nextState == 6) && findUnitIndex(GameCanvas.currentLevel, n, n2) < 100) {
            array[n][n2] = (byte)(-(n3 + 1));
         }
      }
      return b;
   }

   // Step-by-step distance fill from (b3, b4) towards the target (b, b2), marked 99;
   // returns the distance reached, or 0 when the fill can spread no further
   private static byte floodFill(final byte[][] array, final byte b, final byte b2, final byte b3, final byte b4, final boolean b5) {
      array[b][b2] = 99;
      array[b3][b4] = 1;
      byte b6 = 1;
      byte b7 = 0;
      for (byte b8 = 0; b8 < array.length * array[0].length; ++b8) {
         // A found target (2) carries into the next pass; any other status restarts at 0, so a
         // pass that marks no new cell ends the fill.
         b7 = ((b7 != 2) ? 0 : b7);
         for (byte b9 = 0; b9 < array[0].length; ++b9) {
            for (byte b10 = 0; b10 < array.length; ++b10) {
               if (array[b10][b9] == b6) {
                  if ((b7 = floodCell(array, b10 + 1, b9, b6, b7)) != 2) {
                     b7 = floodCell(array, b10 - 1, b9, b6, b7);
                  }
                  if (b7 != 2) {
                     b7 = floodCell(array, b10, b9 + 1, b6, b7);
                  }
                  if (b7 != 2) {
                     b7 = floodCell(array, b10, b9 - 1, b6, b7);
                  }
                  // Staggered rows: the diagonal neighbours depend on the row's parity
                  if (b5) {
                     // Even rows reach column - 1 diagonally and odd rows column + 1.
                     if (b9 % 2 == 0) {
                        if (b7 != 2) {
                           b7 = floodCell(array, b10 - 1, b9 - 1, b6, b7);
                        }
                        if (b7 != 2) {
                           b7 = floodCell(array, b10 - 1, b9 + 1, b6, b7);
                        }
                     }
                     else {
                        if (b7 != 2) {
                           b7 = floodCell(array, b10 + 1, b9 - 1, b6, b7);
                        }
                        if (b7 != 2) {
                           b7 = floodCell(array, b10 + 1, b9 + 1, b6, b7);
                        }
                     }
                  }
               }
               if (b7 == 2) {
                  break;
               }
            }
            if (b7 == 2) {
               break;
            }
         }
         // E.g. with start and target adjacent, the first pass reaches 99 and returns 1.
         if (b7 == 2) {
            return b6;
         }
         if (b7 != 1) {
            return 0;
         }
         ++b6;
      }
      return b6;
   }

   // Stores the neighbour holding distance n as path step (length / 2 - n)
   private static byte[] findAdjacentCell(byte[] array, final byte[][] array2, final byte b, final byte b2, final int n) {
      // Neighbours are tried in this order: row above, row below, column left, column right, then
      // the parity diagonals floodFill uses. The first one holding n wins, and null is returned
      // when none does. n must lie in 1..length / 2, e.g. with 3 pairs distance 3 goes to pair 0
      // and distance 1 to pair 2.
      int n4;
      int n5;
      if (inBounds(array2, b, b2 - 1) && array2[b][b2 - 1] == n) {
         final int n2 = b;
         final int n3 = b2 - 1;
         n4 = n2;
         n5 = n3;
      }
      else if (inBounds(array2, b, b2 + 1) && array2[b][b2 + 1] == n) {
         final int n6 = b;
         final int n7 = b2 + 1;
         n4 = n6;
         n5 = n7;
      }
      else if (inBounds(array2, b - 1, b2) && array2[b - 1][b2] == n) {
         final int n8 = b - 1;
         final int n9 = b2;
         n4 = n8;
         n5 = n9;
      }
      else if (inBounds(array2, b + 1, b2) && array2[b + 1][b2] == n) {
         final int n10 = b + 1;
         final int n11 = b2;
         n4 = n10;
         n5 = n11;
      }
      else if (b2 % 2 == 0 && inBounds(array2, b - 1, b2 - 1) && array2[b - 1][b2 - 1] == n) {
         final int n12 = b - 1;
         final int n13 = b2 - 1;
         n4 = n12;
         n5 = n13;
      }
      else if (b2 % 2 == 0 && inBounds(array2, b - 1, b2 + 1) && array2[b - 1][b2 + 1] == n) {
         final int n14 = b - 1;
         final int n15 = b2 + 1;
         n4 = n14;
         n5 = n15;
      }
      else if (b2 % 2 != 0 && inBounds(array2, b + 1, b2 - 1) && array2[b + 1][b2 - 1] == n) {
         final int n16 = b + 1;
         final int n17 = b2 - 1;
         n4 = n16;
         n5 = n17;
      }
      else {
         if (b2 % 2 == 0 || !inBounds(array2, b + 1, b2 + 1) || array2[b + 1][b2 + 1] != n) {
            return null;
         }
         final int n18 = b + 1;
         final int n19 = b2 + 1;
         n4 = n18;
         n5 = n19;
      }
      array[(array.length / 2 - n) * 2] = (byte)n4;
      array[(array.length / 2 - n) * 2 + 1] = (byte)n5;
      return array;
   }
	// ---------------------------------------------------------------
	// Pathfinding
	// ---------------------------------------------------------------

	private static byte[] findPath(byte[][] cells, byte[][] board, byte fromRow, byte fromCol, byte toRow, byte toCol) {
		try {

			// Target tile is blocked, or is the start tile itself
			if (screenState != 6 && (colorIndex[cells[toRow][toCol]] > 3 || colorIndex[cells[toRow][toCol]] == 2 || toRow == fromRow && toCol == fromCol)) {
				if (screenState == 0 && currentLevel == 0 && (toRow != fromRow || toCol != fromCol)) {
					showMessage(210, (short) 0, 2);
				}
			} else {
				byte len;

				// An adjacent target returns a one-tile path without consulting the board.
				if (screenState != 6 && (Math.abs(fromRow - toRow) == 1 && fromCol == toCol || Math.abs(fromCol - toCol) == 1 && fromRow == toRow)) {
					return new byte[] { toRow, toCol };
				}
				// Screen state 6 uses a staggered grid with diagonal neighbours depending on the column
				if (screenState == 6 && (fromRow == toRow && toCol - fromCol == 1 || fromRow == toRow && fromCol - toCol == 1
						|| fromRow - toRow == 1 && toCol == fromCol || toRow - fromRow == 1 && fromCol == toCol
						|| fromCol % 2 == 0 && (fromRow - toRow == 1 && toCol - fromCol == 1 || fromRow - toRow == 1 && fromCol - toCol == 1)
						|| fromCol % 2 == 1 && (toRow - fromRow == 1 && fromCol - toCol == 1 || toRow - fromRow == 1 && toCol - fromCol == 1))) {
					return new byte[] { toRow, toCol };
				}
				// The path length must fit in 63 so that len * 2 stays below 127 and the byte
				// arithmetic on len stays valid; a longer path is treated as unreachable.
				if ((len = floodFill(board, fromRow, fromCol, toRow, toCol, screenState == 6)) != 0 && len <= 63) {
					byte[] path;
					byte[] route = findAdjacentCell(path = new byte[len * 2], board, fromRow, fromCol, len);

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

					route[route.length - 2] = toRow;
					route[route.length - 1] = toCol;
					return route;
				}

				if (currentLevel == 0 && screenState == 0) {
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
	private static void updateCursor(short unit) {
		if (!animating) {
			if (unit != 0) {
				int needed;
				if ((needed = getItemSlots(unit) * 2) != 0) {
					cellData = findPath(terrainGrid, boardCells,
							getItemType(unit), getItemLevel(unit),
							getItemType((short) 0), getItemLevel((short) 0));
					// Needed counts bytes, two per tile. A path is used if it fits within the
					// unit's moves, or at any length once needed exceeds 19, in which case it is
					// cut to the move limit. With 3 slots, needed is 6 and a 4-tile path (8 bytes)
					// is rejected; with 10 slots, a 15-tile path is cut to 10 tiles.
					if (cellData != null && (needed >= cellData.length || needed > 19)) {
						if (cellData.length > needed) {
							cellData = SpriteRenderer.copyBytes(cellData, needed);
						}
						animating = true;
						return;
					}
					cellData = null;
					selectNextTarget();
				} else {
					cellData = null;
					selectNextTarget();
				}
			}
		} else if (cursorX - offsetX >= 0 && cursorX - offsetX <= 128 && cursorY - offsetY >= 0 && cursorY - offsetY <= 128) {
			if (cellData != null) {
				// A step is only taken while the path has tiles left and the unit has moves
				// remaining. Otherwise control falls through to the end-of-walk handling below.
				if (pathIndex <= cellData.length - 2 && getItemSlots(unit) > elapsedTicks2) {
					// Check whether the next path tile is held by another unit.
					int blocked = 0;
					for (int i = 0; i <= levelEnemies.length - 1; ++i) {
						short unit3;
						// A tile only blocks a move when one of the two units is unit 0; other
						// units pass through each other.
						if ((unit3 = levelEnemies[i]) != -1 && unit3 != unit
								&& cellData[pathIndex] == getItemType(unit3)
								&& cellData[pathIndex + 1] == getItemLevel(unit3)
								&& (unit == 0 || unit3 == 0)) {
							blocked = 1;
							activeUnit = unit == 0 ? unit3 : unit;
							break;
						}
					}

					// Step toward the next tile unless it is terrain class 3 or occupied.
					if (colorIndex[terrainGrid[cellData[pathIndex]][cellData[pathIndex + 1]]] != 3 && blocked == 0) {
						cursorX = stepToward(cursorX, (short) (cellData[pathIndex] * 16));
						cursorY = stepToward(cursorY, (short) (cellData[pathIndex + 1] * 16));
						if (cursorX == cellData[pathIndex] * 16 && cursorY == cellData[pathIndex + 1] * 16) {
							pathIndex += 2;
							++elapsedTicks2;
						}
					} else {
						// Stop on the current tile.
						pathIndex = 0;
						cellData = null;
						// The position word packs tile x in bits 0–4, tile y in bits 5–9 and the
						// level from bit 10 up. For x 3, y 7 and level 12 that gives 3 | 224 |
						// 12288 = 12515. The shift right is signed, so a negative level survives
						// unpacking.
						levelData2[unit * 4 + 1] = (short) (cursorX / 16 | cursorY / 16 << 5 | levelIndex << 10);
						animating = false;
						++elapsedTicks2;
						cursorCol2 = (cursorX - offsetX) / 16;
						cursorRow = (cursorY - offsetY) / 16;
						selectedCol = -1;
						selectedRow = -1;

						if (blocked == 0) {
							// Stopped by terrain: pick a random unit and event.
							activeUnit = (short) (enemyStart + randomInt(levelData2.length / 4 - 1 - enemyStart));
							if (randomInt(3) == 1 && !SpriteRenderer.containsShort(activeUnit, levelEnemies) && getItemSlots(activeUnit) > 0) {
								showMessage(214, (short) 0, 2);
								focusCell = (short) (levelData2[activeUnit * 4 + 2] >> 5);
							} else {
								showMessage((short) (198 + randomInt(3)), (short) 0, 2);
							}
						} else {
							// Another unit occupies the next tile.
							if (getItemSlots(activeUnit) != 0 && levelData2[activeUnit * 4 + 3] == -1) {
								showMessage(214, (short) 0, 2);
							}
							focusCell = (short) (levelData2[activeUnit * 4 + 2] >> 5);
						}
					}
					return;
				}

				// Path finished or moves used up: the player re-plans from the current tile.
				if (pathIndex <= cellData.length - 2 && unit == 0) {
					cellData = findPath(terrainGrid, boardCells,
							(byte) (cursorX / 16), (byte) (cursorY / 16),
							cellData[cellData.length - 2], cellData[cellData.length - 1]);
				} else {
					cellData = null;
					selectedCol = -1;
					selectedRow = -1;
				}

				pathIndex = 0;
				animating = false;
				pathUpdated = true;
				// Crossing a map edge wraps to the opposite side of the neighbouring level.
				if ((cursorX + offsetX) / 16 <= 0) {
					// Level 8 raises event 216 at its left edge instead of wrapping.
					if (levelIndex == 8) {
						showMessage(216, (short) 0, 2);
					} else {
						cursorX = (short) ((terrainGrid.length - 2) * 16);
						lastTool = (byte) (levelIndex - 1);
					}
				} else if (offsetX >= lastScrollThreshold && cursorX >= (terrainGrid.length - 1) * 16) {
					cursorX = 16;
					lastTool = (byte) (levelIndex + 1);
				} else if ((cursorY + offsetY) / 16 <= 0) {
					cursorY = (short) ((terrainGrid[0].length - 2) * 16);
					lastTool = (byte) (levelIndex - 4);
				} else if (offsetY == layoutY && cursorY >= (terrainGrid[0].length - 1) * 16) {
					cursorY = 16;
					lastTool = (byte) (levelIndex + 4);
				}

				// Store the new tile position, keeping the level bits.
				levelData2[unit * 4 + 1] = (short) (cursorX / 16 | cursorY / 16 << 5 | levelData2[unit * 4 + 1] >> 10 << 10);
				cursorCol2 = (cursorX - offsetX) / 16;
				cursorRow = (cursorY - offsetY) / 16;
				boardCells = buildWalkableMask(terrainGrid);
				refreshLevelSlots();

				if (unit != 0) {
					selectNextTarget();
				}

				// Player has used up its moves.
				if (unit == 0 && getItemSlots(unit) <= elapsedTicks2) {
					cursorCountJ = 1;
				}
			}
		}
	}
	// Randomly moves units parked at -levelIndex onto the current level when no unit of the
	// current level stands on their tile and the tile is away from the map border.
	private static void updateCellLayers() {
		for (int unit = enemyStart; unit < levelData2.length / 4; ++unit) {
			// A level field of −levelIndex marks a unit waiting to enter this level. Each call
			// gives it a 1-in-randomInt(4) chance to do so.
			if (levelIndex > 0 && levelData2[unit * 4 + 1] >> 10 == -levelIndex && randomInt(4) == 1) {
				int i = 0;

				for (int unit2 = enemyStart; unit2 < levelData2.length / 4; ++unit2) {
					if (levelData2[unit2 * 4 + 1] >> 10 == levelIndex
							&& getItemType((short) unit) == getItemType((short) unit2)
							&& getItemLevel((short) unit) == getItemLevel((short) unit2)) {
						i = 1;
						break;
					}
				}

				// The tile must be free of units already on this level and at least two tiles away
				// from every map border.
				if (i == 0 && getItemType((short) unit) > 1 && getItemType((short) unit) < terrainGrid.length - 2
						&& getItemLevel((short) unit) > 1 && getItemLevel((short) unit) < terrainGrid[0].length - 2) {
					// Masking with 1023 keeps the x and y bits and replaces only the level.
					levelData2[unit * 4 + 1] = (short) (levelData2[unit * 4 + 1] & 1023 | levelIndex << 10);
				}
			}
		}
	}
	// Runs one step of the computer side's turn: walks the current path, attacks when the path
	// ends at a target, or plans the next move.
	private static void processTurn() {

		if (cellData != null) {
			short unit;
			// A result below 100 means the last path tile holds an opposing unit.
			if (pathIndex == cellData.length - 2 && (unit = findUnitIndex(currentLevel, cellData[pathIndex], cellData[pathIndex + 1])) < 100
					&& unit != activeUnit2) {
				// Path ends at an opposing unit: attack it from the previous tile.
				animating = false;
				soundOn = true;
				// A one-tile path means the attacker is already adjacent, so its position stays
				// unchanged.
				if (cellData.length > 2) {
					unitPositions[activeUnit2 * 2]     = cellData[(cellData.length - 4)];
					unitPositions[activeUnit2 * 2 + 1] = cellData[(cellData.length - 3)];
				}
				pathIndex = 0;
				cellData = null;
				// A defender of the solid type is attacked in mode 3, which halves its defense.
				attackUnit(activeUnit2, unit, isTileSolid(cellValues[unit * 2]) ? 3 : 0);
			} else if (pathIndex > cellData.length - 2) {
				// Path complete: snap to the final tile and continue with the next unit.
				animating = false;
				unitPositions[activeUnit2 * 2]     = cellData[(cellData.length - 2)];
				unitPositions[activeUnit2 * 2 + 1] = cellData[(cellData.length - 1)];
				pathIndex = 0;
				cellData = null;
				chooseNextTarget();
			} else {
				// Step toward the next tile; advance the index when the tile is reached.
				cursorX2 = stepToward(cursorX2, (short) cellToPixelX(cellData[pathIndex], cellData[pathIndex + 1]));
				animY = stepToward(animY, (short) rowToPixelY(cellData[pathIndex + 1]));
				if (cursorX2 == cellToPixelX(cellData[pathIndex], cellData[pathIndex + 1])
						&& animY == rowToPixelY(cellData[pathIndex + 1])) {
					pathIndex += 2;
				}
			}
		} else if (!attacking && !busy3 && !dialogOpen && bestCandidate == 100) {
			if (!firstRun && cellValues[activeUnit2 * 2 + 1] > 0 && (currentLevel == activeUnit || cellValues[activeUnit2 * 2] == 2)) {

				// On the first action, sometimes choose a special action instead.
				if (currentLevel == activeUnit && firstAction && cellValues[getSpriteCol(0) * 2] >= 8 && cellValues[getSpriteCol(0) * 2] <= 9 && randomInt(10) < (activeUnit == 1 ? 7 : 5)) {
					short chosen = chooseTarget();
					short[] choices = { 3, 4, 5, isTileSolid(cellValues[chosen * 2]) ? (short) 5 : (short) 15 };
					actionType = choices[randomInt(choices.length - 1)];
					cursorCol2 = unitPositions[chosen * 2];
					cursorRow  = unitPositions[chosen * 2 + 1];
					dialogOpen = true;
					firstAction = false;
					confirmOpen = false;
					cellData = null;
					animating = false;
					hintNode = -1;
					return;
				} else if (currentLevel == activeUnit && cellValues[cellValues.length - 2] > 12 && cellValues[cellValues.length - 1] > 0) {
					// No live unit of the solid type left: zero the counts of the last three units.
					int allClear = 1;
					// Any live solid-type unit from getSpriteCol(0) on cancels the reset.
					for (short k = getSpriteCol(0); k < cellValues.length / 2; ++k) {
						if (cellValues[k * 2 + 1] > 0 && isTileSolid(cellValues[k * 2])) {
							allClear = 0;
						}
					}
					if (allClear != 0) {
						for (int j = 0; j < 3; ++j) {
							cellValues[cellValues.length - j * 2 - 1] = 0;
						}
						return;
					}
				}

				short unit;
				if (isTileSolid((int) (unit = cellValues[activeUnit2 * 2]))) {
					// Solid type: pick a target directly.
					bestCandidate = chooseTarget();
					attacking = true;
				} else {
					// Otherwise walk toward the nearest target, limited by the unit's range.
					gridDirty = true;
					computeBestPath();
					if (cellData != null) {
						// Range is half the stat at offset 4 plus the tile bonus, and never less
						// than 1 tile. A stat of 7 with a bonus of 1 gives 4 tiles, so the path is
						// cut to 8 bytes.
						int range = (unitStats[unit * cellStride + 4] >> 1) + tileVariant(activeUnit2, 2);
						int len;
						if ((len = 2 * (range < 1 ? 1 : range)) < cellData.length) {
							cellData = SpriteRenderer.copyBytes(cellData, len);
						}
						// The walk only starts if the path is at most two tiles, or if its last or
						// second-to-last tile is empty. Otherwise the turn passes to the next
						// unit.
						if (cellData.length <= 4
								|| cellData.length > 4 && (findUnitIndex(currentLevel, cellData[cellData.length - 2], cellData[cellData.length - 1]) == 100
								|| findUnitIndex(currentLevel, cellData[cellData.length - 4], cellData[cellData.length - 3]) == 100)) {
							// Start the walk animation.
							animating = true;
							actionDone = true;
							soundOn = false;
							return;
						}
					}
					chooseNextTarget();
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
		if (cellData != null && cellData.length <= 2) {
			unit = findUnitIndex(currentLevel, cellData[0], cellData[1]);
		} else {
			cellData = null;
			unit = 100;
			short unit3 = 0;

			// Side 0 searches units from getSpriteCol(0) up; the other side searches those below
			// it.
			for (short j = currentLevel == 0 ? getSpriteCol(0) : 0; j < (currentLevel == 0 ? unitPositions.length / 2 : getSpriteCol(0)); ++j) {
				if (cellValues[j * 2 + 1] > 0) {
					// The first live solid-type unit wins at once, over any count comparison.
					if (isTileSolid(cellValues[j * 2])) {
						unit = j;
						break;
					}
					// Keep the unit with the largest count.
					if (unit3 < cellValues[j * 2 + 1]) {
						unit3 = cellValues[j * 2 + 1];
						unit = j;
					}
				}
			}
		}
		return unit;
	}
	// Finds the shortest path from the acting unit to any living opposing unit.
	// The result is written to cellData (null = unreachable).
	private static void computeBestPath() {
		// 127 is above any path length findPath can return, so the first reachable target is
		// always taken.
		short bestLen = 127;
		short bestIdx = -1;
		for (int i = (currentLevel == 0 ? getSpriteCol(0) : 0); i < (currentLevel == 0 ? unitPositions.length / 2 : getSpriteCol(0)); ++i) {
			// Only live units of type 13 or lower count as targets.
			if (cellValues[i * 2 + 1] > 0 && cellValues[i * 2] <= 13) {

				// For some unit types the cells around the target get their own values.
				boardCells = buildUnitMask();
				if (isTileTrigger(cellValues[activeUnit2 * 2])) {
					// The window runs from one tile before the target to two tiles after it,
					// clipped to indices 0–5. A target at (2, 4) covers rows 1–4 and columns 3–5.
					for (byte j = (byte) Math.max(unitPositions[i * 2] - 1, 0); j < Math.min(6, unitPositions[i * 2] + 3); ++j) {
						for (byte k = (byte) Math.max(unitPositions[i * 2 + 1] - 1, 0); k < Math.min(6, unitPositions[i * 2 + 1] + 3); ++k) {
							boardCells[j][k] = cellCost(j, k);
						}
					}
				}

				cellData = findPath(null, boardCells,
						unitPositions[activeUnit2 * 2], unitPositions[activeUnit2 * 2 + 1],
						unitPositions[i * 2],          unitPositions[i * 2 + 1]);
				// The strict less-than keeps the first target found among paths of equal length.
				if (cellData != null && cellData.length / 2 < bestLen) {
					bestLen = (short) (cellData.length / 2);
					bestIdx = (short) i;
				}
			}
		}
		if (bestIdx != -1) {

			// Re-compute the path to the nearest target found above.
			boardCells = buildUnitMask();
			if (isTileTrigger(cellValues[activeUnit2 * 2])) {
				for (byte j = (byte) Math.max(0, unitPositions[bestIdx * 2] - 1); j < Math.min(6, unitPositions[bestIdx * 2] + 3); ++j) {
					for (byte k = (byte) Math.max(0, unitPositions[bestIdx * 2 + 1] - 1); k < Math.min(6, unitPositions[bestIdx * 2 + 1] + 3); ++k) {
						boardCells[j][k] = cellCost(j, k);
					}
				}
			}
			cellData = findPath(null, boardCells,
					unitPositions[activeUnit2 * 2], unitPositions[activeUnit2 * 2 + 1],
					unitPositions[bestIdx * 2],    unitPositions[bestIdx * 2 + 1]);
		} else {
			cellData = null;
		}
	}
	// Returns the live unit on the given tile: its index when side is -1 or the unit belongs to
	// the other side, 110 + index when it belongs to the given side, 100 when there is none.
	private static short findUnitIndex(int side, int cellX, int cellY) {
		for (short unit = 0; unit <= cellIds.length - 1; ++unit) {
			if (cellX == unitPositions[unit * 2]
					&& cellY == unitPositions[unit * 2 + 1]
					&& cellValues[unit * 2 + 1] > 0) {
				// Units below getSpriteCol(0) belong to side 0, and those from it up belong to
				// activeUnit. A unit of the asked side is reported as 110 + index, so any result
				// below 100 is an opposing unit.
				if (side != -1 && (side != 0 || unit < getSpriteCol(0)) && (side != activeUnit || unit >= getSpriteCol(0))) {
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
		short attackerType = cellValues[attacker * 2];
		short defenderType = cellValues[defender * 2];
		if (getActorLevel(attackerType) == 0) {
			// Attacker has no attack value; abort.
			bestCandidate = 100;
		} else {
			int attack  = (getActorLevel(attackerType) + tileVariant(attacker, 0)) / (mode == 2 ? 2 : 1);
			// Only units below getSpriteCol(0) get the 20% doubling from owned item 29.
			if (attacker < getSpriteCol(0) && indexOfCell(29, 2) != -1 && randomInt(100) < 20) {

				attack *= 2;
			}
			int defense = (getActorHp(defenderType) + tileVariant(defender, 1)) / (mode == 3 ? 2 : 1);
			if (defender < getSpriteCol(0) && indexOfCell(32, 2) != -1 && randomInt(100) < 20) {

				defense *= 2;
			}
			int count;
			// Damage is count × attack × (6 × attack − defense) / (3 × attack + 2 × defense), in
			// integer arithmetic. With count 3, attack 4 and defense 6 that is 3 × 4 × 18 / 24 =
			// 9. When defense is more than six times attack, the result is negative and the clamp
			// below turns it into 1.
			int damage = (count = cellValues[attacker * 2 + 1] / unitStats[attackerType * cellStride + 2])
								* attack * (6 * attack - defense) / (3 * attack + 2 * defense);
			// Defender types above 12 take damage scaled by critMultiplier + 1; a multiplier of 0
			// leaves the damage unchanged.
			if (defenderType > 12) {

				damage *= critMultiplier + 1;
			}
			cellValues[defender * 2 + 1] -= damage < 1 ? 1 : damage;
			// Modes 0 and 3 keep the defender as bestCandidate, so processTurn waits while it is
			// not 100.
			if (mode != 0 && mode != 3) {

				bestCandidate = 100;
				
			} else {
				bestCandidate = defender;
				
			}
			hintTimer = 1;
			hintNode = defender;
			SoundEffect.playSound(3);
			if (mode != 1) {
				if (cellValues[defender * 2] == 10) {
					// The first four bits are kept, bit 4 is cleared and bits 5 and 6 are set. A
					// type-10 unit applies this to its opponent in either role.
					cellFlags[attacker] = (byte) (cellFlags[attacker] & 1 | (cellFlags[attacker] >> 1 & 7) << 1 | 96);
				}
				if (cellValues[attacker * 2] == 10) {
					cellFlags[defender] = (byte) (cellFlags[defender] & 1 | (cellFlags[defender] >> 1 & 7) << 1 | 96);
				}
			}

			resetFrameClock();
		}
	}
	// Lists unit 0 and every unit on the current level in levelEnemies, with a copy in levelData.
	private static void buildOwnedCells() {

		// Unit 0 is always listed first, whatever its level. Only 99 further units fit before the
		// array overflows.
		levelEnemies = new short[100];
		levelEnemies[0] = 0;
		int count = 1;
		for (int i = 1; i < levelData2.length / 4; ++i) {
			if (levelData2[i * 4 + 1] >> 10 == levelIndex) {
				levelEnemies[count] = (short) i;
				++count;
			}
		}
		// The list is trimmed to the count actually found; levelData is a separate array with the
		// same contents.
		levelEnemies = SpriteRenderer.copyShorts(levelEnemies, count);
		levelData = new short[count];
		System.arraycopy(levelEnemies, 0, levelData, 0, count);
	}
	// Base attack plus a bonus for each owned item that raises it.
	private static byte computeAttack() {
		int bonus = 0;
		if (indexOfCell(30, 1) != -1) {
			++bonus;
		}
		if (indexOfCell(35, 1) != -1) {
			++bonus;
		}
		if (indexOfCell(34, 1) != -1) {
			++bonus;
		}
		if (indexOfCell(37, 1) != -1) {
			// Item 37 adds 3 to attack, defense and healing alike.
			bonus += 3;
		}
		if (indexOfCell(29, 2) != -1) {
			++bonus;
		}
		// The sum is cast to a byte, so totals above 127 wrap to negative values.
		return (byte) (baseAttack + bonus);
	}
	// Base defense plus a bonus for each owned item that raises it.
	private static byte computeDefense() {
		int bonus = 0;
		if (indexOfCell(28, 1) != -1) {
			++bonus;
		}
		if (indexOfCell(35, 1) != -1) {
			++bonus;
		}
		if (indexOfCell(37, 1) != -1) {
			bonus += 3;
		}
		if (indexOfCell(32, 2) != -1) {
			++bonus;
		}
		return (byte) (baseDefense + bonus);
	}
	// Base healing plus a bonus for each owned item that raises it.
	private static byte computeHealing() {
		int bonus = 0;
		if (indexOfCell(28, 1) != -1) {
			++bonus;
		}
		if (indexOfCell(30, 1) != -1) {
			++bonus;
		}
		if (indexOfCell(34, 1) != -1) {
			++bonus;
		}
		if (indexOfCell(37, 1) != -1) {
			bonus += 3;
		}
		if (indexOfCell(33, 2) != -1) {
			++bonus;
		}
		return (byte) (baseHealing + bonus);
	}
	// Sums the armyData values of four owned entries, times 50.
	private static int computeArmyValue() {
		int sum = 0;
		int i0;
		if ((i0 = indexOfCell(39, 2)) != -1) {
			sum += armyData[i0 + 1];
		}
		int i1;
		if ((i1 = indexOfCell(0, 2)) != -1) {
			sum += armyData[i1 + 1];
		}
		int i2;
		if ((i2 = indexOfCell(1, 2)) != -1) {
			sum += armyData[i2 + 1];
		}
		int i3;
		if ((i3 = indexOfCell(2, 2)) != -1) {
			sum += armyData[i3 + 1];
		}
		// Each entry adds the armyData byte that follows it; values of 2 and 3 give 250.
		return sum * 50;
	}


    // Sets up the units, rolled enemies and bonus offsets for a new level.
    private static void buildLevel(int mode, int kind, int scale, int depth) {
        int count;
        byte[] kinds = new byte[count = 1 + (
            activeUnit != 1 && activeUnit != 22 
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
        // Example: depth 10 and difficulty 1 give 3*10*3 = 90, tripled to 270 when activeUnit is
        // 22.
        int total = 3 * depth * (difficulty + 2) 
            * (activeUnit == 22 ? 3 : 1);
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
        levelOffsetA = new byte[15];
        levelOffsetB = new byte[15];
        // The loop stops one short, so the last entry keeps the array default of 0. Entries 0-5
        // and 12 come from the computed attack and defense, 13 is 0, and 6-11 are rolled.
        for (int j = 0; j < levelOffsetA.length - 1; j++) {
            if (j < 6 || j == 12) {
                levelOffsetA[j] = computeAttack();
                levelOffsetB[j] = computeDefense();
            } else if (j > 12) {
                levelOffsetB[j] = levelOffsetA[j] = 0;
            } else {
                levelOffsetA[j] = (byte) randomInt(scale / 2);
                levelOffsetB[j] = (byte) randomInt(scale);
            }
        }
        cardStates = new byte[0];
        // Player units come first, then one entry per enemy group. unitPositions and cellValues
        // hold two values per id: x and y, or type and amount.
        cellIds = new short[getSpriteCol(0) + count];
        unitPositions = new byte[cellIds.length * 2];
        cellValues = new short[cellIds.length * 2];
        for (int j = 0; j <= cellIds.length - 1; j++) {
            cellIds[j] = (short) (byte) j;
            if (j < getSpriteCol(0)) {
                if (mode == 2) {
                    // Mode 2 places player units in two columns, so j = 3 lands at (2, 2).
                    unitPositions[j * 2] = (byte)(1 + j % 2);
                    unitPositions[j * 2 + 1] = (byte)(1 + j / 2);
                } else {
                    unitPositions[j * 2] = 0;
                    unitPositions[j * 2 + 1] = (byte) j;
                }
                short typeId = armyData[j * 2 + getSpriteRow(0)];
                cellValues[j * 2] = typeId;
                // The amount is the army count times the type's stat at offset 2 of its
                // cellStride-wide row.
                cellValues[j * 2 + 1] = (short)(armyData[j * 2 + 1 + getSpriteRow(0)] * unitStats[typeId * cellStride + 2]);
            } else {
                if (mode == 2) {
                    short typeId, level2;
                    // Rolls until cellCost is nonzero, so the loop only ends once some rolled type
                    // and level pair has a nonzero cost.
                    do {
                        typeId = (short) randomInt(6);
                        level2 = (short)(1 + randomInt(4));
                    } while (cellCost(typeId, level2) == 0);
                    unitPositions[j * 2] = (byte) typeId;
                    unitPositions[j * 2 + 1] = (byte) level2;
                } else {
                    unitPositions[j * 2] = 6;
                    unitPositions[j * 2 + 1] = (byte)(j - getSpriteCol(0));
                }
                cellValues[j * 2] = kinds[j - getSpriteCol(0)];
                cellValues[j * 2 + 1] = values[j - getSpriteCol(0)];
            }
        }
        // Taken before mode 1 adds its seven fixed entries, so cellCount counts only the player
        // units and rolled groups.
        cellCount = cellValues.length / 2;
        if (mode == 1) {
            unitPositions = SpriteRenderer.replaceBytes(
                unitPositions, new byte[] {3, 0, 3, 1, 3, 5, 3, 6, 3, 2, 3, 3, 3, 4}, 
                unitPositions.length, 0, 2);
            cellIds = SpriteRenderer.replaceShorts(
                cellIds, new short[] {(short) cellIds.length, (short)(cellIds.length + 1), 
                (short)(cellIds.length + 2), (short)(cellIds.length + 3), 
                (short)(cellIds.length + 4), (short)(cellIds.length + 5), 
                (short)(cellIds.length + 6)}, cellIds.length, 0, 1);
            cellValues = SpriteRenderer.replaceShorts(
                cellValues, new short[] {14, 300, 14, 300, 14, 300, 14, 300, 13, 300, 13, 300, 13, 300}, 
                cellValues.length, 0, 2);
        } else {
            // Slot 0 (bytes 0-1) always stays zero. A slot from 1 to 3 also stays zero when its
            // rolled pair has zero cost.
            cardStates = new byte[8];
            for (int j = 1; j < 4; j++) {
                int roll1 = 1 + randomInt(4);
                int roll2 = 1 + randomInt(5);
                if (cellCost(roll1, roll2) != 0) {
                    cardStates[j * 2] = (byte) roll1;
                    cardStates[j * 2 + 1] = (byte) roll2;
                }
            }
        }
        // Sized after the mode 1 additions, with one spare slot past the last id.
        cellFlags = new byte[cellIds.length + 1];
    }

    // Marks the cells the active unit can reach or attack.
    private static void computeHints() {
        soundOn = true;
        boardCells = buildUnitMask();
        byte unitX = unitPositions[activeUnit2 * 2];
        byte unitY = unitPositions[activeUnit2 * 2 + 1];
        // Reach and attack cells are marked by the sign of their value, counted from the active
        // unit's own cell.
        floodFill(boardCells, unitX, unitY, unitX, unitY, true);
        // Half the type's stat at offset 4 plus the variant, at least 1. A stat of 7 with variant
        // 1 gives 3 + 1 = 4, so values 1..5 mark reach and -1..-5 mark attack.
        int raw = (unitStats[cellValues[activeUnit2 * 2] * cellStride + 4] >> 1) 
            + tileVariant(activeUnit2, 2);
        int maxHint = (raw < 1) ? 1 : raw;
        // The outer loop runs over columns and the inner over rows; every cell is addressed
        // [row][col].
        for (byte col = 0; col < boardCells[0].length; col++) {
            for (byte row = 0; row < boardCells.length; row++) {
                if (boardCells[row][col] > 0 && boardCells[row][col] <= maxHint + 1) {
                    // Reachable cells take their move cost, attackable ones become 100, and -100
                    // cells are kept. All other cells are cleared to 0.
                    boardCells[row][col] = cellCost(row, col);
                } else if (boardCells[row][col] < 0 && boardCells[row][col] >= -(maxHint + 1)) {
                    boardCells[row][col] = 100;
                } else if (boardCells[row][col] != -100) {
                    boardCells[row][col] = 0;
                }
            }
        }
    }

    /**
     * Moves cellSize per call and snaps once within one step. With cellSize 8, going from 0 to 20
     * gives 8, 16, 20.
     */
    private static short stepToward(short current, short target) {
        if (Math.abs(current - target) > cellSize) {
            return (short)(current + (current > target ? -cellSize : cellSize));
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
                clearScreen();
                nextState = 0;
                return;

            case 0:
                paintMain(bufferGraphics);
                return;

            case 1:
                updateSelectMenu();
                drawSelector();

                // A value of 1 clears the screen and becomes 2. The load itself runs on the next
                // call, so the cleared screen comes one call before the work. The 2 check must
                // stay above the 1 check, or both would run in the same call.
                if (actionCount != 0) {
                    clearScreen();
                    if (actionCount == 2) {
                        loadGame(isMuted);
                        currentLevel = 0;
                      menuIndex2 = 0;
                   // The level index is kept in the bits above bit 9 of this entry.
                   levelIndex = (byte)(levelData2[1] >> 10);
                      actionCount = 0;
                        nextState = 0;
                    }
                    if (actionCount == 1) {
                        actionCount = 2;
                    }
                }

                // Uses the same two-call deferral as actionCount. Returning on 1 skips the rest of
                // this call.
                if (menuIndex != 0) {
                    clearScreen();
                    if (menuIndex == 2) {
                        loadSettings();
                        loadGame(true);
                        nextState = 10;
                        menuIndex = 0;
                    }
                    if (menuIndex == 1) {
                        menuIndex = 2;
                        return;
                    }
                }
                break;

            case 2: case 18: case 24: {
                drawItemList(bufferGraphics,
                    screenState == 2 ? 286 : 
                    screenState == 18 ? 234 : 263,
                    cardData, animFrames, (byte) 4);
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
                drawMenuFrame(bufferGraphics, 261, 0, 235);
                drawIcon(bufferGraphics, (short) 0, (short) -1, 0);
                drawLayoutEntry(bufferGraphics, 259, bridgeCells, 2, 0);

                if (messageBytes != null) {
                    drawLayoutText(bufferGraphics, messageBytes, bridgeCells, 3, 0);
                }

                drawLayoutEntry(bufferGraphics, 291, bridgeCells, 4, 0);

                // Text 293 is used for levels 0-4, 294 for 5-9, and 295 for 10 and up.
                drawLayoutEntry(bufferGraphics, 293 + (level / 5 < 3 ? level / 5 : 2), bridgeCells, 5, 0);

                // loadCount selects which page of figures is shown, 0 or 1.
                if (loadCount == 0) {
                    drawLayoutEntry(bufferGraphics, 296, bridgeCells, 6, 0);
                    drawLayoutText(bufferGraphics, toDigits(score), bridgeCells, 7, 0);

                    drawLayoutEntry(bufferGraphics, 290, bridgeCells, 8, 0);
                    drawLayoutText(bufferGraphics, toDigits(baseValue), bridgeCells, 9, 0);

                    drawLayoutEntry(bufferGraphics, 284, bridgeCells, 10, 0);
                    drawLayoutText(bufferGraphics, toDigits(level), bridgeCells, 11, 0);

                    drawLayoutEntry(bufferGraphics, 297, bridgeCells, 12, 0);
                    drawLayoutText(bufferGraphics,
                        buildFrameBytes(levelData2[2] & 31, getItemSlots((short) 0)),
                        bridgeCells, 13, 0);

                } else {
                    drawLayoutEntry(bufferGraphics, 298, bridgeCells, 6, 0);
                    drawLayoutText(bufferGraphics,
                        buildFrameBytes(baseHealing, computeHealing()),
                        bridgeCells, 7, 0);

                    drawLayoutEntry(bufferGraphics, 299, bridgeCells, 8, 0);
                    drawLayoutText(bufferGraphics,
                        buildFrameBytes(baseAttack, computeAttack()),
                        bridgeCells, 9, 0);

                    drawLayoutEntry(bufferGraphics, 300, bridgeCells, 10, 0);
                    drawLayoutText(bufferGraphics,
                        buildFrameBytes(baseDefense, computeDefense()),
                        bridgeCells, 11, 0);

                    drawLayoutEntry(bufferGraphics, 301, bridgeCells, 12, 0);
                    drawLayoutText(bufferGraphics,
                        toDigits(critMultiplier),
                        bridgeCells, 13, 0);
                }

                // bufferC must hold at least four entries by now. The bar is half the inner region
                // height and moves down one bar height on page 1. With bufferC[1] = 2, bufferC[3]
                // = 13 and tileHeight 8, the bar is 40 px tall at y 24 or 64.
                int barHeight =
                    (bufferC[3] - bufferC[1] - 1) * tileHeight / 2;

                drawScrollBar(bufferGraphics,
                    (bufferC[1] + 1) * tileHeight + loadCount * barHeight,
                    barHeight,
                    bufferC[0] * tileWidth);

                fullRedraw = false;
                return;
            }

            case 6:
                paintBoard(bufferGraphics);
                return;

            case 7: case 11:
                // Repaints only on a full redraw or after a key, and pendingKey is consumed here.
                if (fullRedraw || pendingKey != 0) {
                    busy = false;
                    drawMap();
                    drawMenuFrame(bufferGraphics, 289, 0, 0);
                    drawLayoutEntry(bufferGraphics, 240, flagBuf, 0, 0);
                    // The cursor is centred under the first region, two columns to the right.
                    cursorCol2 = (getRegionX0(flagBuf, 0)
                        + getRegionX1(flagBuf, 0) + 1) / 2 + 2;
                    cursorRow = getRegionY1(flagBuf, 0);
                    drawSelector();
                    if (dataIsRaw) {
                        animFrame = drawScrollList(bufferGraphics,
                            dataBlock, itemIds, animFrame,
                            layoutRect(bridgeCells, 1), 5, true);
                    } else {
                        animFrame = drawScrollList(bufferGraphics,
                            SpriteRenderer.textData, itemIds, animFrame,
                            layoutRect(bridgeCells, 1), 5, true);
                    }
                    fullRedraw = false;
                    pendingKey = 0;
                }
                return;

            case 8:
                drawMenuFrame(bufferGraphics, 231, 0, 235);
                animFrame = drawScrollList(bufferGraphics,
                    dataBlock, itemIds, animFrame,
                    layoutRect(bridgeCells, 1), 5, true);
                return;

            case 9:
                // The header goes to backBuffer, so it must be drawn before fullRedraw is cleared
                // below.
                if (fullRedraw) drawMenuFrame(backBuffer, 230, 0, 235);
                if (fullRedraw || pendingKey != 0) {
                    drawMap();
                    animFrame = drawScrollList(bufferGraphics,
                        SpriteRenderer.textData, itemIds, animFrame,
                        layoutRect(bridgeCells, 1), 0, true);
                    fullRedraw = false;
                    pendingKey = 0;
                }
                return;

            case 10:
                updateOptionsMenu();
                drawMap();
                drawSelector();

                if (introShown != 0) {
                    clearScreen();
                    if (introShown == 2) {
                        introShown = 0;
                        saveSettings();
                        nextState = 1;
                    }
                    if (introShown == 1) {
                        introShown = 2;
                        return;
                    }
                }
                break;
                
            case 12: updateNameEntry(bufferGraphics); return;

            case 13: {
                navigateMenu(flagBuf.length / 4, flagBuf);
                drawLayoutEntry(bufferGraphics, 273, flagBuf, 0, 0);
                drawLayoutEntry(bufferGraphics, 264, flagBuf, 1, 0);
                drawLayoutEntry(bufferGraphics, 265, flagBuf, 2, 0);
                drawCursor();
                drawSoftKeys(bufferGraphics, 0, 235);
                drawSelector();
                return;
            }

            case 14: drawLevelList(); return;
            case 15: {
                navigateMenu(flagBuf.length / 4, flagBuf);
                drawLayoutEntry(bufferGraphics, 278, flagBuf, 0, 0);
                drawLayoutEntry(bufferGraphics, 279, flagBuf, 1, 0);
                drawLayoutEntry(bufferGraphics, 234, flagBuf, 2, 0);
                drawLayoutEntry(bufferGraphics, 285, flagBuf, 3, 0);
                drawLayoutEntry(bufferGraphics, 281, flagBuf, 4, 0);
                drawLayoutEntry(bufferGraphics, 280, flagBuf, 5, 0);
                drawLayoutEntry(bufferGraphics, 238, flagBuf, 6, 0);
                drawCursor();
                drawSelector();
                return;
            }

            case 16: {
                if (fullRedraw) {
                    drawMenuFrame(backBuffer, 273, 0, 237);
                    drawIcon(backBuffer, bgTileA, bgTileB, 0);
                    drawLayoutEntry(backBuffer, bgIndex, bridgeCells, 2, 0);
                }
                drawMap();
                if (fullRedraw) {
                    fullRedraw = false;
                    // From here on, drawMap, drawSelector and the title drawing clip with
                    // frameOffsetsB instead of boardClipRect.
                    activeClipRect = frameOffsetsB;
                }
                int[] rect = layoutRect(bridgeCells, 3);
                if (chosenAction == 17 || chosenAction == 6) {
                    animFrame = drawScrollList(bufferGraphics,
                        SpriteRenderer.textData, itemIds, animFrame, rect, 0, true);
                    // Draws a second list at the same scroll position. Passing false leaves
                    // animFrame as the first list set it.
                    drawScrollList(bufferGraphics,
                        dataBlock, itemData, animFrame, rect, 2, false);
                } else {
                    animFrame = drawScrollList(bufferGraphics,
                        dataBlock, itemData, animFrame, rect, 0, true);
                }
                return;
            }

            case 17:
                drawItemList(bufferGraphics, 285,
                    cardData, unitStats, cellStride);
                return;

            case 19: {
                navigateMenu(flagBuf.length / 4, flagBuf);
                drawLayoutEntry(bufferGraphics,
                    chosenAction == 17 ? 277 : 273, flagBuf, 0, 0);
                drawLayoutEntry(bufferGraphics,
                    chosenAction == 17 ? 276 : 274, flagBuf, 1, 0);
                drawLayoutEntry(bufferGraphics,
                    chosenAction == 24 ? 237 : 275, flagBuf, 2, 0);
                drawCursor();
                drawSelector();
                return;
            }

            case 20: {
                navigateMenu(flagBuf.length / 4, flagBuf);
                drawLayoutEntry(bufferGraphics, 282, flagBuf, 0, 0);
                drawLayoutEntry(bufferGraphics, 227, flagBuf, 1, 0);
                drawLayoutEntry(bufferGraphics, 283, flagBuf, 2, 0);
                drawCursor();
                drawSoftKeys(bufferGraphics, 0, 232);
                drawSelector();
                return;
            }

            case 21:
                drawMenuFrame(bufferGraphics, 281, 0, 237);
                animFrame = drawScrollList(bufferGraphics,
                    dataBlock, itemData, animFrame,
                    layoutRect(bridgeCells, 1), 0, true);
                return;

            case 22: {
                if (fullRedraw) {
                    SpriteRenderer.setClipRect(bufferGraphics, boardClipRect);
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, 120, 128);
                    drawMap();
                    drawMenuFrame(bufferGraphics, 289, 0, 0);
                    drawLayoutEntry(bufferGraphics, 245, flagBuf, 0, 0);
                    drawLayoutEntry(bufferGraphics, 246, flagBuf, 1, 0);
                }
                if (fullRedraw || pendingKey != 0) {
                    switch (pendingKey) {
                        // Keys 2 and 5 flip between the two options, 0 and 1.
                        case LEFT: case RIGHT: loadCount = loadCount == 0 ? 1 : 0; break;
                    }
                }
                cursorCol2 = (getRegionX0(flagBuf, loadCount)
                    + getRegionX1(flagBuf, loadCount) + 1) / 2 + 1;
                cursorRow = getRegionY1(flagBuf, loadCount);
                drawSelector();
                animFrame = drawScrollList(bufferGraphics,
                    SpriteRenderer.textData, itemIds, animFrame,
                    layoutRect(bridgeCells, 1), 5, true);
                pendingKey = 0;
                return;
            }

            case 23: {
                navigateMenu(flagBuf.length / 4, flagBuf);
                if (fullRedraw) {
                    drawMenuFrame(bufferGraphics, 242, 242, 0);
                    drawLayoutEntry(bufferGraphics, 292, bridgeCells, 2, 0);
                    drawLayoutEntry(bufferGraphics, 298, bridgeCells, 3, 0);
                    drawLayoutEntry(bufferGraphics, 299, bridgeCells, 4, 0);
                    drawLayoutEntry(bufferGraphics, 300, bridgeCells, 5, 0);
                    drawLayoutEntry(bufferGraphics, 301, bridgeCells, 6, 0);
                    drawLayoutText(bufferGraphics, buildFrameBytes(baseHealing, computeHealing()), flagBuf, 0, 0);
                    drawLayoutText(bufferGraphics, buildFrameBytes(baseAttack, computeAttack()), flagBuf, 1, 0);
                    drawLayoutText(bufferGraphics, buildFrameBytes(baseDefense, computeDefense()), flagBuf, 2, 0);
                    drawLayoutText(bufferGraphics, toDigits(critMultiplier), flagBuf, 3, 0);
                }
                // randomSeed serves as a start time here. Once it is set and 500 ms have passed,
                // the screen returns to state 0.
                if (randomSeed != 0L
                    && System.currentTimeMillis() - randomSeed > 500L) {
                    nextState = 0;
                }
                drawSelector();
                return;
            }
        }
    }

    private static void drawCursor() {
        loadSpriteFrame(bufferGraphics, (short) 2, (short) 3, 
            (cursorCol2 + 1) * tileWidth - SpriteRenderer.frameBounds[110] + panelHeight, 128 - tileHeight);
        loadSpriteFrame(bufferGraphics, (short) 2, (short) 3, 
            cursorCol2 * tileWidth - SpriteRenderer.frameBounds[110] + panelHeight, 128 - tileHeight);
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
            bufferGraphics.setColor(2434341);
            bufferGraphics.fillRect(0, 0, 120, 130);
        }
        if (titleStage == 2) {
            SpriteRenderer.drawImage(bufferGraphics, 10, 60, 65 - SpriteRenderer.getImage(10).getHeight() / 2, 1, activeClipRect);
        }
        SpriteRenderer.drawImage(bufferGraphics, titleStage, 60, 65 - SpriteRenderer.getImage(titleStage).getHeight() / 2, 1, activeClipRect);
        if (initStep >= 0) {
            // loading progress bar
            bufferGraphics.setClip(9, 114, 103, 7);
            bufferGraphics.setColor(-1);
            bufferGraphics.drawRect(9, 114, 101, 6);
            bufferGraphics.setColor(9742177);
            // Each init step adds 8 px, so step 12 fills 96 px inside the 101 px outline.
            bufferGraphics.fillRect(10, 115, 8 * initStep, 5);
        }
        // randomSeed serves as a start time. After 6 s the first title image is released and
        // loading begins.
        if (System.currentTimeMillis() - randomSeed >= 6000L
            && titleStage == 1) {
            SpriteRenderer.releaseImage(1);
            titleStage = 2;
            initStep = 0;
        }
        // Loading has finished. Image 10 is only drawn in stage 2, so it can be freed now.
        if (initStep >= 12) {
            randomSeed = 0L;
            SpriteRenderer.releaseImage(10);
            // menuIndex2 is set to 1 only when a saved "G" record exists.
            if (recordExists("G")) {
                menuIndex2 = 1;
            }
            nextState = 1;
            SoundEffect.playSound(0);
        }
    }

    private static void clearScreen() {
        bufferGraphics.setClip(0, 0, 120, 128);
        // Filling the whole area and then a rectangle inset by 2 px leaves a 2-pixel frame in the
        // first colour.
        bufferGraphics.setColor(16777215);
        bufferGraphics.fillRect(0, 0, 120, 128);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(2, 2, 116, 124);
        SpriteRenderer.drawText(bufferGraphics, 197, 60, 65, 5, boardClipRect);
        // Clears any selection, so none carries over into the next screen.
        selectedCol = -1;
        selectedRow = -1;
    }

    private static void drawMap() {
       SpriteRenderer.setClipRect(bufferGraphics, activeClipRect);
       // The scroll position within a tile plus the buffer's tile origin gives where the buffer
       // image starts on screen.
       int baseX = offsetX % tileWidth + bufW * tileWidth;
       int baseY = offsetY % tileHeight 
          + bufH * tileHeight - boardTop;
       switch (screenState) {
          case 0:
             bufferGraphics.drawImage(tileImage, -baseX, -baseY, 0);
             // maps larger than the screen wrap around the buffer image
             if (mapColumns * tileWidth > 128 
                || enemyLevel * tileHeight > 128) {
                bufferGraphics.drawImage(tileImage, 
                   tileImage.getWidth() - baseX, -baseY, 0);
                bufferGraphics.drawImage(tileImage, 
                   -baseX, tileImage.getHeight() - baseY, 0);
                bufferGraphics.drawImage(tileImage, 
                   tileImage.getWidth() - baseX, 
                   tileImage.getHeight() - baseY, 0);
             }
             break;
          case 6:
             // State 6 clips to the band between y 8 and 120 and uses a fixed 8 px top instead of
             // boardTop.
             bufferGraphics.clipRect(0, 8, 120, 112);
             int rowY = offsetY % tileHeight 
                + bufH * tileHeight - 8;
             bufferGraphics.drawImage(tileImage, -baseX, -rowY, 0);
             break;
          default:
             // Other states draw the whole map unscrolled, clipped to its own size at the panel
             // offset.
             bufferGraphics.clipRect(panelHeight, boardTop, 
                mapColumns * tileWidth, enemyLevel * tileHeight);
             bufferGraphics.drawImage(tileImage, panelHeight, boardTop, 0);
       }

    }
    private static void drawSelector() {
        if (paused) return;

        int selX, selY;
        int col = cursorCol2, row = cursorRow;

        if (screenState == 10) {
            selX = col * tileWidth + tileWidth / 2;
            selY = row * tileHeight + tileHeight / 2;
        } else if (screenState == 0) {
            // Once the view has scrolled past lastScrollThreshold, the half-tile centring offset
            // is dropped.
            if (offsetX > lastScrollThreshold) {
                selX = col * tileWidth;
            } else {
                selX = col * tileWidth + tileWidth / 2;
            }
            selY = row * tileHeight + tileHeight / 2;
            // Returns after the position is computed, so nothing is drawn while a move animates or
            // busy2 is set.
            if (animating || busy2) return;
        } else if (screenState == 6) {
            selX = cellToPixelX(col, row) + cellPixels / 2;
            selY = rowToPixelY(row) + cellHeightPx / 2;
        } else {
            selX = col * tileWidth + tileWidth / 2 
                - SpriteRenderer.getFrameWidth(27) + 3;
            selY = row * tileHeight - tileHeight / 2 + 2;
        }

        // Frame 25 is drawn 7 px higher and marks a pending action. Frame 63 marks a unit whose
        // type counts as solid.
        if ((screenState == 17 && actionType != -1) 
            || (screenState == 6 && busy3)) {
            SpriteRenderer.drawFrame(bufferGraphics, 25,
                selX + panelHeight, selY - 7 + boardTop, 1, activeClipRect);
        } else if (screenState == 6
            && isTileSolid(cellValues[activeUnit2 * 2])) {
            SpriteRenderer.drawFrame(bufferGraphics, 63,
                selX + panelHeight, selY + boardTop, 1, activeClipRect);
        } else {
            SpriteRenderer.drawFrame(bufferGraphics, 27, selX + panelHeight, selY + boardTop, 0, activeClipRect);
        }
    }

    // Draws one unit; the unit being moved follows its path and faces its direction.
    private static void drawSprite(Graphics graphics, short index) {
        int baseX = -offsetX + tileWidth / 2;
        int baseY = -offsetY + tileHeight + boardTop;
        short frame = levelData2[index * 4 + 3];
        // Only the unit being moved updates the cursor, and it does so before its position is read
        // below.
        if (index == levelData[currentLevel]) {
            updateCursor(index);
        }
        int x, y, flip = 0;
        if (animating && index == levelData[currentLevel]) {
            x = baseX + cursorX;
            y = baseY + cursorY;
            // cellData holds a path of x,y pairs with 16 px per cell. The sprite faces the next
            // waypoint, or the current one at the end of the path, and keeps its facing when the x
            // values are equal.
            if (pathIndex + 2 < cellData.length) {
                if (cursorX > cellData[pathIndex + 2] * 16) {
                    flip = 1;
                } else if (cursorX < cellData[pathIndex + 2] * 16) {
                    flip = 0;
                }
            } else if (pathIndex < cellData.length) {
                if (cursorX > cellData[pathIndex] * 16) {
                    flip = 1;
                } else if (cursorX
                    < cellData[pathIndex] * 16) {
                    flip = 0;
                }
            }
        } else {
            x = baseX + getItemType(index) * tileWidth;
            y = baseY + getItemLevel(index) * tileHeight;
        }
        // A frame of -1 means nothing is drawn. Sprites more than one tile outside the 128 px view
        // are skipped.
        if (frame != -1 && x > -tileWidth && y > -tileHeight
            && x < 128 + tileWidth && y < 128 + tileHeight) {
            SpriteRenderer.drawSequence(graphics, frame, x, y, flip, activeClipRect);
        }
    }

    private static void selectNextTarget() {
        currentLevel++;
        // levelData is indexed by the same cursor, so it must be at least as long as levelEnemies.
        if (currentLevel >= levelEnemies.length) {
            currentLevel = 0;
        }
        short itemType;
        if (getItemSlots(itemType = levelData[currentLevel]) == 0) {
            // Skips entries with no slots and entries not listed in levelEnemies. This recurses
            // until one qualifies, so at least one must.
            selectNextTarget();
            return;
        }
        if (SpriteRenderer.containsShort(itemType, levelEnemies)) {
            cursorX = (short) (getItemType(itemType) * tileWidth);
            cursorY = (short) (getItemLevel(itemType) * tileHeight);
            elapsedTicks2 = 0;
            animating = false;
            busy2 = false;
            // -100 means nextState has not been set. Selecting item 0 sets it to 0 once.
            if (itemType == 0 && nextState == -100) {
                nextState = 0;
            }
        } else {
            selectNextTarget();
            return;
        }
    }

    private static void chooseNextTarget() {
        resetFrameClock();
        // Before the normal rotation there is a chance (randomInt(100) below 20) for a unit
        // indexed below getSpriteCol(0) with strength left to get an extra go, provided
        // indexOfCell(33, 1) finds something. The unit stays active and actionType is set to 27.
        if (lastMenuItem == -1 && activeUnit2 < getSpriteCol(0) && cellValues[activeUnit2 * 2 + 1] > 0
                && indexOfCell(33, 1) != -1 && randomInt(100) < 20) {
            canMove = true;
            buildSortedOrder();
            computeHints();
            cursorCol2 = unitPositions[activeUnit2 * 2];
            cursorRow = unitPositions[activeUnit2 * 2 + 1];
            actionType = 27;
            dialogOpen = true;
            return;
        }
        if (!isPlayerPhase) {
            int currentLevel = unitStats[cellValues[activeUnit2 * 2] * cellStride + 4] >> 1;
            boolean found = false;
            // First look for a later unit on the same level (record byte 4 shifted right by one).
            for (int next = activeUnit2 + 1; next < cellIds.length; next++) {
                if (unitStats[cellValues[next * 2] * cellStride + 4] >> 1 == currentLevel) {
                    activeUnit2 = (short) next;
                    found = true;
                    break;
                }
            }
            if (!found) {
                int highestLevel = 0;
                int newLevel = 0;
                int bestUnit = -1;
                for (int i = 0; i < cellIds.length; i++) {
                    int unitLevel = unitStats[cellValues[i * 2] * cellStride + 4] >> 1;
                    if (highestLevel < unitLevel) {
                        bestUnit = i;
                        highestLevel = unitLevel;
                    }
                    // Otherwise take the highest level that is still below the current one. Ties
                    // go to the earliest unit.
                    if (unitLevel < currentLevel && newLevel < unitLevel) {
                        newLevel = unitLevel;
                        activeUnit2 = (short) i;
                    }
                }
                // No lower level left: start over from the highest one.
                if (newLevel == 0) {
                    // No unit had a level below the current one, so a new round starts from the
                    // highest level.
                    activeUnit2 = (short) bestUnit;
                    confirmFlag = true;
                    firstAction = true;
                    for (int i = 0; i < cellCount; i++) {
                        if (cellValues[i * 2] == 12 && cellValues[i * 2 + 1] > 0) {
                            byte moveRange = unitStats[cellValues[i * 2] * cellStride + 2];
                            // Rounds strength up to the next multiple of the unit's move range,
                            // e.g. strength 7 with range 3 gives (7 + 2) / 3 * 3 = 9. Only units
                            // of type 12 with strength left are touched, and only the first
                            // cellCount of them. A move range of 0 would throw.
                            cellValues[i * 2 + 1] = (short) ((cellValues[i * 2 + 1] + moveRange - 1) / moveRange * moveRange);
                        }
                    }
                }
            }
        } else {
            activeUnit2++;
            if (activeUnit2 >= cellIds.length) {
                firstAction = true;
                isPlayerPhase = false;
                activeUnit2 = 0;
            }
        }
        if (cellValues[activeUnit2 * 2 + 1] > 0 && unitStats[cellValues[activeUnit2 * 2] * cellStride + 4] >> 1 != 0
                || lastMenuItem == activeUnit2) {
            // Units indexed below getSpriteCol(0) select item 0, all others select the current
            // stage.
            currentLevel = activeUnit2 < getSpriteCol(0) ? 0 : activeUnit;
            cursorCol2 = unitPositions[activeUnit2 * 2];
            cursorRow = unitPositions[activeUnit2 * 2 + 1];
            cursorX2 = (short) cellToPixelX(cursorCol2, cursorRow);
            animY = (short) rowToPixelY(cursorRow);
            buildSortedOrder();
            canMove = true;
            computeHints();
            resetFrameClock();
            return;
        }
        // Recurses until it reaches a unit with strength left and a non-zero level, or the unit
        // held in lastMenuItem. At least one such unit must exist.
        chooseNextTarget();
    }

    private static void drawUnits(Graphics graphics, boolean drawActive, int[] clip) {
        for (int i1 = 0; i1 <= cellIds.length - 1; i1++) {
            short unit = cellIds[i1];
            if (cellValues[unit * 2 + 1] > 0) {
                byte moveRange = unitStats[cellValues[unit * 2] * cellStride + 2];
                byte sprite = unitStats[cellValues[unit * 2] * cellStride];
                int side = unit < getSpriteCol(0) ? 0 : 1;
                if (unit == activeUnit2) {
                    if (drawActive) {
                        // The active unit is drawn at its animated position cursorX2/animY, not at
                        // its cell, and only when drawActive is set.
                        drawUnit(graphics, sprite, cursorX2 + cellPixels / 2, animY + cellHeightPx,
                                (cellValues[unit * 2 + 1] + moveRange - 1) / moveRange, side, true, clip);
                    }
                } else {
                    drawUnit(graphics, sprite, cellToPixelX(unitPositions[unit * 2], unitPositions[unit * 2 + 1]) + cellPixels / 2,
                            rowToPixelY(unitPositions[unit * 2 + 1]) + cellHeightPx,
                            cellValues[unit * 2] > 12 ? -1 : (cellValues[unit * 2 + 1] + moveRange - 1) / moveRange, side, false, clip);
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
        if ((playerCount = getSpriteCol(0)) == 0) {
            if (activeUnit != 1) {
                cursorIndex = (byte) (recordExists("G") ? 1 : 0);
                showMessage(204, (short) 1, 2);
                return;
            }
            showMessage(204, (short) 0, 2);
            currentLevel = 0;
        }
        for (int i1 = 0; i1 < cellIds.length; i1++) {
            if (cellValues[i1 * 2 + 1] <= 0) {
                int allDown = 1;
                if (i1 < playerCount) {
                    for (int i3 = 0; i3 < playerCount; i3++) {
                        if (cellValues[i3 * 2 + 1] > 0) {
                            allDown = 0;
                        }
                    }
                    if (allDown != 0) {
                        cursorIndex = (byte) (recordExists("G") ? 1 : 0);
                        soundOn = true;
                        if (activeUnit == 1) {
                            showMessage(204, (short) 0, 2);
                            // In stage 1 the whole squad is dropped and the counter is lowered by
                            // the same number.
                            armyData = SpriteRenderer.replaceBytes(armyData, new byte[0], 0, 1, getSpriteCol(0));
                            shiftRegionOffsets(0, -getSpriteCol(0), 1);
                            currentLevel = 0;
                            return;
                        }
                        showMessage(204, (short) 1, 2);
                        return;
                    }
                } else {
                    for (int i3 = playerCount; i3 <= cellIds.length - 1; i3++) {
                        // Units on the other side that have a level of 0 do not count as still
                        // standing.
                        if (cellValues[i3 * 2 + 1] > 0 && unitStats[cellValues[i3 * 2] * cellStride + 4] >> 1 > 0) {
                            allDown = 0;
                        }
                    }
                    if (allDown != 0) {
                        byte[] rewards = rebuildArmy(1);
                        for (int i3 = 0; i3 < levelEnemies.length; i3++) {
                            if (levelEnemies[i3] == activeUnit) {
                                // -1 marks the stage as cleared. refreshLevelSlots turns such
                                // entries into slot 0.
                                levelEnemies[i3] = -1;
                            }
                        }
                        retireUnit(activeUnit);
                        // Bits 5 to 7 of the stage's first info entry give 0 to 7, so the bonus is
                        // 15 to 120, e.g. 3 gives 60.
                        score += 15 * ((levelData2[activeUnit * 4] >> 5 & 7) + 1);
                        currentLevel = goldCount;
                        paused = true;
                        if (currentLevel != 0) {
                            if (currentLevel < levelEnemies.length) {
                                elapsedTicks2 = 0;
                                animating = false;
                            } else {
                                selectNextTarget();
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
                        dataBlock = SpriteRenderer.copyRange(SpriteRenderer.textData, SpriteRenderer.textOffsets[203], 1,
                                SpriteRenderer.textOffsets[204] - SpriteRenderer.textOffsets[203]);
                        if (totals.length == 0) {
                            // With no rewards only the fixed bytes {-1, 0} follow the header text.
                            dataBlock = SpriteRenderer.replaceBytes(dataBlock, new byte[]{-1, 0}, dataBlock.length, 1, 0);
                        } else {
                            for (int i3 = 0; i3 < totals.length / 2; i3++) {
                                // Each reward line is a -2 byte, the unit's name text (record byte
                                // 1 selects it), the bytes {-1, 120, -1}, then the amount.
                                dataBlock = SpriteRenderer.replaceBytes(dataBlock, new byte[]{-2}, dataBlock.length, 1, 0);
                                byte nameIndex = unitStats[totals[i3 * 2] * cellStride + 1];
                                dataBlock = SpriteRenderer.replaceBytes(dataBlock,
                                        SpriteRenderer.copyRange(SpriteRenderer.textData, SpriteRenderer.textOffsets[nameIndex], 1,
                                                SpriteRenderer.textOffsets[nameIndex + 1] - SpriteRenderer.textOffsets[nameIndex]),
                                        dataBlock.length, 1, 0);
                                dataBlock = SpriteRenderer.replaceBytes(dataBlock, new byte[]{-1, 120, -1}, dataBlock.length, 1, 0);
                                dataBlock = SpriteRenderer.replaceBytes(dataBlock, toDigits(totals[i3 * 2 + 1]), dataBlock.length, 1, 0);
                            }
                        }
                        showMessage(dataBlock, (short) 0, 1);
                        return;
                    }
                }
            }
        }
        // 100 marks "no pending unit". This only runs once movement has stopped and no action is
        // waiting.
        if (bestCandidate != 100 && !attacking && hintNode == -1) {
            if (cellValues[bestCandidate * 2 + 1] > 0 && (cellFlags[bestCandidate] & 1) == 0) {
                // Sets bit 0 and keeps the other bits, e.g. 6 becomes 7. The bit makes
                // attackUnit run only once per unit.
                cellFlags[bestCandidate] = (byte) (1 | cellFlags[bestCandidate] >> 1 << 1);
                attackUnit(bestCandidate, activeUnit2, 2);
            }
            bestCandidate = 100;
            chooseNextTarget();
        }
    }

    private static void drawCellMark(Graphics graphics, byte cellX, byte cellY, int offsetX, int offsetY, int frame) {
        SpriteRenderer.drawSequence(graphics, 28 + frame, cellToPixelX(cellX, cellY) + offsetX,
                cellHeightPx + rowToPixelY(cellY) + offsetY, 0, boardClipRect);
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
        if (!animating && !busy2 && currentLevel == 0) {
            if (cellData != null) {
                for (int i1 = 0; i1 <= cellData.length / 2 - 1; i1++) {
                    drawPathStep(graphics, cellData, i1, getItemSlots(currentLevel) - elapsedTicks2, getItemSlots(currentLevel));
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
        int x = cellData[step * 2] * tileWidth - offsetX + tileWidth / 2;
        int y = cellData[step * 2 + 1] * tileHeight - offsetY + boardTop + (tileHeight - 10) / 2;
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
                    byte[] turns = toDigits((cellData.length / 2 + elapsedTicks2 + stepsPerTurn - 1) / stepsPerTurn);
                    SpriteRenderer.drawTextBytes(graphics, turns, 0, turns.length, x + tileWidth / 2, y + 6 + tileHeight, 8, activeClipRect);
                }
            } else {
                int arrowFrame = 0;
                int nextX = cellData[step * 2 + 2] * tileWidth - offsetX + tileWidth / 2;
                int nextY = cellData[step * 2 + 3] * tileHeight - offsetY + boardTop + (tileHeight - 10) / 2;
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
            drawLayoutEntry(graphics, title, bridgeCells, 0, 0);
        }
        // Level 24 shows coins, the listed levels show no score, and every other level shows
        // score.
        if (screenState == 24) {
            drawLayoutText(graphics, toDigits(coins), bridgeCells, 1, 0);
        } else if (screenState != 21 && screenState != 8 && screenState != 12 && screenState != 10 && screenState != 9 && screenState != 7 && screenState != 11 && screenState != 22) {
            drawLayoutText(graphics, toDigits(score), bridgeCells, 1, 0);
        }
        drawSoftKeys(graphics, leftKey, rightKey);
    }

    private static void drawSoftKeys(Graphics graphics, int leftKey, int rightKey) {
        if (leftKey != 0) {
            SpriteRenderer.drawText(graphics, leftKey, 2, 128, 8, boardClipRect);
        }
        if (rightKey != 0) {
            // Soft key labels sit on the bottom edge, one near the left border and one near the
            // right.
            SpriteRenderer.drawText(graphics, rightKey, 118, 128, 10, boardClipRect);
        }
    }

    private static void updateSelectMenu() {
        if (pendingKey == UP) {
            if (loadCount > 0) {
                loadCount--;
            } else if (menuIndex2 > 2 - cursorIndex) {
                if (menuIndex2 > 0) {
                    menuIndex2--;
                    fullRedraw = true;
                }
            } else {
                menuIndex2 = 2;
                loadCount = 4;
                fullRedraw = true;
            }
        } else if (pendingKey == DOWN) {
            if (loadCount < 4) {
                loadCount++;
            } else if (menuIndex2 < 2) {
                if (menuIndex2 + 1 <= 2) {
                    menuIndex2++;
                    fullRedraw = true;
                }
            } else {
                loadCount = 0;
                menuIndex2 = 2 - cursorIndex;
                fullRedraw = true;
            }
        }
        pendingKey = 0;
        cursorRow = getRegionY1(flagBuf, loadCount);
        if (fullRedraw) {
            drawTilesIn(new short[]{getRegionX0(flagBuf, 0), getRegionY0(flagBuf, 0),
                    (short) (getRegionX1(flagBuf, 4) + 1), (short) (getRegionY1(flagBuf, 4) + 3)});
            for (int i1 = 0; i1 <= 4; i1++) {
                // Page p shows texts 226 + p to 230 + p, so changing the page scrolls the list by
                // one entry.
                drawLayoutEntry(backBuffer, 226 + menuIndex2 + i1, flagBuf, i1, 0);
            }
            fullRedraw = false;
            if (cursorIndex > 0) {
                // An arrow is drawn for each direction that still has a page to scroll to.
                if (menuIndex2 >= 2 - (cursorIndex - 1)) {
                    SpriteRenderer.drawFrame(backBuffer, 51, 51, 124, 0, activeClipRect);
                }
                if (menuIndex2 <= 1) {
                    SpriteRenderer.drawFrame(backBuffer, 52, 62, 124, 0, activeClipRect);
                }
            }
        }
        SpriteRenderer.setClipRect(bufferGraphics, activeClipRect);
        // The buffer is copied to the screen on every call, even when nothing was redrawn.
        bufferGraphics.drawImage(tileImage, 0, 0, 0);
    }

    private static void updateOptionsMenu() {
        if (pendingKey == 105 || fullRedraw) {
            if (pendingKey == 105) {
                // Options come in pairs of cursor stops: 0 and 1 sound, 2 and 3 vibration, 4 and 5
                // difficulty down and up, 6 and 7 modeB down and up, 8 and 9 hints.
                if (hintIndex == 0 || hintIndex == 1) {
                    SoundEffect.setSoundEnabled(!SoundEffect.isSoundEnabled());
                }
                if (hintIndex == 2 || hintIndex == 3) {
                    SoundEffect.setVibrationEnabled(!SoundEffect.isVibrationEnabled());
                }
                if (hintIndex == 4) {
                    // difficulty and modeB cycle through 0 to 2. The value texts 248 + difficulty
                    // and 252 + modeB depend on that range.
                    if (difficulty > 0) {
                        difficulty--;
                    } else {
                        difficulty = 2;
                    }
                }
                if (hintIndex == 5) {
                    if (difficulty < 2) {
                        difficulty++;
                    } else {
                        difficulty = 0;
                    }
                }
                if (hintIndex == 6) {
                    if (modeB > 0) {
                        modeB--;
                    } else {
                        modeB = 2;
                    }
                }
                if (hintIndex == 7) {
                    if (modeB < 2) {
                        modeB++;
                    } else {
                        modeB = 0;
                    }
                }
                if (hintIndex == 8 || hintIndex == 9) {
                    soundEnabled = !soundEnabled;
                }
            }
            drawTilesIn(new short[]{getRegionX0(bridgeCells, 2), getRegionY0(bridgeCells, 2),
                    getRegionX1(bridgeCells, 10), getRegionY1(bridgeCells, 10)});
            drawLayoutEntry(backBuffer, SoundEffect.isSoundEnabled() ? 245 : 246, bridgeCells, 2, 0);
            drawLayoutEntry(backBuffer, SoundEffect.isVibrationEnabled() ? 245 : 246, bridgeCells, 4, 0);
            drawLayoutEntry(backBuffer, 248 + difficulty, bridgeCells, 6, 0);
            drawLayoutEntry(backBuffer, 252 + modeB, bridgeCells, 8, 0);
            drawLayoutEntry(backBuffer, soundEnabled ? 245 : 246, bridgeCells, 10, 0);
        }
        if (fullRedraw) {
            drawMenuFrame(backBuffer, 229, 236, 235);
            drawLayoutEntry(backBuffer, 243, bridgeCells, 1, 0);
            drawLayoutEntry(backBuffer, 244, bridgeCells, 3, 0);
            drawLayoutEntry(backBuffer, 247, bridgeCells, 5, 0);
            drawLayoutEntry(backBuffer, 251, bridgeCells, 7, 0);
            drawLayoutEntry(backBuffer, 255, bridgeCells, 9, 0);
            fullRedraw = false;
        }
        if (pendingKey != 0) {
            switch (pendingKey) {
                case UP:
                    if (hintIndex > 0) {
                        hintIndex--;
                        break;
                    }
                    // coinCells holds 4 bytes per cursor stop, and the cursor wraps at
                    // both ends.
                    hintIndex = coinCells.length / 4 - 1;
                    break;
                case DOWN:
                    if (hintIndex < coinCells.length / 4 - 1) {
                        hintIndex++;
                        break;
                    }
                    hintIndex = 0;
                    break;
                default:
                    break;
            }
            pendingKey = 0;
            // cursorCol2 and cursorRow are reused here as the menu cursor position.
            cursorCol2 = getRegionX1(coinCells, hintIndex);
            cursorRow = getRegionY1(coinCells, hintIndex);
        }
    }

    // Screen rectangle {left, top, right, bottom} of one layout entry given in cells.
    private static int[] layoutRect(byte[] layout, int index) {
        return new int[]{getRegionX0(layout, index) * tileWidth + panelHeight, getRegionY0(layout, index) * tileHeight + boardTop,
                getRegionX1(layout, index) * tileWidth + panelHeight, getRegionY1(layout, index) * tileHeight + boardTop};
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
        int[] rect = layoutRect(bufferB, index);
        SpriteRenderer.drawSequence(graphics, frame, (rect[0] + rect[2] + tileWidth) / 2, rect[3] + tileHeight - 4, 0, boardClipRect);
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
            cursorCountE = cursorCol;
            cursorCountF = cursorCountH;
            switch (pendingKey) {
                case UP:
                    cursorCountH--;
                    if (cursorCountH < 0) {
                        cursorCountH = rows - 1;
                    }
                    break;
                case LEFT:
                    cursorCol--;
                    if (cursorCol < 0) {
                        cursorCol = 6;
                    }
                    break;
                case RIGHT:
                    cursorCol++;
                    if (cursorCol > 6) {
                        cursorCol = 0;
                    }
                    break;
                case DOWN:
                    cursorCountH++;
                    if (cursorCountH > rows - 1) {
                        cursorCountH = 0;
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
            SpriteRenderer.setClipRect(graphics, boardClipRect);
            graphics.setColor(0);
            graphics.fillRect(10, 22, 100, SpriteRenderer.getLineHeight() + 6);
            if (messageBytes != null) {
                SpriteRenderer.drawTextBytes(graphics, messageBytes, 0, messageBytes.length, 60, 28, 5, activeClipRect);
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
        SpriteRenderer.setClipRect(graphics, boardClipRect);
        // blinkTimer runs 1 to 11 and the caret shows for counts 1 to 4. It stays hidden once the
        // name has 6 bytes.
        if (blinkTimer < 5 && messageBytes.length < 6) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }
        int caretX = 61 + SpriteRenderer.measureText(messageBytes, 0, messageBytes.length) / 2;
        graphics.drawLine(caretX, 23, caretX, 33);
        if (blinkTimer > 10) {
            blinkTimer = 0;
        }
        graphics.setColor(473856);
        // The previous key's box is redrawn in the frame colour to erase it before the current key
        // is highlighted.
        graphics.drawRect(8 + 104 * (cursorCountE + 1) / 8 - 7, 44 + (SpriteRenderer.getLineHeight() + rowGap) * cursorCountF - 7, 15, 14);
        graphics.setColor(16777215);
        graphics.drawRect(8 + 104 * (cursorCol + 1) / 8 - 7, 44 + (SpriteRenderer.getLineHeight() + rowGap) * cursorCountH - 7, 15, 14);
    }

    private static void refreshLevelSlots() {
        // Cleared entries (-1) map to level slot 0.
        short[] slots = new short[levelEnemies.length];
        for (int i1 = 0; i1 <= levelEnemies.length - 1; i1++) {
            slots[i1] = levelEnemies[i1] != -1 ? getItemLevel(levelEnemies[i1]) : 0;
        }
        sortByKey(levelEnemies, slots);
    }

    /**
     * Orders cellIds by the row byte of each unit's position. Entries of -1 get key 0 and sort
     * before any unit on a row above 0.
     */
    private static void buildSortedOrder() {
        int n = cellIds.length;
        short[] keys = new short[n];
        for (int i = 0; i <= n - 1; i++) {
            keys[i] = (cellIds[i] != -1) ? unitPositions[cellIds[i] * 2 + 1] : 0;
        }
        sortByKey(cellIds, keys);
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
        battleMode = true;
        cursorIndex = 2;
        lastPageX = 0;
        lastPageY = 0;
        cursorX = (short) (getItemType(levelData[currentLevel]) * tileWidth);
        cursorY = (short) (getItemLevel(levelData[currentLevel]) * tileHeight);
        // With modeB 2 this gives 2 << 2 = 8.
        cellSize = 2 << modeB;
        if (screenState == -1) {
            // Scrolls so the cursor lands in the last visible column, never scrolling below 0.
            offsetX = (cursorX - (mapCols - 1) * 16) > 0 ? (cursorX - (mapCols - 1) * 16) : 0;
            offsetY = (cursorY - (visibleRows - 1) * 16) > 0 ? (cursorY - (visibleRows - 1) * 16) : 0;
        } else {
            // Both offsets at 0 means there is no saved view, so the cursor cell is derived from
            // the current scroll. Otherwise the saved cursor and scroll are restored together.
            if (savedX == 0 && savedY == 0) {
                cursorCol2 = (cursorX - offsetX) / tileWidth;
                cursorRow = (cursorY - offsetY) / tileHeight;
            } else {
                cursorCol2 = savedCol;
                cursorRow = flashTimer;
                offsetX = savedX;
                offsetY = savedY;
            }
        }
        boardCells = buildWalkableMask(terrainGrid);
        refreshLevelSlots();
        if (currentLevel == 0) {
            busy2 = true;
        }
    }

    private static void paintMain(Graphics g) {
        if (fullRedraw) {
            drawTopBar(235, 232);
            SpriteRenderer.drawText(g, 267, 1, 0, 0, boardClipRect);
            byte[] digits = toDigits(scoreA);
            SpriteRenderer.drawTextBytes(g, digits, 0, digits.length, 119, 0, 2, boardClipRect);
            byte[] timeDigits = toDigits(getItemSlots(currentLevel) - elapsedTicks2);
            SpriteRenderer.drawTextBytes(g, timeDigits, 0, timeDigits.length,
                    SpriteRenderer.getTextWidth(267) + 5, 0, 0, boardClipRect);
            // Right-aligns the label against the score, allowing 6 pixels per digit plus one spare
            // digit.
            SpriteRenderer.drawText(g, 269, 120 - (digits.length + 1) * 6 - SpriteRenderer.getTextWidth(269), 0, 0,
                    boardClipRect);
            // A first digit of 0 on level 0 starts the end-of-turn sequence through cursorCountJ.
            if (currentLevel == 0 && timeDigits[0] == 0) {
                cursorCountJ = 1;
            }
        }
        if (hintsOn) {
            if (exitRequested) {
                exitRequested = false;
                hintsOn = false;
                loadStateImages((short) 0);
                nextState = 0;
                fullRedraw = true;
                battleMode = true;
                return;
            }
            busy2 = false;
            if (!battleMode) {
                return;
            }
            loadSoundBank(1);
            loadSoundBank(0);
            // Three pages of 2-pixel cells across: with a 17x17 grid this is 6*17 = 102 pixels,
            // matching the 3*17*2 that the page offsets below step through.
            int WIDTH = 6 * terrainGrid.length;
            int HEIGHT = 6 * terrainGrid[0].length;
            animLength = 9;
            int OFFSET_X = (120 - WIDTH) / 2;
            int OFFSET_Y = boardTop + 3 + (128 - HEIGHT - 24) / 2;
            if (fullRedraw) {
                g.setClip(0, 0, 120, 128);
                g.setColor(7237230);
                g.fillRect(0, 0, 120, 128);
                g.setColor(4543257);
                g.fillRect(OFFSET_X - 3, OFFSET_Y - 3, WIDTH + 6, HEIGHT + 6);
                g.setColor(0);
                g.fillRect(OFFSET_X, OFFSET_Y, WIDTH, HEIGHT);
                fullRedraw = false;
            }
            // the overview shows 3x3 map pages, one page per frame
            int lvl = animTick / 1;
            // Index into inventory for the current overview page, laid out four to a row. With
            // levelIndex 12 the base terms are 0 and 1, so page lvl 0 reads inventory[4], lvl 1
            // reads [5] and lvl 3 reads [8].
            int rnd = levelIndex % 4 / 2 + lvl % 3 + (levelIndex / 4 / 2 + lvl / 3) * 4;
            if (inventory[rnd] != 0) {
                loadMap((short) 0, "" + rnd / 11, (byte) (rnd % 11));
                int[] colors = {3963691, 9016670, 15661852, 15126092, 5131575, 4427237, 15126092};
                for (int r = 0; r < terrainGrid.length; r++) {
                    for (int c = animTick % 1 * terrainGrid[0].length / 1; c < animTick % 1 * terrainGrid[0].length / 1 + terrainGrid[0].length / 1; c++) {
                        g.setColor(colors[colorIndex[terrainGrid[r][c]]]);
                        g.fillRect(OFFSET_X + r * 2 + lvl % 3 * terrainGrid.length * 2,
                                OFFSET_Y + c * 2 + lvl / 3 * terrainGrid.length * 2, 2, 2);
                    }
                }
            }
            animTick++;
            // The red 3x3 marker is drawn only on the page of the current level, centred on the
            // cursor's cell.
            if (rnd == levelIndex) {
                g.setColor(16713993);
                g.fillRect(OFFSET_X + cursorX / tileWidth * 2 - 1 + lvl % 3 * terrainGrid.length * 2,
                        OFFSET_Y + cursorY / tileHeight * 2 - 1 + lvl / 3 * terrainGrid.length * 2, 3, 3);
            }
            // animLength is 9 pages (3x3), so the overview ends after nine frames; once battleMode
            // is false the early return above stops further drawing.
            if (animTick >= animLength) {
                battleMode = false;
            }
            return;
        }
        if (battleMode || animating || busy2) {
            drawMap();
            drawPath(g);
        }
        if (fullRedraw || pathUpdated) {
            fullRedraw = false;
            pathUpdated = false;
            byte[] xx = toDigits(getItemSlots(currentLevel) - elapsedTicks2);
            // Only the 16x6 timer area is cleared and redrawn, leaving the rest of the top bar
            // untouched.
            g.setClip(SpriteRenderer.getTextWidth(267) + 5, 0, 16, 6);
            g.setColor(4543257);
            g.fillRect(SpriteRenderer.getTextWidth(267) + 5, 0, 16, 6);
            SpriteRenderer.drawTextBytes(g, xx, 0, xx.length, SpriteRenderer.getTextWidth(267) + 5, 0, 0, boardClipRect);
        }
        for (short i = 0; i <= levelEnemies.length - 1; i++) {
            if (levelEnemies[i] != -1) {
                drawSprite(g, levelEnemies[i]);
            }
        }
        if (currentLevel == 0 && nextState == -100 && cursorCountJ == 0) {
            drawSelector();
        }
        if (cursorCountJ == 2) {
            cursorCountJ = 0;
            scoreA++;
            if (currentLevel == 0) {
                if (cellData != null) {
                    // The last (col,row) pair of cellData is the destination.
                    selectedRow = cellData[cellData.length - 2];
                    selectedCol = cellData[cellData.length - 1];
                } else {
                    selectedCol = selectedRow = -1;
                }
            }
            if (lastEnemy >= 0) {
                if (terrainGrid[getItemType((short) 0)][getItemLevel((short) 0)] > 42) {
                    // The post-increment lets the values 0, 1 and 2 pass, so the fourth turn
                    // counted here ends the spawning.
                    if (lastEnemy++ > 2) {
                        eventFlags[3] = 2;
                        lastEnemy = -1;
                        activeUnit = 11;
                        focusCell = 45;
                    } else {
                        int opp = randomInt(2);
                        int[] offsets = new int[] {8, 19, 4, 18, 1, 14};
                        for (int i = 0; i < opp + 1; i++) {
                            // Packs column into bits 0-4, row into bits 5-9 and level from bit 10:
                            // 8 | 19<<5 | 12<<10 = 12904. Records are four shorts wide, and the
                            // second short of records 12..14 is written. opp+1 is 1..3, matching
                            // the three pairs in offsets.
                            levelData2[(12 + i) * 4 + 1] = (short) (offsets[i * 2] | offsets[i * 2 + 1] << 5 | levelIndex << 10);
                        }
                    }
                    buildOwnedCells();
                } else {
                    lastEnemy = -1;
                    focusCell = 47;
                }
            }
            if (eventFlags[5] == 1 && scoreC >= 0) {
                scoreC++;
                // scoreC counts 15 turns and is then set to -1, which stops further counting.
                if (scoreC > 14) {
                    retireUnit(17);
                    scoreC = -1;
                }
            }
            cellData = null;
            elapsedTicks2 = 0;
            nextState = 0;
            selectNextTarget();
            pathUpdated = true;
            if (levelIndex == 8) {
                // Decay is 5 per turn when neither cell 39 nor cell 0 is in list 2, otherwise 2.
                int decay = indexOfCell(39, 2) == -1 && indexOfCell(0, 2) == -1 ? 5 : 2;
                for (int i = 0; i < getSpriteCol(0); i++) {
                    if ((armyData[i * 2 + 1 + getSpriteRow(0)] -= decay) <= 0) {
                        insertCell(0, i * 2 + getSpriteRow(0), 2);
                        // The entry now at this index is examined again after the call, so no
                        // entry is skipped.
                        i--;
                    }
                }
                showMessage(215, (short) 0, 2);
            }
            if (eventFlags[1] == 1 && scoreB < 40) {
                scoreB++;
                // scoreB stops at 40, so this branch runs once.
                if (scoreB >= 40) {
                    removeCell(39, 2);
                    showMessage(217, (short) 0, 2);
                }
            }
        }
        // cursorCountJ is a small state machine: 1 is set when the timer reaches zero, it becomes
        // 2 here after this frame is drawn, and the turn change at the block above runs on the
        // following frame.
        if (currentLevel != 0 || cursorCountJ == 1) {
            if (cursorCountJ == 1) {
                cursorCountJ = 2;
            }
            SpriteRenderer.drawFrame(g, 26, 114 - SpriteRenderer.getFrameWidth(26), 14, 0, activeClipRect);
        }
        if (firstRun) {
            firstRun = false;
            showMessage(16, (short) 0, 2);
            return;
        }
        if (introShown != 0) {
            if (nextState != -100) {
                return;
            }
            busy = true;
            clearScreen();
            // introShown steps 1 to 2 on one frame and saves on the next, so the cleared screen is
            // drawn before the save runs. actionCount below follows the same two-frame pattern.
            if (introShown == 2) {
                // Keeps the low 10 bits and replaces the level field above them; the load path
                // reads it back with >> 10.
                levelData2[1] = (short) (levelData2[1] & 0x3ff | levelIndex << 10);
                saveGame();
                introShown = 0;
                showMessage(207, (short) 0, 2);
            }
            if (introShown == 1) {
                introShown = 2;
            }
        }
        if (actionCount != 0) {
            clearScreen();
            if (actionCount == 2) {
                loadGame(false);
                actionCount = 0;
                lastTool = (byte) (levelData2[1] >> 10);
            }
            if (actionCount == 1) {
                actionCount = 2;
            }
        }
    }

    // odd rows are shifted right by half a cell
    private static int cellToPixelX(int col, int row) {
        // With 16-pixel cells, column 2 is at x 32 on even rows and at x 40 on odd rows.
        return col * cellPixels + (row % 2 != 0 ? cellPixels / 2 : 0);
    }

    private static int rowToPixelY(int row) {
        // With cellHeightPx 19, rows are 9+4 = 13 pixels apart, so row 0 is at y 13 and row 2 at y
        // 39. Cells 19 pixels high therefore overlap their neighbours.
        return (row + 1) * (cellHeightPx / 2 + cellHeightPx / 4);
    }

    private static void drawTopBar(int arrowSpriteId, int arrowFrame) {
        bufferGraphics.setColor(4543257);
        bufferGraphics.setClip(0, 0, 120, boardTop);
        bufferGraphics.fillRect(0, 0, 120, boardTop);
        bufferGraphics.setClip(0, 120, 120, 8);
        bufferGraphics.fillRect(0, 120, 120, 8);
        bufferGraphics.setColor(9742177);
        bufferGraphics.drawLine(0, 120, 120, 120);
        drawSoftKeys(bufferGraphics, arrowSpriteId, arrowFrame);
    }

    private static void paintBoard(Graphics g) {
        // While paused, soundOn is forced on so the full board repaint below runs every frame.
        if (paused) {
            soundOn = true;
        }
        if (fullRedraw) {
            fullRedraw = false;
            drawTopBar(263, 235);
            SpriteRenderer.drawText(g, 262, 60, tileHeight / 4, 5, boardClipRect);
        }
        if (soundOn) {
            soundOn = false;
            actionDone = false;
            drawOverlay();
            if (activeUnit2 < getSpriteCol(0) && bestCandidate == 100) {
                drawMarks(backBuffer);
            }
            drawUnits(backBuffer, true, boardClipRect);
        }
        if (actionDone) {
            drawOverlay();
            drawUnits(backBuffer, false, boardClipRect);
        }
        drawMap();
        // The path is drawn only while pathIndex is 1..3.
        if (cellData != null && pathIndex > 0 && pathIndex < 4) {
            for (int i = 0; i < cellData.length / 2; i++) {
                drawCellMark(g, cellData[i * 2], cellData[i * 2 + 1], panelHeight, boardTop, 2);
            }
        }
        if (animating || actionDone) {
            actionDone = false;
            int flipFlag = currentLevel == 0 ? 0 : 1;
            if (animating) {
                // face the unit towards the next step of its path
                if (pathIndex + 2 < cellData.length) {
                    if (cursorX2 > cellToPixelX(cellData[pathIndex + 2], cellData[pathIndex + 2 + 1])) {
                        flipFlag = 1;
                    } else if (cursorX2 < cellToPixelX(cellData[pathIndex + 2], cellData[pathIndex + 2 + 1])) {
                        flipFlag = 0;
                    }
                } else if (pathIndex < cellData.length) {
                    if (cursorX2 > cellToPixelX(cellData[pathIndex], cellData[pathIndex + 1])) {
                        flipFlag = 1;
                    } else if (cursorX2 < cellToPixelX(cellData[pathIndex], cellData[pathIndex + 1])) {
                        flipFlag = 0;
                    }
                }
            }
            // unitStats holds records of cellStride (6) bytes; the unit's type picks which
            // record's first byte is drawn.
            drawUnit(g, unitStats[cellValues[activeUnit2 * 2] * cellStride], cursorX2 + cellPixels / 2,
                    animY + cellHeightPx + boardTop, 0, flipFlag, true, activeClipRect);
        }
        if (!attacking && !animating && currentLevel == 0) {
            drawCellMark(g, (byte) cursorCol2, (byte) cursorRow, panelHeight, boardTop, 2);
            drawSelector();
        }
        if (busy3 && SpriteRenderer.containsShort(actionType, new short[] {8, 10, 11, 14, 17, 20, 21, 22, 23, 24})) {
            busy3 = false;
            dialogOpen = true;
            confirmFlag = false;
            if (actionType < 23) {
                confirmOpen = true;
            } else {
                cursorRow = 0;
                cursorCol2 = 0;
            }
            pendingCount = 0;
        }
        if (dialogOpen) {
            loadSoundBank(0);
            if (pendingCount == 0) {
                SoundEffect.playSound(6);
            }
            pendingCount++;
            if (pendingCount < 5) {
                byte seq = animFrames[actionType * 4];
                if (!confirmOpen) {
                    SpriteRenderer.drawSequence(bufferGraphics, seq, cellToPixelX(cursorCol2, cursorRow) + cellPixels / 2,
                            rowToPixelY(cursorRow) + cellHeightPx, 0, activeClipRect);
                } else {
                    short[] areaSkills = new short[] {10, 11, 17, 22};
                    // Area skills 10, 11, 17 and 22 cover indices getSpriteCol(0)..cellCount, type
                    // 21 covers 0..cellCount, and the rest cover 0..getSpriteCol(0). These are the
                    // same ranges the switch below changes. Only units whose value is above 0 are
                    // drawn.
                    for (int i = SpriteRenderer.containsShort(actionType, areaSkills) ? getSpriteCol(0) : 0;
                            i < (!SpriteRenderer.containsShort(actionType, areaSkills) && actionType != 21 ? getSpriteCol(0) : cellCount); i++) {
                        if (cellValues[i * 2 + 1] > 0) {
                            SpriteRenderer.drawSequence(bufferGraphics, seq,
                                    cellToPixelX(unitPositions[i * 2], unitPositions[i * 2 + 1]) + cellPixels / 2,
                                    rowToPixelY(unitPositions[i * 2 + 1]) + cellHeightPx, 0, activeClipRect);
                        }
                    }
                }
            } else {
                dialogOpen = false;
                pendingCount = 0;
                int idx = findUnitIndex(currentLevel, cursorCol2, cursorRow) % 110;
                switch (actionType) {
                    case 3:
                    case 4:
                    case 5:
                        // Types 3, 4 and 5 subtract 100, 200 and 300.
                        cellValues[idx * 2 + 1] -= (actionType - 3 + 1) * 100;
                        break;
                    case 6:
                    case 7:
                        // cellFlags keeps bit 0 and holds two 3-bit fields, bits 1-3 and bits 4-6;
                        // each case rewrites one or both. Case 7 on 0x51 gives 1 | 3<<1 | 5<<4 =
                        // 0x57.
                        cellFlags[idx] = (byte) (cellFlags[idx] & 1 | (actionType == 6 ? 2 : 3) << 1 | (cellFlags[idx] >> 4 & 7) << 4);
                        break;
                    case 8:
                        for (int i = 0; i < getSpriteCol(0); i++) {
                            cellFlags[i] = (byte) (cellFlags[i] & 1 | 8 | (cellFlags[i] >> 4 & 7) << 4);
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                        if (actionType == 9) {
                            // Moves the unit to column 6, one row per index above getSpriteCol(0).
                            unitPositions[idx * 2] = 6;
                            unitPositions[idx * 2 + 1] = (byte) (idx - getSpriteCol(0));
                        } else {
                            for (int i = getSpriteCol(0); i < cellCount; i++) {
                                unitPositions[i * 2] = 6;
                                unitPositions[i * 2 + 1] = (byte) (i - getSpriteCol(0));
                                if (actionType == 11) {
                                    cellValues[i * 2 + 1] -= 100;
                                }
                            }
                        }
                        computeHints();
                        break;
                    case 12:
                    case 13:
                        cellFlags[idx] = (byte) (cellFlags[idx] & 1 | (cellFlags[idx] >> 1 & 7) << 1 | (actionType == 12 ? 2 : 3) << 4);
                        nextState = 6;
                        break;
                    case 14:
                        for (int i = 0; i < getSpriteCol(0); i++) {
                            cellFlags[i] = (byte) (cellFlags[i] & 1 | (cellFlags[i] >> 1 & 7) << 1 | 0x40);
                        }
                        break;
                    case 15:
                    case 16:
                        cellFlags[idx] = (byte) (cellFlags[idx] & 1 | (cellFlags[idx] >> 1 & 7) << 1 | (actionType == 15 ? 5 : 6) << 4);
                        break;
                    case 17:
                        for (int i = getSpriteCol(0); i < cellCount; i++) {
                            cellFlags[i] = (byte) (cellFlags[i] & 1 | (cellFlags[i] >> 1 & 7) << 1 | 0x70);
                        }
                        break;
                    case 18:
                    case 19:
                        cellFlags[idx] = (byte) (cellFlags[idx] & 1 | (actionType == 18 ? 5 : 6) << 1 | (cellFlags[idx] >> 4 & 7) << 4);
                        break;
                    case 20:
                        for (int i = 0; i < getSpriteCol(0); i++) {
                            cellFlags[i] = (byte) (cellFlags[i] & 1 | 0xe | (cellFlags[i] >> 4 & 7) << 4);
                        }
                        break;
                    case 21:
                    case 22:
                        for (int i = actionType == 21 ? 0 : getSpriteCol(0); i < cellValues.length / 2; i++) {
                            cellValues[i * 2 + 1] -= 200;
                        }
                        break;
                    case 23:
                    case 24:
                        {
                            // place the new unit on the first free cell of the 7x7 board
                            search:
                            for (byte r = 0; r < 7; r++) {
                                for (byte c = 0; c < 7; c++) {
                                    if (findUnitIndex(currentLevel, r, c) == 100) {
                                        unitPositions = SpriteRenderer.replaceBytes(unitPositions, new byte[] {r, c},
                                                getSpriteCol(0) * 2, 0, 2);
                                        break search;
                                    }
                                }
                            }
                            cellIds = SpriteRenderer.replaceShorts(cellIds, new short[] {(short) cellIds.length},
                                    cellIds.length, 0, 1);
                            cellValues = SpriteRenderer.replaceShorts(cellValues,
                                    new short[] {12, (short) ((actionType - 23 + 1) * 350)}, getSpriteCol(0) * 2, 0, 2);
                            actionDone2 = true;
                            // The new unit must be placed in cellIds before sorting, or it would
                            // not appear in the order.
                            buildSortedOrder();
                            soundOn = true;
                            break;
                        }
                    case 25:
                        cellFlags[idx] = (byte) (cellFlags[idx] & 1 | 4 | 0x20);
                        break;
                    case 26:
                        cellFlags[idx] = (byte) (cellFlags[idx] & 1 | 6 | 0x30);
                        break;
                    default:
                        break;
                }
                if (cellValues[activeUnit2 * 2 + 1] < 0) {
                    // lastMenuItem holds the defeated active unit only while chooseNextTarget
                    // runs.
                    lastMenuItem = activeUnit2;
                    chooseNextTarget();
                    lastMenuItem = -1;
                } else {
                    computeHints();
                }
                soundOn = true;
                actionType = -1;
            }
        }
        if (attacking) {
            if (pendingCount < 11) {
                if (bestCandidate != 100) {
                    int startScreenX = cellToPixelX(unitPositions[activeUnit2 * 2], unitPositions[activeUnit2 * 2 + 1]) + cellPixels;
                    int startScreenY = rowToPixelY(unitPositions[activeUnit2 * 2 + 1]) + cellHeightPx / 2;
                    int endScreenX = cellToPixelX(unitPositions[bestCandidate * 2], unitPositions[bestCandidate * 2 + 1]) + cellPixels / 2;
                    int endScreenY = rowToPixelY(unitPositions[bestCandidate * 2 + 1]) + cellHeightPx / 2;
                    // The step is divided by 10 before multiplying, so the remainder is lost: a
                    // 45-pixel gap advances 4 per step and ends at 40. Steps run from 0 to 10,
                    // eleven frames in all.
                    int animX = startScreenX + (endScreenX - startScreenX) / 10 * pendingCount;
                    int animY = startScreenY + (endScreenY - startScreenY) / 10 * pendingCount - tileHeight / 2;
                    if (cellValues[activeUnit2 * 2] != 8) {
                        g.setColor(-1);
                        // The clip shows only a tile-sized piece of the full line around the
                        // current position, so the line appears to travel.
                        g.setClip(animX, animY, tileWidth, tileHeight);
                        g.drawLine(startScreenX, startScreenY, endScreenX, endScreenY);
                    } else {
                        SpriteRenderer.drawSequence(g, 34, animX, animY, 5, activeClipRect);
                    }
                    if (pendingCount == 0) {
                        SoundEffect.playSound(4);
                    }
                    pendingCount++;
                }
            } else {
                pendingCount = 0;
                attacking = false;
                computeBestPath();
                // A path of at most one (col,row) pair passes 2, a longer path passes 1.
                attackUnit(activeUnit2, bestCandidate, cellData != null && cellData.length <= 2 ? 2 : 1);
                cellData = null;
                chooseNextTarget();
            }
        }
        if (!paused && hintNode != -1) {
            SpriteRenderer.drawSequence(g, 33,
                    cellToPixelX(unitPositions[hintNode * 2], unitPositions[hintNode * 2 + 1]) + cellPixels / 2,
                    rowToPixelY(unitPositions[hintNode * 2 + 1]) - 6 + cellHeightPx, 0, activeClipRect);
            hintTimer++;
            // The hint marker stays for six frames and is then cleared.
            if (hintTimer > 5) {
                hintTimer = 0;
                hintNode = -1;
            }
            resetFrameClock();
        }
    }

    private static int randomInt(int n) {
        if (n <= 0) {
            return 0;
        }
        try {
            Thread.sleep(1L);
        } catch (InterruptedException e) {
        }
        // Result lies in 0..n inclusive, not 0..n-1; randomInt(2) gives 0, 1 or 2. The sign bit is
        // masked so the modulo never goes negative. The 1 ms sleep makes back-to-back calls seed
        // from different clock values, since each call builds a new Random from the current time.
        return (new Random(System.currentTimeMillis()).nextInt() & 0x7fffffff) % (n + 1);
    }


    private static void drawLevelList() {
      if (fadeLevel != 0) {
         if (pendingKey == UP || pendingKey == DOWN) {
            doorOpen = true;
         }

         // Keys 2 and 5 step through pages, stopping at the first and last. Each step reloads the
         // page text at width 96.
         if (pendingKey == LEFT && bonusA > 0) {
            --bonusA;
            itemData = SpriteRenderer.wrapText(animFrames2[bonusA], 96);
            doorOpen = true;
         }

         if (pendingKey == RIGHT && bonusA < animFrames2.length - 1) {
            ++bonusA;
            itemData = SpriteRenderer.wrapText(animFrames2[bonusA], 96);
            doorOpen = true;
         }
      }

      if (fullRedraw) {
         drawMenuFrame(bufferGraphics, 266, 0, 0);
         int[] listRect;
         // One line of the rectangle is kept back. If every entry fits, the detail pane opens
         // right away (fadeLevel 1) without waiting for a key.
         int visibleLines = ((listRect = layoutRect(bridgeCells, 2))[3] - listRect[1]) / SpriteRenderer.getLineHeight() - 1;
         if (itemIds == null || itemIds.length - 1 <= visibleLines) {
            fadeLevel = 1;
         }
      }

      // The return value of drawScrollList is dropped here. Only the choice pane below keeps its
      // scroll position.
      if (fadeIn || fullRedraw) {
         bufferGraphics.setClip(0, getRegionY0(bridgeCells, 2) * tileHeight, 120, getRegionHeight(bridgeCells, 2) * tileHeight);
         bufferGraphics.drawImage(tileImage, 0, 0, 0);
         drawScrollList(bufferGraphics, SpriteRenderer.textData, itemIds, cursorLeft, layoutRect(bridgeCells, 2), 0, false);
         fadeIn = false;
         if (fadeLevel == 1) {
            doorOpen = true;
         }
      }

      if (doorOpen || fullRedraw) {
         byte regionTop = getRegionY0(bridgeCells, 3);
         byte regionHeight = getRegionHeight(bridgeCells, 3);
         if (fadeLevel != 0 && itemData != null) {
            doorOpen = false;
            bufferGraphics.setClip(0, (regionTop - 1) * tileHeight, 120, regionHeight * tileHeight);
            bufferGraphics.drawImage(tileImage, 0, 0, 0);
            cursorTop = drawScrollList(bufferGraphics, SpriteRenderer.textData, itemData, cursorTop, layoutRect(bridgeCells, 3), 5, true);
            // Keys are consumed only after the pane has been redrawn with them.
            pendingKey = 0;
            // one tab per page when the entry has several pages
            if (animFrames2.length > 1) {
               int tabY = regionTop * 8 - 8 + 1;
               int tabWidth = 108 / animFrames2.length;

               for(int tab = 0; tab < animFrames2.length; ++tab) {
                  bufferGraphics.setClip(10 + SpriteRenderer.getFrameWidth(29) + tab * tabWidth, tabY, tabWidth - SpriteRenderer.getFrameWidth(31) - SpriteRenderer.getFrameWidth(29), 10);
                  if (tab == bonusA) {
                     bufferGraphics.setColor(473856);
                     bufferGraphics.fillRect(10 + SpriteRenderer.getFrameWidth(29) + tab * tabWidth, tabY + 1, tabWidth - 2 * SpriteRenderer.getFrameWidth(31), SpriteRenderer.getFrameHeight(29) - 1);
                     bufferGraphics.setClip(10 + SpriteRenderer.getFrameWidth(29) + tab * tabWidth, tabY + 1, tabWidth - SpriteRenderer.getFrameWidth(31) - SpriteRenderer.getFrameWidth(29), 1);
                     bufferGraphics.setColor(7632133);
                     bufferGraphics.drawLine(0, tabY + 1, 120, tabY + 1);
                     SpriteRenderer.drawFrame(bufferGraphics, 29, 10 + tab * tabWidth, tabY, 0, activeClipRect);
                     SpriteRenderer.drawFrame(bufferGraphics, 31, 10 + tab * tabWidth + tabWidth - SpriteRenderer.getFrameWidth(31), tabY, 0, activeClipRect);
                     SpriteRenderer.drawTextBytes(bufferGraphics, new byte[]{(byte)(10 + tab)}, 0, 1, 10 + tab * tabWidth + tabWidth / 2, tabY + 3, 0, activeClipRect);
                  } else {
                     bufferGraphics.setColor(0);
                     bufferGraphics.fillRect(10 + SpriteRenderer.getFrameWidth(28) + tab * tabWidth, tabY, tabWidth - 2 * SpriteRenderer.getFrameWidth(30), SpriteRenderer.getFrameHeight(28));
                     bufferGraphics.setClip(10 + SpriteRenderer.getFrameWidth(29) + tab * tabWidth, tabY, tabWidth - SpriteRenderer.getFrameWidth(30) - SpriteRenderer.getFrameWidth(28), 1);
                     bufferGraphics.setColor(7632133);
                     bufferGraphics.drawLine(0, tabY, 120, tabY);
                     SpriteRenderer.drawFrame(bufferGraphics, 28, 10 + tab * tabWidth, tabY, 0, activeClipRect);
                     SpriteRenderer.drawFrame(bufferGraphics, 30, 10 + tab * tabWidth + tabWidth - SpriteRenderer.getFrameWidth(30), tabY, 0, activeClipRect);
                     SpriteRenderer.drawTextBytes(bufferGraphics, new byte[]{(byte)(10 + tab)}, 0, 1, 10 + tab * tabWidth + tabWidth / 2, tabY + 1, 0, activeClipRect);
                  }
               }
            }
         } else {
            drawLayoutEntry(bufferGraphics, 287, bridgeCells, 3, 0);
         }

         // With 8-pixel tiles this puts the selector at column 13.
         cursorCol2 = 120 / tileWidth - 2;
         cursorRow = regionTop + 4;
         drawSelector();
         fullRedraw = false;
      }

   }

   private static void drawItemList(Graphics graphics, int titleId, byte[] entries, byte[] entryTable, byte tableStride) {
      if (fullRedraw) {
         drawMenuFrame(backBuffer, titleId, 235, screenState == 24 ? 288 : 237);
         // Each region in bufferB takes 4 bytes, so this is the number of visible cells. States 2
         // and 24 lay them out 4 per row; other states use a single column.
         bonusB = bufferB.length / 4;
         bonusC = screenState != 2 && screenState != 24 ? 1 : 4;
         drawMap();
      }

      // Reset before the empty check, so an empty list leaves nothing selected.
      chosenMove = -1;
      if (entries.length <= 0) {
         return;
      }

      int entryCount = entries.length / 2;
      int visibleRows = bonusB / bonusC;
      // Rows are rounded up: 10 entries in 4 columns make 3 rows.
      int totalRows = entryCount / bonusC + (entryCount % bonusC > 0 ? 1 : 0);
      // Clamps the cursor after a layout change, for example when the column count drops from 4 to
      // 1.
      if (bonusD >= bonusC) {
         bonusD = (byte)(bonusC - 1);
      }

      if (bonusE >= visibleRows) {
         bonusE = (byte)(visibleRows - 1);
      }

      if (pendingKey == LEFT && bonusD > 0) {
         --bonusD;
      }

      if (pendingKey == RIGHT && bonusD < bonusC - 1) {
         ++bonusD;
      }

      if (pendingKey == UP) {
         if (bonusE > 0) {
            --bonusE;
         } else if (frameCounter - 1 >= 0) {
            --frameCounter;
         }
      }

      if (pendingKey == DOWN) {
         if (bonusE < visibleRows - 1) {
            ++bonusE;
         } else if ((frameCounter + 1) * bonusC + bonusB < entryCount + bonusC) {
            ++frameCounter;
         }
      }

      if (pendingKey != 0 || fullRedraw) {
         pendingKey = 0;
         drawMap();
         // The scroll bar appears only when entries outnumber the cells. The thumb advances in
         // whole steps of barSpan*tileHeight/totalRows per scrolled row.
         if (bonusB < entryCount) {
            int barSpan = bufferC[3] - bufferC[1] - 1;
            drawScrollBar(graphics, (bufferC[1] + 1) * tileHeight + frameCounter * (barSpan * tileHeight / totalRows), barSpan * tileHeight * visibleRows / totalRows + 1, bufferC[0] * tileWidth);
         }

         // The last index drawn is the smaller of the list end and the last visible cell. The
         // third argument is the cell position on screen.
         for(int entry = bonusC * frameCounter; entry <= (bonusB + bonusC * frameCounter > entryCount - 1 ? entryCount - 1 : bonusB + bonusC * frameCounter - 1); ++entry) {
            drawIcon(graphics, entryTable[entries[entry * 2] * tableStride], entries[entry * 2 + 1], entry - bonusC * frameCounter);
         }

         cursorCol2 = getRegionX0(bufferB, bonusC * bonusE + bonusD);
         cursorRow = getRegionY1(bufferB, bonusC * bonusE + bonusD);
         drawSelector();
         fullRedraw = false;
         byte selected;
         // The cursor can rest on an empty cell of the last page, so the selected index is checked
         // against the entry count before anything is read.
         if ((selected = (byte)(bonusC * (bonusE + frameCounter) + bonusD)) < entries.length / 2) {
            chosenMove = (short)(selected * 2 + getSpriteRow(0 + (screenState == 17 ? 0 : (screenState == 2 ? 1 : 2))));
            if (screenState == 17) {
               loadSpriteFrame(entries[selected << 1], entries[(selected << 1) + 1], computeAttack(), computeDefense(), 0);
               drawScrollList(bufferGraphics, SpriteRenderer.textData, itemIds, animFrame, layoutRect(bridgeCells, 2), 0, false);
               drawScrollList(bufferGraphics, dataBlock, itemData, animFrame, layoutRect(bridgeCells, 2), 2, false);
            } else {
               byte entryType = entries[selected << 1];
               bgTileB = entries[(selected << 1) + 1];
               bgTileA = animFrames[entryType * 4];
               bgIndex = toUnsigned(entryTable[entryType * tableStride + 1]);
               endingMap = toUnsigned(entryTable[entryType * tableStride + 2]);
               // The description is the text entry from table byte 2. It is followed by the byte 3
               // entry when that byte is not -1; otherwise types 0-5 get a generated three-byte
               // suffix instead.
               dataBlock = SpriteRenderer.copyRange(SpriteRenderer.textData, SpriteRenderer.textOffsets[endingMap], 1, SpriteRenderer.textOffsets[endingMap + 1] - SpriteRenderer.textOffsets[endingMap]);
               if (entryTable[entryType * tableStride + 3] != -1) {
                  short extraText = toUnsigned(entryTable[entryType * tableStride + 3]);
                  dataBlock = SpriteRenderer.replaceBytes(dataBlock, SpriteRenderer.copyRange(SpriteRenderer.textData, SpriteRenderer.textOffsets[extraText], 1, SpriteRenderer.textOffsets[extraText + 1] - SpriteRenderer.textOffsets[extraText]), dataBlock.length, 0, 1);
               } else if (entryType <= 5) {
                  dataBlock = SpriteRenderer.replaceBytes(dataBlock, new byte[]{(byte)(entryType + 1 - 3), 0, 0}, dataBlock.length, 0, 1);
               }

               if (screenState == 24) {
                  dataBlock = SpriteRenderer.replaceBytes(dataBlock, SpriteRenderer.copyRange(SpriteRenderer.textData, SpriteRenderer.textOffsets[271], 1, SpriteRenderer.textOffsets[272] - SpriteRenderer.textOffsets[271]), dataBlock.length, 0, 1);
                  dataBlock = SpriteRenderer.replaceBytes(dataBlock, toDigits(((entryType < 21 ? entryType % 3 : ((entryType & 1) == 0 ? 4 : 2)) + 1) * 10), dataBlock.length, 0, 1);
               }

               // States 17 and 18 show the text themselves; the other states only prepare it for
               // later screens.
               itemData = SpriteRenderer.splitLines(dataBlock, 0, 80);
               if (screenState == 18) {
                  drawScrollList(bufferGraphics, dataBlock, itemData, animFrame, layoutRect(bridgeCells, 2), 0, false);
               }
            }

            SpriteRenderer.drawText(graphics, bgIndex, 60, 17, 1, activeClipRect);
         }
      }

   }

   private static void loadSpriteFrame(short unit, short tile, int attackBonus, int defenseBonus, int extraBonus) {
      bgTileB = tile;
      bgIndex = unitStats[unit * cellStride + 1];
      bgTileA = unitStats[unit * cellStride];
      endingMap = 305;
      // Packed fields: byte 3 bits 1-3 and bits 4 and up (sign-extended), byte 4 shifted right by
      // one. The last two entries are -1/-2 flags that select text 245 or 246 instead of digits.
      byte[] fields = new byte[]{unitStats[unit * cellStride + 2], (byte)(unitStats[unit * cellStride + 3] >> 1 & 7), (byte)(unitStats[unit * cellStride + 3] >> 4), (byte)(unitStats[unit * cellStride + 4] >> 1), (byte)(isTileSolid(unit) ? -1 : -2), (byte)(isTileTrigger(unit) ? -1 : -2)};
      int length = 0;
      // The text is assembled in a fixed 500-byte buffer and trimmed at the end. All parts plus
      // their separators must fit in it.
      dataBlock = new byte[500];

      for(int part = 0; part < fields.length; ++part) {
         byte[] text;
         if (fields[part] >= 0) {
            // Bonuses change only fields 1-3, and only for unit 12 or below. Field 0 and the flags
            // always show their raw value.
            text = buildFrameBytes(fields[part], fields[part] + (unit > 12 ? 0 : (part == 1 ? attackBonus : (part == 2 ? defenseBonus : (part == 3 ? extraBonus : 0)))));
         } else {
            int textId = fields[part] == -1 ? 245 : 246;
            text = SpriteRenderer.copyRange(SpriteRenderer.textData, SpriteRenderer.textOffsets[textId], 1, SpriteRenderer.textOffsets[textId + 1] - SpriteRenderer.textOffsets[textId]);
         }

         System.arraycopy(text, 0, dataBlock, length, text.length);
         length += text.length;
         // -2 separates fields and -1 ends the block.
         dataBlock[length] = (byte)(part < fields.length - 1 ? -2 : -1);
         ++length;
         // extra separator after the first and the fourth field
         if (part == 0 || part == 3) {
            dataBlock[length] = -2;
            ++length;
         }
      }

      dataBlock = SpriteRenderer.copyBytes(dataBlock, length);
      itemData = SpriteRenderer.splitLines(dataBlock, 0, 72);
   }

   private static int tileVariant(int cell, int kind) {
      int variant;
      if (kind == 2) {
         int high;
         // The arithmetic shift keeps the sign of the flag byte. High values 0-4 are used as is; 5
         // gives -2 and 6 gives -3.
         variant = (high = cellFlags[cell] >> 4) < 5 ? high : 3 - high;
      } else {
         int middle = cellFlags[cell] >> 1 & 7;
         if (kind == 0) {
            variant = middle < 5 ? middle : 0;
         } else {
            // Kind 0 keeps bit values 0-4; kind 1 maps 5-7 to 2-4. Any other value gives 0, so
            // each cell yields at most one nonzero variant of the two kinds.
            variant = middle >= 5 ? middle - 3 : 0;
         }
      }

      return variant;
   }

   private static byte[] buildFrameBytes(int baseValue, int currentValue) {
      byte[] digits = toDigits(baseValue);
      if (currentValue != baseValue) {
         digits = SpriteRenderer.replaceBytes(digits, new byte[]{117}, digits.length, 0, 1);
         // A changed value is appended between bytes 117 and 118. It is clamped to at least 1
         // unless the base is 0, so a penalty never shows 0 or a negative next to a nonzero base.
         byte[] currentDigits = toDigits(currentValue < 1 ? (baseValue == 0 ? 0 : 1) : currentValue);
         digits = SpriteRenderer.replaceBytes(digits, currentDigits, digits.length, 0, currentDigits.length);
         digits = SpriteRenderer.replaceBytes(digits, new byte[]{118}, digits.length, 0, 1);
      }

      return digits;
   }

   private static void processKeyAction() {
      switch(screenState) {
      case 0:
         if (!animating && !busy2 && !paused) {
            nextState = 15;
            if (cellData != null) {
               selectedRow = cellData[cellData.length - 2];
               selectedCol = cellData[cellData.length - 1];
               cellData = null;
            }
         }
         break;
      case 1:
         switch(loadCount + menuIndex2) {
         case 0:
            isMuted = true;
            actionCount = 1;
            break;
         case 1:
            isMuted = false;
            actionCount = 1;
            break;
         case 2:
            animating = false;
            menuIndex2 = 0;
            loadRecords();
            loadItemTables();
            elapsedTicks2 = 0;
            firstRun = true;
            // levelIndex takes levelData2[1] shifted right by 10, so it is read after the two
            // tables are loaded.
            levelIndex = (byte)(levelData2[1] >> 10);
            eventFlags = new byte[8];
            inventory = new byte[21];
            animFrame2 = 0;
            animTimer = 0;
            animPhase = 0;
            scoreA = 0;
            scoreB = 0;
            scoreC = 0;
            lastEnemy = -1;
            lastItem = -1;
            score = 0;
            coins = 0;
            level = 1;
            // A new game resets every stat and starts level-up prices at 300.
            baseValue = 300;
            baseHealing = 0;
            baseAttack = 0;
            baseDefense = 0;
            critMultiplier = 0;
            buildOwnedCells();
            currentLevel = 0;
            nextState = 12;
            break;
         case 3:
            menuIndex = 1;
            break;
         case 4:
            nextState = 9;
            break;
         case 5:
            nextState = 8;
            break;
         case 6:
            mapTarget = 205;
            dataIsRaw = false;
            chosenAction = 1;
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
         chosenAction = screenState;
         nextState = 19;
         break;
      case 6:
         // Leaving this screen is refused while any action, dialog, hint, animation or pending
         // candidate is in progress.
         if (!confirmFlag || busy3 || dialogOpen || hintNode != -1 || attacking || animating || bestCandidate != 100 || currentLevel != 0) {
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
         int key = cursorCol + cursorCountH * 7;
         if (messageBytes == null) {
            messageBytes = new byte[0];
         }

         // the last key of the grid deletes a character
         if (key == 7 * (SpriteRenderer.textOffsets[309] - SpriteRenderer.textOffsets[308] > 28 ? 5 : 4) - 1) {
            messageBytes = SpriteRenderer.copyBytes(messageBytes, messageBytes.length - 1);
            break;
         }

         // The name is capped at 6 characters; extra key presses are ignored.
         if (messageBytes.length < 6) {
            messageBytes = SpriteRenderer.copyBytes(messageBytes, messageBytes.length + 1);
            messageBytes[messageBytes.length - 1] = SpriteRenderer.textData[SpriteRenderer.textOffsets[308] + key];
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
         nextState = chosenAction;
         break;
      case 23:
         // randomSeed acts as a once-only guard: a second press does nothing until it is zero
         // again. When the chosen stat is already capped, the guard is cleared and no level is
         // gained.
         if (randomSeed == 0L) {
            randomSeed = System.currentTimeMillis();
            if (loadCount == 0 && baseHealing < 4) {
               ++baseHealing;
            } else if (loadCount == 1 && baseAttack < 5) {
               ++baseAttack;
            } else if (loadCount == 2 && baseDefense < 5) {
               ++baseDefense;
            } else {
               if (loadCount != 3 || critMultiplier >= 5) {
                  randomSeed = 0L;
                  showMessage(208, (short)23, 2);
                  break;
               }

               ++critMultiplier;
            }

            ++level;
            // Each level raises the next price by half, with integer division: 300, 450, 675,
            // 1012.
            baseValue = 3 * baseValue / 2;
         }
         break;
      default:
         break;
      }

   }

   private static void updateState() {
      switch(screenState) {
      case 0:
         if (!animating && !busy2 && !paused && cursorCountJ == 0) {
            nextState = 20;
         }
         break;
      case 2:
      case 4:
      case 15:
      case 17:
      case 20:
      case 21:
         dataBlock = null;
         itemData = null;
         nextState = 0;
         break;
      case 6:
         if (bestCandidate != 100 || busy3 || dialogOpen || attacking || animating) {
            return;
         }

         // The turn ends only when activeUnit2 is below the limit from getSpriteCol(0).
         if (activeUnit2 < getSpriteCol(0) && !busy3) {
            computeHints();
            chosenMove = findUnitIndex(-1, cursorCol2, cursorRow);
            nextState = 13;
         }
         break;
      case 8:
      case 9:
         nextState = 1;
         break;
      case 10:
         introShown = 1;
         break;
      case 12:
         introShown = 1;
         nextState = 0;
         break;
      case 13:
         nextState = 6;
         break;
      case 16:
         dataBlock = null;
         itemData = null;
         nextState = chosenAction;
         break;
      case 18:
         nextState = returnState;
         break;
      case 19:
         nextState = chosenAction;
         break;
      case 24: {
         byte selected;
         // The cursor may be on an empty cell, in which case there is no card to buy.
         if ((selected = (byte)(bonusC * (bonusE + frameCounter) + bonusD)) >= cardData.length / 2) {
            return;
         }

         actionType = cardData[selected * 2];
         // Price is (type % 3 + 1) * 10 for types below 21; from 21 on, even types cost 50 and odd
         // types cost 30. For example, type 7 costs 20. drawItemList shows the same formula and must
         // stay in sync with it.
         int cost = ((actionType < 21 ? actionType % 3 : ((actionType & 1) == 0 ? 4 : 2)) + 1) * 10;
         if (coins < cost) {
            showMessage(212, (short)24, 2);
         } else if (actionType != 23 && actionType != 24 || !actionDone2) {
            coins -= cost;
            busy3 = true;
            confirmOpen = false;
            pendingCount = 0;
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
                if (!busy2 && !animating) {
                    // The last two bytes of cellData are the destination in map tiles. The cursor is
                    // screen-relative, so the camera offset in tiles is taken off. Picking the
                    // same destination a second time starts the move.
                    if (cellData != null && cursorCol2 == cellData[cellData.length - 2] - offsetX / tileWidth
                            && cursorRow == cellData[cellData.length - 1] - offsetY / tileHeight) {
                        animating = true;
                        busy2 = true;
                    }
                    if (!animating) {
                        gridDirty = true;
                        // The path runs from the active player's home to the cursor converted to
                        // map tiles. A found path only marks the map for redraw; moving waits for
                        // a second select.
                        cellData = findPath(terrainGrid, boardCells, getItemType(currentLevel), getItemLevel(currentLevel),
                                (byte) (cursorCol2 + offsetX / tileWidth), (byte) (cursorRow + offsetY / tileHeight));
                        if (cellData != null) {
                            battleMode = true;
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
                processKeyAction();
                return;
            case 2:
            case 17:
            case 18:
            case 24: {
                byte index;
                // cardData holds pairs, so it has length / 2 entries. Grid cells past the last
                // entry are ignored.
                if ((index = (byte) (bonusC * (bonusE + frameCounter) + bonusD)) >= cardData.length / 2) {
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
                            insertCell(0, index * 2, 2);
                            frameCounter = 0;
                        }
                        actionType = -1;
                        fullRedraw = true;
                        nextState = 17;
                    }
                    return;
                }
                chosenAction = screenState;
                nextState = 16;
                return;
            }
            case 6: {
                // -100 in nextState means no state change is pending. Input is ignored until a
                // queued change is taken.
                if (nextState != -100) {
                    return;
                }
                if (busy3) {
                    short target;
                    // findUnitIndex returns 100 for an empty cell. Ids above 100 are accepted only when
                    // actionType % 6 is 0 to 2, and ids below 100 only when it is 3 to 5. The
                    // cellValues index used is target % 110.
                    if ((target = findUnitIndex(currentLevel, cursorCol2, cursorRow)) != 100 && cellValues[target % 110 * 2] < 13
                            && (target > 100 && actionType % 6 < 3 || target < 100 && actionType % 6 >= 3)) {
                        busy3 = false;
                        confirmFlag = false;
                        dialogOpen = true;
                    }
                    return;
                }
                short unitType = cellValues[activeUnit2 * 2];
                if (!animating && !attacking && canMove && unitType != 2) {
                    short target = findUnitIndex(currentLevel, cursorCol2, cursorRow);
                    // A cell with no move value and no unit id below 100 does nothing.
                    if (boardCells[cursorCol2][cursorRow] <= 0 && target >= 100) {
                        break;
                    }
                    boardCells = buildUnitMask();
                    cellData = findPath(null, boardCells, unitPositions[activeUnit2 * 2],
                            unitPositions[activeUnit2 * 2 + 1], (byte) cursorCol2, (byte) cursorRow);
                    int range;
                    // Movement range is half of byte 4 of the unit type record plus the unit's
                    // bonus, never less than 1. Byte 4 = 7 with bonus -3 gives 3 - 3 = 0, which is
                    // raised to 1.
                    int moveRange = (range = (unitStats[unitType * cellStride + 4] >> 1) + tileVariant(activeUnit2, 2)) < 1
                            ? 1 : range;
                    // cellData holds x,y byte pairs, so length / 2 is the number of points compared
                    // against the range.
                    if (cellData != null && cellData.length / 2 <= moveRange) {
                        animating = true;
                        actionDone = true;
                        soundOn = false;
                        canMove = false;
                        return;
                    }
                    if (isTileSolid(unitType)) {
                        computeBestPath();
                        if (cellData == null || cellData.length >= 2) {
                            cellData = null;
                            if (target < 100) {
                                bestCandidate = target;
                                attacking = true;
                                canMove = false;
                            }
                        }
                    }
                    cellData = null;
                    return;
                }
                break;
            }
            case 7:
            case 11:
                // The pending state is restored only once fullRedraw has been cleared.
                if (!fullRedraw) {
                    nextState = chosenAction;
                }
                busy = false;
                return;
            case 13:
                if (loadCount == 0) {
                    if (chosenMove != 100 && cellValues[chosenMove * 2] < 13) {
                        byte stackSize = unitStats[cellValues[chosenMove * 2] * cellStride + 2];
                        // Battle size is whole stacks rounded up: 25 men with stack size 10 give
                        // 3.
                        loadSpriteFrame(cellValues[chosenMove * 2],
                                (short) ((cellValues[chosenMove * 2 + 1] + stackSize - 1) / stackSize),
                                levelOffsetA[cellValues[chosenMove * 2]] + tileVariant(chosenMove, 0),
                                levelOffsetB[cellValues[chosenMove * 2]] + tileVariant(chosenMove, 1),
                                tileVariant(chosenMove, 2));
                        chosenAction = 6;
                        nextState = 16;
                        return;
                    }
                    break;
                }
                if (loadCount == 1) {
                    // The turn can be ended only after activeUnit passes enemyStart. Before that a message
                    // is shown instead.
                    if (activeUnit > enemyStart) {
                        rebuildArmy(2);
                        currentLevel = goldCount;
                        if (currentLevel != 0) {
                            selectNextTarget();
                        }
                        actionType = -1;
                        nextState = 0;
                        return;
                    }
                    showMessage(196, (short) 6, 2);
                    return;
                }
                if (loadCount == 2) {
                    nextState = 6;
                    chooseNextTarget();
                    lastPageX = unitPositions[activeUnit2 * 2];
                    lastPageY = unitPositions[activeUnit2 * 2 + 1];
                    return;
                }
                break;
            case 14: {
                int[] bounds;
                // Lines per page is the text box height over the line height, less one. A height
                // of 60 with lines of 12 gives 4.
                int linesPerPage = ((bounds = layoutRect(bridgeCells, 2))[3] - bounds[1]) / SpriteRenderer.getLineHeight() - 1;
                if (fadeLevel == 0) {
                    // Goes to the second page once the next scroll would reach the last page of
                    // text.
                    if (cursorLeft + linesPerPage >= itemIds.length - linesPerPage - 1) {
                        fadeLevel++;
                    }
                    cursorLeft += linesPerPage;
                    fadeIn = true;
                    return;
                }
                focusCell = animDelays[bonusA];
                return;
            }
            case 15:
                if (loadCount == 0) {
                    nextState = 4;
                } else if (loadCount == 1) {
                    nextState = 2;
                } else if (loadCount == 2) {
                    nextState = 18;
                    returnState = 0;
                } else if (loadCount == 3) {
                    actionType = -1;
                    nextState = 17;
                } else if (loadCount == 4) {
                    nextState = 21;
                } else if (loadCount == 5) {
                    hintsOn = true;
                    animTick = 0;
                    battleMode = true;
                    loadSoundBank(0);
                    loadSoundBank(1);
                    nextState = 0;
                } else if (loadCount == 6) {
                    cursorCountJ = 1;
                    nextState = 0;
                }
                frameCounter = 0;
                return;
            case 19:
                if (loadCount == 0) {
                    if (chosenMove == -1) {
                        return;
                    }
                    if (chosenAction == 17) {
                        for (int i = 0; i < getSpriteCol(0); i++) {
                            // chosenMove is a byte offset into armyData, so / 2 gives the slot
                            // index. Merge mode starts only if another slot holds the same type.
                            if (armyData[i * 2] == armyData[chosenMove] && i != chosenMove / 2) {
                                actionType = (byte) (chosenMove / 2);
                                nextState = 17;
                            }
                        }
                        break;
                    }
                    nextState = 16;
                    return;
                }
                if (loadCount == 1) {
                    if (chosenMove == -1) {
                        return;
                    }
                    if (chosenAction == 17) {
                        // split a stack in two
                        if (armyData[chosenMove + 1] <= 1) {
                            return;
                        }
                        if (getSpriteCol(0) < 6) {
                            armyData = SpriteRenderer.replaceBytes(armyData, SpriteRenderer.copyRange(armyData, chosenMove, 1, 2),
                                    armySlotInfo[0] + armySlotInfo[1] * 2, 0, 2);
                            shiftRegionOffsets(0, 1, 2);
                            // The new last slot gets the half rounded up and the original keeps
                            // the half rounded down. 7 splits into 4 and 3.
                            armyData[(getSpriteCol(0) - 1) * 2 + 1] = (byte) (armyData[chosenMove + 1] / 2
                                    + (armyData[chosenMove + 1] % 2 == 1 ? 1 : 0));
                            armyData[chosenMove + 1] = (byte) (armyData[chosenMove + 1] / 2);
                            frameCounter = 0;
                            nextState = 17;
                            return;
                        }
                        showMessage(206, (short) 17, 2);
                        return;
                    }
                    // Item 36 heals 50 at the cost of one from its stack, and only while below
                    // maximum. At full health nothing is used. The item is discarded when its
                    // count drops below 1.
                    if (armyData[chosenMove] == 36) {
                        if (coins < computeArmyValue()) {
                            coins += 50;
                            if (--armyData[chosenMove + 1] < 1) {
                                removeCell(armyData[chosenMove], 1);
                            }
                            nextState = chosenAction;
                            // Healing is capped: 100 + 50 against a maximum of 120 ends at 120.
                            if (coins > computeArmyValue()) {
                                coins = computeArmyValue();
                                return;
                            }
                        }
                        break;
                    }
                    nextState = 16;
                    return;
                }
                if (loadCount == 2) {
                    if (chosenAction == 24) {
                        nextState = returnState;
                        return;
                    }
                    if (chosenMove == -1) {
                        return;
                    }
                    itemIds = SpriteRenderer.wrapText(205, 96);
                    nextState = 22;
                    return;
                }
                break;
            case 20:
                loadSoundBank(0);
                if (loadCount == 0) {
                    introShown = 1;
                    nextState = 0;
                }
                if (loadCount == 1) {
                    actionCount = 1;
                    nextState = 0;
                }
                if (loadCount == 2) {
                    // Keeps the low 10 bits of levelData2[1] and stores levelIndex from bit 10
                    // up. With 0x1234 and period 12 the result is 0x3234. Periods above 31 reach
                    // the sign bit of the short.
                    levelData2[1] = (short) (levelData2[1] & 0x3ff | levelIndex << 10);
                    nextState = 1;
                    return;
                }
                break;
            case 22:
                if (loadCount == 0) {
                    // chosenAction is the list screen the entry came from, and it picks which section loses
                    // the entry. From screen 1 the application is closed instead.
                    if (chosenAction == 2) {
                        insertCell(1, chosenMove, 2);
                    } else if (chosenAction == 18) {
                        insertCell(2, chosenMove, 2);
                    } else if (chosenAction == 17) {
                        frameCounter = 0;
                        insertCell(0, chosenMove, 2);
                    } else if (chosenAction == 1) {
                        GameMidlet.instance.destroyApp(true);
                    }
                }
                nextState = chosenAction;
                break;
            default:
                break;
        }
    }

    // Rebuilds the first section of armyData from the surviving units; returns the entries taken out
    private static byte[] rebuildArmy(int divisor) {
        actionDone2 = false;
        byte[] rebuilt = new byte[20];
        byte[] leftover = new byte[0];
        int kept = 0;
        int removed = 0;
        for (int i = 0; i < getSpriteCol(0); i++) {
            if (cellValues[i * 2 + 1] > 0) {
                // Writing at i - removed compacts survivors to the front. rebuilt holds 20 bytes,
                // so at most 10 survivors.
                rebuilt[(i - removed) * 2] = (byte) cellValues[i * 2];
                byte stackSize = unitStats[cellValues[i * 2] * cellStride + 2];
                int stacks = (cellValues[i * 2 + 1] + stackSize - 1) / stackSize;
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
        armyData = SpriteRenderer.replaceBytes(armyData, trimmed, getSpriteRow(0), getSpriteCol(0), 2);
        // Moves the section 0 count by the difference, so it ends equal to kept.
        shiftRegionOffsets(0, kept - getSpriteCol(0), 2);
        return leftover;
    }

    /**
     * On return to the foreground, menu and message screens fall back to the screen below them.
     * Settings are reread because they may have changed while hidden.
     */
    public final void showNotify() {
        if (screenState == 19) nextState = chosenAction;
        if (screenState == 13) nextState = 6;
        if (screenState == 15 || screenState == 20) nextState = 0;
        if (hintsOn) exitRequested = true;
        fullRedraw = true;
        loadSettings();
    }

    // Looks up the value paired with the given id in keyMap; 0 if there is none
    private static int pairedItem(int id) {
        for (int i = 0; i < keyMap.length / 2; i++) {
            if (keyMap[i * 2] == id) {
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
                if (initStep == 4) loadTextTables();
                if (initStep == 8) loadSettings();
                if (initStep == 9) {
                    // Buffer size in pixels with 8-pixel tiles is (127 / 8 + 3) * 8 = 144 wide by
                    // (111 / 8 + 3) * 8 = 128 high.
                    tileImage = Image.createImage(mapCols * tileWidth, visibleRows * tileHeight);
                    backBuffer = tileImage.getGraphics();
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
            out.writeByte(modeB);
            out.writeBoolean(soundEnabled);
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
                modeB = in.readByte();
                soundEnabled = in.readBoolean();
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Field order must match loadGame exactly. Lengths written with writeByte must stay below 128
     * because they are read back signed. Short fields such as baseValue must stay within -32768 to
     * 32767 to come back unchanged.
     */
    private static void saveGame() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(data)).writeByte(difficulty);
            out.writeByte(messageBytes.length);
            out.write(messageBytes);
            out.writeShort(coins);
            out.writeShort(score);
            out.writeByte(level);
            out.writeShort(baseValue);
            out.writeByte(baseHealing);
            out.writeByte(baseAttack);
            out.writeByte(baseDefense);
            out.writeByte(critMultiplier);
            out.writeShort(elapsedTicks2);
            out.writeByte(inventory.length);
            out.write(inventory);
            out.writeByte(eventFlags.length);
            out.write(eventFlags);
            // levelIndex is packed into levelData2[1] before writing, because it is only saved
            // through that word.
            levelData2[1] = (short) (levelData2[1] & 0x3ff | levelIndex << 10);
            out.writeShort(levelData2.length);
            for (int i = 0; i < levelData2.length; i++) {
                out.writeShort(levelData2[i]);
            }
            out.writeShort(armyData.length);
            out.write(armyData);
            out.writeShort(armySlotInfo.length);
            out.write(armySlotInfo);
            out.writeInt(scoreA);
            out.writeInt(scoreB);
            out.writeInt(lastEnemy);
            out.writeInt(lastItem);
            out.writeInt(scoreC);
            writeRecord(data, "G");
        } catch (IOException ex) {
        }
    }

    // With headerOnly set, only the first byte of the save is read
    private static void loadGame(boolean headerOnly) {
        busy = true;
        if (recordExists("G")) {
            if (!headerOnly) {
                loadRecords();
                loadItemTables();
            }
            try {
                RecordStore store = RecordStore.openRecordStore("G", false);
                DataInputStream in;
                difficulty = (in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)))).readByte();
                if (headerOnly) {
                    in.close();
                    store.closeRecordStore();
                    busy = false;
                    return;
                }
                messageBytes = SpriteRenderer.readBytes(in, in.readByte());
                coins = in.readShort();
                score = in.readShort();
                level = in.readByte();
                baseValue = in.readShort();
                baseHealing = in.readByte();
                baseAttack = in.readByte();
                baseDefense = in.readByte();
                critMultiplier = in.readByte();
                elapsedTicks2 = in.readShort();
                inventory = SpriteRenderer.readBytes(in, in.readByte());
                eventFlags = SpriteRenderer.readBytes(in, in.readByte());
                levelData2 = SpriteRenderer.readShorts(in, in.readShort());
                armyData = SpriteRenderer.readBytes(in, in.readShort());
                armySlotInfo = SpriteRenderer.readBytes(in, in.readShort());
                scoreA = in.readInt();
                scoreB = in.readInt();
                lastEnemy = in.readInt();
                lastItem = in.readInt();
                scoreC = in.readInt();
                in.close();
                store.closeRecordStore();
                animFrame2 = 0;
                animTimer = 0;
                animPhase = 0;
                // firstRun is cleared only after every field was read without an exception.
                firstRun = false;
            } catch (Exception ex) {
            }
        }
        busy = false;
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
            SpriteRenderer.originX = SpriteRenderer.readBytes(in, colorCount);
            SpriteRenderer.originY = SpriteRenderer.readBytes(in, colorCount);
            SpriteRenderer.charWidths = SpriteRenderer.readBytes(in, colorCount);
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
            short frameCount;
            SpriteRenderer.sequenceStart = new short[frameCount = in.readShort()];
            for (int i = 0; i < frameCount; i++) {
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
    private static byte[] charToTile(String s) {
        byte[] t = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) t[i] = charToIndex(s.charAt(i));
        return t;
    }

}