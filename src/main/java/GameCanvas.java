import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance = new GameCanvas();
    public static boolean isMuted = false;
    public static boolean canMove = true;
    private static final byte[] keyMap = new byte[]{2, 2, 5, 5, 1, 1, 6, 6, 21, 105, 22, 106, 8, 8, '4', '\u0002', '6', 5, '2', 1, '8', 6, '5', 8};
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
    public static byte[][] baseMap = (byte[][])null;
    public static byte[][] grassMap = (byte[][])null;
    public static byte[][] dialogTable = (byte[][])null;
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
        return (short)armySlotInfo[index * 2];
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
            switch (key = lookupTypeValue(keyCode)) {
                case 1:
                case 2:
                case 5:
                case 6:
                    if(screenState == 0 || screenState == 6) {
                        lastKeyTime = System.currentTimeMillis();
                        firstKeyPress = true;
                    }

                    pendingKey = key;
                    break;
                case 8:
                    processState(false);
                    break;
                case 105:
                    processKeyAction();
                    break;
                case 106:
                    updateState();
                    break;
                default:
                    if(screenState == 0 && !animating && !busy2) {
                        if(keyCode == '0') {
                            short itemId;
                            int value;
                            if((itemId = findItemId((short)(cursorCol2 + offsetX / tileWidth), (short)(cursorRow + offsetY / tileHeight))) != -100 && itemId != 0 && (value = getItemValue(itemId)) > 0) {
                                setMapTarget(value < 30?302:(value < 50?303:304), (short)0, 2);
                            }
                        } else if(keyCode == '*') {
                            cursorCountJ = 1;
                        } else if(keyCode == '#' && cellData != null) {
                            animating = true;
                            busy2 = true;
                        }
                    }

                    if(screenState == 6 && currentLevel == 0 && !animating && !attacking && canMove && !busy3 && !dialogOpen) {
                        if(keyCode == '0') {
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

                        if(keyCode == '*') {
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

            return table;
        } catch (Exception ex) {
            return (byte[][])null;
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
            if(pendingKey == 1) {
                if(scroll - 1 >= 0) {
                    scroll = (short)(scroll - (screenState == 9?visibleLines:1));
                }
            } else if(pendingKey == 6 && scroll <= lineOffsets.length - 2 - visibleLines) {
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
            drawTileImage(g, (short)stairTiles[0], (short)3, x, y);

            int startY;
            for(startY = y; y + tileHeight * 2 < startY + height; drawTileImage(g, (short)stairTiles[1], (short)3, x, y)) {
                y += tileHeight;
            }

            drawTileImage(g, (short)stairTiles[2], (short)3, x, startY + height - tileHeight - 1);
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
            executeScript();
        }

        if(screenState == 0 && score >= baseValue && animTimer == 0 && nextState == -100 && focusCell == -1) {
            setMapTarget(211, (short)23, 2);
        }

        updateState2();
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

                processTurn2();
                processTurn();
            }
        }

    }

}
