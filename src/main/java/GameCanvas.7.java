import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static long elapsedTicks = 0;
    public static boolean busy = false;
    public static boolean fullRedraw = true;
    public static boolean soundOn = true;
    public static boolean paused = !true;
    public static boolean hintsOn = false;
    public static byte modeB = 2;
    public static byte cursorIndex = 0;
    public static short screenState = -1-1;
    public static short nextState = -100;
    public static byte lastTool = -100;
    public static short[] itemIds = null;
    public static short[] itemData = null;
    public static int frameCount = 0;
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
    public static int cellSize = 7 + 1;
    private static int savedCol;
    private static int flashTimer = 0;
    private static int lastPageX;
    private static int lastPageY = 0;
    public static int tileWidth = 8;
    public static int tileHeight = 8;
    public static int boardTop = 7 + 1;
    public static int panelHeight = 48 + 8;
    public static byte[][] baseMap = (byte[][]) null;
    /**
     * Must stay declared after tileWidth and tileHeight: static fields initialise in source order,
     * and a zero divisor here would throw during class loading. With 8-pixel tiles this gives
     * 127/8+3 = 18 columns, and the next line gives 16 rows.
     */
    private static int mapCols = 127 / tileWidth + 3;
    private static int visibleRows = 111 / tileHeight + 3;
    public static byte levelIndex = 12;
    public static byte[][] terrainGrid = new byte[17][17];
    public static byte[][] boardCells = new byte[17][17];
    public static int cellPixels = 7 + 9;
    public static int cellHeightPx= 4 + 15;
    public static Image tileImage;
    public static Graphics backBuffer;
    public static Graphics bufferGraphics;
    public static long randomSeed = 0;
    public static boolean animating = false;
    public static boolean actionDone = false;
    public static boolean busy2 = false;
    public static short activeUnit = 1;
    public static short focusCell = -1;
    public static short[] levelEnemies;
    public static short[] levelData;
    public static short[] levelData2;
    public static byte[] animFrames;
    public static byte cellStride = (byte) 5 + 1;
    public static byte[] unitStats;
    public static byte[] armyData;
    public static byte[] eventFlags = new byte[8];
    public static byte[] inventory = new byte[21];
    public static short[] cellIds;
    public static short[] cellValues;
    public static byte[] unitPositions;
    public static byte[] cellFlags;
    public static int menuIndex2 = 2;
    public static int cursorCol2 = 0;
    public static int cursorRow = 0;
    public static final int[] boardClipRect = new int[] { 
        0, 0, 128, 128 };
    /**
     * This refers to the same array as boardClipRect, so writing to either changes both.
     */
    public static int[] activeClipRect = boardClipRect;
    private static byte[] colorIndex = null;
    public static boolean exitRequested = !true;
    public static int pathIndex = 0;
    public static boolean pathUpdated = !true;
    public static int elapsedTicks2 = 0;
    public static int cellCount = 0;
    public static int introShown = 0;
    public static int actionCount = 0;
    public static int hintCount = 0;
    public static int hintIndex = 0;
    public static boolean battleMode = !true;
    public static int cursorCountJ = 0;
    public static int animTick = 0;
    public static int animLength = 1;
    public static boolean firstRun = true;
    public static int scoreA = 0;
    public static int scoreB = 0;
    public static int scoreC = 0;
    public static int lastEnemy = -1;
    public static int actionStep = 0;
    public static boolean actionDone2 = !true;
    public static int hintTimer = 0;
    public static int hintNode = -1;

    /**
     * Orders cellIds by the row byte of each unit's position. Entries of -1 get key 0 and sort
     * before any unit on a row above 0.
     */
    private static void buildSortedOrder() {
        int n = cellIds.length;
        short[] keys = new short[n];
        for (int i = 0; i <= n - 1; i++) {
            keys[i] = (cellIds[i] != -1) ? (short) unitPositions[cellIds[i] * 2 + 1] : (short) 0;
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
        battleMode = !false;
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
        recomputeWeights();
        if (currentLevel == 0) {
            busy2 = !false;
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
                showStage((short) 0);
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
            drawMarkers(g);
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
                    markPieceDone(17);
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
                setMapTarget(215, (short) 0, 2);
            }
            if (eventFlags[1] == 1 && scoreB < 40) {
                scoreB++;
                // scoreB stops at 40, so this branch runs once.
                if (scoreB >= 40) {
                    removeCell(39, 2);
                    setMapTarget(217, (short) 0, 2);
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
            setMapTarget(16, (short) 0, 2);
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
                setMapTarget(207, (short) 0, 2);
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
        drawSideIcons(bufferGraphics, arrowSpriteId, arrowFrame);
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
                drawGrid(backBuffer);
            }
            drawPieces(backBuffer, true, boardClipRect);
        }
        if (actionDone) {
            drawOverlay();
            drawPieces(backBuffer, false, boardClipRect);
        }
        drawMap();
        // The path is drawn only while pathIndex is 1..3.
        if (cellData != null && pathIndex > 0 && pathIndex < 4) {
            for (int i = 0; i < cellData.length / 2; i++) {
                drawCell(g, cellData[i * 2], cellData[i * 2 + 1], panelHeight, boardTop, 2);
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
            drawPiece(g, unitStats[cellValues[activeUnit2 * 2] * cellStride], cursorX2 + cellPixels / 2,
                    animY + cellHeightPx + boardTop, 0, flipFlag, true, activeClipRect);
        }
        if (!attacking && !animating && currentLevel == 0) {
            drawCell(g, (byte) cursorCol2, (byte) cursorRow, panelHeight, boardTop, 2);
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
            actionStep = 0;
        }
        if (dialogOpen) {
            loadSoundBank(0);
            if (actionStep == 0) {
                SoundEffect.playSound(6);
            }
            actionStep++;
            if (actionStep < 5) {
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
                    for (int i = SpriteRenderer.containsShort(actionType, areaSkills) ? (int) getSpriteCol(0) : 0;
                            i < (!SpriteRenderer.containsShort(actionType, areaSkills) && actionType != 21 ? (int) getSpriteCol(0) : cellCount); i++) {
                        if (cellValues[i * 2 + 1] > 0) {
                            SpriteRenderer.drawSequence(bufferGraphics, seq,
                                    cellToPixelX(unitPositions[i * 2], unitPositions[i * 2 + 1]) + cellPixels / 2,
                                    rowToPixelY(unitPositions[i * 2 + 1]) + cellHeightPx, 0, activeClipRect);
                        }
                    }
                }
            } else {
                dialogOpen = false;
                actionStep = 0;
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
                        for (int i = actionType == 21 ? 0 : (int) getSpriteCol(0); i < cellValues.length / 2; i++) {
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
            if (actionStep < 11) {
                if (bestCandidate != 100) {
                    int startScreenX = cellToPixelX(unitPositions[activeUnit2 * 2], unitPositions[activeUnit2 * 2 + 1]) + cellPixels;
                    int startScreenY = rowToPixelY(unitPositions[activeUnit2 * 2 + 1]) + cellHeightPx / 2;
                    int endScreenX = cellToPixelX(unitPositions[bestCandidate * 2], unitPositions[bestCandidate * 2 + 1]) + cellPixels / 2;
                    int endScreenY = rowToPixelY(unitPositions[bestCandidate * 2 + 1]) + cellHeightPx / 2;
                    // The step is divided by 10 before multiplying, so the remainder is lost: a
                    // 45-pixel gap advances 4 per step and ends at 40. Steps run from 0 to 10,
                    // eleven frames in all.
                    int animX = startScreenX + (endScreenX - startScreenX) / 10 * actionStep;
                    int animY = startScreenY + (endScreenY - startScreenY) / 10 * actionStep - tileHeight / 2;
                    if (cellValues[activeUnit2 * 2] != 8) {
                        g.setColor(-1);
                        // The clip shows only a tile-sized piece of the full line around the
                        // current position, so the line appears to travel.
                        g.setClip(animX, animY, tileWidth, tileHeight);
                        g.drawLine(startScreenX, startScreenY, endScreenX, endScreenY);
                    } else {
                        SpriteRenderer.drawSequence(g, 34, animX, animY, 5, activeClipRect);
                    }
                    if (actionStep == 0) {
                        SoundEffect.playSound(4);
                    }
                    actionStep++;
                }
            } else {
                actionStep = 0;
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
}
