import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static long elapsedTicks = 0L;       
    public static boolean busy = false;          
    public static boolean fullRedraw = true;     
    public static boolean soundOn = true;         
    public static boolean paused = false;         
    public static boolean hintsOn = false;       
    public static byte difficulty = 1;              
    public static byte cursorIndex = 0;    
    public static short screenState = -2;       
    public static short nextState = -100;       
   private static short currentLevel = 0;         
    private static short cursorX = 0;            
   private static short cursorY = 0;            
   private static byte[] cellData = null; 
    public static short[] itemIds = null;
    public static short[] itemData = null;
    private static byte selectedRow = -1;   
    private static byte selectedCol = -1; 
    private static short cursorX2 = 0;      
    private static short activeUnit2 = 0;  
    private static short bestCandidate = 100;
    private static boolean busy3 = false;        
    private static boolean confirmFlag = false;   
    private static short actionType = -1;         
    public static int offsetX = 0;              
    public static int offsetY = 0;              
    public static int cellSize = 8;             
   private static int bufW;               
   private static int bufH;               
   private static int lastScrollThreshold = 0; 
    public static int tileWidth = 8;           
   public static int tileHeight = 8;                 
   public static int boardTop = 8;   
   public static int panelHeight = 56;
    public static byte[][] grassMap = (byte[][])null;
    public static byte levelIndex = 12;
    public static byte[][] boardCells = new byte[17][17];
    public static short mapColumns = 0; 
    public static short enemyLevel = 0;
    public static int cellPixels = 16;                        
    public static int cellHeightPx = 19;                      
   public static Image tileImage;                       
   public static Graphics backBuffer;                     
   public static Graphics bufferGraphics;                     
   private static byte[] bridgeCells = new byte[0]; 
   private static byte[] flagBuf = new byte[0]; 
   private static byte[] bufferC = new byte[0];
    private static int pendingKey = 0;                     
   public static long randomSeed = 0L;                           
   public static boolean animating = false;                
   public static boolean busy2 = false;                
    public static byte level = 1;                 
    public static int score = 0;            
    public static int baseValue = 100;              
    public static byte baseHealing = 0;            
    public static byte baseAttack = 0;         
    public static byte baseDefense = 0;            
    public static byte critMultiplier = 0;      
    public static short activeUnit = 1;         
    public static short[] levelData;              
    public static byte[] levelBytes;              
    public static short[] levelData2;            
    public static byte[] animFrames;
    public static byte cellStride = 6;              
    public static byte[] unitStats;             
    public static byte[] armyData;             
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
    public static final int[] boardClipRect = new int[] {0, 0, 128, 128};
    public static final int[] frameOffsetsB = new int[] {0, 8, 128, 120};
    // Starts out as the very same array as boardClipRect
    public static int[] activeClipRect = boardClipRect;
    public static boolean dataIsRaw = false;
   public static int pathIndex = 0;                
    public static byte[] levelOffsetA;
    public static byte[] levelOffsetB;
    public static int cellCount = 0;            
    public static int introShown = 0;           
    public static int actionCount = 0;                
    public static int menuIndex = 0;            
    public static short titleStage = 1;         
    public static short animFrame = 0;
    public static byte[] messageBytes = new byte[0];
    public static int cursorCountE = 0;              
   public static int cursorCountH = 0;              
   public static int blinkTimer = 0;            
   public static short bgTileA;                 
   public static short bgTileB;                 
   public static short bgIndex;                 
   public static short chosenAction;
  private static byte[] dataBlock;
   public static boolean isMuted = false;
  public static int initStep = -1;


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
                short typeId = (short) armyData[j * 2 + getSpriteRow(0)];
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
                cellValues[j * 2] = (short) kinds[j - getSpriteCol(0)];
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
                updateScrollMenu();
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
                if (navigateMenu(2, (byte[]) null)) {
                    fullRedraw = true;
                }
                // This screen repaints only on a full redraw, including the one navigateMenu
                // requests.
                if (!fullRedraw) return;

                drawMap();
                drawHud(bufferGraphics, 261, 0, 235);
                drawUnitLabel(bufferGraphics, (short) 0, (short) -1, 0);
                drawTextAt(bufferGraphics, 259, bridgeCells, 2, 0);

                if (messageBytes != null) {
                    drawBytesAt(bufferGraphics, messageBytes, bridgeCells, 3, 0);
                }

                drawTextAt(bufferGraphics, 291, bridgeCells, 4, 0);

                // Text 293 is used for levels 0-4, 294 for 5-9, and 295 for 10 and up.
                drawTextAt(bufferGraphics, 293 + (level / 5 < 3 ? level / 5 : 2), bridgeCells, 5, 0);

                // loadCount selects which page of figures is shown, 0 or 1.
                if (loadCount == 0) {
                    drawTextAt(bufferGraphics, 296, bridgeCells, 6, 0);
                    drawBytesAt(bufferGraphics, toDigits(score), bridgeCells, 7, 0);

                    drawTextAt(bufferGraphics, 290, bridgeCells, 8, 0);
                    drawBytesAt(bufferGraphics, toDigits(baseValue), bridgeCells, 9, 0);

                    drawTextAt(bufferGraphics, 284, bridgeCells, 10, 0);
                    drawBytesAt(bufferGraphics, toDigits(level), bridgeCells, 11, 0);

                    drawTextAt(bufferGraphics, 297, bridgeCells, 12, 0);
                    drawBytesAt(bufferGraphics,
                        buildFrameBytes(levelData2[2] & 31, getItemSlots((short) 0)),
                        bridgeCells, 13, 0);

                } else {
                    drawTextAt(bufferGraphics, 298, bridgeCells, 6, 0);
                    drawBytesAt(bufferGraphics,
                        buildFrameBytes(baseHealing, computeHealing()),
                        bridgeCells, 7, 0);

                    drawTextAt(bufferGraphics, 299, bridgeCells, 8, 0);
                    drawBytesAt(bufferGraphics,
                        buildFrameBytes(baseAttack, computeAttack()),
                        bridgeCells, 9, 0);

                    drawTextAt(bufferGraphics, 300, bridgeCells, 10, 0);
                    drawBytesAt(bufferGraphics,
                        buildFrameBytes(baseDefense, computeDefense()),
                        bridgeCells, 11, 0);

                    drawTextAt(bufferGraphics, 301, bridgeCells, 12, 0);
                    drawBytesAt(bufferGraphics,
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
                    drawHud(bufferGraphics, 289, 0, 0);
                    drawTextAt(bufferGraphics, 240, flagBuf, 0, 0);
                    // The cursor is centred under the first region, two columns to the right.
                    cursorCol2 = (getRegionX0(flagBuf, 0)
                        + getRegionX1(flagBuf, 0) + 1) / 2 + 2;
                    cursorRow = getRegionY1(flagBuf, 0);
                    drawSelector();
                    if (dataIsRaw) {
                        animFrame = drawScrollList(bufferGraphics,
                            dataBlock, itemIds, animFrame,
                            cellRect(bridgeCells, 1), 5, true);
                    } else {
                        animFrame = drawScrollList(bufferGraphics,
                            SpriteRenderer.textData, itemIds, animFrame,
                            cellRect(bridgeCells, 1), 5, true);
                    }
                    fullRedraw = false;
                    pendingKey = 0;
                }
                return;

            case 8:
                drawHud(bufferGraphics, 231, 0, 235);
                animFrame = drawScrollList(bufferGraphics,
                    dataBlock, itemIds, animFrame,
                    cellRect(bridgeCells, 1), 5, true);
                return;

            case 9:
                // The header goes to backBuffer, so it must be drawn before fullRedraw is cleared
                // below.
                if (fullRedraw) drawHud(backBuffer, 230, 0, 235);
                if (fullRedraw || pendingKey != 0) {
                    drawMap();
                    animFrame = drawScrollList(bufferGraphics,
                        SpriteRenderer.textData, itemIds, animFrame,
                        cellRect(bridgeCells, 1), 0, true);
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
                
            case 12: drawLevelSelect(bufferGraphics); return;

            case 13: {
                navigateMenu(flagBuf.length / 4, flagBuf);
                drawTextAt(bufferGraphics, 273, flagBuf, 0, 0);
                drawTextAt(bufferGraphics, 264, flagBuf, 1, 0);
                drawTextAt(bufferGraphics, 265, flagBuf, 2, 0);
                drawCursor();
                drawSideIcons(bufferGraphics, 0, 235);
                drawSelector();
                return;
            }

            case 14: advanceCursorE(); return;
            case 15: {
                navigateMenu(flagBuf.length / 4, flagBuf);
                drawTextAt(bufferGraphics, 278, flagBuf, 0, 0);
                drawTextAt(bufferGraphics, 279, flagBuf, 1, 0);
                drawTextAt(bufferGraphics, 234, flagBuf, 2, 0);
                drawTextAt(bufferGraphics, 285, flagBuf, 3, 0);
                drawTextAt(bufferGraphics, 281, flagBuf, 4, 0);
                drawTextAt(bufferGraphics, 280, flagBuf, 5, 0);
                drawTextAt(bufferGraphics, 238, flagBuf, 6, 0);
                drawCursor();
                drawSelector();
                return;
            }

            case 16: {
                if (fullRedraw) {
                    drawHud(backBuffer, 273, 0, 237);
                    drawUnitLabel(backBuffer, bgTileA, bgTileB, 0);
                    drawTextAt(backBuffer, bgIndex, bridgeCells, 2, 0);
                }
                drawMap();
                if (fullRedraw) {
                    fullRedraw = false;
                    // From here on, drawMap, drawSelector and the title drawing clip with
                    // frameOffsetsB instead of boardClipRect.
                    activeClipRect = frameOffsetsB;
                }
                int[] rect = cellRect(bridgeCells, 3);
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
                drawTextAt(bufferGraphics,
                    chosenAction == 17 ? 277 : 273, flagBuf, 0, 0);
                drawTextAt(bufferGraphics,
                    chosenAction == 17 ? 276 : 274, flagBuf, 1, 0);
                drawTextAt(bufferGraphics,
                    chosenAction == 24 ? 237 : 275, flagBuf, 2, 0);
                drawCursor();
                drawSelector();
                return;
            }

            case 20: {
                navigateMenu(flagBuf.length / 4, flagBuf);
                drawTextAt(bufferGraphics, 282, flagBuf, 0, 0);
                drawTextAt(bufferGraphics, 227, flagBuf, 1, 0);
                drawTextAt(bufferGraphics, 283, flagBuf, 2, 0);
                drawCursor();
                drawSideIcons(bufferGraphics, 0, 232);
                drawSelector();
                return;
            }

            case 21:
                drawHud(bufferGraphics, 281, 0, 237);
                animFrame = drawScrollList(bufferGraphics,
                    dataBlock, itemData, animFrame,
                    cellRect(bridgeCells, 1), 0, true);
                return;

            case 22: {
                if (fullRedraw) {
                    SpriteRenderer.setClipRect(bufferGraphics, boardClipRect);
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(0, 0, 120, 128);
                    drawMap();
                    drawHud(bufferGraphics, 289, 0, 0);
                    drawTextAt(bufferGraphics, 245, flagBuf, 0, 0);
                    drawTextAt(bufferGraphics, 246, flagBuf, 1, 0);
                }
                if (fullRedraw || pendingKey != 0) {
                    switch (pendingKey) {
                        // Keys 2 and 5 flip between the two options, 0 and 1.
                        case 2: case 5: loadCount = loadCount == 0 ? 1 : 0; break;
                    }
                }
                cursorCol2 = (getRegionX0(flagBuf, loadCount)
                    + getRegionX1(flagBuf, loadCount) + 1) / 2 + 1;
                cursorRow = getRegionY1(flagBuf, loadCount);
                drawSelector();
                animFrame = drawScrollList(bufferGraphics,
                    SpriteRenderer.textData, itemIds, animFrame,
                    cellRect(bridgeCells, 1), 5, true);
                pendingKey = 0;
                return;
            }

            case 23: {
                navigateMenu(flagBuf.length / 4, flagBuf);
                if (fullRedraw) {
                    drawHud(bufferGraphics, 242, 242, 0);
                    drawTextAt(bufferGraphics, 292, bridgeCells, 2, 0);
                    drawTextAt(bufferGraphics, 298, bridgeCells, 3, 0);
                    drawTextAt(bufferGraphics, 299, bridgeCells, 4, 0);
                    drawTextAt(bufferGraphics, 300, bridgeCells, 5, 0);
                    drawTextAt(bufferGraphics, 301, bridgeCells, 6, 0);
                    drawBytesAt(bufferGraphics, buildFrameBytes(baseHealing, computeHealing()), flagBuf, 0, 0);
                    drawBytesAt(bufferGraphics, buildFrameBytes(baseAttack, computeAttack()), flagBuf, 1, 0);
                    drawBytesAt(bufferGraphics, buildFrameBytes(baseDefense, computeDefense()), flagBuf, 2, 0);
                    drawBytesAt(bufferGraphics, toDigits(critMultiplier), flagBuf, 3, 0);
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
        drawTileImage(bufferGraphics, (short) 2, (short) 3, 
            (cursorCol2 + 1) * tileWidth - SpriteRenderer.frameBounds[110] + panelHeight, 128 - tileHeight);
        drawTileImage(bufferGraphics, (short) 2, (short) 3, 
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
}
