/*
 * Loads a tile map from a stream (tile layers, per-cell blocking bits, tile sheets, tile
 * animations and placed objects), keeps the tile images, and draws the map through an off-screen
 * buffer that wraps around and is only partly redrawn as the view scrolls. The static helpers pack
 * ids and levels into ints and list which images, masks and sprite frames are still missing from
 * the shared static caches. Calls build on each other: load first, then loadImage per slot or
 * copyImagesFrom, then buildOverlay (it skips sheets without images), then prepareBuffer, and per
 * frame updateViewport, updateAnimations and paint. The static scrollX and scrollY link the
 * buffer, the minimap and isUnitVisible.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	/**
	 * Pixel width and height of one map cell. A sheet may have taller frames (tileHeights), which
	 * marks its tiles as overlay strips.
	 */
	private static final int TILE_SIZE = 24;
	/**
	 * collectIds clears the frame, anim and tile-key caches once cacheCount reaches this value.
	 */
	private static final int CLEAR_CACHE_AT = 15000;
	/**
	 * Total bytes of imageCache above which buildIdList prunes that cache down to the requested
	 * ids.
	 */
	private static final int IMAGE_CACHE_BUDGET = 30000;
	/**
	 * drawVisible draws overlay strips and objects this many rows below maxRow, because they are
	 * anchored at their row's bottom and their images reach upward into view.
	 */
	private static final int PRELOAD_TILE_ROWS = 6;
	/**
	 * In drawMinimap a monster typeCode below this value gets one colour scheme, and one at or
	 * above it gets another.
	 */
	private static final int MONSTER_TEAM_BASE = 8000;
	private static final byte ANIM_STEP_MS = 100;
	/**
	 * collectIds subtracts this from object typeIds, and drawMinimap tests typeCode against this
	 * value plus 1 and plus 10.
	 */
	private static final int SPRITE_ID_BASE = 9000;
	/**
	 * Icon value for which drawMinimap draws no stage icon and no blinking colour.
	 */
	private static final byte SPRITE_TYPE_STATIC = 2;

	public String title = "";
	/**
	 * findTileNear returns a result only when typeOf(kind) is 1.
	 */
	public int kind;
	public String label = "";

	/**
	 * Both are read as unsigned bytes in load, so they range from 0 to 255.
	 */
	public int rows;
	public int cols;

	/**
	 * Map size in pixels, cols and rows times TILE_SIZE.
	 */
	private int pixelWidth;
	private int pixelHeight;

	/**
	 * Screen size captured in the constructor. prepareBuffer and drawMinimap read HudRenderer's
	 * size directly instead.
	 */
	private int viewWidth;
	private int viewHeight;
	private int viewHalfWidth;
	private int viewHalfHeight;

	/**
	 * Visible tile range set by updateViewport and clamped to the map. drawVisible walks rows from
	 * minRow.
	 */
	public int minCol;
	public int maxCol;
	public int minRow;
	public int maxRow;

	/**
	 * Read as a signed byte in load.
	 */
	private int layerCount;
	/**
	 * Number of tile sources (sheet frames). Layer bytes index these sources.
	 */
	private int tileCount;

	/**
	 * Per slot: the high nibble is the frame count across the sheet and the low nibble the count
	 * down.
	 */
	private byte[] tileInfo;
	/**
	 * Pixel height of one frame of the slot's sheet. A value above TILE_SIZE sends the slot to
	 * buildOverlay instead of renderCell.
	 */
	private short[] tileHeights;
	public short[] tileIds;
	/**
	 * Top two bits of the slot's flags byte, turned into a transform by HudRenderer.toTransform.
	 */
	private byte[] tileFlips;
	/**
	 * Low six bits of the slot's flags byte. With the id it selects the mask key and which images
	 * can be shared.
	 */
	public byte[] tileFrames;

	/**
	 * One image per slot. Slots with the same id and frame hold the same Image object.
	 */
	private Image[] tileImages;
	/**
	 * Per source: {slot, x, y} inside that slot's sheet. updateAnimations rewrites x and y in
	 * place.
	 */
	private short[][] tileSources;

	/** [layer][row][col] tile source, 255 (read back as -1) when the cell is empty */
	private byte[][][] layers;
	/** Per animation: [current frame, first tile source, frame count] */
	private byte[][] animations;
	/**
	 * Original x and y of each animation's first source, restored whenever that animation's frame
	 * counter is 0.
	 */
	private short[][] animSources;

	public Monster[] units;

	/** Map objects, listed per map row */
	public Cell[][] cellGrid;

	/**
	 * Time of the last animation step, compared against ANIM_STEP_MS.
	 */
	private long lastAnimTime;

	/**
	 * One bit per cell at index cols*row+col, 64 cells per long. A set bit means the cell is
	 * blocked.
	 */
	private long[] blockBits;

	/**
	 * Added to map pixel coordinates to get screen coordinates. updateViewport takes the first
	 * visible column from -scrollX, so negative values scroll the view right and down.
	 */
	public static int scrollX;
	public static int scrollY;

	/**
	 * Marquee state for the map label: labelOffset counts the pixels scrolled so far, and after a
	 * full pass the label stays hidden for 5 seconds from labelTime.
	 */
	private long labelTime;
	private short labelOffset;
	private boolean labelVisible = true;

	/**
	 * Parallel tables: cacheData[pos] holds the image bytes for the id at sortedIds[pos], found
	 * with Strings.indexOf.
	 */
	public static short[] sortedIds = null;
	public static byte[][] cacheData = null;

	/** Layer-1 tiles taller than one tile, listed per map row */
	public Cell[][] overlay;

	/**
	 * Wrapping buffer of bufCols by bufRows tiles. Buffer column bufOriginCol holds map column
	 * originCol, and rows follow the same scheme.
	 */
	private Image buffer = null;
	private Graphics bufferGraphics = null;

	/**
	 * Buffer columns and rows that paint must redraw. They are sized by prepareBuffer and must
	 * exist before paint or updateAnimations touch them.
	 */
	private boolean[] colDirty = null;
	private boolean[] rowDirty = null;

	private int bufCols = 0;
	private int bufRows = 0;
	private int bufWidth = 0;
	private int bufHeight = 0;
	private int viewportW = 0;
	private int viewportH = 0;

	/**
	 * Map tile shown at the top-left of the buffer view, and its position inside the wrapping
	 * buffer.
	 */
	private int originCol;
	private int originRow;
	private int bufOriginRow;
	private int bufOriginCol;

	/**
	 * paint scrolls and blits the buffer only after prepareBuffer has completed.
	 */
	private boolean ready = false;

	/**
	 * Compared against CLEAR_CACHE_AT in collectIds and reset by clearCaches.
	 */
	public static int cacheCount;

	/**
	 * Shared caches: frameCache maps a Short typeId to a Hashtable from a Byte level to bytes,
	 * maskCache maps packKey(id, level) to mask bytes, imageCache maps an Integer id to image
	 * bytes, and keyList lists the tileKeys keys.
	 */
	public static Hashtable tileKeys = new Hashtable();
	public static Hashtable animCache = new Hashtable();
	public static Hashtable frameCache = new Hashtable();
	public static Hashtable maskCache = new Hashtable();

	public static Hashtable imageCache = new Hashtable();

	/**
	 * Set by invalidate, so the next paint rebuilds the whole buffer.
	 */
	private boolean needsRedraw = false;
	/**
	 * Whole tiles the view moved during the last paint. Negative means left or up.
	 */
	private int scrollColDelta;
	private int scrollRowDelta;

	/**
	 * Returns bits 24 to 27 of id, a value from 0 to 15. Example: 0x13000005 gives 3.
	 */
	public static byte flagsOf(int id) {
		byte level;
		if ((level = (byte) (id >> 24 & 0xF)) < 0) {
			return 0;
		}
		return level;
	}

	/**
	 * Returns the low 24 bits for type-1 ids and -1 otherwise. Example: tagFirst(5, x) is
	 * 0x10000005, which gives 5, while tagSecond(5) gives -1.
	 */
	public static int payloadOf(int id) {
		if (typeOf(id) != 1) {
			return -1;
		}
		return id & 0xFFFFFF;
	}

	/**
	 * Returns bits 28 to 30 of id. Values 3 to 7 map to 0, so the result is 0, 1 or 2. Example:
	 * 0x20000007 gives 2.
	 */
	public static byte typeOf(int id) {
		byte selector;
		if ((selector = (byte) (id >> 28 & 7)) < 0 || selector > 2) {
			return 0;
		}
		return selector;
	}

	/**
	 * ORs bit 28 into level, so typeOf gives 1 as long as level uses no bits from 28 up.
	 */
	public static int tagFirst(int level, byte extra) {
		return 0x10000000 | level;
	}

	/**
	 * ORs bit 29 into level, so typeOf gives 2 and payloadOf gives -1.
	 */
	public static int tagSecond(int level) {
		return 0x20000000 | level;
	}

	/**
	 * Works only on a triple from buildIdList: level n sets bit n%12 of arr[1 + n/12], and levels
	 * from 24 up are ignored. Example: level 13 sets bit 1 of arr[2]. Level 0 sets bit 0 of
	 * arr[1], the image flag.
	 */
	private static void setBit(short[] arr, byte level) {
		if (arr == null) {
			return;
		}
		if (arr.length != 3) {
			return;
		}
		int i = level / 12;
		int j = level % 12;
		if ((i = i + 1) < 0 || i >= arr.length) {
			return;
		}
		arr[i] |= 1 << j;
	}

	/**
	 * Lists the ids whose image or mask is not cached yet, as [id, bits, bits]
	 * short triples: bit n of the second and third shorts (12 per short)
	 * marks a missing mask for level n, bit 0 a missing image. When the image
	 * cache holds more than IMAGE_CACHE_BUDGET bytes, only the given ids are
	 * kept in it and the mask cache is cleared. Null ids clear the image cache
	 * and list nothing.
	 *
	 * @param ids ids to check
	 * @param levels level to check per id
	 * @return the triples, three shorts per id needing data
	 */
	public static short[] buildIdList(short[] ids, byte[] levels) {
		short[] list = null;
		if (ids != null) {
			// Adds up the cached image sizes and stops as soon as the budget is passed, since only
			// that matters.
			int total = 0;
			Enumeration dataSet = imageCache.elements();
			while (dataSet.hasMoreElements()) {
				byte[] current = null;
				if ((current = (byte[]) dataSet.nextElement()) != null) {
					total += current.length;
				}
				if (total > IMAGE_CACHE_BUDGET) {
					break;
				}
			}
			// Keeps only the requested ids' images and drops every mask, so those masks are listed
			// as missing again below.
			if (total > IMAGE_CACHE_BUDGET) {
				Hashtable freshCache = new Hashtable();
				int count = ids.length;
				for (int j = 0; j < count; j++) {
					Integer key = new Integer(ids[j]);
					Object data = null;
					if ((data = imageCache.get(key)) != null) {
						freshCache.put(key, data);
					}
				}
				imageCache = freshCache;
				maskCache.clear();
			}
		} else {
			imageCache.clear();
		}
		// Null ids give an empty list.
		int count = ids == null ? 0 : ids.length;
		Hashtable packed = new Hashtable();
		for (int i = 0; i < count; i++) {
			short id = ids[i];
			byte level = levels[i];
			// The same key that loadImage uses for the mask lookup.
			int combined = packKey(id, level);

			Object imageData = null;

			// An id missing from imageCache still counts as having an image when sortedIds holds
			// it, because loadImage can then take its bytes from cacheData.
			if ((imageData = imageCache.get(new Integer(id))) == null) {
				imageData = Strings.indexOf(sortedIds, id) >= 0
					? new Integer(id)
					: null;
			}

			Object mask = null;
			// Level 0 needs no mask, in line with loadImage, which looks a mask up only for a
			// nonzero frame.
			if (level > 0) {
				mask = maskCache.get(new Integer(combined));
			}

			// Nothing is missing when the image is present and either no mask is needed or the
			// mask is cached.
			if ((imageData != null && mask != null)
				|| (imageData != null && (level == 0 || mask != null))) {
				continue;
			}
			
			// Repeated ids merge into one triple. Example: ids {7, 7} with levels {0, 3} and no
			// image cached give [7, 9, 0], bit 0 for the image and bit 3 for the mask.
			short[] packedRow = null;
			if ((packedRow = (short[]) packed.get(new Short(id))) != null) {
				if (mask == null && level > 0) {
					setBit(packedRow, level);
				}

			} else {
				packedRow = new short[3];
				packedRow[0] = id;
				if (imageData == null) {
					setBit(packedRow, (byte)0); // using bit 0 to denote the id needs image
				}

				if (mask == null && level > 0) {
					setBit(packedRow, level);
				}
			}
			packed.put(new Short(id), packedRow);
		}
		// Hashtable order is unspecified, so the triples need not follow the input order.
		list = new short[packed.size() * 3];
		int index = 0;
		Enumeration dataSet = packed.elements();
		while (dataSet.hasMoreElements()) {
			short[] row = null;
			if ((row = (short[]) dataSet.nextElement()) != null) {
				list[index++] = row[0];
				list[index++] = row[1];
				list[index++] = row[2];
			}
		}
		return list;
	}

	/**
	 * Lists the object sprite ids (less SPRITE_ID_BASE) with the level bits
	 * whose frames are not cached yet, as [id, levelBits] pairs. When any are
	 * missing, the tile key list is put in front of them.
	 */
	public final short[] collectIds() {
		short[] missing = null;
		// After clearing, every object frame counts as missing again.
		if (cacheCount >= CLEAR_CACHE_AT) {
			clearCaches();
		}
		Hashtable wanted = new Hashtable();
		if (cellGrid != null) {
			int rowCount = cellGrid.length;
			for (int r = 0; r < rowCount; r++) {
				int colCount = cellGrid[r].length;
				for (int c = 0; c < colCount; c++) {
					Cell cell = cellGrid[r][c];
					AnimHolder tile = null;
					if (cell == null || (tile = cell.tile) == null) {
						continue;
					}
					byte level = tile.level;
					// Levels are capped at 10, as in lookupCache, so the level bit fits in a
					// short.
					if (level > 10) {
						level = 10;
					}
					byte[] pixels = null;
					Hashtable levels = null;
					if ((levels = (Hashtable) frameCache
							.get(new Short(tile.typeId))) != null
							&& (pixels = (byte[]) levels
									.get(new Byte(level))) != null) {
						continue;
					}
					// Example: typeId 9005 at level 3 gives slot 5 with bit 8.
					short bit = (short) (1 << level);
					short slot = (short) (tile.typeId - SPRITE_ID_BASE);
					short[] row = null;
					// Several levels of the same slot OR their bits into one pair.
					if ((row = (short[]) wanted.get(new Short(slot))) != null) {
						row[1] |= bit;
					} else {
						row = new short[] { slot, bit };
					}
					wanted.put(new Short(slot), row);
				}
			}
		}
		missing = new short[wanted.size() << 1];
		int j = 0;
		Enumeration elements = wanted.elements();
		while (elements.hasMoreElements()) {
			short[] entry = null;
			if ((entry = (short[]) elements.nextElement()) != null) {
				missing[j++] = entry[0];
				missing[j++] = entry[1];
			}
		}
		// When nothing is missing, the empty array comes back without the key list.
		if (missing.length <= 0) {
			return missing;
		}
		// Layout: [keyCount, keys..., slot, bits, slot, bits...]. Example: two tile keys and one
		// missing slot give five shorts.
		short[] animIds = keyList();
		short[] combined = new short[missing.length + animIds.length];
		System.arraycopy(animIds, 0, combined, 0, animIds.length);
		System.arraycopy(missing, 0, combined, animIds.length, missing.length);
		return combined;
	}

	/**
	 * Returns the key count followed by every tileKeys key. Each key must be a Short.
	 */
	private static short[] keyList() {
		int i = 0;
		Enumeration elements;
		short[] animIds = new short[(tileKeys.size() + 1)];
		animIds[i++] = (short) tileKeys.size();
		for (elements = tileKeys.keys(); elements.hasMoreElements();) {
			Short nextElement = (Short) elements.nextElement();
			animIds[i++] = nextElement.shortValue();
		}
		return animIds;
	}

	/**
	 * Returns the first object on the row whose tile column equals col. Returns null for a row
	 * outside the grid or when nothing matches. The column itself is not range-checked.
	 */
	public final Cell cellAt(int col, int row) {
		if (cellGrid == null) {
			return null;
		}
		if (row < 0 || row >= cellGrid.length) {
			return null;
		}
		for (int i = 0; i < cellGrid[row].length; i++) {
			Cell item = null;
			if ((item = cellGrid[row][i]) != null && item.tile != null
					&& item.tile.col == col) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Matches on item.index + 1, so the index is one-based: index 1 finds the object whose index
	 * is 0. Objects with a negative index are skipped, and rows are scanned top to bottom.
	 */
	public final AnimHolder findTileByIndex(int index) {
		if (cellGrid == null) {
			return null;
		}
		int rowCount = cellGrid.length;
		for (int row = 0; row < rowCount; row++) {
			int entryCount = cellGrid[row].length;
			for (int entry = 0; entry < entryCount; entry++) {
				Cell cell = null;
				AnimHolder item = null;
				if ((cell = cellGrid[row][entry]) != null
						&& (item = cell.tile) != null && item.index >= 0
						&& item.index + 1 == index) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Finds an object of kind 51..100 on the given row, at most two columns
	 * away from the given column.
	 * 
	 * @param col map column
	 * @param row map row
	 */
	public final AnimHolder findTileNear(int col, int row) {
		if (typeOf(kind) != 1) {
			return null;
		}
		if (cellGrid == null) {
			return null;
		}
		int lastCol = col + 5;
		int lastRow = row + 1;
		// The scan covers 11 columns and 3 rows, but a tile matches only on the same row within
		// two columns. Columns run left to right, so the leftmost match wins.
		for (int c = col - 5; c <= lastCol; c++) {
			for (int r = row - 1; r <= lastRow; r++) {
				Cell cell;
				AnimHolder tile;
				byte tileKind;
				if (c >= 0 && c < cols && r >= 0 && r < rows
						&& (cell = cellAt(c, r)) != null
						&& (tile = cell.tile) != null
						&& (tileKind = tile.kind) >= 51 && tileKind <= 100) {
					// Example: at col 10, a tile at col 12 is near (difference 2) and one at col 7
					// is not (difference 3).
					boolean near;
					if (row != tile.row) {
						near = false;
					} else if (col > tile.col) {
						near = col - tile.col <= 2;
					} else if (col < tile.col && tile.col - col > 2) {
						near = false;
					} else {
						near = true;
					}
					if (near) {
						return tile;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first unit whose key equals monsterId, or null when there is none or units is
	 * unset.
	 */
	public final Monster unitById(int monsterId, boolean force) {
		if (units == null) {
			return null;
		}
		int length = units.length;
		for (int loop = 0; loop < length; loop++) {
			Monster item = null;
			if ((item = units[loop]) != null && item.key == monsterId) {
				return item;
			}
		}
		return null;
	}

	public final Monster findUnit(int monsterId) {
		return unitById(monsterId, false);
	}

	/**
	 * Only living units on the exact cell match. A matched unit with a nonzero stateCode yields
	 * Monster.EMPTY instead of the unit itself.
	 */
	public final Monster unitAt(int col, int row) {
		if (units == null) {
			return null;
		}
		int length = units.length;
		for (int loop = 0; loop < length; loop++) {
			Monster item = null;
			if ((item = units[loop]) != null && item.isAlive() && col == item.column
					&& row == item.row) {
				if (item.stateCode() != 0) {
					return Monster.EMPTY;
				}
				return item;
			}
		}
		return null;
	}

	/**
	 * Null is stored as an empty array.
	 */
	public final void setUnits(Monster[] units) {
		if (units == null) {
			this.units = new Monster[0];
		} else {
			this.units = units;
		}
	}

	/**
	 * Tests a 36 by 40 screen box against the screen. The box starts 6 px left of the unit and
	 * ends at the bottom of its cell. Example: pixelX 100 with scrollX -50 gives a left edge of
	 * 44.
	 */
	public static boolean isUnitVisible(Monster monster) {
		if (monster == null) {
			return false;
		}
		return Strings.intersects(monster.pixelX + scrollX - 6,
				monster.pixelY + scrollY + 24 - 40, 36, 40, 0, 0,
				(HudRenderer.screenWidth), (HudRenderer.screenHeight));
	}

	/**
	 * Builds the grid lazily with empty rows. Objects outside the map are dropped, and each add
	 * copies the row's array one entry longer. The cell keeps the holder's pixel position from the
	 * time of the add.
	 */
	public final void addTile(AnimHolder animHolder) {
		if (cellGrid == null) {
			cellGrid = new Cell[rows][];
			for (int loop = 0; loop < rows; loop++) {
				cellGrid[loop] = new Cell[0];
			}
		}
		if (animHolder.row < 0 || animHolder.row >= rows) {
			return;
		}
		if (animHolder.col < 0 || animHolder.col >= cols) {
			return;
		}
		Cell[] cellList = cellGrid[animHolder.row];
		int count = cellList.length;
		Cell[] newList = new Cell[count + 1];
		for (int loop = 0; loop < count; loop++) {
			newList[loop] = cellList[loop];
		}
		Cell cell;
		if (animHolder == null) {
			cell = null;
		} else {
			cell = new Cell();
			cell.kind = 1;
			cell.tile = animHolder;
			cell.x = animHolder.pixelX;
			cell.y = animHolder.pixelY;
			cell.setup();
		}
		newList[count] = cell;
		cellGrid[animHolder.row] = newList;
	}

	/**
	 * Blink advancing and unit releaseLinks run on every call. Animation frames step at most once
	 * per ANIM_STEP_MS.
	 */
	public final void updateAnimations() {
		HudRenderer.advanceBlink();
		long now;
		if (animations != null && animSources != null
				&& (now = System.currentTimeMillis()) - lastAnimTime >= ANIM_STEP_MS) {
			int count = animations.length;
			for (int loop = 0; loop < count; loop++) {
				int source;
				// Source numbers are stored as signed bytes, and adding 256 recovers values from
				// 128 to 255.
				if ((source = animations[loop][1]) < 0) {
					source += 256;
				}
				if (source >= tileSources.length) {
					continue;
				}
				byte frame;
				// Frame 0 restores the first source's own coordinates, and frame k copies those of
				// source first+k. Example: first source 10 with 3 frames shows 10, then 11, then
				// 12, then 10 again.
				if ((frame = animations[loop][0]) == 0) {
					tileSources[source][1] = animSources[loop][0];
					tileSources[source][2] = animSources[loop][1];
				} else if (frame > 0 && source + frame < tileSources.length) {
					tileSources[source][1] = tileSources[source + frame][1];
					tileSources[source][2] = tileSources[source + frame][2];
				}
				byte next;
				if ((next = (byte) (frame + 1)) >= animations[loop][2]) {
					next = 0;
				}
				animations[loop][0] = next;
			}
			lastAnimTime = now;
			// Marks every buffer column dirty, so the next paint redraws all tiles with the new
			// frames.
			if (colDirty != null) for (int i = 0; i < colDirty.length; i++) colDirty[i] = true;
		}
		if (units == null) {
			return;
		}
		int length = units.length;
		for (int loop = 0; loop < length; loop++) {
			Monster unit = null;
			if ((unit = units[loop]) != null) {
				unit.releaseLinks();
			}
		}
	}

	/**
	 * Cells outside the map, and maps without blocking data, count as clear. Example: with 30
	 * columns, col 5 on row 2 is cell 65, which is word 1, bit 1.
	 */
	public final boolean isClear(int col, int row) {
		if (blockBits == null) {
			return true;
		}
		if (col < 0 || row < 0 || col >= cols || row >= rows) {
			return true;
		}
		int cell;
		int word;
		if ((word = (cell = cols * row + col) >> 6) < blockBits.length
				&& word >= 0) {
			if ((blockBits[word] & 1L << (cell & 0x3f)) != 0L) {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Uses the screen size at construction time for the view and its half-size.
	 */
	public TileMap(int kind) {
		this.kind = kind;
		viewWidth = HudRenderer.screenWidth;
		viewHeight = HudRenderer.screenHeight;
		viewHalfWidth = viewWidth >> 1;
		viewHalfHeight = viewHeight >> 1;
	}

	/**
	 * Stream layout: label, one skipped string, layer count, cols, rows, blocking longs, layer
	 * bytes, slot and source counts, five bytes per slot, two bytes per animation, then five bytes
	 * per object. Any exception stops reading silently and keeps what was read so far.
	 */
	public final void load(DataInputStream in) {
		try {
			label = in.readUTF();
			in.readUTF();
			layerCount = in.readByte();
			cols = Strings.toUnsigned(in.readByte());
			rows = Strings.toUnsigned(in.readByte());
			pixelWidth = cols * TILE_SIZE;
			pixelHeight = rows * TILE_SIZE;
			blockBits = new long[in.readByte()];
			for (int i = 0; i < blockBits.length; i++) {
				blockBits[i] = in.readLong();
			}
			// An empty cell is stored as 255 and read back as -1.
			layers = new byte[layerCount][rows][cols];
			for (int layer = 0; layer < layerCount; layer++) {
				for (int row = 0; row < rows; row++) {
					for (int col = 0; col < cols; col++) {
						layers[layer][row][col] = in.readByte();
					}
				}
			}
			short slotCount = Strings.toUnsigned(in.readByte());
			tileCount = Strings.toUnsigned(in.readByte());
			tileIds = new short[slotCount];
			tileInfo = new byte[slotCount];
			tileHeights = new short[slotCount];
			tileFlips = new byte[slotCount];
			tileFrames = new byte[slotCount];
			for (int slot = 0; slot < slotCount; slot++) {
				tileInfo[slot] = in.readByte();
				tileHeights[slot] = Strings.toUnsigned(in.readByte());
				// The low six bits hold the frame or level, and the top two bits the flip.
				byte flags = in.readByte();
				tileFrames[slot] = (byte) (flags & 0x3f);
				tileFlips[slot] = (byte) ((flags & 0xff) >> 6 & 0x3);
				tileIds[slot] = in.readShort();
			}
			byte animCount;
			// With no animations the array stays null, so updateAnimations never steps any.
			if ((animCount = in.readByte()) > 0) {
				animations = new byte[animCount][3];
				for (int anim = 0; anim < animCount; anim++) {
					byte firstSource = in.readByte();
					byte frameCount = in.readByte();
					animations[anim][1] = firstSource;
					animations[anim][2] = frameCount;
				}
			}
			// Replaces any objects added earlier.
			cellGrid = new Cell[rows][];
			for (int row = 0; row < rows; row++) {
				cellGrid[row] = new Cell[0];
			}
			byte objectCount = in.readByte();
			for (int loop = 0; loop < objectCount; loop++) {
				AnimHolder animHolder = new AnimHolder();
				// A failed read still passes the holder to addTile, which drops it when its
				// position is outside the map.
				try {
					animHolder.typeId = in.readShort();
					byte flags = in.readByte();
					animHolder.level = (byte) (flags & 0x3f);
					animHolder.flipped = ((flags & 0xff) >> 6 & 3) == 1;
					animHolder.col = Strings.toUnsigned(in.readByte());
					animHolder.row = Strings.toUnsigned(in.readByte());
					animHolder.pixelX = (short) (TILE_SIZE * animHolder.col);
					animHolder.pixelY = (short) (TILE_SIZE * animHolder.row);
					// The level is stored one higher than in the stream. Example: flags 0x42 give
					// level 3 and flipped true.
					animHolder.level++;
					animHolder.setup();
				} catch (Exception e) {
				}
				addTile(animHolder);
			}
		} catch (Exception e) {
		}
		// Runs even after a read error, using whatever slots were read.
		if (tileIds != null) {
			tileImages = new Image[tileIds.length];
			tileSources = new short[tileCount][3];
			int source = 0;
			for (int slot = 0; slot < tileIds.length; slot++) {
				// Example: info 0x32 gives 3 frames across and 2 down, so 6 sources.
				int across = ((tileInfo[slot] & 0xff) >> 4) & 0xf;
				int down = (tileInfo[slot]) & 0xf;
				int frames = down * across;
				// Each slot contributes across × down sources in row-major order, stopping at
				// tileCount. Example: across 3 and tile height 24, frame 3 gives x 0, y 24. Flips
				// are applied when the tile is drawn.
				for (int frame = 0; frame < frames && source < tileCount; frame++) {
					tileSources[source][0] = (short) slot;
					tileSources[source][1] = (short) (TILE_SIZE * (frame % across));
					tileSources[source][2] = (short) (tileHeights[slot] * (frame / across));
					source++;
				}
			}
			// Snapshots the first sources' coordinates before any animation step rewrites them.
			if (animations != null && animations.length > 0) {
				int count = animations.length;
				animSources = new short[count][2];
				for (int anim = 0; anim < count; anim++) {
					int first = animations[anim][1] & 0xff;
					if (first >= tileCount) {
						continue;
					}
					animSources[anim][0] = tileSources[first][1];
					animSources[anim][1] = tileSources[first][2];
				}
			}
		}
	}

	/**
	 * Loads the image of one tile slot if it isn't loaded yet. A slot with the
	 * same id and frame as an already loaded one shares its image.
	 */
	 public final void loadImage(int index) {
		short id;
		byte frame;
		if (index < 0 || index >= tileIds.length) {
			return;
		}
		if (tileImages[index] != null) {
			return;
		}
		id = tileIds[index];
		frame = tileFrames[index];
		int shared = -1;
		// A slot with the same id and frame that already has an image provides the Image object,
		// so nothing is decoded again.
		for (int other = 0; other < tileIds.length; other++) {
			if (tileImages[other] != null && tileIds[other] == id
					&& tileFrames[other] == frame) {
				shared = other;
				break;
			}
		}
		byte[] bytes = null;
		if (shared >= 0) {
			tileImages[index] = tileImages[shared];
			return;
		}
		// Bytes come from imageCache first, then from cacheData at the id's position in sortedIds.
		// They may stay null and are passed to decodeImage as they are.
		if ((bytes = (byte[]) imageCache.get(new Integer(tileIds[index]))) == null) {
			if (cacheData != null) {
				int pos;
				if ((pos = Strings.indexOf(sortedIds, tileIds[index])) >= 0
						&& pos < cacheData.length) {
					bytes = cacheData[pos];
				} else {
					bytes = null;
				}
			}
		}
		byte[] alpha = null;
		// A nonzero frame looks up its mask under packKey(id, frame), the same key that
		// buildIdList checks.
		if (tileFrames[index] != 0) {
			int key = packKey(tileIds[index], tileFrames[index]);
			alpha = (byte[]) maskCache.get(new Integer(key));
		}
		// Runs a collection before the decode allocates a new image.
		System.gc();
		tileImages[index] = HudRenderer.decodeImage(bytes, alpha,
				tileFrames[index]);
		return;
	}

	/**
	 * With an actor, the scroll is recomputed through Strings.scrollFor. With null, the current
	 * scroll is kept and only the visible range is refreshed.
	 */
	public final void updateViewport(Node actor) {
		if (actor != null) {
			int viewX = Strings.scrollFor(actor.pixelX, pixelWidth,
					viewWidth, viewHalfWidth);

			int viewY = Strings.scrollFor(actor.pixelY, pixelHeight,
					viewHeight, viewHalfHeight);

			scrollX = viewX;
			scrollY = viewY;
		}

		int originX = scrollX;
		int originY = scrollY;

		minCol = -originX / TILE_SIZE;
		if (minCol < 0) {
			minCol = 0;
		}

		// Example: scrollX -100 on a 240 px view gives minCol 4 and maxCol 339/24, which is 14.
		maxCol = (viewWidth - originX - 1) / TILE_SIZE;
		if (maxCol >= cols) {
			maxCol = (cols - 1);
		}

		minRow = -originY / TILE_SIZE;
		if (minRow < 0) {
			minRow = 0;
		}

		maxRow = ((viewHeight - originY - 1) / TILE_SIZE);
		if (maxRow >= rows) {
			maxRow = (rows - 1);
		}
	}

	/**
	 * Draws the minimap at 2 px per cell. A map wider or taller than 21 cells shows a 22-cell
	 * window around the player. Example: cols 40 with the player at col 35 give columns 18 to 39.
	 */
	public final void drawMinimap(Graphics graphics, boolean preload) {
		if (layers == null) {
			return;
		}
		// GameState.player must be non-null, since its position is read without a check.
		Node actor = GameState.player;
		boolean blink = false;
		if (preload) {
			blink = GameState.isHighlighted();
		}
		int firstCol = 0;
		int firstRow = 0;
		int lastCol = cols - 1;
		int lastRow = rows - 1;
		if (cols > 21) {
			if ((firstCol = actor.column - 10) < 0) {
				firstCol = 0;
			}
			if ((lastCol = firstCol + 21) >= cols) {
				lastCol = cols - 1;
				firstCol = lastCol - 21;
			}
		}
		if (rows > 21) {
			if ((firstRow = actor.row - 10) < 0) {
				firstRow = 0;
			}
			if ((lastRow = firstRow + 21) >= rows) {
				lastRow = rows - 1;
				firstRow = lastRow - 21;
			}
		}
		// Map size in pixels, 2 px per cell.
		int width = 2 * (lastCol - firstCol + 1);
		int height = 2 * (lastRow - firstRow + 1);
		int left = (HudRenderer.screenWidth) - 2 - 2 - width;
		int top = 2;
		// Coordinates are drawn just below the map, right-aligned to its right edge.
		int coordY = height + 2 + Strings.lineHeight;
		int coordX = left + width;
		boolean labelBelow = true;
		// the map moves to the bottom when the hero stands under it
		if (actor.pixelX + scrollX >= left
				&& actor.pixelY + scrollY - 24 <= height + 2 + 2) {
			labelBelow = false;
			top = (HudRenderer.screenHeight) - 2 - 2 - height;
			coordY = top - HudRenderer.glyphHeight(0);
		}
		// With preload on and no highlight, the border blinks and the label stays off the bottom
		// position.
		if (preload && !blink) {
			labelBelow = false;
			graphics.setClip(left - 1, top - 1, width + 4, height + 4);
			graphics.setColor(16711680);
			if (HudRenderer.blinkPhase == 0) {
				graphics.fillRect(left, top, width + 2, height + 2);
			} else {
				graphics.fillRect(left - 1, top - 1, width + 4, height + 4);
			}
		} else {
			graphics.setClip(left, top, width + 2, height + 2);
			graphics.setColor(6376279);
			graphics.fillRect(left, top, width + 2, height + 2);
		}
		// The inner area sits one pixel inside the border.
		left++;
		top++;
		graphics.setColor(12171882);
		graphics.fillRect(left, top, width, height);
		// Blocked cells are drawn only when GameState flag 4 is set.
		if (GameState.hasFlag(4)) {
			int y = top;
			for (int row = firstRow; row <= lastRow; row++) {
				int x = left;
				for (int col = firstCol; col <= lastCol; col++) {
					if (!isClear(col, row)) {
						graphics.setColor(3118699);
						graphics.fillRect(x, y, 2, 2);
					}
					x += 2;
				}
				y += 2;
			}
		}
		// Plots every other actor inside the window. Hidden monsters blink, other monsters appear
		// only when alive, with a handle and a typeCode that passes the filter, and non-monster
		// nodes get one dot.
		Enumeration elements = GameState.actors.elements();
		while (elements.hasMoreElements()) {
			Node item = null;
			if ((item = (Node) elements.nextElement()) != null && item != actor
					&& item.column >= firstCol && item.column <= lastCol
					&& item.row >= firstRow && item.row <= lastRow) {
				int x = left + ((item.column - firstCol) << 1);
				int y = top + ((item.row - firstRow) << 1);
				if (item instanceof Monster) {
					Monster monster = (Monster) item;
					int icon = monster.spriteType();
					if (GameState.detailMode
							&& monster.typeCode == SPRITE_ID_BASE + 10) {
						icon = 0;
					}
					if (monster.isHidden()) {
						if (HudRenderer.blinkPhase == 0) {
							graphics.setColor(2614271);
							graphics.fillRect(x, y, 2, 2);
						} else {
							graphics.setColor(8584191);
							graphics.drawRect(x - 1, y - 1, 2, 2);
						}
						Image image = null;
						if (icon != SPRITE_TYPE_STATIC
								&& (image = HudRenderer.stageIcons[icon]) != null) {
							graphics.drawImage(image, x + 2, y,
									Graphics.BOTTOM | Graphics.HCENTER);
						}
					} else if (monster.typeCode > 0
							&& (monster.typeCode < SPRITE_ID_BASE + 1 || monster.typeCode == SPRITE_ID_BASE + 10)
							&& (monster).isAlive()
							&& (monster).handle != null) {
						if (monster.typeCode < MONSTER_TEAM_BASE) {
							if (preload && blink) {
								graphics.setColor(59420);
							} else {
								graphics.setColor(16729383);
							}
						} else {
							graphics.setColor(59420);
							if (icon != SPRITE_TYPE_STATIC
									&& HudRenderer.blinkPhase == 0) {
								graphics.setColor(13366980);
							}
						}
						graphics.fillRect(x, y, 2, 2);
						Image image = null;
						if (icon != SPRITE_TYPE_STATIC
								&& (image = HudRenderer.stageIcons[icon]) != null) {
							graphics.drawImage(image, x + 2, y,
									Graphics.BOTTOM | Graphics.HCENTER);
						}
					}
				} else {
					// With preload on, nodes of a side other than the player's get a different
					// colour.
					if (preload && item.side != GameState.player.side) {
						graphics.setColor(16711680);
					} else {
						graphics.setColor(16777215);
					}
					graphics.fillRect(x, y, 2, 2);
				}
			}
		}
		// The player is drawn last so it stays on top. In the other blink phase its dot grows to 4
		// by 4.
		if (HudRenderer.blinkPhase == 0) {
			graphics.setColor(16763904);
			graphics.fillRect(left + ((actor.column - firstCol) << 1),
					top + ((actor.row - firstRow) << 1), 2, 2);
		} else {
			graphics.setColor(16776192);
			graphics.fillRect(left + ((actor.column - firstCol) << 1) - 1,
					top + ((actor.row - firstRow) << 1) - 1, 4, 4);
		}
		// Marquee: the label starts at the map's right edge and moves left 1 px per call. Example:
		// width 44 and a label 60 px wide hide the label after 104 calls, then it returns 5
		// seconds later.
		if (labelVisible) {
			int labelWidth = (Strings.font.stringWidth(label));
			int titleWidth = 0;
			if (title != null && !title.equals("")) {
				titleWidth = (Strings.font.stringWidth(title));
			}
			int textWidth = labelWidth;
			if (titleWidth > labelWidth) {
				textWidth = titleWidth;
			}
			// The text area is at least 44 px wide, widened to the left.
			if (width <= 44) {
				left -= 44 - width;
				width = 44;
			}
			if (labelBelow) {
				top += height;
				graphics.setClip(left, top - 2, width + 2,
						(Strings.lineHeight << 1) + 4);
			}
			HudRenderer.drawOutlinedText(graphics, 4987443, 16594483, label,
					left + width - labelOffset, top,
					Graphics.TOP | Graphics.LEFT);
			if (titleWidth > 0) {
				int offset = labelOffset;
				// A title that fits is drawn right-aligned and fixed, while a longer one scrolls
				// with the label.
				if (titleWidth <= width) {
					offset = titleWidth;
				}
				HudRenderer.drawOutlinedText(graphics, 5259648, 16768386,
						title, left + width - offset, top
								+ Strings.lineHeight,
						Graphics.TOP | Graphics.LEFT);
			}
			labelOffset++;
			if (labelOffset >= textWidth + width) {
				labelOffset = 0;
				labelVisible = false;
				labelTime = System.currentTimeMillis();
			}
		} else if (System.currentTimeMillis() - labelTime >= 5000L) {
			labelTime = System.currentTimeMillis();
			labelVisible = true;
		}
		// Row and column are drawn right to left: the row at coordX, then the column 5 px left of
		// it.
		graphics.setClip(0, 0, HudRenderer.screenWidth,
				HudRenderer.screenHeight);
		String text = new StringBuffer().append("").append(actor.row)
				.toString();
		HudRenderer.drawGlyphText(graphics, text, coordX, coordY, 0,
				Graphics.TOP | Graphics.RIGHT);
		int nextX = coordX - HudRenderer.measureText(0, text);
		HudRenderer.drawGlyphText(graphics,
				new StringBuffer().append("").append(actor.column).toString(),
				nextX - 5, coordY, 0, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Puts a in the high 16 bits and b in the low 16. Example: packKey(7, 3) is 0x00070003.
	 */
	public static int packKey(int a, int b) {
		return a << 16 & ~0xFFFF | b & 0xFFFF;
	}

	/**
	 * Returns a*5 + b truncated to a byte. Example: (3, 4) gives 19.
	 */
	public static byte hashCombine(byte a, byte b) {
		return (byte) (a * 5 + b);
	}

	/**
	 * Fills only empty slots, sharing the reference's Image for a matching id and frame. Both maps
	 * must be loaded, and a slot stays null when the reference has no image for it.
	 */
	public final void copyImagesFrom(TileMap reference) {
		if (reference == null) {
			return;
		}
		int count = tileIds.length;
		int referenceCount = reference.tileIds.length;
		for (int slot = 0; slot < count; slot++) {
			if (tileImages[slot] == null) {
				short id = tileIds[slot];
				byte level = tileFrames[slot];
				for (int other = 0; other < referenceCount; other++) {
					short otherId = reference.tileIds[other];
					byte otherLevel = reference.tileFrames[other];
					if (id == otherId && level == otherLevel) {
						tileImages[slot] = reference.tileImages[other];
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds per-row strips for layer-1 tiles whose sheet is taller than a cell and whose image is
	 * loaded; renderCell skips these tiles. Example: sources 20, 21 and 22 of one sheet at cols 4
	 * to 6 of row 3 give one cell with x 96, width 72 and y 96.
	 */
	public final Cell[][] buildOverlay() {
		Cell[][] cells = new Cell[rows][0];
		if (layerCount <= 1) {
			return cells;
		}
		for (int row = 0; row < rows; row++) {
			Vector vector = new Vector();
			for (int col = 0; col < cols; col++) {
				int source = layers[1][row][col];
				if (source < 0) {
					source += 256;
				}
				if (source >= 0 && source != 255 && source < tileCount) {
					short[] sheetSrc = tileSources[source];
					short id = sheetSrc[0];
					Image image = tileImages[id];
					if (image != null && tileHeights[id] > TILE_SIZE) {
						int last = source;
						int startCol = col;
						// join following sources of the same sheet into one strip
						for (; col + 1 < cols; col++) {
							int next;
							if ((next = layers[1][row][col + 1]) < 0) {
								next += 256;
							}
							if (next == 255 || next < 0 || next >= tileCount
									|| next != last + 1) {
								break;
							}
							last = next;
							if (tileSources[next][0] != id) {
								break;
							}
						}
						byte flip = (tileFlips[id]);
						int span = col - startCol + 1;
						Cell cell;
						if (image == null) {
							cell = null;
						} else {
							cell = new Cell();
							cell.kind = 0;
							cell.transform = HudRenderer.toTransform(flip);
							cell.image = image;
							cell.flip = flip;
							// The first source is kept, so drawVisible reads its current, possibly
							// animated, x offset.
							cell.tileIndex = (short) source;
							cell.width = (short) (span * TILE_SIZE);
							cell.x = (short) (startCol * TILE_SIZE);
							// y is the bottom of the row, and the bounds reach upward by the image
							// height.
							cell.y = (short) (row * TILE_SIZE + TILE_SIZE);
							cell.setBounds(cell.x, cell.y - image.getHeight(),
									cell.width, image.getHeight());
						}
						if (cell != null) {
							vector.addElement(cell);
						}
					}
				}
			}
			cells[row] = new Cell[vector.size()];
			for (int i = 0; i < vector.size(); i++) {
				cells[row][i] = (Cell) vector.elementAt(i);
			}
		}
		return cells;
	}

	/**
	 * Rebuilds the whole buffer, one tile larger than the screen each way. Example: a 240 by 320
	 * screen gives 11 by 15 tiles.
	 */
	public final void prepareBuffer() {
		ready = false;
		updateViewport(HudRenderer.centerActor);
		originCol = -scrollX / TILE_SIZE;
		originRow = -scrollY / TILE_SIZE;
		bufOriginCol = 0;
		bufOriginRow = 0;
		viewportW = HudRenderer.screenWidth;
		viewportH = HudRenderer.screenHeight;
		bufCols = ((HudRenderer.screenWidth) + TILE_SIZE - 1) / TILE_SIZE + 1;
		bufRows = ((HudRenderer.screenHeight) + TILE_SIZE - 1) / TILE_SIZE + 1;
		bufWidth = bufCols * TILE_SIZE;
		bufHeight = bufRows * TILE_SIZE;
		// A map no taller than the view is buffered whole in height, and paint then never scrolls
		// it vertically.
		if (pixelHeight <= viewHeight) {
			originRow = 0;
			bufRows = rows;
			bufHeight = pixelHeight;
			viewportH = pixelHeight;
		}
		// The image is recreated only when the size changes, and dirty flags are resized with it.
		if (buffer == null || bufWidth != buffer.getWidth()
				|| bufHeight != buffer.getHeight()) {
			colDirty = new boolean[bufCols];
			rowDirty = new boolean[bufRows];

			if (buffer != null) {
				buffer = null;
				bufferGraphics = null;
				System.gc();
			}
			buffer = Image.createImage(bufWidth, bufHeight);
			bufferGraphics = buffer.getGraphics();
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect( 0, 0, bufWidth, bufHeight);
		}
		// Buffer column i holds map column originCol+i. renderColumn clears each column's dirty
		// flag.
		for (int i = (bufCols - 1); i >= 0; i--) {
			renderColumn(originCol + i, originRow, i, 0);
		}
		for (int i = (bufRows - 1); i >= 0; i--) {
			rowDirty[i] = false;
		}
		ready = true;
	}

	/**
	 * Clips to one buffer column and draws every layer over it, bottom layer first. The buffer row
	 * index wraps to 0 at bufRows.
	 */
	private final void renderColumn(int col, int firstRow, int bufCol, int firstBufRow) {
		bufferGraphics.setClip(bufCol * TILE_SIZE, 0, TILE_SIZE, bufHeight);
		colDirty[bufCol] = false;
		for (int layer = 0; layer < layerCount; layer++) {
			int row = firstRow;
			int bufRow = firstBufRow;
			for (int left = (bufRows - 1); left >= 0; left--) {
				if (bufRow >= bufRows) {
					bufRow = 0;
				}
				renderCell(layer, col, row, bufCol, bufRow);
				row++;
				bufRow++;
			}
		}
	}

	/**
	 * Returns true when a tile was drawn. Cells outside the map get nothing. Empty layer-0 cells
	 * are cleared to black, upper layers draw over them, and tall sheets and unloaded images are
	 * skipped.
	 */
	private final boolean renderCell(int layer, int col, int row,
			int bufCol, int bufRow) {
		if (col < 0 || col >= cols || row < 0 || row >= rows) {
			return false;
		}
		int source;
		if ((source = layers[layer][row][col]) < 0) {
			source += 256;
		}
		if (source < 0 || source == 255 || source >= tileCount) {
			if (layer == 0) {
				bufferGraphics.setColor(0);
				bufferGraphics.fillRect(bufCol * TILE_SIZE, bufRow * TILE_SIZE,
						TILE_SIZE, TILE_SIZE);
			}
			return false;
		}
		short[] sheetSrc = tileSources[source];
		short id = sheetSrc[0];
		if (tileHeights[id] > TILE_SIZE) {
			return false;
		}
		Image image;
		if ((image = tileImages[id]) == null) {
			return false;
		}
		int x = bufCol * TILE_SIZE;
		int y = bufRow * TILE_SIZE;
		if (layer == 0) {
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(x, y, TILE_SIZE, TILE_SIZE);
		}
		// The source position comes from tileSources, so the current animation frame is used.
		HudRenderer.drawImageRegion(bufferGraphics, image, sheetSrc[1],
				sheetSrc[2], TILE_SIZE, tileHeights[id],
				HudRenderer.toTransform((tileFlips[id])), x, y,
				Graphics.TOP | Graphics.LEFT);
		return true;
	}

	public final void paint(Graphics g, boolean steadyNamePlate) {
		// After invalidate, the whole buffer is rebuilt before drawing.
		if (needsRedraw) {
			prepareBuffer();
			drawVisible(g, true);
			needsRedraw = false;

		} else if (ready && layers != null) {
			// dx and dy are the pixels the view has moved past the buffer origin. Each full tile
			// shifts the ring by one. Example: originCol 5 (x 120) and scrollX -170 give dx 50, so
			// originCol becomes 7 with dx 2.
			int oldOriginX = originCol * TILE_SIZE;
			int oldOriginY = originRow * TILE_SIZE;
			int dx = -scrollX - oldOriginX;
			int dy = -scrollY - oldOriginY;
			if (pixelHeight <= viewHeight) {
				dy = 0;
			}
			scrollColDelta = 0;
			scrollRowDelta = 0;

			// Moving left, the new origin column is marked dirty to receive the newly exposed map
			// column.
			while (dx < 0) {
				originCol--;
				bufOriginCol--;
				scrollColDelta--;
				dx += TILE_SIZE;
				if (bufOriginCol < 0) {
					bufOriginCol = (bufCols - 1);
				}


				colDirty[bufOriginCol] = true;
			}
			// Moving right, the column that left the left edge is marked dirty, because it becomes
			// the new rightmost column.
			while (dx >= TILE_SIZE) {
				originCol++;
				bufOriginCol++;
				scrollColDelta++;
				dx -= TILE_SIZE;
				if (bufOriginCol >= bufCols) {
					bufOriginCol = 0;
					colDirty[(bufCols - 1)] = true;
				} else {
					colDirty[bufOriginCol - 1] = true;
				}
			}
			// Walks the ring from bufOriginCol, pairing it with map columns from originCol. This
			// also redraws columns dirtied by updateAnimations.
			int drawnCols = 0;
			int bufCol = bufOriginCol;
			while (drawnCols < bufCols) {
				if (bufCol >= bufCols) {
					bufCol -= bufCols;
				}

				if (colDirty[bufCol]) {
					renderColumn(originCol + drawnCols, originRow,
							bufCol, bufOriginRow);
				}
				bufCol++;
				drawnCols++;
			}
			for (; dy < 0; dy += TILE_SIZE) {
				originRow--;
				bufOriginRow--;
				scrollRowDelta--;
				if (bufOriginRow < 0) {
					bufOriginRow = bufRows - 1;
				}

				rowDirty[bufOriginRow] = true;
			}
			for (; dy >= TILE_SIZE; dy -= TILE_SIZE) {
				originRow++;
				bufOriginRow++;
				scrollRowDelta++;
				if (bufOriginRow >= bufRows) {
					bufOriginRow = 0;
					rowDirty[bufRows - 1] = true;
				} else {
					rowDirty[bufOriginRow - 1] = true;
				}
			}
			// A dirty row is redrawn clipped to one buffer row across all columns.
			int drawnRows = 0;
			int bufRow = bufOriginRow;
			while (drawnRows < bufRows) {
				if (bufRow >= bufRows) {
					bufRow -= bufRows;
				}
				if (rowDirty[bufRow]) {
					int firstCol = originCol;
					int row = originRow + drawnRows;
					int firstBufCol = bufOriginCol;
					bufferGraphics.setClip(0, bufRow * TILE_SIZE,
							bufWidth, TILE_SIZE);
					rowDirty[bufRow] = false;
					for (int layer = 0; layer < layerCount; layer++) {
						int col = firstCol;
						int targetCol = firstBufCol;
						for (int left = (bufCols - 1); left >= 0; left--) {
							if (targetCol >= bufCols) {
								targetCol = 0;
							}

							renderCell(layer, col, row,
									targetCol, bufRow);
							col++;
							targetCol++;
						}
					}
				}
				bufRow++;
				drawnRows++;
			}
			drawVisible(g, true);
		} else {
			// Before prepareBuffer completes, a plain screen with a text is shown.
			g.setColor(6310728);
			g.fillRect( 0, 0, (HudRenderer.screenWidth),
					(HudRenderer.screenHeight));
			HudRenderer.drawOutlinedText(g, 4522808, 16776437,
					Strings.text(530), (HudRenderer.centerX),
					(HudRenderer.centerY) - 10,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * imageCache and maskCache are kept.
	 */
	public static void clearCaches() {
		frameCache.clear();
		animCache.clear();
		tileKeys.clear();
		cacheCount = 0;
	}

	/**
	 * Caps the level at 10, as collectIds does. Returns null when the uid or the level is not
	 * cached.
	 */
	public static final byte[] lookupCache(short uid, byte level) {
		if (level > 10) {
			level = 10;
		}
		if (frameCache == null) {
			return null;
		}
		Hashtable hashtable;
		if ((hashtable = (Hashtable) frameCache.get(new Short(uid))) == null) {
			return null;
		}
		return (byte[]) hashtable.get(new Byte(level));
	}

	/**
	 * Paints the background over the buffer right away. prepareBuffer must already have created
	 * bufferGraphics.
	 */
	public final void invalidate() {
		HudRenderer.drawTiledArea(bufferGraphics, 0, 0, bufWidth,
				bufHeight, HudRenderer.backgroundImage);
		needsRedraw = true;
	}

	public final void drawVisible(Graphics g, boolean detailed) {
		if (buffer == null) {
			return;
		}
		// The pixel offset within a tile, plus the view origin's place in the wrapping buffer,
		// gives the source point. Example: bufOriginCol 3 with offsetX 2 gives srcX 74.
		int offsetX = -scrollX % TILE_SIZE;
		int offsetY = -scrollY % TILE_SIZE;
		int bufX = bufOriginCol * TILE_SIZE;
		int bufY = bufOriginRow * TILE_SIZE;
		int srcX = bufX + offsetX;
		int srcY = bufY + offsetY;
		// A map shorter than the view is placed at scrollY and clipped to its height.
		if (pixelHeight <= viewHeight) {
			srcY = -scrollY;
			g.setClip(0, -srcY, viewportW, viewportH);
		} else {
			g.setClip(0, 0, viewportW, viewportH);
		}
		// the buffer wraps around, so it is drawn in four pieces
		g.drawImage(buffer, -srcX, -srcY, 0);
		// The four offsets cover the parts of the view taken from the buffer's wrapped-around rows
		// and columns.
		g.drawImage(buffer, -srcX, bufHeight - srcY, 0);
		g.drawImage(buffer, bufWidth - srcX, -srcY, 0);
		g.drawImage(buffer, bufWidth - srcX, bufHeight - srcY, 0);
		g.setClip(0, 0, (HudRenderer.screenWidth),
				(HudRenderer.screenHeight));
		if (detailed) {
			int firstRow = minRow;
			int lastRow = maxRow;
			lastRow += PRELOAD_TILE_ROWS;
			if (lastRow >= rows) {
				lastRow = (rows - 1);
			}
			int listIndex = 0;
			for (int row = firstRow; row <= lastRow; row++) {
				// Overlay strips are drawn before the row's actors, so actors appear over them.
				if (overlay != null) {
					Cell[] cells;
					if ((cells = overlay[row]) != null) {
						int count = cells.length;
						for (int i = 0; i < count; i++) {
							Cell cell = null;
							if ((cell = overlay[row][i]) != null) {
								cell.draw(g,
										tileSources[cell.tileIndex][1],
										scrollX, scrollY);
							}
						}
					}
				}
				// Actor lists are indexed from minRow, and actors are drawn for rows up to
				// maxRow + 1, which drawWorld fills. Drawing row by row keeps lower rows over upper ones.
				if (detailed && row <= maxRow + 1) {
					int actorCount = HudRenderer.rowActors[listIndex]
							.size();
					for (int i = 0; i < actorCount; i++) {
						HudRenderer.drawActor(g,
								(Node) HudRenderer.rowActors[listIndex]
										.elementAt(i));
					}

					if (HudRenderer.centerActor != null
							&& HudRenderer.centerActor.row == row) {
						HudRenderer.drawActor(g, HudRenderer.centerActor);
					}
				}
				// Objects are drawn after the row's actors.
				if (cellGrid != null) {
					Cell[] cells;
					int count = (cells = cellGrid[row]).length;
					for (int i = 0; i < count; i++) {
						Cell cell = null;
						if ((cell = cells[i]) != null) {
							cell.draw(g, 0, scrollX, scrollY);
						}
					}
				}
				listIndex++;
			}
		}
	}
}
