import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static long ticks = 0L;
    public static boolean busy = false;
    public static boolean refresh = true;
    public static boolean muted = true;
    public static boolean paused = false;
    public static byte difficulty = 1;
    public static byte modeB = 2;
    public static byte scanStep = 0;
    public static short level = -2;
    public static short returnLevel = -100;
    public static byte difficultyLevel = -100;
    public static short[] teamMembers = null;
    private static short cursorItem = 0;
    private static short teamTitleX = 0;
    private static short teamTitleY = 0;
    // Cell coordinates of the planned route, stored as (x, y) pairs.
    private static byte[] movePath = null;
    private static short turnCurrentX = 0;
    private static short turnCurrentY = 0;
    private static short activeUnit = 0;
    private static short returnState = -1;
    /**
     * 100 means no unit is pending.
     */
    private static short pendingUnit = 100;
    private static boolean unitMoving = false;
    private static boolean blinkState = false;
    private static boolean isQueued = false;
    private static boolean placeCursor = true;
    private static short stepState = -1;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int cellWidth = 8;
    public static int cellHeight = 8;
    public static int originY = 8;
    public static int originX = 56;
    public static byte[][] baseMarks = new byte[17][17];
    public static byte[][] shownMarks = new byte[17][17];
    public static int spriteWidth = 16;
    public static int spriteOffsetY = 19;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Graphics screenGraphics;
    private static byte[] menuLayout = new byte[0];
    private static byte[] selectLayout = new byte[0];
    private static byte[] iconLayout = new byte[0];
    private static byte[] optionCursorLayout = new byte[0];
    private static int pressedKey = 0;
    public static long lastFrameTime = 0L;
    public static boolean isAnimating = false;
    public static boolean walkAnimating = false;
    public static boolean marksDirty = false;
    public static int roundScore = 0;
    public static int totalScore = 0;
    public static short currentStage = 1;
    public static short[] levelEnemies;
    public static short[] levelData;
    public static short[] stageInfo;
    public static byte[] lootTable;
    public static byte unitRecordSize = 6;
    public static byte[] unitStats;
    public static byte[] squadData;
    public static short[] turnOrder;
    // Two entries per unit: its type (an index into unitStats) and its remaining strength.
    public static short[] gameStates;
    public static byte[] setWarpMap;
    public static byte[] unitFlags;
    public static int menuRow = 0;
    public static int menuPage = 2;
    public static int turnCursor = 0;
    public static int turnOffsetY = 0;
    public static final int[] FULL_CLIP = {0, 0, 128, 128};
    /**
     * This starts as the same array as FULL_CLIP, so writing into its elements changes FULL_CLIP
     * too.
     */
    public static int[] activeClip = FULL_CLIP;
    public static short startCursor = 0;
    public static boolean hintsEnabled = true;
    public static int dataCount = 0;
    public static int fxDurationTicks = 0;
    public static boolean layerFlag = false;
    public static int mainMenuIndex = 0;
    public static int optionIndex = 0;
    public static byte[] typedName = new byte[0];
    public static int prevKeyCol = 0;
    public static int prevKeyRow = 0;
    public static int keyCol = 0;
    public static int keyRow = 0;
    public static int caretBlink = 0;
    public static int pendingAction = -1;
    private static byte[] reportText;
    public static boolean warpCondition = true;

    private static void selectNextTarget() {
        cursorItem++;
        // levelData is indexed by the same cursor, so it must be at least as long as levelEnemies.
        if (cursorItem >= levelEnemies.length) {
            cursorItem = 0;
        }
        short itemType;
        if (getItemSlots(itemType = levelData[cursorItem]) == 0) {
            // Skips entries with no slots and entries not listed in levelEnemies. This recurses
            // until one qualifies, so at least one must.
            selectNextTarget();
            return;
        }
        if (SpriteRenderer.containsShort(itemType, levelEnemies)) {
            teamTitleX = (short) (getItemType(itemType) * cellWidth);
            teamTitleY = (short) (getItemLevel(itemType) * cellHeight);
            dataCount = 0;
            isAnimating = false;
            walkAnimating = false;
            // -100 means returnLevel has not been set. Selecting item 0 sets it to 0 once.
            if (itemType == 0 && returnLevel == -100) {
                returnLevel = 0;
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
        // indexOfCell(33, 1) finds something. The unit stays active and stepState is set to 27.
        if (returnState == -1 && activeUnit < getSpriteCol(0) && gameStates[activeUnit * 2 + 1] > 0
                && indexOfCell(33, 1) != -1 && randomInt(100) < 20) {
            warpCondition = true;
            buildSortedOrder();
            computeHints();
            turnCursor = setWarpMap[activeUnit * 2];
            turnOffsetY = setWarpMap[activeUnit * 2 + 1];
            stepState = 27;
            blinkState = true;
            return;
        }
        if (!layerFlag) {
            int currentLevel = unitStats[gameStates[activeUnit * 2] * unitRecordSize + 4] >> 1;
            boolean found = false;
            // First look for a later unit on the same level (record byte 4 shifted right by one).
            for (int next = activeUnit + 1; next < turnOrder.length; next++) {
                if (unitStats[gameStates[next * 2] * unitRecordSize + 4] >> 1 == currentLevel) {
                    activeUnit = (short) next;
                    found = true;
                    break;
                }
            }
            if (!found) {
                int highestLevel = 0;
                int newLevel = 0;
                int bestUnit = -1;
                for (int i = 0; i < turnOrder.length; i++) {
                    int unitLevel = unitStats[gameStates[i * 2] * unitRecordSize + 4] >> 1;
                    if (highestLevel < unitLevel) {
                        bestUnit = i;
                        highestLevel = unitLevel;
                    }
                    // Otherwise take the highest level that is still below the current one. Ties
                    // go to the earliest unit.
                    if (unitLevel < currentLevel && newLevel < unitLevel) {
                        newLevel = unitLevel;
                        activeUnit = (short) i;
                    }
                }
                // No lower level left: start over from the highest one.
                if (newLevel == 0) {
                    // No unit had a level below the current one, so a new round starts from the
                    // highest level.
                    activeUnit = (short) bestUnit;
                    isQueued = true;
                    placeCursor = true;
                    for (int i = 0; i < fxDurationTicks; i++) {
                        if (gameStates[i * 2] == 12 && gameStates[i * 2 + 1] > 0) {
                            byte moveRange = unitStats[gameStates[i * 2] * unitRecordSize + 2];
                            // Rounds strength up to the next multiple of the unit's move range,
                            // e.g. strength 7 with range 3 gives (7 + 2) / 3 * 3 = 9. Only units
                            // of type 12 with strength left are touched, and only the first
                            // fxDurationTicks of them. A move range of 0 would throw.
                            gameStates[i * 2 + 1] = (short) ((gameStates[i * 2 + 1] + moveRange - 1) / moveRange * moveRange);
                        }
                    }
                }
            }
        } else {
            activeUnit++;
            if (activeUnit >= turnOrder.length) {
                placeCursor = true;
                layerFlag = false;
                activeUnit = 0;
            }
        }
        if (gameStates[activeUnit * 2 + 1] > 0 && unitStats[gameStates[activeUnit * 2] * unitRecordSize + 4] >> 1 != 0
                || returnState == activeUnit) {
            // Units indexed below getSpriteCol(0) select item 0, all others select the current
            // stage.
            cursorItem = activeUnit < getSpriteCol(0) ? (short) 0 : currentStage;
            turnCursor = setWarpMap[activeUnit * 2];
            turnOffsetY = setWarpMap[activeUnit * 2 + 1];
            turnCurrentX = (short) cellToPixelX(turnCursor, turnOffsetY);
            turnCurrentY = (short) rowToPixelY(turnOffsetY);
            buildSortedOrder();
            warpCondition = true;
            computeHints();
            resetFrameClock();
            return;
        }
        // Recurses until it reaches a unit with strength left and a non-zero level, or the unit
        // held in returnState. At least one such unit must exist.
        chooseNextTarget();
    }

    private static void drawUnits(Graphics graphics, boolean drawActive, int[] clip) {
        for (int i1 = 0; i1 <= turnOrder.length - 1; i1++) {
            short unit = turnOrder[i1];
            if (gameStates[unit * 2 + 1] > 0) {
                byte moveRange = unitStats[gameStates[unit * 2] * unitRecordSize + 2];
                byte sprite = unitStats[gameStates[unit * 2] * unitRecordSize];
                int side = unit < getSpriteCol(0) ? 0 : 1;
                if (unit == activeUnit) {
                    if (drawActive) {
                        // The active unit is drawn at its animated position turnCurrentX/Y, not at
                        // its cell, and only when drawActive is set.
                        drawUnit(graphics, sprite, turnCurrentX + spriteWidth / 2, turnCurrentY + spriteOffsetY,
                                (gameStates[unit * 2 + 1] + moveRange - 1) / moveRange, side, true, clip);
                    }
                } else {
                    drawUnit(graphics, sprite, cellToPixelX(setWarpMap[unit * 2], setWarpMap[unit * 2 + 1]) + spriteWidth / 2,
                            rowToPixelY(setWarpMap[unit * 2 + 1]) + spriteOffsetY,
                            gameStates[unit * 2] > 12 ? -1 : (gameStates[unit * 2 + 1] + moveRange - 1) / moveRange, side, false, clip);
                }
            }
        }
    }

    private static void drawUnit(Graphics graphics, int sprite, int x, int y, int count, int side, boolean selected, int[] clip) {
        SpriteRenderer.drawFrame(graphics, sprite, x, y - 6, side, clip);
        if (selected) {
            SpriteRenderer.setClip(graphics, clip);
            graphics.setColor(130816);
            graphics.drawArc(x - 10, y - 6 - 6, 21, 6, 120, 300);
        }
        if (!isAnimating && count > 0) {
            byte[] digits = numberToText(count);
            // clipRect narrows the current clip, so the clip is reset to the given one first.
            SpriteRenderer.setClip(graphics, clip);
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
            SpriteRenderer.drawText(graphics, digits, 0, digits.length, labelX + shift, y, 8, clip);
        }
    }

    private static void checkBattleEnd() {
        short playerCount;
        if ((playerCount = getSpriteCol(0)) == 0) {
            if (currentStage != 1) {
                scanStep = (byte) (hasSaveFlag("G") ? 1 : 0);
                showMessage(204, (short) 1, 2);
                return;
            }
            showMessage(204, (short) 0, 2);
            cursorItem = 0;
        }
        for (int i1 = 0; i1 < turnOrder.length; i1++) {
            if (gameStates[i1 * 2 + 1] <= 0) {
                int allDown = 1;
                if (i1 < playerCount) {
                    for (int i3 = 0; i3 < playerCount; i3++) {
                        if (gameStates[i3 * 2 + 1] > 0) {
                            allDown = 0;
                        }
                    }
                    if (allDown != 0) {
                        scanStep = (byte) (hasSaveFlag("G") ? 1 : 0);
                        muted = true;
                        if (currentStage == 1) {
                            showMessage(204, (short) 0, 2);
                            // In stage 1 the whole squad is dropped and the counter is lowered by
                            // the same number.
                            squadData = SpriteRenderer.insertBytes(squadData, new byte[0], 0, 1, getSpriteCol(0));
                            updateCounter(0, -getSpriteCol(0), 1);
                            cursorItem = 0;
                            return;
                        }
                        showMessage(204, (short) 1, 2);
                        return;
                    }
                } else {
                    for (int i3 = playerCount; i3 <= turnOrder.length - 1; i3++) {
                        // Units on the other side that have a level of 0 do not count as still
                        // standing.
                        if (gameStates[i3 * 2 + 1] > 0 && unitStats[gameStates[i3 * 2] * unitRecordSize + 4] >> 1 > 0) {
                            allDown = 0;
                        }
                    }
                    if (allDown != 0) {
                        byte[] rewards = collectRewards(1);
                        for (int i3 = 0; i3 < levelEnemies.length; i3++) {
                            if (levelEnemies[i3] == currentStage) {
                                // -1 marks the stage as cleared. refreshLevelSlots turns such
                                // entries into slot 0.
                                levelEnemies[i3] = -1;
                            }
                        }
                        completeStage(currentStage);
                        // Bits 5 to 7 of the stage's first info entry give 0 to 7, so the bonus is
                        // 15 to 120, e.g. 3 gives 60.
                        totalScore += 15 * ((stageInfo[currentStage * 4] >> 5 & 7) + 1);
                        cursorItem = startCursor;
                        paused = true;
                        if (cursorItem != 0) {
                            if (cursorItem < levelEnemies.length) {
                                dataCount = 0;
                                isAnimating = false;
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
                                totals = SpriteRenderer.insertShorts(totals, new short[]{(short) rewards[i3 * 2], (short) rewards[i3 * 2 + 1]}, totals.length, 1, 0);
                            }
                        }
                        reportText = SpriteRenderer.sliceBytes(SpriteRenderer.textData, SpriteRenderer.textOffsets[203], 1,
                                SpriteRenderer.textOffsets[204] - SpriteRenderer.textOffsets[203]);
                        if (totals.length == 0) {
                            // With no rewards only the fixed bytes {-1, 0} follow the header text.
                            reportText = SpriteRenderer.insertBytes(reportText, new byte[]{-1, 0}, reportText.length, 1, 0);
                        } else {
                            for (int i3 = 0; i3 < totals.length / 2; i3++) {
                                // Each reward line is a -2 byte, the unit's name text (record byte
                                // 1 selects it), the bytes {-1, 120, -1}, then the amount.
                                reportText = SpriteRenderer.insertBytes(reportText, new byte[]{-2}, reportText.length, 1, 0);
                                byte nameIndex = unitStats[totals[i3 * 2] * unitRecordSize + 1];
                                reportText = SpriteRenderer.insertBytes(reportText,
                                        SpriteRenderer.sliceBytes(SpriteRenderer.textData, SpriteRenderer.textOffsets[nameIndex], 1,
                                                SpriteRenderer.textOffsets[nameIndex + 1] - SpriteRenderer.textOffsets[nameIndex]),
                                        reportText.length, 1, 0);
                                reportText = SpriteRenderer.insertBytes(reportText, new byte[]{-1, 120, -1}, reportText.length, 1, 0);
                                reportText = SpriteRenderer.insertBytes(reportText, numberToText(totals[i3 * 2 + 1]), reportText.length, 1, 0);
                            }
                        }
                        showTextBox(reportText, (short) 0, 1);
                        return;
                    }
                }
            }
        }
        // 100 marks "no pending unit". This only runs once movement has stopped and no action is
        // waiting.
        if (pendingUnit != 100 && !unitMoving && pendingAction == -1) {
            if (gameStates[pendingUnit * 2 + 1] > 0 && (unitFlags[pendingUnit] & 1) == 0) {
                // Sets bit 0 and keeps the other bits, e.g. 6 becomes 7. The bit makes
                // queueUnitEvent run only once per unit.
                unitFlags[pendingUnit] = (byte) (1 | unitFlags[pendingUnit] >> 1 << 1);
                queueUnitEvent(pendingUnit, activeUnit, 2);
            }
            pendingUnit = 100;
            chooseNextTarget();
        }
    }

    private static void drawCellMark(Graphics graphics, byte cellX, byte cellY, int offsetX, int offsetY, int frame) {
        SpriteRenderer.drawFrame(graphics, 28 + frame, cellToPixelX(cellX, cellY) + offsetX,
                spriteOffsetY + rowToPixelY(cellY) + offsetY, 0, FULL_CLIP);
    }

    private static void drawMarks(Graphics graphics) {
        // The byte loop counters limit the grid to 127 cells per side.
        for (byte cellX = 0; cellX < shownMarks.length; cellX++) {
            for (byte cellY = 0; cellY < shownMarks[0].length; cellY++) {
                if (shownMarks[cellX][cellY] > 0) {
                    drawCellMark(graphics, cellX, cellY, 0, 0, 1);
                }
            }
        }
    }

    private static void drawPath(Graphics graphics) {
        if (!isAnimating && !walkAnimating && cursorItem == 0) {
            if (movePath != null) {
                for (int i1 = 0; i1 <= movePath.length / 2 - 1; i1++) {
                    drawPathStep(graphics, movePath, i1, getItemSlots(cursorItem) - dataCount, getItemSlots(cursorItem));
                }
            }
            if (marksDirty) {
                marksDirty = false;
                // The shown marks are refreshed from baseMarks only after marksDirty is set and no
                // move or walk animation is running.
                shownMarks = copyGrid(baseMarks);
            }
        }
    }

    private static void drawPathStep(Graphics graphics, byte[] path, int step, int reachable, int stepsPerTurn) {
        int x = movePath[step * 2] * cellWidth - cameraX + cellWidth / 2;
        int y = movePath[step * 2 + 1] * cellHeight - cameraY + originY + (cellHeight - 10) / 2;
        // Steps whose cell lies wholly off the 128 by 128 screen are skipped.
        if (x >= -cellWidth && y >= -cellHeight && x <= 128 && y <= 128) {
            // Steps past what can be covered this turn use tiles 5 frames further on.
            int frameShift = step < reachable ? 0 : 5;
            if (path.length / 2 - 1 == step) {
                SpriteRenderer.drawTile(graphics, 42 + frameShift, x, y, 5, activeClip);
                graphics.setColor(0);
                SpriteRenderer.setClip(graphics, activeClip);
                // The turn count is drawn only when there is room for it below the last step.
                if (y < 106 - cellHeight + SpriteRenderer.fontHeight()) {
                    graphics.clipRect(x - 1, y + 6 + cellHeight - SpriteRenderer.fontHeight(), 13, SpriteRenderer.fontHeight());
                    graphics.fillRect(x - 1, y + 6 + cellHeight - SpriteRenderer.fontHeight(), 13, SpriteRenderer.fontHeight());
                    SpriteRenderer.drawTextById(graphics, 272, x, y + 6 + cellHeight, 8, activeClip);
                    // Number of turns needed to reach the end of the route.
                    byte[] turns = numberToText((movePath.length / 2 + dataCount + stepsPerTurn - 1) / stepsPerTurn);
                    SpriteRenderer.drawText(graphics, turns, 0, turns.length, x + cellWidth / 2, y + 6 + cellHeight, 8, activeClip);
                }
            } else {
                int arrowFrame = 0;
                int nextX = movePath[step * 2 + 2] * cellWidth - cameraX + cellWidth / 2;
                int nextY = movePath[step * 2 + 3] * cellHeight - cameraY + originY + (cellHeight - 10) / 2;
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
                SpriteRenderer.drawTile(graphics, arrowFrame, x, y, 5, activeClip);
            }
        }
    }

    private static void drawMenuFrame(Graphics graphics, int title, int leftKey, int rightKey) {
        if (title != -1) {
            drawLayoutEntry(graphics, title, menuLayout, 0, 0);
        }
        // Level 24 shows roundScore, the listed levels show no score, and every other level shows
        // totalScore.
        if (level == 24) {
            drawLayoutText(graphics, numberToText(roundScore), menuLayout, 1, 0);
        } else if (level != 21 && level != 8 && level != 12 && level != 10 && level != 9 && level != 7 && level != 11 && level != 22) {
            drawLayoutText(graphics, numberToText(totalScore), menuLayout, 1, 0);
        }
        drawSoftKeys(graphics, leftKey, rightKey);
    }

    private static void drawSoftKeys(Graphics graphics, int leftKey, int rightKey) {
        if (leftKey != 0) {
            SpriteRenderer.drawTextById(graphics, leftKey, 2, 128, 8, FULL_CLIP);
        }
        if (rightKey != 0) {
            // Soft key labels sit on the bottom edge, one near the left border and one near the
            // right.
            SpriteRenderer.drawTextById(graphics, rightKey, 118, 128, 10, FULL_CLIP);
        }
    }

    private static void updateSelectMenu() {
        if (pressedKey == 1) {
            if (menuRow > 0) {
                menuRow--;
            } else if (menuPage > 2 - scanStep) {
                if (menuPage > 0) {
                    menuPage--;
                    refresh = true;
                }
            } else {
                menuPage = 2;
                menuRow = 4;
                refresh = true;
            }
        } else if (pressedKey == 6) {
            if (menuRow < 4) {
                menuRow++;
            } else if (menuPage < 2) {
                if (menuPage + 1 <= 2) {
                    menuPage++;
                    refresh = true;
                }
            } else {
                menuRow = 0;
                menuPage = 2 - scanStep;
                refresh = true;
            }
        }
        pressedKey = 0;
        turnOffsetY = rectBottom(selectLayout, menuRow);
        if (refresh) {
            markDirtyRect(new short[]{(short) rectLeft(selectLayout, 0), (short) rectTop(selectLayout, 0),
                    (short) (rectRight(selectLayout, 4) + 1), (short) (rectBottom(selectLayout, 4) + 3)});
            for (int i1 = 0; i1 <= 4; i1++) {
                // Page p shows texts 226 + p to 230 + p, so changing the page scrolls the list by
                // one entry.
                drawLayoutEntry(bufferGraphics, 226 + menuPage + i1, selectLayout, i1, 0);
            }
            refresh = false;
            if (scanStep > 0) {
                // An arrow is drawn for each direction that still has a page to scroll to.
                if (menuPage >= 2 - (scanStep - 1)) {
                    SpriteRenderer.drawTile(bufferGraphics, 51, 51, 124, 0, activeClip);
                }
                if (menuPage <= 1) {
                    SpriteRenderer.drawTile(bufferGraphics, 52, 62, 124, 0, activeClip);
                }
            }
        }
        SpriteRenderer.setClip(screenGraphics, activeClip);
        // The buffer is copied to the screen on every call, even when nothing was redrawn.
        screenGraphics.drawImage(bufferImage, 0, 0, 0);
    }

    private static void updateOptionsMenu() {
        if (pressedKey == 105 || refresh) {
            if (pressedKey == 105) {
                // Options come in pairs of cursor stops: 0 and 1 sound, 2 and 3 vibration, 4 and 5
                // difficulty down and up, 6 and 7 modeB down and up, 8 and 9 hints.
                if (optionIndex == 0 || optionIndex == 1) {
                    Settings.setSoundOn(!Settings.isSoundOn());
                }
                if (optionIndex == 2 || optionIndex == 3) {
                    Settings.setVibrationOn(!Settings.isVibrationOn());
                }
                if (optionIndex == 4) {
                    // difficulty and modeB cycle through 0 to 2. The value texts 248 + difficulty
                    // and 252 + modeB depend on that range.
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
                    if (modeB > 0) {
                        modeB--;
                    } else {
                        modeB = 2;
                    }
                }
                if (optionIndex == 7) {
                    if (modeB < 2) {
                        modeB++;
                    } else {
                        modeB = 0;
                    }
                }
                if (optionIndex == 8 || optionIndex == 9) {
                    hintsEnabled = !hintsEnabled;
                }
            }
            markDirtyRect(new short[]{(short) rectLeft(menuLayout, 2), (short) rectTop(menuLayout, 2),
                    (short) rectRight(menuLayout, 10), (short) rectBottom(menuLayout, 10)});
            drawLayoutEntry(bufferGraphics, Settings.isSoundOn() ? 245 : 246, menuLayout, 2, 0);
            drawLayoutEntry(bufferGraphics, Settings.isVibrationOn() ? 245 : 246, menuLayout, 4, 0);
            drawLayoutEntry(bufferGraphics, 248 + difficulty, menuLayout, 6, 0);
            drawLayoutEntry(bufferGraphics, 252 + modeB, menuLayout, 8, 0);
            drawLayoutEntry(bufferGraphics, hintsEnabled ? 245 : 246, menuLayout, 10, 0);
        }
        if (refresh) {
            drawMenuFrame(bufferGraphics, 229, 236, 235);
            drawLayoutEntry(bufferGraphics, 243, menuLayout, 1, 0);
            drawLayoutEntry(bufferGraphics, 244, menuLayout, 3, 0);
            drawLayoutEntry(bufferGraphics, 247, menuLayout, 5, 0);
            drawLayoutEntry(bufferGraphics, 251, menuLayout, 7, 0);
            drawLayoutEntry(bufferGraphics, 255, menuLayout, 9, 0);
            refresh = false;
        }
        if (pressedKey != 0) {
            switch (pressedKey) {
                case 1:
                    if (optionIndex > 0) {
                        optionIndex--;
                        break;
                    }
                    // optionCursorLayout holds 4 bytes per cursor stop, and the cursor wraps at
                    // both ends.
                    optionIndex = optionCursorLayout.length / 4 - 1;
                    break;
                case 6:
                    if (optionIndex < optionCursorLayout.length / 4 - 1) {
                        optionIndex++;
                        break;
                    }
                    optionIndex = 0;
                    break;
                default:
                    break;
            }
            pressedKey = 0;
            // turnCursor and turnOffsetY are reused here as the menu cursor position.
            turnCursor = rectRight(optionCursorLayout, optionIndex);
            turnOffsetY = rectBottom(optionCursorLayout, optionIndex);
        }
    }

    // Screen rectangle {left, top, right, bottom} of one layout entry given in cells.
    private static int[] layoutRect(byte[] layout, int index) {
        return new int[]{rectLeft(layout, index) * cellWidth + originX, rectTop(layout, index) * cellHeight + originY,
                rectRight(layout, index) * cellWidth + originX, rectBottom(layout, index) * cellHeight + originY};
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
            SpriteRenderer.drawText(graphics, text, start, end, rect[0] + cellWidth, (rect[1] + rect[3] + cellHeight) / 2, 4, activeClip);
            return;
        }
        if (anchor == 6) {
            SpriteRenderer.drawText(graphics, text, start, end, rect[2], (rect[1] + rect[3] + cellHeight) / 2, 6, activeClip);
            return;
        }
        // Right and bottom name the last cell, so one cell is added before halving, e.g. left 56
        // and right 72 with 8 pixel cells centre at (56 + 72 + 8) / 2 = 68.
        SpriteRenderer.drawText(graphics, text, start, end, (rect[0] + rect[2] + cellWidth) / 2, (rect[1] + rect[3] + cellHeight) / 2, 5, activeClip);
    }

    private static void drawIcon(Graphics graphics, short frame, short amount, int index) {
        int[] rect = layoutRect(iconLayout, index);
        SpriteRenderer.drawFrame(graphics, frame, (rect[0] + rect[2] + cellWidth) / 2, rect[3] + cellHeight - 4, 0, FULL_CLIP);
        // A negative amount draws the icon without a number.
        if (amount >= 0) {
            byte[] digits = numberToText(amount);
            SpriteRenderer.drawText(graphics, digits, 0, digits.length, (rect[0] + rect[2] + cellWidth) / 2, rect[3] + cellHeight * 3 / 2 - 2, 5, activeClip);
        }
    }

    private static void updateNameEntry(Graphics graphics) {
        // The grid has 7 columns. A character set longer than 7 * 4 = 28 needs a fifth row.
        int rows = SpriteRenderer.textOffsets[309] - SpriteRenderer.textOffsets[308] > 28 ? 5 : 4;
        if (pressedKey != 0) {
            prevKeyCol = keyCol;
            prevKeyRow = keyRow;
            switch (pressedKey) {
                case 1:
                    keyRow--;
                    if (keyRow < 0) {
                        keyRow = rows - 1;
                    }
                    break;
                case 2:
                    keyCol--;
                    if (keyCol < 0) {
                        keyCol = 6;
                    }
                    break;
                case 5:
                    keyCol++;
                    if (keyCol > 6) {
                        keyCol = 0;
                    }
                    break;
                case 6:
                    keyRow++;
                    if (keyRow > rows - 1) {
                        keyRow = 0;
                    }
                    break;
                default:
                    break;
            }
            pressedKey = 0;
        }
        int rowY = 44;
        // Rows share 76 pixels, e.g. 4 rows with a 10 pixel font leave a 9 pixel gap.
        int rowGap = 76 / rows - SpriteRenderer.fontHeight();
        if (refresh) {
            drawMenuFrame(graphics, 233, 242, 239);
            SpriteRenderer.setClip(graphics, FULL_CLIP);
            graphics.setColor(0);
            graphics.fillRect(10, 22, 100, SpriteRenderer.fontHeight() + 6);
            if (typedName != null) {
                SpriteRenderer.drawText(graphics, typedName, 0, typedName.length, 60, 28, 5, activeClip);
            }
            int charIndex = 0;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < 7; col++) {
                    // Column x is 8 + 104 * (col + 1) / 8, so column 0 sits at 21 and column 6 at
                    // 99.
                    SpriteRenderer.drawChar(graphics, SpriteRenderer.textData[SpriteRenderer.textOffsets[308] + charIndex], 8 + 104 * (col + 1) / 8, rowY, 5, activeClip);
                    charIndex++;
                }
                rowY += SpriteRenderer.fontHeight() + rowGap;
            }
            refresh = false;
            // A full redraw ends the frame, so the caret and the key highlight first appear on the
            // next call.
            return;
        }
        caretBlink++;
        SpriteRenderer.setClip(graphics, FULL_CLIP);
        // caretBlink runs 1 to 11 and the caret shows for counts 1 to 4. It stays hidden once the
        // name has 6 bytes.
        if (caretBlink < 5 && typedName.length < 6) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }
        int caretX = 61 + SpriteRenderer.textWidth(typedName, 0, typedName.length) / 2;
        graphics.drawLine(caretX, 23, caretX, 33);
        if (caretBlink > 10) {
            caretBlink = 0;
        }
        graphics.setColor(473856);
        // The previous key's box is redrawn in the frame colour to erase it before the current key
        // is highlighted.
        graphics.drawRect(8 + 104 * (prevKeyCol + 1) / 8 - 7, 44 + (SpriteRenderer.fontHeight() + rowGap) * prevKeyRow - 7, 15, 14);
        graphics.setColor(16777215);
        graphics.drawRect(8 + 104 * (keyCol + 1) / 8 - 7, 44 + (SpriteRenderer.fontHeight() + rowGap) * keyRow - 7, 15, 14);
    }

    private static void refreshLevelSlots() {
        // Cleared entries (-1) map to level slot 0.
        short[] slots = new short[levelEnemies.length];
        for (int i1 = 0; i1 <= levelEnemies.length - 1; i1++) {
            slots[i1] = levelEnemies[i1] != -1 ? (short) getItemLevel(levelEnemies[i1]) : (short) 0;
        }
        storeLevelSlots(levelEnemies, slots);
    }
}
