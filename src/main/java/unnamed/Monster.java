package unnamed;

/**
 * A map unit. typeCode below 8000 is hostile; 8000 to 9000 and 9010 are friendly.
 */
public class Monster extends Node {

	/** What TileMap.unitAt reports for a unit in a nonzero state. */
	public static final Monster EMPTY = new Monster();

	public int typeCode;
	public boolean alive = true;
	/** 0 is normal. */
	public int status;
	/** 0 and 1 pick stageIcons[0] and [1]; 2 has no icon. */
	public int iconType = 2;

	public final boolean isAlive() {
		return alive;
	}

	public final int stateCode() {
		return status;
	}

	public final int spriteType() {
		return iconType;
	}
}
