import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
   public static long elapsedTicks;
   public static boolean soundOn       = true;
   public static boolean paused         = false;
   public static boolean hintsOn        = false;
   public static byte    modeB            = 2;
   public static byte    cursorIndex        = 0;
   public static short   screenState        = -2;
   public static short   nextState   = -100;
   private static short  currentLevel      = 0;
   private static short  cursorX     = 0;
   private static short  cursorY     = 0;
   private static short  activeUnit        = 0;
   public static int     offsetX          = 0;
   public static int     offsetY          = 0;
   public static int     cellSize         = 8;
   private static int    bufX;
   private static int    bufY;
   private static int    bufW;
   private static int    bufH;
   private static int    lastScrollThreshold  = 0;
   private static int    layoutY  = 0;
   public static int     tileWidth          = 8;
   public static int     tileHeight         = 8;
   public static int     panelHeight = 56;
   public static byte[][] baseMap       = null;
   public static byte[][] grassMap = null;
   public static byte[][] dialogTable = null;
   /**
    * baseMap is still null here; loadMap assigns activeMap.
    */
   public static byte[][] activeMap  = baseMap;
   private static int    mapCols   = 127 / tileWidth  + 3;
   private static int    visibleRows   = 111 / tileHeight     + 3;
   /**
    * Sized from the 8px defaults: 18 entries here and 16 in colStamp, which covers every size
    * loadMap sets.
    */
   private static int[]  columnTiles     = new int[mapCols];
   private static int[]  colStamp     = new int[visibleRows];
   public static byte    bankIndex       = 0;
   public static byte[][] terrainGrid = new byte[17][17];
   public static byte[][] boardCells = new byte[17][17];
   public static short   mapColumns         = 0;
   public static short   enemyLevel         = 0;
   public static int     cellPixels     = 16;
   public static int     cellHeightPx       = 19;
   private static short  lastAction       = 0;
   public static Image   tileImage;
   public static Graphics backBuffer;
   public static Graphics bufferGraphics;
   private static byte[] bridgeCells  = new byte[0];
   private static byte[] bufferC  = new byte[0];
   private static byte[] bufferB  = new byte[0];
   private static byte[] flagBuf  = new byte[0];
   private static byte[] coinCells  = new byte[0];
   private static int    pendingKey  = 0;
   public static long    randomSeed = 0L;
   public static boolean animating        = false;
   public static boolean busy2    = false;
   public static int     coins         = 0;
   public static byte[] levelBytes;
   public static byte[] armyData;
   public static byte[] armySlotInfo;
   public static short[] cellIds;
   public static short[] cellValues;
   public static byte[] unitPositions;
   public static byte[] cardStates;
   public static int loadCount = 0;
   public static int cursorCol     = 0;
   public static int cursorRow     = 0;
   public static final int[]  clipRect        = new int[]{0, 0, 128, 128};
   public static final int[]  clipRect2       = new int[]{0, 0, 144, 128};
   private static byte[] colorIndex  = null;
   private static byte[] labelBytes = null;
   private static byte[] choiceBytes = null;
   private static byte[] stateBytes = null;
   public static long    lastKeyTime = 0L;
   public static boolean firstKeyPress = true;
   public static boolean soundEnabled = true;
   public static boolean battleMode = false;

   private static void loadMap(final short n, final String s, final byte b) {
      GameCanvas.terrainGrid = loadTextTable(s, b, (boolean) (n == 0));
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
      lastScrollThreshold = (int)mapColumns * tileWidth - 128;
      // The view is one tile row shorter than 128px, e.g. 20 rows of 8px give 160 - 120 = 40.
      layoutY = (int)enemyLevel * tileHeight - (128 - tileHeight);
      // One spare column and row cover partial scrolling: 17 columns and 16 rows for 8px tiles, 9
      // and 8 for 16px. That never exceeds what columnTiles and colStamp hold.
      GameCanvas.mapCols = 127 / GameCanvas.tileWidth + 2;
      GameCanvas.visibleRows = (128 - GameCanvas.tileHeight - 1) / GameCanvas.tileHeight + 2;
      // A map smaller than the view draws only its own columns and rows.
      if (GameCanvas.mapColumns < GameCanvas.mapCols) {
         GameCanvas.mapCols = (int)GameCanvas.mapColumns;
      }
      if (GameCanvas.enemyLevel < GameCanvas.visibleRows) {
         GameCanvas.visibleRows = (int)GameCanvas.enemyLevel;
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
               SpriteRenderer.drawSequence(GameCanvas.backBuffer, (bankIndex == 0) ? 31 : 32, cellToPixelX(cardStates[i * 2], cardStates[i * 2 + 1]) + GameCanvas.cellPixels / 2, rowToPixelY(cardStates[i * 2 + 1]) + GameCanvas.cellHeightPx, 0, GameCanvas.clipRect);
            }
         }
         if (GameCanvas.soundEnabled) {
            for (byte b = 0; b < GameCanvas.boardCells.length; ++b) {
               for (byte b2 = 0; b2 < GameCanvas.boardCells[0].length; ++b2) {
                  // -100 marks an empty board cell. Markers are drawn only while soundEnabled is
                  // set.
                  if (GameCanvas.boardCells[b][b2] != -100) {
                     drawBoardMarker(GameCanvas.backBuffer, b, b2, 0, 0, 0);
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
      return (int)array[0][n];
   }

   private static int getTileY(final int n, final byte[][] array) {
      return (int)array[1][n];
   }

   private static byte tileAt(final byte[][] array, final int n, final int n2) {
      // An index one past the last column or row is pulled back onto the edge. The view draws one
      // column and row beyond the screen, and scrollBy allows 16px past lastScrollThreshold. An
      // index two or more past the edge still throws.
      return array[n - ((n > GameCanvas.mapColumns - 1) ? 1 : 0)][n2 - ((n2 > GameCanvas.enemyLevel - 1) ? 1 : 0)];
   }

   private static void drawCell(final Graphics graphics, final byte[][] array, final short n, final int n2, final int n3, final int n4, final int n5) {
      loadSpriteFrame(graphics, (short)tileAt(array, n4, n5), n, n2, n3);
      // In screenState 0, frame 24 is drawn over cells on the map border.
      if (screenState == 0 && (n4 == 0 || n5 == 0 || n4 >= array.length - 1 || n5 >= array[0].length - 1)) {
         SpriteRenderer.drawFrame(graphics, 24, n2, n3, 0, GameCanvas.clipRect2);
      }
   }

   private static void loadSpriteFrame(final Graphics graphics, final short n, final short n2, final int n3, final int n4) {
      // The clip limits drawing to one tile. The whole sheet is offset so the tile's source
      // position, from rows 0 (x) and 1 (y) of activeMap, lands at (n3, n4).
      graphics.setClip(n3, n4, GameCanvas.tileWidth, GameCanvas.tileHeight);
      graphics.drawImage(SpriteRenderer.getImage(n2), n3 - getTileX(n, GameCanvas.activeMap), n4 - getTileY(n, GameCanvas.activeMap), 0);
   }

   private static void classifyCells(final byte[][] array) {
      GameCanvas.flagBuf = new byte[8];
      GameCanvas.bridgeCells = new byte[0];
      GameCanvas.bufferB = new byte[0];
      GameCanvas.bufferC = new byte[0];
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
                  GameCanvas.bufferC = SpriteRenderer.replaceBytes(GameCanvas.bufferC, new byte[] { b2, b, b3, b4 }, GameCanvas.bufferC.length, 0, 4);
               }
            }
            else if (GameCanvas.colorIndex[array[b2][b]] == 10 || GameCanvas.colorIndex[array[b2][b]] == 11) {
               // These are single-cell regions: both corners are the same cell.
               GameCanvas.coinCells = SpriteRenderer.replaceBytes(GameCanvas.coinCells, new byte[] { b2, b, b2, b }, GameCanvas.coinCells.length, 0, 4);
            }
            else if (GameCanvas.colorIndex[array[b2][b]] == 12) {
               // A flagBuf pair of (0,0) counts as unset, so a type-12 marker at (0,0) leaves the
               // slot open for the next one. A third marker overwrites slots 4 and 5.
               if (GameCanvas.flagBuf[0] == 0 && GameCanvas.flagBuf[1] == 0) {
                  GameCanvas.flagBuf[0] = b2;
                  GameCanvas.flagBuf[1] = b;
               }
               else {
                  GameCanvas.flagBuf[4] = b2;
                  GameCanvas.flagBuf[5] = b;
               }
            }
            else if (GameCanvas.colorIndex[array[b2][b]] == 13) {
               // Same rule for type 13, using slots 2-3 and 6-7.
               if (GameCanvas.flagBuf[2] == 0 && GameCanvas.flagBuf[3] == 0) {
                  GameCanvas.flagBuf[2] = b2;
                  GameCanvas.flagBuf[3] = b;
               }
               else {
                  GameCanvas.flagBuf[6] = b2;
                  GameCanvas.flagBuf[7] = b;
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
         final short n5 = unsignedByte(GameCanvas.armySlotInfo[n2 * 2]);
         int n6 = 0;
         for (int j = 0; j < GameCanvas.armySlotInfo[(n + n3) * 2 + 1]; ++j) {
            if (GameCanvas.armyData[n5 + i * 2] == GameCanvas.armyData[GameCanvas.armySlotInfo[(n + n3) * 2] + j * 2]) {
               // With n3 == 0 an extra randomInt(5) is added, and it also counts in the cap test.
               int randomInt = (n3 == 0) ? randomInt(5) : 0;
               if (GameCanvas.armyData[GameCanvas.armySlotInfo[(n + n3) * 2] + j * 2 + 1] + randomInt < n4) {
                  randomInt += GameCanvas.armyData[GameCanvas.armySlotInfo[(n + n3) * 2] + j * 2 + 1] + GameCanvas.armyData[n5 + i * 2 + 1];
                  // E.g. values 60 and 30 under a cap of 75 store 75.
                  GameCanvas.armyData[GameCanvas.armySlotInfo[(n + n3) * 2] + j * 2 + 1] = (byte)((randomInt < n4) ? randomInt : n4);
                  n6 = 1;
                  b = true;
                  break;
               }
            }
         }
         // An id missing from the target slot is appended at its end. When n3 == 0 this happens
         // only while getSpriteCol(n) is below 6.
         if (n6 == 0 && (n3 != 0 || getSpriteCol((int)n) < 6)) {
            GameCanvas.armyData = SpriteRenderer.replaceBytes(GameCanvas.armyData, SpriteRenderer.copyRange(GameCanvas.armyData, n5 + i * 2, 1, 2), (int)GameCanvas.armySlotInfo[(n + n3) * 2] + GameCanvas.armySlotInfo[(n + n3) * 2 + 1] * 2, 0, 2);
            shiftRegionOffsets(n + n3, 1, 2);
            b = true;
         }
      }
      // Any change in the n3 == 1 case also calls setMapTarget(15, 0, 2).
      if (n3 == 1 && b) {
         setMapTarget(15, (short)0, 2);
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
            if (array2[b2][b] != 0 && findItemId((short)b2, (short)b) != -100 && getItemValue(findItemId((short)b2, (short)b)) >= 0) {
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
            array[i][j] = (byte)(isTileTrigger(GameCanvas.cellValues[GameCanvas.activeUnit * 2]) ? 100 : cellCost(i, j));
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
            GameCanvas.cursorCol = getItemType(GameCanvas.currentLevel) - GameCanvas.offsetX / GameCanvas.tileWidth;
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
      // Key 1 moves up and key 6 down. loadCount wraps within 0..n - 1, so n must be at least 1.
      if (GameCanvas.pendingKey == 1) {
         if (GameCanvas.loadCount > 0) {
            --GameCanvas.loadCount;
         }
         else {
            GameCanvas.loadCount = n - 1;
         }
         b = true;
      }
      else if (GameCanvas.pendingKey == 6) {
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
         GameCanvas.cursorCol = getRegionX1(array, GameCanvas.loadCount);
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
            case 1: {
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
            case 6: {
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
            case 5: {
               if (GameCanvas.cursorCol < GameCanvas.mapCols - 1 - 1 - 1 + ((GameCanvas.screenState == 6) ? 1 : 0)) {
                  ++GameCanvas.cursorCol;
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
                  ++GameCanvas.cursorCol;
                  scrollBy(GameCanvas.tileWidth / 2, 0);
                  GameCanvas.battleMode = true;
                  break;
               }
               break;
            }
            case 2: {
               // That half-tile overshoot is undone before the cursor moves further left.
               if (GameCanvas.offsetX > GameCanvas.lastScrollThreshold) {
                  scrollBy(-GameCanvas.tileWidth / 2, 0);
                  --GameCanvas.cursorCol;
                  GameCanvas.battleMode = true;
                  break;
               }
               if (GameCanvas.cursorCol > 0) {
                  --GameCanvas.cursorCol;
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
         else if (array[n][n2] == 0 && (GameCanvas.screenState == 6 || GameCanvas.nextState == 6) && findUnitIndex((int)GameCanvas.currentLevel, n, n2) < 100) {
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
                  if ((b7 = floodCell(array, b10 + 1, b9, (int)b6, b7)) != 2) {
                     b7 = floodCell(array, b10 - 1, b9, (int)b6, b7);
                  }
                  if (b7 != 2) {
                     b7 = floodCell(array, b10, b9 + 1, (int)b6, b7);
                  }
                  if (b7 != 2) {
                     b7 = floodCell(array, b10, b9 - 1, (int)b6, b7);
                  }
                  // Staggered rows: the diagonal neighbours depend on the row's parity
                  if (b5) {
                     // Even rows reach column - 1 diagonally and odd rows column + 1.
                     if (b9 % 2 == 0) {
                        if (b7 != 2) {
                           b7 = floodCell(array, b10 - 1, b9 - 1, (int)b6, b7);
                        }
                        if (b7 != 2) {
                           b7 = floodCell(array, b10 - 1, b9 + 1, (int)b6, b7);
                        }
                     }
                     else {
                        if (b7 != 2) {
                           b7 = floodCell(array, b10 + 1, b9 - 1, (int)b6, b7);
                        }
                        if (b7 != 2) {
                           b7 = floodCell(array, b10 + 1, b9 + 1, (int)b6, b7);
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
      if (inBounds(array2, (int)b, b2 - 1) && array2[b][b2 - 1] == n) {
         final int n2 = b;
         final int n3 = b2 - 1;
         n4 = n2;
         n5 = n3;
      }
      else if (inBounds(array2, (int)b, b2 + 1) && array2[b][b2 + 1] == n) {
         final int n6 = b;
         final int n7 = b2 + 1;
         n4 = n6;
         n5 = n7;
      }
      else if (inBounds(array2, b - 1, (int)b2) && array2[b - 1][b2] == n) {
         final int n8 = b - 1;
         final int n9 = b2;
         n4 = n8;
         n5 = n9;
      }
      else if (inBounds(array2, b + 1, (int)b2) && array2[b + 1][b2] == n) {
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

}
