package unnamed;

/**
 * A building or other object placed on the map, drawn through its Cell.
 */
public final class AnimHolder {

	public short typeId;
	public byte level;
	/** 51 to 100 are found by TileMap.findTileNear. */
	public byte kind;
	public boolean flipped;
	public short col, row;
	public short pixelX, pixelY;
	public int index = -1;
	public SpriteAnimation sprite;

	/**
	 * Loads the building sprite with the frames cached for this type and level. The sprite stays
	 * null when its data is missing.
	 */
	public final void setup() {
		sprite = SpriteAnimation.loadBuilding(typeId, level, TileMap.lookupCache(typeId, level));
		if (sprite != null) {
			sprite.setFlipped(flipped);
		}
	}
}
