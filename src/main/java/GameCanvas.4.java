import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	// ---------------------------------------------------------------
	// Application state
	// ---------------------------------------------------------------

	public static long elapsedTicks = 0;

	public static boolean busy = false;

	public static boolean soundOn = true;

	public static byte difficulty = 1;

	public static byte modeB = 2;
	
	// State variables
	public static byte   cursorIndex  = 0;
	public static short    screenState     = -2;
	public static short    nextState = -100;
	public static byte   lastTool   = -100; // level to switch to after crossing a map edge

	private static short currentLevel     = 0;   // side whose turn it is
	private static short cursorX          = 0;   // walking unit pixel X
	private static short cursorY          = 0;   // walking unit pixel Y
	private static byte[] cellData             = null; // movement path (tile coordinate pairs)
	private static byte   selectedRow    = -1;
	private static byte   selectedCol    = -1;
	private static short   cursorX2         = 0;   // display X for walk animation
	private static short   animY         = 0;   // display Y for walk animation
	private static short   activeUnit2         = 0;   // acting unit index
	/**
	 * 100 is also the value findUnitIndex returns when a tile is empty.
	 */
	private static short   bestCandidate         = 100; // attack target (100 = none)
	private static boolean attacking      = false;
	private static boolean dialogOpen = false;
	private static boolean confirmOpen = false;
	private static boolean busy3   = false;
	private static boolean firstAction    = true;
	private static short   actionType      = -1;  // chosen action type

	// Map offset
	public static int offsetX = 0;
	public static int offsetY = 0;

	private static int     lastScrollThreshold  = 0;
	private static int     layoutY  = 0;
	
	public static byte[][] grassMap     = null;

	// ---------------------------------------------------------------
	// Level configuration
	// ---------------------------------------------------------------

	public static byte levelIndex = 12;

	// ---------------------------------------------------------------
	// Map data
	// ---------------------------------------------------------------

	// Terrain type per tile
	public static byte[][] terrainGrid = new byte[17][17];

	// Per-tile values used by the pathfinding
	public static byte[][] boardCells = new byte[17][17];

	// ---------------------------------------------------------------
	// Off-screen buffers
	// ---------------------------------------------------------------

	public static Image    tileImage;
	public static Graphics backBuffer;
	public static Graphics screenGraphics;

	// ---------------------------------------------------------------
	// Game state
	// ---------------------------------------------------------------

	public static long randomSeed = 0;

	// Movement animation active
	public static boolean animating = false;

	public static boolean actionDone   = false;
	public static boolean gridDirty     = false;
	
	public static int score = 0;
	
	// Base values that the bonus methods add to
	public static byte baseHealing   = 0;
	public static byte baseAttack    = 0;
	public static byte baseDefense   = 0;
	public static byte critMultiplier = 0;

	public static short activeUnit = 1;

	public static short focusCell = -1;

	// ---------------------------------------------------------------
	// Level data arrays
	// ---------------------------------------------------------------

	public static short[] levelEnemies;
	public static short[] levelData;
	public static byte[] levelBytes;
	public static short[] levelData2;

	// ---------------------------------------------------------------
	// Unit and equipment definition tables
	// ---------------------------------------------------------------

	// Bytes per unit record in unitStats
	public static byte cellStride = 6;

	/**
	 * Records are cellStride bytes per type. Offset 2 divides the count into attack groups, and
	 * offset 4 is twice the walking range.
	 */
	public static byte[] unitStats;

	public static byte[] armyData;

	// ---------------------------------------------------------------
	// Battle allocations
	// ---------------------------------------------------------------

	public static short[] cellIds;
	public static short[] cellValues;    // pairs of (type, count) per unit
	public static byte[]    unitPositions; // tile position pairs per unit
	public static byte[] cellFlags;

	// ---------------------------------------------------------------
	// Simple globals
	// ---------------------------------------------------------------

	public static int     menuIndex2 = 2;
	public static int     cursorCol2 = 0;
	public static int     cursorRow = 0;

	// ---------------------------------------------------------------
	// Pathfinding results
	// ---------------------------------------------------------------

	private static byte[] colorIndex = null; // terrain class per terrain type
	public static int pathIndex      = 0;    // position in cellData
	public static boolean   pathUpdated   = false;
	public static int elapsedTicks2 = 0;    // moves used by the walking unit

	// ---------------------------------------------------------------
	// Turn tracking
	// ---------------------------------------------------------------

	public static int enemyStart  = 25;
	public static int cursorCountJ   = 0;
	public static boolean   firstRun      = true;
	public static int hintTimer = 0;
	public static int hintNode = -1;
	// ---------------------------------------------------------------
	// Pathfinding
	// ---------------------------------------------------------------

	private static byte[] findPath(byte[][] cells, byte[][] board, byte fromRow, byte fromCol, byte toRow, byte toCol) {
		try {

			// Target tile is blocked, or is the start tile itself
			if (screenState != 6 && (colorIndex[(int) cells[toRow][toCol]] > 3 || colorIndex[(int) cells[toRow][toCol]] == 2 || toRow == fromRow && toCol == fromCol)) {
				if (screenState == 0 && currentLevel == 0 && (toRow != fromRow || toCol != fromCol)) {
					setMapTarget(210, (short) 0, 2);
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
					setMapTarget(209, screenState, 2);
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
								setMapTarget(214, (short) 0, 2);
								focusCell = (short) (levelData2[activeUnit * 4 + 2] >> 5);
							} else {
								setMapTarget((short) (198 + randomInt(3)), (short) 0, 2);
							}
						} else {
							// Another unit occupies the next tile.
							if (getItemSlots(activeUnit) != 0 && levelData2[activeUnit * 4 + 3] == -1) {
								setMapTarget(214, (short) 0, 2);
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
						setMapTarget(216, (short) 0, 2);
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
				recomputeWeights();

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
			if (pathIndex == cellData.length - 2 && (unit = findUnitIndex(currentLevel, (int) cellData[pathIndex], (int) cellData[pathIndex + 1])) < 100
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
				attackUnit(activeUnit2, unit, isTileSolid((int) cellValues[unit * 2]) ? 3 : 0);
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
				if (currentLevel == activeUnit && firstAction && cellValues[getRegionY0(0) * 2] >= 8 && cellValues[getRegionY0(0) * 2] <= 9 && randomInt(10) < (activeUnit == 1 ? 7 : 5)) {
					short chosen = chooseTarget();
					short[] choices = { 3, 4, 5, isTileSolid((int) cellValues[chosen * 2]) ? (short) 5 : (short) 15 };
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
					// Any live solid-type unit from getRegionY0(0) on cancels the reset.
					for (short k = getRegionY0(0); k < cellValues.length / 2; ++k) {
						if (cellValues[k * 2 + 1] > 0 && isTileSolid((int) cellValues[k * 2])) {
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
						int range = (unitStats[unit * cellStride + 4] >> 1) + tileVariant((int) activeUnit2, 2);
						int len;
						if ((len = 2 * (range < 1 ? 1 : range)) < cellData.length) {
							cellData = SpriteRenderer.copyBytes(cellData, len);
						}
						// The walk only starts if the path is at most two tiles, or if its last or
						// second-to-last tile is empty. Otherwise the turn passes to the next
						// unit.
						if (cellData.length <= 4
								|| cellData.length > 4 && (findUnitIndex(currentLevel, (int) cellData[cellData.length - 2], (int) cellData[cellData.length - 1]) == 100
								|| findUnitIndex(currentLevel, (int) cellData[cellData.length - 4], (int) cellData[cellData.length - 3]) == 100)) {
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
			unit = findUnitIndex(currentLevel, (int) cellData[0], (int) cellData[1]);
		} else {
			cellData = null;
			unit = 100;
			short unit3 = 0;

			// Side 0 searches units from getRegionY0(0) up; the other side searches those below
			// it.
			for (short j = currentLevel == 0 ? getRegionY0(0) : 0; j < (currentLevel == 0 ? unitPositions.length / 2 : (int) getRegionY0(0)); ++j) {
				if (cellValues[j * 2 + 1] > 0) {
					// The first live solid-type unit wins at once, over any count comparison.
					if (isTileSolid((int) cellValues[j * 2])) {
						unit = j;
						break;
					}
					// Keep the unit with the largest count.
					if (unit3 < cellValues[j * 2 + 1]) {
						unit3 = (short) cellValues[j * 2 + 1];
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
		for (int i = (currentLevel == 0 ? (int) getRegionY0(0) : 0); i < (currentLevel == 0 ? unitPositions.length / 2 : (int) getRegionY0(0)); ++i) {
			// Only live units of type 13 or lower count as targets.
			if (cellValues[i * 2 + 1] > 0 && cellValues[i * 2] <= 13) {

				// For some unit types the cells around the target get their own values.
				boardCells = buildUnitMask();
				if (usesTargetArea(cellValues[activeUnit2 * 2])) {
					// The window runs from one tile before the target to two tiles after it,
					// clipped to indices 0–5. A target at (2, 4) covers rows 1–4 and columns 3–5.
					for (byte j = (byte) Math.max(unitPositions[i * 2] - 1, 0); j < Math.min(6, unitPositions[i * 2] + 3); ++j) {
						for (byte k = (byte) Math.max(unitPositions[i * 2 + 1] - 1, 0); k < Math.min(6, unitPositions[i * 2 + 1] + 3); ++k) {
							boardCells[j][k] = cellCost(j, k);
						}
					}
				}

				cellData = findPath((byte[][]) null, boardCells,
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
			if (usesTargetArea(cellValues[activeUnit2 * 2])) {
				for (byte j = (byte) Math.max(0, unitPositions[bestIdx * 2] - 1); j < Math.min(6, unitPositions[bestIdx * 2] + 3); ++j) {
					for (byte k = (byte) Math.max(0, unitPositions[bestIdx * 2 + 1] - 1); k < Math.min(6, unitPositions[bestIdx * 2 + 1] + 3); ++k) {
						boardCells[j][k] = cellCost(j, k);
					}
				}
			}
			cellData = findPath((byte[][]) null, boardCells,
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
				// Units below getRegionY0(0) belong to side 0, and those from it up belong to
				// activeUnit. A unit of the asked side is reported as 110 + index, so any result
				// below 100 is an opposing unit.
				if (side != -1 && (side != 0 || unit < getRegionY0(0)) && (side != activeUnit || unit >= getRegionY0(0))) {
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
			int attack  = (getActorLevel(attackerType) + tileVariant((int) attacker, 0)) / (mode == 2 ? 2 : 1);
			// Only units below getRegionY0(0) get the 20% doubling from owned item 29.
			if (attacker < getRegionY0(0) && indexOfCell(29, 2) != -1 && randomInt(100) < 20) {

				attack *= 2;
			}
			int defense = (getActorHp(defenderType) + tileVariant((int) defender, 1)) / (mode == 3 ? 2 : 1);
			if (defender < getRegionY0(0) && indexOfCell(32, 2) != -1 && randomInt(100) < 20) {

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
	}
