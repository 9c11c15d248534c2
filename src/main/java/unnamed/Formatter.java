package unnamed;

/**
 * An entry of Node.pool and Node.pool2.
 */
public final class Formatter {

	public int id;
	public byte type;
}
