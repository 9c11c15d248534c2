package unnamed;

/**
 * A player on the map: the hero (GameState.player), its partner (its next) and the others.
 */
public class Account extends Node {

	/** The raw hp the compact HUD shows. */
	public int hp;
	/** Stats by id: 0 HP, 1 MP, 2 and 3 their maxima, 11 and 80 the third bar's value and maximum. */
	public int[] stats = new int[81];
	/** Status icons are drawn only while this is non-null. */
	public Object profile;
	public int mainSlot, offSlot;
	/** 0 moves the portrait up and left. */
	public int stance;
	public boolean effect;
	public boolean ready;
	public boolean busy;

	public final int stat(byte id) {
		return stats[id];
	}

	public final boolean hasEffect() {
		return effect;
	}

	public final boolean isReady() {
		return ready;
	}

	/**
	 * A busy player's images are not shared with new animations.
	 */
	public final boolean isBusy() {
		return busy;
	}
}
