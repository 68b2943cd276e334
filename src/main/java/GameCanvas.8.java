import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean fullRedraw = true;

    public static boolean soundOn = true;

    public static boolean paused = false;

    public static boolean hintsOn = false;

    public static byte difficulty = 1;

    public static byte modeB = 2;

    public static short screenState = -2;

    public static short nextState = -100;

    public static byte lastTool = -100;

    public static short[] itemIds = null;

    public static short[] itemData = null;

    public static int frameCount = 0;

    private static short currentLevel = 0;

    private static short cursorY = 0;

    private static byte[] cellData = null;

    private static byte selectedRow = -1;

    private static byte selectedCol = -1;

    private static short cursorX2 = 0;

    private static short activeUnit2 = 0;

    private static short bestCandidate = 100;

    private static boolean attacking = false;

    private static boolean dialogOpen = false;

    private static boolean confirmOpen = false;

    private static boolean busy3 = false;

    private static boolean confirmFlag = false;

    private static short actionType = -1;

    public static int offsetY = 0;

    public static int tileWidth = 8;

    public static int tileHeight = 8;

    public static byte[][] baseMap = (byte[][])null;

    public static byte[][] grassMap = (byte[][])null;

    public static byte levelIndex = 12;

    public static Image tileImage;

    public static Graphics backBuffer;

    public static Graphics bufferGraphics;

    private static byte[] bridgeCells = new byte[0];

    private static byte[] bufferB = new byte[0];

    private static byte[] bufferC = new byte[0];

    private static int pendingKey = 0;

    public static long randomSeed = 0L;

    public static boolean animating = false;

    public static boolean busy2 = false;

    public static int coins = 0;

    public static byte level = 1;

    public static int score = 0;

    public static int baseValue = 100;

    public static byte baseHealing = 0;

    public static byte baseAttack = 0;

    public static byte baseDefense = 0;

    public static byte critMultiplier = 0;

    public static short[] levelData2;

    public static byte[] animFrames;

    public static byte cellStride = 6;

    public static byte[] unitStats;

    public static byte[] eventFlags = new byte[8];

    public static byte[] inventory = new byte[21];

    public static byte[] cellFlags;

    public static byte[] cardData;

    public static int loadCount = 0;

    public static int menuIndex2 = 2;

    public static int cursorCol2 = 0;

    public static int cursorRow = 0;

    public static int[] activeClipRect = GameCanvas.DEFAULT_CLIP;

    public static int animFrame2 = 0;

    public static int animTimer = 0;

    public static int animPhase = 0;

    public static int mapTarget = -1;

    public static boolean dataIsRaw = false;

    public static int elapsedTicks2 = 0;

    public static int introShown = 0;

    public static int actionCount = 0;

    public static int menuIndex = 0;

    public static short animFrame = 0;

    public static byte[] messageBytes = new byte[0];

    public static int cursorCountE = 0;

    public static int cursorCountF = 0;

    public static int cursorCol = 0;

    public static int cursorCountH = 0;

    public static int cursorCountJ = 0;

    public static boolean firstRun = true;

    public static int scoreA = 0;

    public static int scoreB = 0;

    public static int scoreC = 0;

    public static int lastEnemy = -1;

    public static int lastItem = -1;

    public static int lastCount = 0;

    public static boolean actionDone2 = false;

    public static int hintNode = -1;

    public static short[] animFrames2 = null;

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

    public static boolean isMuted = false;


    private static void drawLevelList() {
      if (fadeLevel != 0) {
         if (pendingKey == 1 || pendingKey == 6) {
            doorOpen = true;
         }

         // Keys 2 and 5 step through pages, stopping at the first and last. Each step reloads the
         // page text at width 96.
         if (pendingKey == 2 && bonusA > 0) {
            --bonusA;
            itemData = SpriteRenderer.loadFrames(animFrames2[bonusA], 96);
            doorOpen = true;
         }

         if (pendingKey == 5 && bonusA < animFrames2.length - 1) {
            ++bonusA;
            itemData = SpriteRenderer.loadFrames(animFrames2[bonusA], 96);
            doorOpen = true;
         }
      }

      if (fullRedraw) {
         drawHud(bufferGraphics, 266, 0, 0);
         int[] listRect;
         // One line of the rectangle is kept back. If every entry fits, the detail pane opens
         // right away (fadeLevel 1) without waiting for a key.
         int visibleLines = ((listRect = cellRect(bridgeCells, 2))[3] - listRect[1]) / SpriteRenderer.getLineHeight() - 1;
         if (itemIds == null || itemIds.length - 1 <= visibleLines) {
            fadeLevel = 1;
         }
      }

      // The return value of drawScrollList is dropped here. Only the pane at line 270 keeps its
      // scroll position.
      if (fadeIn || fullRedraw) {
         bufferGraphics.setClip(0, getRegionY0(bridgeCells, 2) * tileHeight, 120, (getRegionY1(bridgeCells, 2) + 1) * tileHeight);
         bufferGraphics.drawImage(tileImage, 0, 0, 0);
         drawScrollList(bufferGraphics, SpriteRenderer.textData, itemIds, cursorLeft, cellRect(bridgeCells, 2), 0, false);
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
            cursorTop = drawScrollList(bufferGraphics, SpriteRenderer.textData, itemData, cursorTop, cellRect(bridgeCells, 3), 5, true);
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
            drawTextAt(bufferGraphics, 287, bridgeCells, 3, 0);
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
         drawHud(backBuffer, titleId, 235, screenState == 24 ? 288 : 237);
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

      if (pendingKey == 2 && bonusD > 0) {
         --bonusD;
      }

      if (pendingKey == 5 && bonusD < bonusC - 1) {
         ++bonusD;
      }

      if (pendingKey == 1) {
         if (bonusE > 0) {
            --bonusE;
         } else if (frameCount - 1 >= 0) {
            --frameCount;
         }
      }

      if (pendingKey == 6) {
         if (bonusE < visibleRows - 1) {
            ++bonusE;
         } else if ((frameCount + 1) * bonusC + bonusB < entryCount + bonusC) {
            ++frameCount;
         }
      }

      if (pendingKey != 0 || fullRedraw) {
         pendingKey = 0;
         drawMap();
         // The scroll bar appears only when entries outnumber the cells. The thumb advances in
         // whole steps of barSpan*tileHeight/totalRows per scrolled row.
         if (bonusB < entryCount) {
            int barSpan = bufferC[3] - bufferC[1] - 1;
            drawScrollBar(graphics, (bufferC[1] + 1) * tileHeight + frameCount * (barSpan * tileHeight / totalRows), barSpan * tileHeight * visibleRows / totalRows + 1, bufferC[0] * tileWidth);
         }

         // The last index drawn is the smaller of the list end and the last visible cell. The
         // third argument is the cell position on screen.
         for(int entry = bonusC * frameCount; entry <= (bonusB + bonusC * frameCount > entryCount - 1 ? entryCount - 1 : bonusB + bonusC * frameCount - 1); ++entry) {
            drawUnitLabel(graphics, (short)entryTable[entries[entry * 2] * tableStride], (short)entries[entry * 2 + 1], entry - bonusC * frameCount);
         }

         cursorCol2 = getRegionX0(bufferB, bonusC * bonusE + bonusD);
         cursorRow = getRegionY1(bufferB, bonusC * bonusE + bonusD);
         drawSelector();
         fullRedraw = false;
         byte selected;
         // The cursor can rest on an empty cell of the last page, so the selected index is checked
         // against the entry count before anything is read.
         if ((selected = (byte)(bonusC * (bonusE + frameCount) + bonusD)) < entries.length / 2) {
            chosenMove = (short)(selected * 2 + getSpriteRow(0 + (screenState == 17 ? 0 : (screenState == 2 ? 1 : 2))));
            if (screenState == 17) {
               loadSpriteFrame((short)entries[selected << 1], (short)entries[(selected << 1) + 1], computeAttack(), computeDefense(), 0);
               drawScrollList(bufferGraphics, SpriteRenderer.textData, itemIds, animFrame, cellRect(bridgeCells, 2), 0, false);
               drawScrollList(bufferGraphics, dataBlock, itemData, animFrame, cellRect(bridgeCells, 2), 2, false);
            } else {
               byte entryType = entries[selected << 1];
               bgTileB = (short)entries[(selected << 1) + 1];
               bgTileA = (short)animFrames[entryType * 4];
               bgIndex = unsignedByte(entryTable[entryType * tableStride + 1]);
               endingMap = unsignedByte(entryTable[entryType * tableStride + 2]);
               // The description is the text entry from table byte 2. It is followed by the byte 3
               // entry when that byte is not -1; otherwise types 0-5 get a generated three-byte
               // suffix instead.
               dataBlock = SpriteRenderer.copyRange(SpriteRenderer.textData, SpriteRenderer.textOffsets[endingMap], 1, SpriteRenderer.textOffsets[endingMap + 1] - SpriteRenderer.textOffsets[endingMap]);
               if (entryTable[entryType * tableStride + 3] != -1) {
                  short extraText = unsignedByte(entryTable[entryType * tableStride + 3]);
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
                  drawScrollList(bufferGraphics, dataBlock, itemData, animFrame, cellRect(bridgeCells, 2), 0, false);
               }
            }

            SpriteRenderer.drawText(graphics, bgIndex, 60, 17, 1, activeClipRect);
         }
      }

   }

   private static void loadSpriteFrame(short unit, short tile, int attackBonus, int defenseBonus, int extraBonus) {
      bgTileB = tile;
      bgIndex = (short)unitStats[unit * cellStride + 1];
      bgTileA = (short)unitStats[unit * cellStride];
      endingMap = 305;
      // Packed fields: byte 3 bits 1-3 and bits 4 and up (sign-extended), byte 4 shifted right by
      // one. The last two entries are -1/-2 flags that select text 245 or 246 instead of digits.
      byte[] fields = new byte[]{unitStats[unit * cellStride + 2], (byte)(unitStats[unit * cellStride + 3] >> 1 & 7), (byte)(unitStats[unit * cellStride + 3] >> 4), (byte)(unitStats[unit * cellStride + 4] >> 1), (byte)(isTileSolid(unit) ? -1 : -2), (byte)(isTileTrigger(unit) ? -1 : -2)};
      int length = 0;
      // The text is assembled in a fixed 500-byte buffer and trimmed at line 443. All parts plus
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
                  insertCell(208, (short)23, 2);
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
         if ((selected = (byte)(bonusC * (bonusE + frameCount) + bonusD)) >= cardData.length / 2) {
            return;
         }

         actionType = (short)cardData[selected * 2];
         // Price is (type % 3 + 1) * 10 for types below 21; from 21 on, even types cost 50 and odd
         // types cost 30. For example, type 7 costs 20. Line 399 shows the same formula and must
         // stay in sync with it.
         int cost = ((actionType < 21 ? actionType % 3 : ((actionType & 1) == 0 ? 4 : 2)) + 1) * 10;
         if (coins < cost) {
            insertCell(212, (short)24, 2);
         } else if (actionType != 23 && actionType != 24 || !actionDone2) {
            coins -= cost;
            busy3 = true;
            confirmOpen = false;
            lastCount = 0;
            nextState = returnState;
         }
         break;
      }
      default:
         break;
      }

   }

}
