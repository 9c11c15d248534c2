package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class GameState {

	public static TileMap currentMap;

	/** Integer(key) to Node: the map's monsters and players. */
	public static Hashtable actors = new Hashtable();

	public static Account player;
	/** Other players; entries may be null. */
	public static Account[] players;

	/** Display options, one bit each; bit 1 draws the player HUD. */
	public static int flags = 1;

	// Combat state, set by the network layer.
	public static boolean inCombat;
	public static boolean trackAll;
	public static int turn;
	/** Per mille of the turn left to each side. */
	public static int timeLeftA, timeLeftB;
	/** Owner ids of the two sides. */
	public static int sideA, sideB;
	public static int statusFlags;
	public static boolean autoMode;

	/** Actors tracked during combat, Integer(key) to Node. */
	public static Hashtable tracked = new Hashtable();

	/** Map kinds with a stage mark, as Integer keys. */
	public static Hashtable marks = new Hashtable();
	public static boolean highlighted;
	public static boolean detailMode;
	/** 1 makes pets and wings use their base images. */
	public static int mode;

	/** Blocks put here by the loader, by resource path ("/ani/" + id + ".png", ".spr" or ".pl"). */
	public static Hashtable blocks = new Hashtable();
	/** .fr data for "/ani/" images: blockData[i] belongs to image id blockIds[i]. */
	public static short[] blockIds;
	public static byte[][] blockData;

	/** Entry rows for MenuScreen and the id it marks. */
	public static Vector entries;
	public static int selectedId = -1;
	public static Object cache;
	public static boolean cacheValid;

	private static final String[] BLOCK_TYPES = { ".png", ".spr", ".pl" };

	private GameState() {
	}

	public static Node findNode(int key) {
		return (Node) actors.get(new Integer(key));
	}

	public static boolean isInCombat() {
		return inCombat;
	}

	public static void track(Node node) {
		tracked.put(new Integer(node.key), node);
	}

	public static boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public static int turnNumber() {
		return turn;
	}

	public static boolean isMarked(int mapKind) {
		return marks.containsKey(new Integer(mapKind));
	}

	public static boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * Type 0 is the PNG, 1 the .spr and 2 the palette. The loader's block wins over the resource;
	 * null when neither exists.
	 */
	public static byte[] loadBlock(int id, byte type) {
		String path = "/ani/" + id + BLOCK_TYPES[type];
		byte[] data = (byte[]) blocks.get(path);
		if (data == null) {
			data = Strings.readBytes(path);
		}
		return data;
	}
}
