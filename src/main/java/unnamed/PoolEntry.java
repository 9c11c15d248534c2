package unnamed;

/**
 * An entry of Node.pool and Node.pool2.
 */
public final class PoolEntry {

	public int id;
	public byte type;
}
