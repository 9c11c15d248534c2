/*
 * Draws the world view, the heads-up display and a set of panel, bar and text widgets onto a MIDP
 * Graphics, using Nokia DirectGraphics for flipped and rotated sprites. loadImages unpacks one
 * block resource into the static image fields in a fixed order, and many drawing methods skip
 * their work while the image they need is still null. drawWorld is the per-frame entry point. It
 * clears the screen, sorts the visible actors into rowActors by map row and lets the tile map
 * paint, then layers effects, the minimap, the combat header, the player HUD and the status icons
 * on top. Shared counters advance as methods are called: blinkPhase through advanceBlink,
 * flashCounter through drawActor, shimmerOffset through drawLoadingBar and scrollTicker through
 * drawTextClipped, so the call rate sets each animation's speed.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so every caller shares one set of images, one screen size and one set of
 * animation counters.
 */
public final class HudRenderer {

	// --- sprite sheets -------------------------------------------------
	public static Image backgroundImage = null;
	/**
	 * Drawn as 16px tiles. drawDoubleRect uses index 0 for corners, 1 for horizontal edges and 2
	 * for vertical edges, and drawCornerFrame uses index 3.
	 */
	private static Image[] frameImages = null;
	private static Image horizontalArrowImage = null;
	public static Image verticalArrowImage = null;
	private static Image iconSheet = null;
	private static Image shadowImage = null;
	/**
	 * Icons drawn to the left of the three player bars in drawPlayerHud.
	 */
	public static Image[] barIcons;
	public static Image menuImage = null;
	public static Image titleImage = null;
	public static Image bannerImage = null;
	/**
	 * Section icons for drawThreeValueBar, which places them left to right in the order 1, 0, 2.
	 */
	public static Image[] valueIcons = null;
	/**
	 * Indexed by Monster.spriteType() in drawActor. loadImages fills only slots 0 and 1, and a
	 * null slot simply shows no icon.
	 */
	public static Image[] stageIcons = null;
	private static Image[] stageMarkImages = null;
	public static Image[] tabImages = null;
	private static Image portraitFrame = null;
	private static Image partnerFrame = null;
	/**
	 * drawActorIcon chooses among these by the node's iconStyle.
	 */
	private static Image[] actorMarkers = null;
	/**
	 * Drawn as a column down the right screen edge by drawStatusIndicators.
	 */
	private static Image[] statusIcons = null;
	public static Image[] charImages = null;

	// --- background & cursor -------------------------------------------
	public static Image selectorImage = null;
	/**
	 * Keeps 20 until loadImages replaces it with the loaded selector image's width.
	 */
	public static int selectorWidth = 20;
	public static Image[] toolbarIcons;
	public static Image handImage;
	public static Image focusImage;
	public static Image hintImage;
	public static Image lockImage;
	/**
	 * The node the viewport follows. drawWorld and drawActor measure tile distances from it, so it
	 * must be set before actors are drawn.
	 */
	public static Node centerActor = null;
	/**
	 * Allocated once by drawWorld and indexed by an actor's row minus the viewport's minRow. Every
	 * list is emptied at the start of each frame.
	 */
	public static Vector[] rowActors = null; // 每行覆盖的对象
	public static Image pointerSheet = null;
	/**
	 * startFlash sets it to 12 and drawActor steps it toward 0; 12 minus its value gives the
	 * current flash frame.
	 */
	private static int flashCounter = 0; // 闪烁计数

	// --- text glyphs ----------------------------------------------------
	public static Image glyphStrip = null;
	private static Image edgeImage = null;
	/**
	 * Set to the edge image's height when loadImages runs.
	 */
	public static int scrollbarHeight;
	/**
	 * loadImages overwrites this and glyphCellHeight with values taken from the loaded strip's
	 * size.
	 */
	public static int glyphStripWidth = 18;
	public static int glyphCellHeight = 8;
	/**
	 * The glyph strip holds this many equal cells stacked vertically; for example, a 56px-tall
	 * strip gives 8px cells.
	 */
	private static int glyphCellCount = 7;
	/**
	 * Gaps used by drawEdgeArrows: edgeMargin above the bottom edge and glyphRunWidth in from each
	 * side.
	 */
	private static byte edgeMargin = 2;
	private static byte glyphRunWidth = 8;
	public static byte padding = 5;
	private static Image[] fontImages = null;
	/**
	 * Fixed advance for each charset index 0 to 2, read by glyphSpan and drawGlyphRun.
	 */
	private static byte[] glyphWidths = { 5, 11, 11 }; // 字符宽度
	private static byte[] glyphHeights = { 7, 14, 14 }; // 字符高度
	/**
	 * One row per charset and one column per character from '*' to ':'. A value is the cell column
	 * in that charset's font image, and -1 sends the character to the system font instead.
	 */
	private static final byte[][] glyphMap = {
			// * + , - . / 0 1 2 3 4 5 6 7 8 9 :
			{ -1, 11, -1, 12, 13, 10, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, -1 },
			{ -1, -1, -1, -1, -1, -1, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, -1 },
			{ -1, -1, -1, -1, -1, -1, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, -1 } };
	// 每种字符集支持的字符不同
	private static byte shimmerOffset; // 载入动画偏移

	// --- loading animation ----------------------------------------------
	public static SpriteAnimation loadingAnimation = null;

	// --- misc ------------------------------------------------------------
	public static Image portraitImage = null;
	/**
	 * Defaults that hold until resizeScreen is called.
	 */
	public static short screenWidth = 240;
	public static short screenHeight = 320;
	private static short baseWidth = 240;
	private static short baseHeight = 320;
	/**
	 * Half the screen size, used as the centre for badges, the loading bar and the HUD.
	 */
	public static short centerX = (short) (screenWidth >> 1);
	public static short centerY = (short) (screenHeight >> 1);
	/**
	 * These match what resizeScreen derives for a 240x320 screen: 240/24+1 = 11 columns and
	 * 320/24+1 = 14 rows.
	 */
	private static byte columnCount = (byte) (baseWidth / 24 + 1);
	private static byte rowCount = (byte) (baseHeight / 24 + 1);

	/**
	 * Flips between 0 and 1 on every sixth advanceBlink call. Blinking items are drawn only while
	 * it is 0.
	 */
	public static int blinkPhase = 0;
	private static byte blinkCounter = 0;

	public static boolean isTouchMode = false;

	/**
	 * Shared by every scrolling line drawn through drawTextClipped, so two scrolling lines in one
	 * frame both advance it.
	 */
	public static int scrollTicker = 0;

	public static int scrollBarWidth = 6;
	public static int arrowGap = 1;
	public static int frameColor = 0x4E4360;
	public static int panelSpan = 0;

	// --------------------------------------------------------------------

	public static void drawPointer(Graphics g, int pointerIdx, int pointerOffset, int cx, int cy) {
		if (pointerSheet == null) {
			return;
		}
		// The pointer sheet is a row of 9x9 cells, two per pointer. For example, pointerIdx 1 with
		// offset 1 selects cell 3 at source x 27, drawn centred above (cx, cy).
		drawImageRegion(g, pointerSheet, ((pointerIdx << 1) + pointerOffset) * 9, 0, 9, 9, 0, cx, cy,
				Graphics.HCENTER | Graphics.BOTTOM);
	}
	/**
	 * Blocks are consumed strictly in order through index, so the resource must hold them in
	 * exactly this sequence; adding or removing a read shifts every later image. The reads below
	 * take 47 blocks in all. A missing resource returns early and leaves every field unchanged.
	 */
	public static void loadImages() {
		String path = "/common/p3";
		byte[][] sections;
		if ((sections = readBlockResource(path)) == null) {
			return;
		}
		int index = 0;
		glyphStrip = createImageFromBytes(sections[index++]);
		glyphStripWidth = glyphStrip.getWidth();
		// drawGlyphColumn reads this cell height; it is the strip height split into glyphCellCount
		// parts.
		glyphCellHeight = glyphStrip.getHeight() / glyphCellCount;

		edgeImage = createImageFromBytes(sections[index++]);
		scrollbarHeight = edgeImage.getHeight();

		// --- 从 /common/p3 按顺序加载组件图片 ---

		frameImages = new Image[4];
		for (int i = 0; i < 4; i++) {
			frameImages[i] = createImageFromBytes(sections[index++]);
		}
		horizontalArrowImage = createImageFromBytes(sections[index++]);
		verticalArrowImage = createImageFromBytes(sections[index++]);
		iconSheet = createImageFromBytes(sections[index++]);
		shadowImage = createImageFromBytes(sections[index++]);
		fontImages = new Image[3];
		for (int i = 0; i < fontImages.length; i++) {
			fontImages[i] = createImageFromBytes(sections[index++]);
		}
		barIcons = new Image[3];
		barIcons[0] = createImageFromBytes(sections[index++]);
		barIcons[1] = createImageFromBytes(sections[index++]);
		barIcons[2] = createImageFromBytes(sections[index++]);
		menuImage = createImageFromBytes(sections[index++]);
		titleImage = createImageFromBytes(sections[index++]);
		bannerImage = createImageFromBytes(sections[index++]);
		valueIcons = new Image[3];
		for (int i = 0; i < valueIcons.length; i++)
			valueIcons[i] = createImageFromBytes(sections[index++]);

		stageIcons = new Image[3];
		stageMarkImages = new Image[3];
		// Only slots 0 and 1 are filled, so slot 2 of both arrays stays null. The stage mark
		// images come from separate PNG files, so index advances once per pass.
		for (int i = 0; i < 2; i++) {
			stageIcons[i] = createImageFromBytes(sections[index++]);
			stageMarkImages[i] = loadImage("/common/n" + i + ".png");
		}

		tabImages = new Image[3];
		// Slot 2 of tabImages also stays null.
		for (int i = 0; i < 2; i++)
			tabImages[i] = createImageFromBytes(sections[index++]);

		actorMarkers = new Image[4];
		for (int i = 0; i < 4; i++)
			actorMarkers[i] = createImageFromBytes(sections[index++]);

		portraitFrame = createImageFromBytes(sections[index++]);

		selectorImage = createImageFromBytes(sections[index++]);
		// The null check keeps the default width of 20 when this block is empty.
		if (selectorImage != null)
			selectorWidth = selectorImage.getWidth();

		partnerFrame = createImageFromBytes(sections[index++]);

		toolbarIcons = new Image[6];
		// Slot 2 is skipped without consuming a block, so toolbarIcons[2] stays null and the
		// six-slot array takes five blocks.
		for (int i = 0; i < 6; i++) {
			if (i == 2) {
				continue;
			}
			toolbarIcons[i] = createImageFromBytes(sections[index++]);
		}

		lockImage = createImageFromBytes(sections[index++]);
		focusImage = createImageFromBytes(sections[index++]);
		hintImage = createImageFromBytes(sections[index++]);
		handImage = createImageFromBytes(sections[index++]);

		statusIcons = new Image[5];
		for (int i = 0; i < 5; i++) {
			statusIcons[i] = createImageFromBytes(sections[index++]);
		}
	}

	/**
	 * 读取块结构资源文件。格式：
	 * [1字节: 块数] [逐块: 2字节(big-endian, 有符号short)长度 + 内容]
	 * 长度 <= 0 的块返回 null。
	 */
	private static byte[][] readBlockResource(String path) {
		try {
			// "".getClass() is String.class, and a path starting with '/' resolves from the root
			// of the application's resources.
			InputStream is = "".getClass().getResourceAsStream(path);
			if (is == null) {
				return null;
			}
			DataInputStream dis = new DataInputStream(is);
			// The count is a signed byte, so at most 127 blocks. A negative count makes the array
			// allocation throw, and the catch turns that into null.
			byte blockCount = dis.readByte();
			byte[][] blocks = new byte[blockCount][];
			for (int i = 0; i < blockCount; i++) {
				// A short stream makes readShort or readFully throw EOFException, which is also
				// caught and gives null for the whole resource.
				short len = dis.readShort();
				if (len > 0) {
					blocks[i] = new byte[len];
					dis.readFully(blocks[i]);
				}
			}
			dis.close();
			return blocks;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Empties each row list but keeps the array and its Vectors for reuse on the next frame.
	 */
	public static void clearActorLists() {
		if (rowActors == null) {
			return;
		}
		int length = rowActors.length;
		for (int i = 0; i < length; i++) {
			rowActors[i].removeAllElements();
		}
	}

	public static void drawWorld(Graphics g) {
		int visibleCount;
		clearScreen(g);

		TileMap tileMap;
		if ((tileMap = GameState.currentMap) == null) {
			return;
		}

		// Runs first because the minCol to maxRow bounds read below are derived from it.
		tileMap.updateViewport(centerActor);

		int minCol = tileMap.minCol;
		int maxCol = tileMap.maxCol;
		int minRow = tileMap.minRow;
		int maxRow = tileMap.maxRow;

		// Allocated only on the first frame: the larger of the row span and screenHeight/24, plus
		// 4 spare lists. For example, a 320px screen gives 13, so a 10-row span is raised to 13
		// and 17 lists are made. The size is not revisited later, even after resizeScreen.
		if (rowActors == null) {
			int minRows = screenHeight / 24;
			int rows = maxRow - minRow;
			if (rows < minRows) {
				rows = minRows;
			}
			rows += 4;
			rowActors = new Vector[rows];
			for (int i = 0; i < rows; ++i) {
				rowActors[i] = new Vector();
			}
		}
		clearActorLists();

		// While in combat or while trackAll is set, GameState.track runs for every actor, whether
		// it is visible or not.
		boolean inCombat = GameState.isInCombat();
		boolean shouldTrack = true;
		if (!GameState.trackAll && !inCombat) {
			shouldTrack = false;
		}
		Enumeration actors = GameState.actors.elements();
		visibleCount = 0;
		Node currentActor;
		while (actors.hasMoreElements()) {
			currentActor = (Node) actors.nextElement();
			if (shouldTrack) {
				GameState.track(currentActor);
			}

			// releaseLinks is called before the bounds test, so off-screen actors are reset too.
			currentActor.releaseLinks();

			// Columns must fall within minCol to maxCol, but rows may go one past maxRow. An actor
			// just below the viewport therefore still lands in list maxRow - minRow + 1.
			if (currentActor.column < minCol || currentActor.column > maxCol || currentActor.row < minRow
					|| currentActor.row > maxRow + 1) {
				continue;
			}

			// The centre actor itself is never added to a row list here. Only the node it links to
			// through next is added, after the same bounds test.
			if (currentActor == centerActor) {
				if (currentActor.hasLink()) {
					Node linked = currentActor.next;
					if (linked.column >= minCol && linked.column <= maxCol && linked.row >= minRow
							&& linked.row <= maxRow + 1) {
						rowActors[linked.row - minRow].addElement(linked);
					}
				}
			} else {
				// Kind-2 actors that centerActor is not hostile to are thinned out: at most 20 per
				// frame, none with flag 1024, and unless flag 128 is set only those within 3 tiles
				// on both axes (6 with flag 256). For example, at range 3 an actor 4 columns away
				// is skipped. Every other actor in bounds is kept.
				if (currentActor.kind == 2 && !Node.isHostileTo(centerActor, currentActor)) {
					if (visibleCount >= 20 || GameState.hasFlag(1024)) {
						continue;
					}

					if (!GameState.hasFlag(128)) {
						int rangeLimit = GameState.hasFlag(256) ? 6 : 3;
						if (Math.abs(centerActor.column - currentActor.column) > rangeLimit
								|| Math.abs(centerActor.row - currentActor.row) > rangeLimit) {
							continue;
						}
					}

					++visibleCount;
				}
				// Each node is filed by its own row, so a linked node can land in a different list
				// from its owner.
				rowActors[currentActor.row - minRow].addElement(currentActor);
				if (currentActor.hasLink()) {
					Node linked = currentActor.next;
					if (linked.column >= minCol && linked.column <= maxCol && linked.row >= minRow
							&& linked.row <= maxRow + 1) {
						rowActors[linked.row - minRow].addElement(linked);
					}
				}
			}
		}

		// The map paints after the row lists are filled, and everything after this draws on top of
		// it.
		tileMap.paint(g, false);
		Effects.draw(g);

		// Flag 16 hides the minimap and also gives its 50px back to the combat header width.
		if (!GameState.hasFlag(16)) {
			tileMap.drawMinimap(g, inCombat);
		}

		if (inCombat) {
			// With a 240px screen and the minimap shown: availableWidth 188, warnWidth 2*11+2 =
			// 24, sideWidth 82, centerX 95 and centerY 9. The left bar then starts at x 2 and the
			// right bar at x 108, each 80 wide. The local centerX and centerY hide the static
			// fields inside this block.
			int glyphHeight = glyphHeight(1);
			int availableWidth = screenWidth - 2;

			if (!GameState.hasFlag(16)) {
				availableWidth -= 50;
			}

			int warnWidth = glyphSpan(1, 2) + 2;
			int sideWidth = (availableWidth - warnWidth) >> 1;
			int centerX = (availableWidth >> 1) + 1;
			int centerY = 2 + (glyphHeight >> 1);

			// Anchor 3 is HCENTER|VCENTER, so the turn number sits centred in the gap between the
			// two bars.
			drawGlyphText(g, "" + GameState.turnNumber(), centerX, centerY, 1, 3);

			int timerY = centerY - 5;
			int timerHeight = 10;
			// The left bar is given elapsed time (1000 - timeLeftA) with its colours swapped
			// relative to the right bar, so on both bars 16768079 marks the time left next to the
			// centre gap. For example, timeLeftA 250 on an 80px bar fills 60px from the left in
			// 13959425 and the last 20px in 16768079.
			drawBarSegments(g, centerX - (warnWidth >> 1) - sideWidth + 1, timerY, sideWidth - 2, timerHeight,
					16777215, 13959425, 16768079, 1000 - GameState.timeLeftA, 1000);

			// Text 777 is appended to the side label that matches the player's ownerId.
			String teamA = Strings.text(776);
			if (GameState.player.ownerId == GameState.sideA) {
				teamA = teamA + Strings.text(777);
			}

			int nameY = centerY + 5;

			// Each side label is drawn once 1px lower in 7211829 as a shadow, then in its own
			// colour on top.
			g.setColor(7211829);
			g.drawString(teamA, centerX - (warnWidth >> 1) - sideWidth, nameY + 1, 0);
			g.setColor(16776542);
			g.drawString(teamA, centerX - (warnWidth >> 1) - sideWidth, nameY, 0);

			drawBarSegments(g, centerX + (warnWidth >> 1) + 1, timerY, sideWidth - 2, timerHeight, 16777215, 16768079,
					13959425, GameState.timeLeftB, 1000);

			String teamB = Strings.text(775);
			if (GameState.player.ownerId == GameState.sideB) {
				teamB = teamB + Strings.text(777);
			}

			g.setColor(7211829);
			// Right-aligned to the right bar's outer edge, mirroring the left label.
			g.drawString(teamB, centerX + (warnWidth >> 1) + sideWidth, nameY + 1, Graphics.RIGHT | Graphics.TOP);
			g.setColor(9632255);
			g.drawString(teamB, centerX + (warnWidth >> 1) + sideWidth, nameY, Graphics.RIGHT | Graphics.TOP);
		}

		// Flag 1 turns on the player HUD, while the status icons are always attempted.
		if (GameState.hasFlag(1)) {
			drawPlayerHud(g, GameState.player, false, false);
		}

		drawStatusIndicators(g, GameState.player);
	}

	private static void drawStatusIndicators(Graphics g, Account player) {
		if (statusIcons != null && player != null && player.profile != null) {
			// Icons stack down the right edge from 44 + lineHeight + 2 in 11px steps. The first
			// three are drawn only while blinkPhase is 0, so they blink, and the last two stay
			// steady. Each icon keeps its own slot, so gaps remain when some are off.
			int iconY = 44 + Strings.lineHeight + 2;
			if (Strings.hasNotice() && blinkPhase == 0) {
				g.drawImage(statusIcons[4], screenWidth, iconY, Graphics.RIGHT | Graphics.TOP);
			}
			if ((GameState.statusFlags & 2) != 0 && blinkPhase == 0) {
				g.drawImage(statusIcons[1], screenWidth, iconY + 11, Graphics.RIGHT | Graphics.TOP);
			}
			if (GameState.autoMode && blinkPhase == 0) {
				g.drawImage(statusIcons[0], screenWidth, iconY + 22, Graphics.RIGHT | Graphics.TOP);
			}
			if (player.hasEffect()) {
				g.drawImage(statusIcons[2], screenWidth, iconY + 33, Graphics.RIGHT | Graphics.TOP);
			}
			// Code 81 in either the main or the off slot shows the fifth icon.
			if (player.mainSlot == 81 || player.offSlot == 81) {
				g.drawImage(statusIcons[3], screenWidth, iconY + 44, Graphics.RIGHT | Graphics.TOP);
			}
		}
	}

	public static void drawActor(Graphics g, Node obj) {

		int scrollX = TileMap.scrollX;
		int scrollY = TileMap.scrollY;
		// Actors occupy 24px tiles: cx is the tile's horizontal centre and cy its bottom edge,
		// both shifted by the map scroll. Sprites and markers are anchored at that point.
		int cx = obj.pixelX + 12 + scrollX;
		int cy = obj.pixelY + 24 + scrollY;

		// In phase 2 only the shadow is drawn, and labels and markers are skipped.
		if (obj.phase() == 2) {
			if (shadowImage != null) {
				g.drawImage(shadowImage, cx, cy, Graphics.HCENTER | Graphics.BOTTOM);
			}
			return;
		}

		boolean isNear = false;
		boolean isFar = false;
		boolean inLabelRange = false;

		// Distances are tile counts from centerActor on each axis. For example, 2 columns and 1
		// row away makes a monster not near, far, and still in label range.
		if (obj instanceof Monster) {
			int dx = Math.abs(centerActor.column - obj.column);
			int dy = Math.abs(centerActor.row - obj.row);
			isNear = false;
			if (dx <= 1 && dy <= 1) {
				isNear = true;
			}
			isFar = !isNear;
			inLabelRange = dx <= 2 && dy <= 2;
		}

		if (obj.handle != null) {
			// Nothing is drawn for this actor unless its handle reports isPaused() as true.
			if (!obj.handle.isPaused()) {
				return;
			}

			// The animation advances one frame per draw call, so drawing an actor twice in a frame
			// advances it twice.
			obj.handle.advanceFrame();

			if (obj.side == GameState.player.side) {
				// The counter is shared: every same-side actor drawn while blinkCounter is even
				// takes one off it, so several such actors on screen make the flash finish sooner.
				// fadeFrame runs from 0 up to 12.
				if (flashCounter != 0) {

					if (blinkCounter % 2 == 0) {
						--flashCounter;
					}
					int ellipseWidth = 0;
					int ellipseHeight = 0;
					// Frames 4 to 7 draw a 40x24 ellipse and frames 8 and 9 shrink it. Frames 10
					// and 11 have zero height, so fillArc draws nothing, but for frames 4 to 11 a
					// column of the current width is still filled from the screen top down to cy.
					// Frames with no case keep width 0 and draw nothing.
					int fadeFrame = 12 - flashCounter;
					if (fadeFrame == 4 || fadeFrame == 6) {
						g.setColor(12779007);
						ellipseWidth = 40;
						ellipseHeight = 24;
					}
					if (fadeFrame == 5 || fadeFrame == 7) {
						g.setColor(16777215);
						ellipseWidth = 40;
						ellipseHeight = 24;
					}
					if (fadeFrame == 8) {
						g.setColor(6737151);
						ellipseWidth = 32;
						ellipseHeight = 16;
					}
					if (fadeFrame == 9) {
						g.setColor(6737151);
						ellipseWidth = 16;
						ellipseHeight = 8;
					}
					if (fadeFrame == 10) {
						g.setColor(6724095);
						ellipseWidth = 10;
					}
					if (fadeFrame == 11) {
						g.setColor(6697983);
						ellipseWidth = 2;
					}
					g.fillArc(cx - (ellipseWidth >> 1), cy - (ellipseHeight >> 1), ellipseWidth, ellipseHeight, 0, 360);
					g.fillRect(cx - (ellipseWidth >> 1), 0, ellipseWidth, cy);
					// Frame 2 adds a separate 40x36 ellipse whose bottom sits 18px above cy.
					if (fadeFrame == 2) {
						g.setColor(16777215);
						g.fillArc(cx - 20, cy - 36 - 18, 40, 36, 0, 360);

					}
				}
			}

			// The marker icon is drawn after the sprite so that it sits on top.
			obj.handle.draw(g, cx, cy);
			drawActorIcon(g, cx, cy, obj);

			if (obj.side == GameState.player.side) {
				String mark = Strings.text(559);
				int bob = 0;
				int glow = 0;
				int glowColor = 0;
				if (flashCounter != 0) {

					// The mark text rises 2px per frame; for example, fadeFrame 5 puts its top at
					// cy - 50. glow is the outline colour and glowColor the text colour, and
					// frames 9 and 10 also change the outline.
					int fadeFrame = 12 - flashCounter;
					bob = 2 * fadeFrame;
					glow = 16777215;
					glowColor = 0;
					switch (fadeFrame) {
					case 1:
					case 3:
					case 5:
					case 7: {
						glowColor = 16757760;
						break;
					}
					case 2:
					case 4:
					case 6: {
						glowColor = 16739328;
						break;
					}
					case 8: {
						glowColor = 13343485;
						break;
					}
					case 9: {
						glow = 9108479;
						glowColor = 6654463;
						break;
					}
					case 10: {
						glow = 6999807;
						glowColor = 6395903;
						break;
					}
					case 11: {
						glowColor = 13408767;
						break;
					}
					}
					drawOutlinedText(g, glow, glowColor, mark, cx, cy - 40 - bob, Graphics.HCENTER | Graphics.TOP);
				}
			}

			if (obj instanceof Monster) {
				Monster monster = (Monster) obj;
				if (isFar) {
					int stage = monster.spriteType();
					Image typeIcon;
					if ((typeIcon = stageIcons[stage]) != null) {
						// The icon bobs by blinkPhase (0 or 1px) and sits 8px higher unless flag
						// 64 is set, with its bottom 40px above cy plus that offset. When the map
						// is marked, the mark is drawn centred and the type icon moves left by
						// half the two widths combined; widths 12 and 10 move it 11px.
						int markerOffset = 0 - blinkPhase - (GameState.hasFlag(64) ? 0 : 8);
						int markerX = cx;
						int markerY = cy + markerOffset - 40;
						if (GameState.currentMap != null && stageMarkImages != null
								&& GameState.isMarked(GameState.currentMap.kind)) {
							g.drawImage(stageMarkImages[stage], markerX, markerY, Graphics.HCENTER | Graphics.BOTTOM);
							markerX -= (stageMarkImages[stage].getWidth() + typeIcon.getWidth()) / 2;
						}
						g.drawImage(typeIcon, markerX, markerY, Graphics.HCENTER | Graphics.BOTTOM);
					}
				}
			}

			// The "--" default is written back into the node, so later frames and other drawing
			// methods see it too.
			if (obj.label == null) {
				obj.label = "--";
			}

			switch (obj.kind) {
			case 2: {
				if (GameState.hasFlag(64) || obj == GameState.player) {
					break;
				}

				// The label's bottom is 10px above the sprite top (pixelY), or 12px more when the
				// sprite carries an attachment. Labels show only within 3 tiles on both axes, and
				// never for the player or with flag 64.
				cy = obj.pixelY + scrollY;
				cy = obj.handle.hasAttachment() ? (cy - 12 - 10) : (cy - 10);

				if (Math.abs(centerActor.column - obj.column) > 3 || Math.abs(centerActor.row - obj.row) > 3) {
					break;
				}

				// Flag 8388608 switches to plain single-colour text instead of outlined text.
				if (GameState.hasFlag(8388608)) {
					g.setColor(4921903);
					g.drawString(obj.label, cx, cy, Graphics.HCENTER | Graphics.BOTTOM);
				} else {
					drawOutlinedText(g, 4921903, 14661055, obj.label, cx, cy, Graphics.HCENTER | Graphics.BOTTOM);
				}

				// The title colour depends on whether the owner matches the player's, then on
				// combat or trackAll. Each extra line moves up by lineHeight - 6, so stacked lines
				// are spaced closer than a full line.
				if (obj.ownerId > 0) {
					if (obj.ownerId == GameState.player.ownerId) {
						g.setColor(16777215);
					} else if (GameState.isInCombat() || GameState.trackAll) {
						g.setColor(16711680);
					} else {
						g.setColor(65535);
					}
					cy -= Strings.lineHeight - 6;
					g.drawString(obj.title, cx, cy, Graphics.HCENTER | Graphics.BOTTOM);
				}

				if (obj.subtitle != null && !"".equals(obj.subtitle)) {
					cy -= Strings.lineHeight - 6;
					drawOutlinedText(g, 16737038, 16777215, obj.subtitle, cx, cy,
							Graphics.HCENTER | Graphics.BOTTOM);
				}
				break;
			}
			case 4: {
				if (GameState.hasFlag(64)) {
					break;
				}

				// Kind 4 labels sit 20px above the sprite top, or at the top itself in state 8,
				// and only within 2 tiles.
				cy = obj.pixelY - 20 + scrollY;
				if (obj.state() == 8) {
					cy = obj.pixelY + scrollY;
				}

				if (Math.abs(centerActor.column - obj.column) > 2 || Math.abs(centerActor.row - obj.row) > 2) {
					break;
				}

				if (GameState.hasFlag(8388608)) {
					g.setColor(4921903);
					g.drawString(obj.label, cx, cy, Graphics.HCENTER | Graphics.BOTTOM);
				} else {
					drawOutlinedText(g, 4921903, 14661055, obj.label, cx, cy, Graphics.HCENTER | Graphics.BOTTOM);
				}
				break;
			}
			default: {
				// inLabelRange is only ever set for Monster objects, so other default-kind actors get
				// no label.
				if (!inLabelRange) {
					break;
				}

				// Kind 0 gets outlined text, and any other kind gets plain text in 16711680.
				cy = obj.pixelY - 10 + scrollY;
				if (obj.kind != 0) {
					g.setColor(16711680);
					g.drawString(obj.label, cx, cy, Graphics.HCENTER | Graphics.BOTTOM);
				} else {
					drawOutlinedText(g, 1061214, 1293182, obj.label, cx, cy, Graphics.HCENTER | Graphics.BOTTOM);
				}
				break;
			}
			}

		} else if (obj == GameState.player) {
			// Without an animation handle, the player gets only a shadow and a marker. The shadow
			// is mirrored by code 1 when the phase field (not phase()) is 0.
			if (shadowImage != null) {
				// The clip is widened to the full screen so that an earlier region clip cannot cut
				// the shadow.
				g.setClip(0, 0, screenWidth, screenHeight);

				int facingIndicator = (obj.phase == 0) ? 1 : 0;
				int rotation = toTransform((byte) facingIndicator);

				drawImageRegion(g, shadowImage, 0, 0, shadowImage.getWidth(), shadowImage.getHeight(),
						rotation, cx, cy, Graphics.HCENTER | Graphics.BOTTOM);
			}

			drawActorIcon(g, cx, cy, obj);
		}
	}

	/**
	 * Calling this again mid-flash restarts the 12-step sequence.
	 */
	public static void startFlash() {
		flashCounter = 12;
	}

	private static void drawActorIcon(Graphics g, int screenX, int screenY, Node obj) {
		if (obj == null) {
			return;
		}

		if (actorMarkers == null) {
			return;
		}

		// Styles 1, 2 and 5 share marker 1. Style 3 draws marker 3 top-anchored 13px above cy and
		// 2px left. Style 0 draws marker 2 or marker 0 as below, and any other style draws
		// nothing. Head markers sit 44px above cy, and 9px higher when the sprite carries an
		// attachment.
		switch (obj.iconStyle) {
		case 1:
		case 2:
		case 5:
			if (obj.handle != null && obj.handle.hasAttachment()) {
				screenY -= 9;
			}
			g.drawImage(actorMarkers[1], screenX, screenY - 40 - 4, Graphics.HCENTER | Graphics.BOTTOM);
			return;

		case 3:
			g.drawImage(actorMarkers[3], screenX - 2, screenY - 13, Graphics.HCENTER | Graphics.TOP);
			break;

		case 0:
			if (obj.ownerId > 0) {
				// The node's ownerId is compared with the low 24 bits of the current map's kind.
				int myId = GameState.currentMap.kind & 0xFFFFFF;
				if (obj.ownerId == myId && obj.statusCode == 4) {
					if (obj.handle != null && obj.handle.hasAttachment()) {
						screenY -= 9;
					}
					g.drawImage(actorMarkers[2], screenX, screenY - 40 - 4, Graphics.HCENTER | Graphics.BOTTOM);
					return;
				}
			}

			if (obj == GameState.player) {
				if (obj.handle != null && obj.handle.hasAttachment()) {
					screenY -= 9;
					// When the handle is attached but not visible, the marker goes up 5px more.
					if (!obj.handle.isVisible()) {
						screenY -= 5;
					}
				}
				g.drawImage(actorMarkers[0], screenX, screenY - 40 - 4, Graphics.HCENTER | Graphics.BOTTOM);
				return;
			}
			break;

		default:
			break;
		}
	}

	// --- asset loading --------------------------------------------------

	public static Image loadImage(String path) {
		// Any failure, including a missing file, gives null, so callers must accept a null image.
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	// --- screen utilities -------------------------------------------------

	public static void clearScreen(Graphics g) {
		// The clip is first widened to the full screen so that an earlier clip cannot limit the
		// fill, and it is left that way.
		setFullClip(g);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public static void fillScreen(Graphics g, int color) {
		setFullClip(g);
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	private static void setFullClip(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Anchors are resolved by hand before a LEFT|TOP draw. For example, a 20x10 image with
	 * HCENTER|BOTTOM at (100, 50) has its top-left corner drawn at (90, 40).
	 */
	public static void drawImageAligned(Graphics g, Image img, int x, int y, int anchor) {
		if (img == null) {
			return;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= img.getWidth();
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= img.getWidth() >> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= img.getHeight();
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= img.getHeight() >> 1;
		}
		g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Maps the codes 1 to 7 used throughout this file to DirectGraphics transforms. Codes 6 and 7
	 * combine a horizontal flip with a rotation, and any other code means no transform.
	 */
	public static int toTransform(byte rotation) {
		switch (rotation) {
		case 1:
			return DirectGraphics.FLIP_HORIZONTAL; // 水平翻转
		case 2:
			return DirectGraphics.FLIP_VERTICAL; // 垂直翻转
		case 3:
			return DirectGraphics.ROTATE_270; // 旋转270度
		case 4:
			return DirectGraphics.ROTATE_180; // 旋转180度
		case 5:
			return DirectGraphics.ROTATE_90; // 旋转90度
		case 6:
			return 8462; // 水平翻转并旋转270度
		case 7:
			return 8282; // 水平翻转并旋转90度
		}
		return 0;
	}

	/**
	 * The transform argument is the 0 to 7 code, not a DirectGraphics constant.
	 */
	public static void drawImageWithFlip(Graphics g, Image img, int x, int y, int anchor, int transform) {
		if (img == null) {
			return;
		}
		drawImageRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), toTransform((byte) transform), x, y, anchor);
	}
	/**
	 * For a whole image this is a single DirectGraphics draw with the native anchor. For a
	 * sub-region, it clips to the region's on-screen rectangle and draws the whole image offset so
	 * that source (srcX, srcY) lands at the clip's top-left, then restores the clip. For example,
	 * a 9x9 cell at srcX 27 anchored HCENTER|BOTTOM at (100, 50) clips to (96, 41, 9, 9) and draws
	 * the image at (69, 41).
	 */
	public static void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int srcW, int srcH, int transform, int dstX, int dstY, int anchor) {
		if (img == null) {
			return;
		}

		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// The full-image case needs no clip changes at all.
		if (srcX == 0 && srcY == 0 && srcW == img.getWidth() && srcH == img.getHeight()) {
			dg.drawImage(img, dstX, dstY, anchor, transform);
		} else {
			int imgWidth = img.getWidth();
			int imgHeight = img.getHeight();
			int oldClipX = g.getClipX();
			int oldClipY = g.getClipY();
			int oldClipW = g.getClipWidth();
			int oldClipH = g.getClipHeight();

			int tmpX;
			int tmpY;
			boolean swapped = false;

			// 应用变换到源区域
			if (transform != 0) {
				// 旋转270度：源区域宽高互换
				if ((transform & DirectGraphics.ROTATE_270) == DirectGraphics.ROTATE_270) {
					// For the two rotations, srcX and srcY are remapped into the rotated image's
					// coordinates and swapped is set, because the region then appears srcH wide
					// and srcW tall on screen.
					swapped = true;
					tmpX = srcY;
					srcY = srcX;
					srcX = imgHeight - tmpX - srcH;
				}
				// 旋转90度：源区域宽高互换
				else if ((transform & DirectGraphics.ROTATE_90) == DirectGraphics.ROTATE_90) {
					swapped = true;
					tmpX = srcX;
					srcX = srcY;
					srcY = imgWidth - tmpX - srcW;
				}
			}

			// Anchors are resolved by hand against the on-screen size, which is srcH by srcW when
			// swapped is set, because the final draw always uses LEFT|TOP.
			if ((anchor & Graphics.HCENTER) != 0) {
				if (swapped) {
					dstX -= srcH / 2;
				} else {
					dstX -= srcW / 2;
				}
			} else if ((anchor & Graphics.RIGHT) != 0) {
				if (swapped) {
					dstX -= srcH;
				} else {
					dstX -= srcW;
				}
			}

			if ((anchor & Graphics.VCENTER) != 0) {
				if (swapped) {
					dstY -= srcW / 2;
				} else {
					dstY -= srcH / 2;
				}
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				if (swapped) {
					dstY -= srcW;
				} else {
					dstY -= srcH;
				}
			}
			// The clip is the only thing that limits the draw to the region, since the whole image
			// is drawn.
			if (swapped) {
				g.setClip(dstX, dstY, srcH, srcW);
			} else {
				g.setClip(dstX, dstY, srcW, srcH);
			}
			// Flips mirror the source offset across the image. For example, FLIP_HORIZONTAL on a
			// 40px-wide image with a 10px region at srcX 5 gives srcX 25, and ROTATE_180 mirrors
			// both axes.
			if (transform != 0) {
				if ((transform & DirectGraphics.FLIP_HORIZONTAL) != 0) { // 水平翻转
					if (swapped) {
						srcX = imgHeight - srcX - srcH;
					} else {
						srcX = imgWidth - srcX - srcW;
					}
				} else if ((transform & DirectGraphics.FLIP_VERTICAL) != 0) { // 垂直翻转
					if (swapped) {
						srcY = imgWidth - srcY - srcW;
					} else {
						srcY = imgHeight - srcY - srcH;
					}
				} else if (transform == DirectGraphics.ROTATE_180) { // 180度旋转
					tmpX = imgWidth - srcX - srcW;
					tmpY = imgHeight - srcY - srcH;
					srcX = tmpX;
					srcY = tmpY;
				}
			}

			// LEFT|TOP is used because the caller's anchor was already applied to dstX and dstY
			// above.
			dg.drawImage(img, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP, transform);
			// The caller's clip is restored so that later drawing is not confined to this region.
			g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
		}
	}

	/**
	 * Each side is drawn only when its index is 0 or more, and the right side reuses edgeImage
	 * mirrored by code 1. The glyph cells sit glyphRunWidth in from the edge; for example, an 18px
	 * strip on a 240px screen puts the right cell at x 214.
	 */
	public static void drawEdgeArrows(Graphics g, int leftIcon, int rightIcon) {
		int arrowY = screenHeight - glyphCellHeight - edgeMargin;
		int leftX;
		int rightX;

		if (leftIcon >= 0) {
			leftX = glyphRunWidth;
			drawImageAligned(g, edgeImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			drawGlyphColumn(g, leftIcon, leftX, arrowY);
		}

		if (rightIcon >= 0) {
			rightX = screenWidth - glyphStripWidth - glyphRunWidth;
			drawImageWithFlip(g, edgeImage, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM, 1);
			drawGlyphColumn(g, rightIcon, rightX, arrowY);
		}
	}

	/**
	 * Selects one cell by shifting the whole strip up inside a one-cell clip. With 8px cells,
	 * variant 3 draws the strip at y - 24. Afterwards the clip is reset to the full screen, not to
	 * the caller's clip.
	 */
	public static void drawGlyphColumn(Graphics g, int variant, int x, int y) {
		if (variant < 0) {
			return;
		}
		if (glyphStrip == null) {
			return;
		}
		g.setClip(x, y, glyphStripWidth, glyphCellHeight);
		g.drawImage(glyphStrip, x, y - variant * glyphCellHeight, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Four copies offset by 1px in each direction make a 1px outline, and the foreground copy is
	 * drawn last on top of them.
	 */
	public static void drawOutlinedText(Graphics g, int bgColor, int fgColor, String text, int x, int y, int anchor) {
		// 绘制文字轮廓（四个方向）
		g.setColor(bgColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x, y - 1, anchor);
		// 绘制中心文字
		g.setColor(fgColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * total must be non-zero. For example, height 20 gives barH 18 and a 16px track; with total
	 * 100, visibleRows 25 and firstRow 50, the slider is 4px tall at offset 8. The slider is at least
	 * 1px.
	 */
	public static void drawScrollBar(Graphics g, int x, int y, int width, int height, int visibleRows, int total,
			int firstRow) {
		// Nothing is drawn unless height is at least 5, which makes barH greater than 2.
		int barH = height - 2;
		int startX = x;

		if (barH > 2) {
			// 外框背景
			g.setColor(4522808);
			drawBeveledRectFill(g, startX, y, width, barH + 2);

			// 内框
			g.setColor(9649714);
			drawBeveledRectFill(g, startX + 1, y + 1, width - 2, barH);

			// 滑块偏移
			int sliderOffset = (barH - 2) * firstRow / total;
			// 滑块高度
			int sliderHeight = (barH - 2) * visibleRows / total;

			if (sliderHeight < 1) {
				sliderHeight = 1;
			}

			// 绘制滑块
			g.setColor(16177525);
			g.fillRect(startX + 2, y + 2 + sliderOffset, width - 4, sliderHeight);
		}
	}

	public static int drawVerticalGauge(Graphics g, int x, int y, int width, int height, int topIndex,
			int cursorIndex, int pageSize, int total, Image icon, int color, int color2) {
		// Returns -1 and draws nothing when there is no icon or when every row already fits on one
		// page.
		if (icon == null) {
			return -1;
		}
		if (pageSize >= total) {
			return -1;
		}

		g.setColor(19539);
		g.fillRect(x, y, 10, height);

		g.setColor(color);
		g.drawRect(x, y, 10, height);

		// The marker moves over height minus icon height in proportion to (topIndex + cursorIndex)
		// / (total - 1). For example, height 50, an 8px icon, total 11 and position 5 give 42 * 5
		// / 10 = 21. Positions at or past the end are pinned to the bottom, and the returned value
		// is the offset from y.
		int barOffset = height - icon.getHeight();
		int markerY = y + barOffset * (topIndex + cursorIndex) / (total - 1);

		// 越界修正
		if (topIndex + cursorIndex >= total) {
			markerY = y + barOffset;
		}

		// 限制标记点在边界内
		if (markerY > y + barOffset) {
			markerY = y + barOffset;
		}
		g.drawImage(icon, x + 5, markerY, Graphics.HCENTER | Graphics.TOP);

		return markerY - y;
	}

	public static void drawDoubleRect(Graphics g, int x, int y, int width, int height, int fillColor) {
		// Edges are tiled in whole 16px steps, and the four corners are anchored to the exact
		// width and height. Width 100 gives 6 top tiles covering 96px, and the right corner is
		// drawn ending at x + 100.
		int tile = 16;
		int hcount = width / tile;
		int vcount = height / tile;
		int i;
		Image[] frames = frameImages;
		if (frames != null) {

			// The fill happens only for colours above 0, so colour 0 cannot be used here. It
			// covers from (x - 1, y - 1) to 2px past the right and bottom edges.
			if (fillColor > 0) {
				g.setColor(fillColor);
				g.fillRect(x - 1, y - 1, width + 3, height + 3);
			}

			// The top edge uses frames[1] as loaded, and the bottom edge uses it flipped
			// vertically by code 2. The left edge uses frames[2], and the right edge uses it
			// mirrored by code 1.
			for (i = 0; i < hcount; i++) {
				g.drawImage(frames[1], x + i * tile, y, Graphics.LEFT | Graphics.TOP);
				drawImageRegion(g, frames[1], 0, 0, tile, tile, toTransform((byte) 2), x + i * tile, y + height,
						Graphics.LEFT | Graphics.BOTTOM);
			}
			for (int j = 0; j < vcount; ++j) {
				g.drawImage(frames[2], x, y + j * tile, Graphics.LEFT | Graphics.TOP);
				drawImageRegion(g, frames[2], 0, 0, tile, tile, toTransform((byte) 1),
						x + width, y + j * tile, Graphics.RIGHT | Graphics.TOP);
			}
			g.drawImage(frames[0], x, y, Graphics.LEFT | Graphics.TOP);
			drawImageRegion(g, frames[0], 0, 0, tile, tile, toTransform((byte) 1),
					x + width, y, Graphics.RIGHT | Graphics.TOP);
			drawImageRegion(g, frames[0], 0, 0, tile, tile, toTransform((byte) 2),
					x, y + height, Graphics.LEFT | Graphics.BOTTOM);
			drawImageRegion(g, frames[0], 0, 0, tile, tile, toTransform((byte) 4),
					x + width, y + height, Graphics.RIGHT | Graphics.BOTTOM);
		}

	}

	/**
	 * The inner colour is inset 2px on every side, which leaves a 2px outer band.
	 */
	public static void drawBeveledRect(Graphics g, int x, int y, int w, int h, int outer, int inner, int thickness) {

		g.setColor(outer);
		g.fillRect(x, y, w, h);
		g.setColor(inner);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);

	}

	/**
	 * Three layers are drawn in order: a double frame filled with 8875091, a bevelled inner box
	 * inset 5px, and the corner ornaments chosen by flags. The title's bottom is placed at y + h/2
	 * + lineHeight/2, which centres it vertically.
	 */
	public static void drawTitledPanel(Graphics g, String title, int x, int y, int w, int h, int flags) {

		// 外框背景
		drawDoubleRect(g, x, y, w, h, 8875091);

		// 内框
		drawBeveledRect(g, x + 5, y + 5, w - 10, h - 10, 13215078, 16177525, 2);

		// 边框图案
		drawCornerFrame(g, x, y, w, h, flags);

		if (title != null) {
			int textY = y + h / 2 + Strings.lineHeight / 2;
			drawOutlinedText(g, 8875091, 16709814, title, x + (w >> 1), textY, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	/**
	 * Bit 1 draws the top corners and bit 2 the bottom corners, using copies of frames[3] mirrored
	 * or rotated for each position.
	 */
	public static void drawCornerFrame(Graphics g, int x, int y, int w, int h, int flags) {
		Image[] frames = frameImages;

		if (frames == null) {
			return;
		}

		if ((flags & 1) != 0) {
			g.drawImage(frames[3], x, y, Graphics.LEFT | Graphics.TOP);
			drawImageRegion(g, frames[3], 0, 0, 16, 16, toTransform((byte) 1),
					x + w, y, Graphics.RIGHT | Graphics.TOP);
		}
		if ((flags & 2) != 0) {
			drawImageRegion(g, frames[3], 0, 0, 16, 16, toTransform((byte) 2),
					x, y + h, Graphics.LEFT | Graphics.BOTTOM);
			drawImageRegion(g, frames[3], 0, 0, 16, 16, toTransform((byte) 4),
					x + w, y + h, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * Three overlapping rectangles step in each corner. For example, width 10 and height 8 give
	 * rows 6px wide, then 8px, then 10px for four rows, then back to 8px and 6px.
	 */
	public static void drawBeveledRectFill(Graphics g, int x, int y, int width, int height) {
		if (height <= 3) {
			g.fillRect(x, y, width, height);
		} else {
			g.fillRect(x + 2, y, width - 4, height);
			g.fillRect(x + 1, y + 1, width - 2, height - 2);
			g.fillRect(x, y + 2, width, height - 4);
		}
	}

	/**
	 * Type 0 is the horizontal arrow, 1 is the same arrow mirrored, 2 is the vertical arrow and 3
	 * is that arrow flipped; cases 1 and 3 set the flip and then fall through to pick the image.
	 * Any other type draws nothing.
	 */
	public static void drawArrowIcon(Graphics g, int x, int y, int anchor, int type) {
		Image img = null;
		int flip = 0;
		switch (type) {
		case 3:
			flip = 2;
		case 2:
			img = verticalArrowImage;
			break;
		case 1:
			flip = 1;
		case 0:
			img = horizontalArrowImage;
			break;
		}

		if (img != null) {
			// Anchors are resolved on the image size, and flips keep that size, so LEFT|TOP is
			// passed on.
			if ((anchor & Graphics.RIGHT) != 0)
				x -= img.getWidth();
			else if ((anchor & Graphics.HCENTER) != 0)
				x -= img.getWidth() >> 1;

			if ((anchor & Graphics.BOTTOM) != 0)
				y -= img.getHeight();
			else if ((anchor & Graphics.VCENTER) != 0)
				y -= img.getHeight() >> 1;

			drawImageWithFlip(g, img, x, y, Graphics.LEFT | Graphics.TOP, flip);
		}
	}

	public static void drawSpokeBurst(Graphics g, int color, int startX, int startY, int cx, int cy) {
		int arrowWidth = 6;
		int baseY = startY - 5;
		int leftX = startX - 3;

		g.setColor(color);
		// Six lines fan out from (startX, startY) to points 5px above it, from startX - 3 to
		// startX + 2, forming a small filled wedge.
		for (int i = 0; i < arrowWidth; i++) {
			g.drawLine(startX, startY, leftX + i, baseY);
		}
	}
	public static void drawThickLine(Graphics g, int x1, int y1, int x2, int y2) {
		// Five copies of the line, the centre one plus one offset 1px each way, give a stroke
		// about 3px thick.
		g.drawLine(x1, y1 - 1, x2, y2 - 1);
		g.drawLine(x1 - 1, y1, x2 - 1, y2);
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x1, y1 + 1, x2, y2 + 1);
		g.drawLine(x1 + 1, y1, x2 + 1, y2);
	}

	/**
	 * A light band with the text centred vertically; align 1 centres it horizontally. The clip
	 * and colour are kept.
	 */
	public static void drawTitle(Graphics g, String s, int x, int y, int w, int h, int align) {
		int color = g.getColor();
		// clipRect intersects with the caller's clip, so the band never draws outside it. With h
		// 20 and lineHeight 14, the text top sits 3px below y.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.setColor(0xFEF8B6);
		g.fillRect(x, y, w, h);
		g.setColor(color);
		if (s != null) {
			g.drawString(s, align == 1 ? x + (w >> 1) : x + 2, y + ((h - Strings.lineHeight) >> 1),
					(align == 1 ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
		}
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Leaves the clip on the filled rectangle.
	 */
	public static void fillArea(Graphics g, int x, int y, int w, int h, int rgb) {
		g.setClip(x, y, w, h);
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}

	public static void drawBorder(Graphics g, int rgb) {
		drawDoubleRect(g, 0, 0, screenWidth - 1, screenHeight - 1, rgb);
	}

	/**
	 * A crossed 40px box centred below y + 25, shown in place of a hidden picture.
	 */
	public static void drawNoImage(Graphics g, int y) {
		// On a 240px screen, x is 100 and the box spans (100, y + 25) to (140, y + 65).
		int x = centerX - 20;
		y += 25;
		g.setColor(0xFF0000);
		g.drawRect(x, y, 40, 40);
		drawThickLine(g, x, y, x + 40, y + 40);
		drawThickLine(g, x + 40, y, x, y + 40);
	}

	public static void clearCache() {
		// Only asks the VM to collect garbage; no image fields are released here.
		System.gc();
	}

	// --- text metrics (pixel font) ---------------------------------------

	public static int measureText(int charSetIndex, String text) {
		// Every character is counted at the fixed width, so for example "12" in charset 1 measures
		// 22. Characters that drawGlyphRun skips or draws with the system font make the real drawn
		// width differ from this.
		return text == null ? 0 : glyphSpan(charSetIndex, text.length());
	}

	private static int glyphSpan(int charSetIndex, int count) {
		// An out-of-range charset index gives 0 rather than an array error.
		if (charSetIndex < 0 || charSetIndex >= glyphWidths.length) {
			return 0;
		}
		return glyphWidths[charSetIndex] * count;
	}

	public static int glyphHeight(int charSetIndex) {
		if (charSetIndex < 0 || charSetIndex >= glyphHeights.length) {
			return 0;
		}
		return glyphHeights[charSetIndex];
	}

	public static void drawGlyphText(Graphics g, String text, int x, int y, int charSetIndex, int anchor) {
		// Anchors are resolved from the fixed metrics. For example, VCENTER in charset 0 (7px
		// high) moves the text up 3px.
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= measureText(charSetIndex, text);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= measureText(charSetIndex, text) / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= glyphHeight(charSetIndex);
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= glyphHeight(charSetIndex) / 2;
		}
		drawGlyphRun(g, text, x, y, charSetIndex);
	}

	private static void drawGlyphRun(Graphics g, String str, int x, int y, int charSetIndex) {
		// Each mapped character is drawn by clipping one cell and shifting the font image left by
		// column times width. For example, '7' in charset 0 maps to column 6, so the image is
		// drawn at x - 30.
		if (str == null || fontImages[charSetIndex] == null) {
			return;
		}

		for (int i = 0, max = str.length(); i < max; i++) {
			char ch = str.charAt(i);
			// Characters outside '*' to ':' are skipped entirely and do not advance x.
			if (ch < '*' || ch > ':') {
				continue;
			}

			byte col = glyphMap[charSetIndex][ch - 42];
			if (col != -1) {
				int originalClipX = g.getClipX();
				int originalClipY = g.getClipY();
				int originalClipW = g.getClipWidth();
				int originalClipH = g.getClipHeight();
				// clipRect intersects with the current clip, and the clip is restored after every
				// glyph so that the next glyph starts from the caller's clip.
				g.clipRect(x, y, glyphWidths[charSetIndex], glyphHeights[charSetIndex]);
				g.drawImage(fontImages[charSetIndex], x - col * glyphWidths[charSetIndex], y, 0);
				g.setClip(originalClipX, originalClipY, originalClipW, originalClipH);
				x += glyphWidths[charSetIndex];
			} else {
				// An unmapped character in range is drawn alone in the current font, and x
				// advances by that font's width for it.
				byte[] b = { (byte) ch };
				String s = new String(b);
				g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
				x += g.getFont().stringWidth(s);
			}
		}
	}

	// --- menu controls ----------------------------------------------------

	public static void drawTwoPartLabel(Graphics g, String label, String value, int x, int y, int labelWidth,
			int valueWidth, int gap, boolean selected, boolean showArrows, boolean showValue) {
		// The label cell starts at the left screen edge, and the value cell follows it after gap.
		int borderColor = 6310728;
		int labelFill = 15593891;
		int labelText = 6310728;
		int labelFillSelected = 16764491;
		int labelTextSelected = 6310728;
		int valueFill = 8875091;
		int valueText = 16177525;
		int valueFillSelected = 11375212;
		int valueTextSelected = 16764491;
		int rowHeight = Strings.lineHeight;
		// Without a value, the label spans the full screen width and the method stops once the
		// label is drawn.
		if (!showValue) {
			labelWidth = screenWidth;
		}

		g.setColor(!selected ? labelFill : labelFillSelected);
		g.fillRect(0, y, labelWidth, rowHeight);
		g.setColor(!selected ? labelText : labelTextSelected);
		// Since rowHeight equals lineHeight, (rowHeight + lineHeight) >> 1 is lineHeight, so the
		// BOTTOM-anchored text ends at the row's bottom edge.
		g.drawString(label, labelWidth >> 1, y + (rowHeight + Strings.lineHeight >> 1),
				Graphics.HCENTER | Graphics.BOTTOM);
		g.setColor(borderColor);
		g.drawRect(0, y, labelWidth, rowHeight);
		if (!showValue) {
			return;
		}
		int valueX = labelWidth + gap;
		g.setColor(!selected ? valueFill : valueFillSelected);
		g.fillRect(valueX, y, valueWidth, rowHeight);
		g.setColor(!selected ? valueText : valueTextSelected);
		g.drawString(value, valueX + (valueWidth >> 1), y + (rowHeight + Strings.lineHeight >> 1),
				Graphics.HCENTER | Graphics.BOTTOM);
		g.setColor(borderColor);
		g.drawRect(valueX, y, valueWidth, rowHeight);
		if (!showArrows) {
			return;
		}

		// Anchor 6 is LEFT|VCENTER at the value cell's left edge, and anchor 10 is RIGHT|VCENTER
		// with the mirrored arrow at its right edge.
		drawArrowIcon(g, valueX + 1, y + (rowHeight >> 1), 6, 0);
		drawArrowIcon(g, valueX + valueWidth - 1, y + (rowHeight >> 1), 10, 1);
	}


	public static void drawActorPreview(Graphics g, int x, int y, int w, int h, Node obj) {
		// The box is capped at 70x40 and otherwise shrinks to 4px inside the area. For example,
		// 100x80 gives 70x40, and 50x30 gives 46x26.
		int borderW = w >= 70 ? 70 : w - 4;
		int borderH = h >= 60 ? 40 : h - 4;

		int centerX = x + (w >> 1),
            centerY = y + (h >> 1);

		int borderX = centerX - (borderW >> 1),
            borderY = centerY - (borderH >> 1);

		g.setClip(0, 0, screenWidth, screenHeight);

		g.setColor(16709814);
		g.fillRect(borderX, borderY, borderW, borderH);

		g.setColor(12225449);
		// A 10px band is drawn along the bottom of the box.
		g.fillRect(borderX, centerY + (borderH >> 1) - 10, borderW, 10);

		if (obj == null) {
			g.setColor(4522808);
			g.drawString("--", centerX, y + (h + Strings.lineHeight) / 2, Graphics.HCENTER | Graphics.BOTTOM);
			return;
		}

		if (obj.handle == null) {
			return;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// The animation advances on every call, so the preview animates only as often as it is
		// redrawn.
		obj.handle.advanceFrame();
		obj.handle.draw(g, centerX, centerY);
	}

	public static void drawPortraitBox(Graphics g, Node obj, int x, int y, int w, int h, boolean isTarget) {

		g.setClip(0, 0, screenWidth, screenHeight);
		// isTarget chooses both the fill colour and the outline colour.
		g.setColor(isTarget ? 16709814 : 11375212);
		g.fillRect(x, y, w, h);

		g.setColor(isTarget ? 16764491 : 8875091);
		g.drawRect(x, y, w, h);

		if (obj == null) {
			g.setColor(4522808);
			g.drawString(Strings.text(405), x + w / 2, y + (h + Strings.lineHeight) / 2,
					Graphics.HCENTER | Graphics.BOTTOM);
			return;

		} else {
			if (obj.handle == null) {
				return;
			}

			g.setClip(0, 0, screenWidth, screenHeight);
			obj.handle.advanceFrame();
			// The sprite is drawn at the horizontal centre, 18px below the vertical centre.
			obj.handle.draw(g, x + w / 2, y + h / 2 + 18);
		}
	}

	public static void drawExpBar(Graphics g, int x, int y, int width, int barHeight, Image icon, int bgColor,
			int color1, int color2, int current, int total, boolean showText, boolean fixedIconWidth) {

		int iconWidth = 0;
		int borderExtra = 5;

		if (icon != null) {
			iconWidth = icon.getWidth();
		}

		if (current > total) {
			current = total;
		}

		int barX;
		// The bar starts 17px right of x when fixedIconWidth is set, otherwise 2px after the icon.
		// Its height is always borderExtra, 5px.
		if (fixedIconWidth) {
			barX = x + 12 + borderExtra;
		} else {
			barX = x + iconWidth + 2;
		}
		int rightEdge = barX + width + borderExtra;

		// 绘制图标
		if (icon != null) {
			g.drawImage(icon, x, y, Graphics.LEFT | Graphics.TOP);
		}

		// current was clamped to total above, so the fill never overflows; only the upper bound is
		// enforced.
		drawBarSegments(g, barX, y, width, borderExtra, bgColor, color1, color2, current, total);

		if (!showText) {
			return;
		}
		// The "current/total" text starts 5px past the bar's right end in glyph charset 0.
		String str = current + "/" + total;
		drawGlyphText(g, str, rightEdge, y, 0, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawBarSegments(Graphics g, int x, int y, int width, int height,int bgColor, int color1, int color2, int current, int total) {
		// 外边框背景（分段框）
		g.setColor(bgColor);
		// The background is 1px wider than the bar on each side, and both fills are inset 1px from
		// its top and bottom.
		g.fillRect(x - 1, y, width + 2, height);

		// 填充长度计算
		int filledLength = 0;
		// A total of 0 shows the bar full.
		if (total == 0) {
			// 满值
			filledLength = width;
		} else {
			filledLength = current * width / total;
		}

		// 有值时至少显示一格
		if (filledLength <= 0 && current > 0) {
			// A non-zero value always shows at least 1px. For example, width 35, current 3 and
			// total 200 give 105/200 = 0, which becomes 1.
			filledLength = 1;
		}

		// 剩余长度
		int remainingLength = width - filledLength;

		// 填充区域颜色
		g.setColor(color1);
		g.fillRect(x, y + 1, filledLength, height - 2);

		// 剩余区域颜色
		g.setColor(color2);
		g.fillRect(x + filledLength, y + 1, remainingLength, height - 2);
	}

	public static void drawSimpleBar(Graphics g, int bgColor, int x, int y, int width, int height, int rightValue,
			int middleValue, int leftValue, boolean showZero) {
		// Mode -1 highlights no section. leftValue fills the first section and rightValue the
		// third.
		drawThreeValueBar(g, bgColor, x, y, width, height, rightValue, middleValue, leftValue, -1, showZero);
	}

	public static void drawLabeledValue(Graphics g, int bgColor, int x, int y, int width, int height, int value,
			boolean showZero) {
		g.setColor(bgColor);
		// The background fill starts at screen x 2 and the label at x 4.
		g.fillRect(2, y, width, height);
		// Width 100 gives sectionWidth 48, textSpace 36 and, at 5px per digit, maxDigits 7.
		int sectionWidth = width / 2 - 2;
		// 减去图标宽度和间隙
		int textSpace = sectionWidth - 10 - 2;
		// 可显示字符数
		int maxDigits = textSpace / glyphWidths[0];
		// Until valueIcons is loaded, only the background is drawn.
		if (valueIcons == null) {
			return;
		}
		g.setColor(16777215);
		String label = Strings.text(929);
		g.drawString(label, 4, y, Graphics.LEFT | Graphics.TOP);
		int labelWidth = Strings.font.stringWidth(label);
		g.setColor(6310728);
		g.fillRect(labelWidth + 2 + 10, y + 3, textSpace, height - 6);
		String text = "" + value;
		// Values with too many digits lose their last three digits and gain a "."; for example,
		// 12345678 becomes "12345.".
		if (text.length() > maxDigits) {
			text = text.substring(0, text.length() - 3) + ".";
		}
		// Zero is shown as empty unless showZero is set.
		if (value == 0 && !showZero) {
			text = "";
		}
		drawGlyphText(g, text, labelWidth + 2 + 10 + (textSpace >> 1), y + (height >> 1), 0,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	public static void drawThreeValueBar(Graphics g, int bgColor, int x, int y, int width, int height, int rightValue,
			int middleValue, int leftValue, int mode, boolean showZero) {
		int sectionGap = 2;
		// 每段宽度
		int actualSectionWidth = (width / 3) - sectionGap;
		// 减去图标宽度和间隙
		int textSpace = actualSectionWidth - 10 - sectionGap;
		// 可显示字符数
		int maxDigits = textSpace / glyphWidths[0];

		// 背景
		g.setColor(bgColor);
		g.fillRect(x, y, width, height);

		// Sections run left to right with icons valueIcons[1], [0] and [2], paired with leftValue,
		// middleValue and rightValue. For example, width 180 gives 58px sections with icons at x +
		// 2, x + 60 and x + 118, number boxes at x + 12, x + 72 and x + 132, and up to 9 digits
		// each.
		if (valueIcons == null) {
			return;
		}

		// 绘制图标1
		g.drawImage(valueIcons[1], x + sectionGap, y + (height >> 1), Graphics.VCENTER | Graphics.LEFT);
		// 文字段1背景
		g.setColor(6310728);
		g.fillRect(x + sectionGap + 10, y + 3, textSpace, height - 6);
		// 高亮
		if (mode == 1) {
			g.setColor(15813120);
			g.drawRect(x + sectionGap + 10, y + 3, textSpace, height - 6);
		}

		// 文本1
		String text = "" + leftValue;
		if (text.length() > maxDigits) {
			text = text.substring(0, text.length() - 3) + ".";
		}

		if (leftValue == 0 && !showZero) {
			text = "";
		}
		drawGlyphText(g, text, x + sectionGap + 10 + (textSpace >> 1),
				y + (height >> 1), 0, Graphics.HCENTER | Graphics.VCENTER);

		// 绘制图标2
		g.drawImage(valueIcons[0], x + sectionGap + actualSectionWidth, y + (height >> 1),
				Graphics.VCENTER | Graphics.LEFT);
		// 文字段2背景
		g.setColor(6310728);
		g.fillRect(x + sectionGap + actualSectionWidth + sectionGap + 10, y + 3,
				textSpace, height - 6);
		// 高亮
		if (mode == 2) {
			g.setColor(15813120);
			g.drawRect(x + sectionGap + actualSectionWidth + sectionGap + 10, y + 3,
					textSpace, height - 6);
		}
		// 文本2
		text = "" + middleValue;
		if (text.length() > maxDigits) {
			text = text.substring(0, text.length() - 3) + ".";
		}
		if (middleValue == 0 && !showZero) {
			text = "";
		}
		drawGlyphText(g, text,
				x + sectionGap + actualSectionWidth + sectionGap + 10 + (textSpace >> 1),
				y + (height >> 1), 0, Graphics.HCENTER | Graphics.VCENTER);

		// 绘制图标3
		g.drawImage(valueIcons[2], x + sectionGap + (actualSectionWidth << 1), y + (height >> 1),
				Graphics.VCENTER | Graphics.LEFT);
		// 文字段3背景
		g.setColor(6310728);
		// The third section's box sits at three gaps plus two sections plus the 10px icon space.
		g.fillRect(x + 3 * sectionGap + (actualSectionWidth << 1) + 10,
				y + 3, textSpace, height - 6);
		// 高亮
		if (mode == 3) {
			g.setColor(15813120);
			g.drawRect(x + 3 * sectionGap + (actualSectionWidth << 1) + 10,
					y + 3, textSpace, height - 6);
		}
		// 文本3
		text = "" + rightValue;
		if (text.length() > maxDigits) {
			text = text.substring(0, text.length() - 3) + ".";
		}
		if (rightValue == 0 && !showZero) {
			text = "";
		}
		drawGlyphText(g, text,
				x + 3 * sectionGap + (actualSectionWidth << 1) + 10 + (textSpace >> 1),
				y + (height >> 1), 0, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Outlines at 0px and 2px out use color1, with a 1px ring of color2 between them.
	 */
	public static void drawFramedRect(Graphics g, int x, int y, int w, int h, int color1, int color2) {
		g.setColor(color1);
		g.drawRect(x, y, w, h);
		g.drawRect(x - 2, y - 2, w + 4, h + 4);

		g.setColor(color2);
		g.drawRect(x - 1, y - 1, w + 2, h + 2);
	}

	/**
	 * Tiles are drawn left to right, then row by row, inside a clip of the area. Because the loop
	 * runs while y is at most startY + height, a last row can start exactly at the bottom edge and
	 * be clipped away. For example, 16px tiles over a 40x40 area place rows at 0, 16 and 32.
	 */
	public static void drawTiledArea(Graphics g, int startX, int startY, int width, int height, Image img) {
		if (img == null) {
			return;
		}
		if (g == null) {
			return;
		}

		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();

		g.setClip(startX, startY, width, height);

		int w = img.getWidth();
		int h = img.getHeight();

		int startTopX = startX;
		int startTopY = startY;
		int x = startTopX;
		int y = startTopY;

		int ox = startTopX;

		// 由x向y填充
		// 先画一行再换行
		while (y <= startTopY + height) {
			g.drawImage(img, x, y, 0);
			x += w;

			// 换行
			if (x >= startTopX + width) {
				x = ox;
				y += h;
			}
		}

		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}
	/**
	 * The result is kept in charImages, so later calls return it. Index 0 keeps the original
	 * palette and 1..3 are palette swaps.
	 */
	public static Image[] loadCharImages() {
		if (charImages != null) {
			return charImages;
		}

		// decodeImage and createImageFromBytes both return null for null bytes, so a missing file
		// leaves a null slot.
		byte[] pixels = Strings.readBytes("/common/i.png");
		byte[] palette1 = Strings.readBytes("/common/i_1.pl");
		byte[] palette2 = Strings.readBytes("/common/i_2.pl");
		byte[] palette3 = Strings.readBytes("/common/i_3.pl");

		Image[] charImgs = new Image[4];
		charImgs[0] = createImageFromBytes(pixels);
		charImgs[1] = decodeImage(pixels, palette1, 1);
		charImgs[2] = decodeImage(pixels, palette2, 1);
		charImgs[3] = decodeImage(pixels, palette3, 1);

		return charImages = charImgs;
	}

	public static final void drawLoadingBar(Graphics g, int barY) {
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();
		// The shimmer moves 2px per call and wraps from 108 to 0, so it crosses the bar every 55
		// calls.
		shimmerOffset += 2;
		if (shimmerOffset >= 110) {
			shimmerOffset = 0;
		}
		// A 110x8 box is centred horizontally with a 108x6 inner fill; the shimmer is three 5x4
		// blocks at a 6px pitch.
		int barX = (screenWidth - 110) >> 1;
		g.setColor(16777215);
		g.fillRect(barX, barY, 110, 8);
		g.setColor(19539);
		g.fillRect(barX + 1, barY + 1, 108, 6);
		g.setColor(16763726);
		// Only the horizontal clip is narrowed, to the inner 106px, while the caller's vertical
		// clip is kept, so the blocks slide out of sight on the right.
		g.setClip(barX + 2, oldClipY, 106, oldClipH);
		int cursor = barX + 2 + shimmerOffset;
		for (int i = 0; i < 3; i++) {
			g.fillRect(cursor, barY + 2, 5, 4);
			cursor += 6;
		}
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}
	public static void drawLoadingScreen(Graphics g, int percent, Dialog background, String title, boolean showBar, boolean loaded) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int barX = (screenWidth - 110) / 2;
		// The bar sits lineHeight + 18 above the bottom, leaving room for the title below it.
		int barY = screenHeight - Strings.lineHeight - 18;

		// Before loading finishes, only the shimmer is drawn at centerY - 4, on top of whatever is
		// already on screen.
		if (!loaded) {

			drawLoadingBar(g, centerY - 4);

		} else {
			g.setColor(6310728);

			g.fillRect(0, 0, screenWidth, screenHeight);

			if (background != null)
				background.paint(g, 0, 0);
			if (showBar) {
				// 画进度条

				g.setColor(16777215);

				g.fillRect(barX, barY, 110, 8);

				g.setColor(19539);

				g.fillRect(barX + 1, barY + 1, 108, 6);

				// Only the upper bound is clamped. For example, 45 percent fills 45 * 106 / 100 =
				// 47px.
				if (percent >= 100) {
					percent = 100;
				}
				int fillWidth = (percent * 106) / 100;

				g.setColor(16763726);

				g.fillRect(barX + 2, barY + 2, fillWidth, 4);

			} else {
				drawLoadingBar(g, barY);
			}

			// The animation is drawn just above the bar, and the title goes 13px below the bar's
			// top.
			if (loadingAnimation != null) {
				loadingAnimation.advanceFrame();
				loadingAnimation.draw(g, centerX, barY - 1);
			}
			barY += 13;

			drawOutlinedText(g, 4522808, 16776437, title, centerX, barY, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public static Image decodeImage(byte[] pngBytes, byte[] paletteBytes, int type) {
		if (pngBytes == null) {
			return null;
		}
		Image localImage = null;
		try {
			if (type != 0) {
				// 拷贝副本
				byte[] pngCopy = new byte[pngBytes.length];
				// The bytes are patched in a copy so the caller's array stays unchanged;
				// loadCharImages relies on this to reuse one pixel array for three palettes.
				System.arraycopy(pngBytes, 0, pngCopy, 0, pngBytes.length);
				pngBytes = pngCopy;
				int palettePos = -1;
				// Chunks start after the 8-byte PNG signature. Each one is a 4-byte length, a
				// 4-byte type, the data and a 4-byte CRC, so the next chunk lies 12 + length
				// further on; the four bytes compared are the type PLTE.
				int limit = pngBytes.length - 8;
				int offset = 8;
				// 查找 PLTE 块
				while (offset < limit) {
					int chunkLen = Strings.readIntAt(pngBytes, offset);
					if (pngBytes[(offset + 4)] == 80 && pngBytes[(offset + 5)] == 76 && pngBytes[(offset + 6)] == 84
							&& pngBytes[(offset + 7)] == 69) {
						palettePos = offset;
						break;
					}
					offset += 12 + chunkLen;
				}

				if (palettePos >= 0) {
					if (paletteBytes != null) {
						try {
							// The palette bytes overwrite the chunk data and the 4 bytes after it,
							// capped at the palette file's length. For example, a 48-byte PLTE
							// takes up to 52 bytes.
							int destLen = Strings.readIntAt(pngBytes, palettePos);
							int copyLen = destLen + 4;
							if (copyLen > paletteBytes.length) {
								copyLen = paletteBytes.length;
							}
							for (int i = 0; i < copyLen; i++) {
								pngBytes[(palettePos + 8 + i)] = paletteBytes[i];
							}
						} catch (Exception localException) {
						}
					}
				}
			}
			// With type 0 the bytes are decoded as they are, and any decode failure gives null.
			localImage = createImageFromBytes(pngBytes);
		} catch (Exception e) {
		}
		return localImage;
	}

	public static Image decodeImage(byte[] pngBytes, byte[] paletteMod) {
		return decodeImage(pngBytes, paletteMod, 1);
	}

	/**
	 * Unlike loadImage, bad data here is not caught, so the exception from Image.createImage
	 * reaches the caller.
	 */
	public static Image createImageFromBytes(byte[] data) {
		if (data == null) {
			return null;
		}
		return Image.createImage(data, 0, data.length);
	}

	public static void drawNumber(Graphics g, int value, int setIndex, int x, int y) {
		if (charImages == null)
			return;
		if (setIndex < 0 || setIndex >= charImages.length)
			return;
		Image localImage = charImages[setIndex];
		if (localImage == null)
			return;
		// The sheet is a grid of 12px cells, ten per row. For example, 37 selects column 7 and row
		// 3, so the sheet is drawn at (x - 84, y - 36). The clip is left on the cell.
		int offsetX = 12 * (value % 10);
		int offsetY = 12 * (value / 10);
		g.setClip(x, y, 12, 12);
		g.drawImage(localImage, x - offsetX, y - offsetY, Graphics.LEFT | Graphics.TOP);
	}
	public static void drawIcon(Graphics g, int localIconIndex, int px, int py) {
		if (iconSheet == null)
			return;
		int iconWidth = 12;
		int iconHeight = 12;

		// Four icons per row of 12px cells. For example, index 6 is column 2, row 1, so the sheet
		// is shifted by (24, 12). The clip is left on the cell.
		int offsetX = iconWidth * (localIconIndex & 0x3);
		int offsetY = iconHeight * (localIconIndex >> 2);

		g.setClip(px, py, iconWidth, iconHeight);

		g.drawImage(iconSheet, px - offsetX, py - offsetY, Graphics.LEFT | Graphics.TOP);
	}

	public static void drawPlayerBadge(Graphics g, byte localPlayerRole, byte activePlayer, boolean rightSide) {
		// Normally highlighted when the local role is the active one, but on the right side only
		// when the role is 2, which also swaps in a fixed prefix. A role of 4 without highlight
		// shows text 272 with no prefix.
		boolean highlight = localPlayerRole == activePlayer;
		String sidePrefix = Strings.text(270);
		if (rightSide) {
			highlight = localPlayerRole == 2;
			sidePrefix = "\u53f3\u65b9";
		}
		String prefix;
		if (highlight) {
			prefix = sidePrefix + Strings.text(271);
		} else if (localPlayerRole == 4) {
			prefix = Strings.text(272);
		} else {
			prefix = sidePrefix + Strings.text(273);
		}
		// The band is centred on centerY. For example, on a 320px screen with lineHeight 14, bandY
		// is 150, the band is 20px tall, the inner strip starts at 153, and the 4px stripes start
		// at 145 and 171.
		int bandY = centerY - Strings.lineHeight / 2 - 3;
		int shadowOffset = 3;

		g.setColor(highlight ? 16763215 : 2533293);
		g.fillRect(0, bandY, screenWidth, Strings.lineHeight + 6);

		g.setColor(highlight ? 16774332 : 11067576);
		g.fillRect(0, bandY + shadowOffset, screenWidth, Strings.lineHeight);

		drawOutlinedText(g, highlight ? 14876729 : 3231101, 16776676, prefix, centerX, bandY + shadowOffset,
				Graphics.HCENTER | Graphics.TOP);

		g.setColor(highlight ? 16750117 : 1536904);

		g.fillRect(0, bandY - 5, screenWidth, 4);

		g.fillRect(0, bandY + Strings.lineHeight + 6 + 1, screenWidth, 4);
	}

	public static void drawPlayerHud(Graphics g, Account player, boolean compact, boolean partnerReady) {
		if (player == null) {
			return;
		}

		int x = centerX;
		// On a 240px screen the HUD starts at x 62 when the player has a link and at 80 otherwise,
		// 31px above the bottom. Compact mode moves it to the top-left corner.
		x -= player.hasLink() ? 58 : 40;

		int y = screenHeight - 31;
		if (compact) {
			x = 0;
			y = 0;
		}
		int ty = y;

		if (portraitFrame != null) {
			g.drawImage(portraitFrame, x, y, 0);

			int portraitY = y + 7;
			int portraitX = x + 3;
			// Stance 0 shifts the mirrored portrait 2px up and 1px left inside the frame.
			if (player.stance == 0) {
				portraitY = y + 5;
				portraitX = x + 2;
			}
			if (portraitImage != null) {
				drawImageWithFlip(g, portraitImage, portraitX, portraitY, Graphics.LEFT | Graphics.TOP, 1);
			}

			// The bars begin 10px before the portrait frame's right edge, or 12px in when there is
			// no frame.
			x += portraitFrame.getWidth() - 10;
		} else {
			x += 12;
		}

		if (!compact) {
			int textY = ty + 6;

			String levelStr = "Lv" + player.level + " ";
			String name = player.label;

			boolean hasTitle = player.subtitle != null && !"".equals(player.subtitle);

			int levelStrWidth = Strings.font.stringWidth(levelStr);
			int nameWidth = Strings.font.stringWidth(name);
			int titleWidth = hasTitle ? Strings.font.stringWidth(player.subtitle) : 0;

			// Level, name and title are measured together and laid out as one run centred on
			// centerX + 3, with their bottom at ty + 6.
			int drawX = centerX + 3 - (levelStrWidth + nameWidth + titleWidth >> 1);
			drawOutlinedText(g, 1048575, 0, levelStr, drawX, textY, Graphics.LEFT | Graphics.BOTTOM);
			drawOutlinedText(g, 4987443, 16594483, name, drawX + levelStrWidth, textY, Graphics.LEFT | Graphics.BOTTOM);
			if (hasTitle) {
				drawOutlinedText(g, 16737038, 16777215, player.subtitle, drawX + levelStrWidth + nameWidth, textY, Graphics.LEFT | Graphics.BOTTOM);
			}
		}

		// Compact mode shows the hp field instead of stat 0.
		int hpValue = compact ? player.hp : player.stat((byte) 0);

		int barY = ty + 6;
		// The bars are stacked 7px apart and show the stat pairs (0 or hp, 2), (1, 3) and (11, 80)
		// as current over maximum; compact mode shows only the first two.
		drawExpBar(g, x, barY, 35, 5, barIcons[0], 4522808, 16759552, 10826303, hpValue,
				player.stat((byte) 2), false, false);
		barY += 7;
		drawExpBar(g, x, barY, 34, 5, barIcons[1], 4522808, 1488895, 4672758,
				player.stat((byte) 1), player.stat((byte) 3), false, false);
		if (!compact) {
			barY += 7;
			drawExpBar(g, x, barY, 32, 5, barIcons[2], 4522808, 16775632, 418922, player.stat((byte) 11),
					player.stat((byte) 80), false, false);
		} else {
			barY += 6;
		}

		// The partner is the player's next node cast to Account, and without one the HUD ends
		// here.
		Account partner = (Account) player.next;
		if (partner == null)
			return;

		int partnerHp;

		if (compact) {
			partnerHp = partner.hp;
			x += 12;
		} else {
			// In full mode the partner's own readiness replaces the partnerReady argument.
			partnerReady = partner.isReady();
			partnerHp = partner.stat((byte) 0);
			barY = ty + 6;
			x += 48;
		}

		if (partnerFrame != null) {
			g.drawImage(partnerFrame, x, barY, 0);
			// A cross of two doubled diagonals marks a partner who is not ready. It blinks with
			// blinkPhase in full mode and stays steady in compact mode.
			if (!partnerReady && (compact || blinkPhase == 0)) {
				int crossSize = 10;
				int baseX = x + 2, baseY = barY + 1;
				g.setColor(16711680);
				g.drawLine(baseX, baseY, baseX + crossSize, baseY + crossSize);
				g.drawLine(baseX, baseY + 1, baseX + crossSize, baseY + crossSize + 1);
				g.drawLine(baseX, baseY + crossSize, baseX + crossSize, baseY);
				g.drawLine(baseX, baseY + crossSize + 1, baseX + crossSize, baseY + 1);
			}
			String levelStr = "" + partner.level;
			x += 14;
			// In compact mode a partner who is not ready gets the frame and cross but no bars.
			if (compact) {
				if (!partnerReady) {
					return;
				}
			} else {
				drawGlyphText(g, levelStr, x, barY + 12, 0, Graphics.RIGHT | Graphics.TOP);
			}
			x += 1;
		}
		barY += 1;
		// Partner bars are 20px wide and 4px tall, spaced 6px apart, with the same stat pairs as
		// the player's bars.
		drawBarSegments(g, x, barY, 20, 4, 4522808, 16759552, 10826303, partnerHp, partner.stat((byte) 2));
		barY += 6;
		drawBarSegments(g, x, barY, 20, 4, 4522808, 1488895, 4672758, partner.stat((byte) 1),
				partner.stat((byte) 3));
		if (!compact) {
			barY += 6;
			drawBarSegments(g, x, barY, 20, 4, 4522808, 16775632, 418922, partner.stat((byte) 11),
					partner.stat((byte) 80));
		}
	}

	/**
	 * The base size is capped at 240x320, and the tile counts round up. For example, 240x320 gives
	 * 240/24 = 10, plus 1 = 11 columns, and 13 + 1 = 14 rows.
	 */
	public static final void resizeScreen(int width, int height) {
		screenWidth = (short) width;
		screenHeight = (short) height;
		centerX = (short) (screenWidth >> 1);
		centerY = (short) (screenHeight >> 1);
		baseWidth = (short) (240 < screenWidth ? 240 : screenWidth);
		baseHeight = (short) (320 < screenHeight ? 320 : screenHeight);
		columnCount = (byte) (baseWidth / 24);

		if (columnCount % 24 != 0) {
			columnCount = (byte) (columnCount + 1);
		}
		rowCount = (byte) (baseHeight / 24);
		if (rowCount % 24 != 0) {
			rowCount = (byte) (rowCount + 1);
		}
	}

	/**
	 * blinkPhase changes every 6 calls, so one full blink cycle takes 12 calls; blinkCounter also
	 * decides which calls step the drawActor flash.
	 */
	public static void advanceBlink() {
		blinkCounter++;
		if (blinkCounter == 6) {
			blinkPhase = 1 - blinkPhase;
			blinkCounter = 0;
		}
	}
	public static void drawTextLine(Graphics g, String text, int x, int y, int width, boolean allowScroll) {
		// Align flag 1 is HCENTER, so short text is centred in the width.
		drawTextClipped(g, text, x, y, width, allowScroll, 1);
	}
	public static void drawTextClipped(Graphics g, String text, int x, int y, int width, boolean allowScroll, int alignFlags) {
		if (text == null) {
			return;
		}
		int textWidth = Strings.font.stringWidth(text);
		// Text that fits is drawn bottom-anchored at y, moved to the middle of the width when
		// centred.
		if (textWidth < width) {
			int ax = x;
			if (alignFlags == 1) {
				ax = x + (width >> 1);
			}
			g.drawString(text, ax, y, Graphics.BOTTOM | alignFlags);
			return;
		}

		if (allowScroll) {
			int scrollPixels = 0;
			// The offset grows 5px every 5 calls; for example, ticker 24 gives 20. The ticker
			// resets once the offset reaches the text width.
			scrollPixels = (++scrollTicker / 5) * 5;
			if (scrollPixels >= textWidth) {
				scrollTicker = 0;
			}
			g.setClip(x, y - Strings.lineHeight, width, Strings.lineHeight);
			// Anchor 36 is BOTTOM|LEFT. The text starts at the middle of the area and slides left
			// inside a one-line clip.
			g.drawString(text, x + (width >> 1) - scrollPixels, y, 36);
			g.setClip(0, 0, screenWidth, screenHeight);
		} else {
			// The text is clipped short of the ellipsis width, and "..." is drawn in the space
			// left at the right; the clip is then reset to the full screen.
			int ellipsisWidth = Strings.font.stringWidth("...");
			g.setClip(x, y - Strings.lineHeight, width - ellipsisWidth, Strings.lineHeight);
			g.drawString(text, x, y, 36);
			g.setClip(x, y - Strings.lineHeight, width, Strings.lineHeight);
			g.drawString("...", x + width - ellipsisWidth, y, 36);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}
}
