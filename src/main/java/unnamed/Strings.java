package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class Strings {

	/** The UI font and its height; the program start sets both. */
	public static Font font;
	public static int lineHeight;

	/** The confirm popup's two answers, text(54) and text(55); set once the table is loaded. */
	public static String[] confirmOptions;
	public static int textOffset = 0;

	/** Text ids of the flag names, indexed by flag bit (Node.describeFlags reads bits 3 to 15). */
	public static int[] entries = new int[0];

	/** Set by the network layer while a notice is waiting. */
	public static boolean notice;

	private static final Random random = new Random();

	private Strings() {
	}

	/**
	 * An id outside the table, or a table not loaded, gives "".
	 */
	public static String text(int id) {
		String[] table = ResourceReader.primaryStrings;
		if (table == null || id < 0 || id >= table.length || table[id] == null) {
			return "";
		}
		return table[id];
	}

	public static String resolve(int id) {
		return text(id);
	}

	/**
	 * Lines end at each '\n', which is dropped, and where the next character would pass w. A line
	 * that is cut keeps its last space, so the lines joined give s without its '\n's; ColoredText
	 * moves span offsets on that.
	 */
	public static String[] wrapLines(String s, Font f, int w) {
		Vector v = new Vector();
		int start = 0;
		while (true) {
			int nl = s.indexOf('\n', start);
			int end = nl < 0 ? s.length() : nl;
			int first = v.size();
			while (f.substringWidth(s, start, end - start) > w) {
				// At least one character per line, then as many as fit.
				int cut = start + 1;
				while (cut < end && f.substringWidth(s, start, cut + 1 - start) <= w) {
					cut++;
				}
				int space = s.lastIndexOf(' ', cut);
				if (space > start && space + 1 < end) {
					cut = space + 1;
				}
				v.addElement(s.substring(start, cut));
				start = cut;
			}
			if (start < end || v.size() == first) {
				v.addElement(s.substring(start, end));
			}
			if (nl < 0) {
				break;
			}
			start = nl + 1;
		}
		String[] lines = new String[v.size()];
		v.copyInto(lines);
		return lines;
	}

	public static short toUnsigned(byte b) {
		return (short) (b & 0xFF);
	}

	/**
	 * A null array gives -1.
	 */
	public static int indexOf(short[] a, short v) {
		if (a == null) {
			return -1;
		}
		for (int i = 0; i < a.length; i++) {
			if (a[i] == v) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Both ends are included.
	 */
	public static int randomBetween(int lo, int hi) {
		return lo + random.nextInt(hi - lo + 1);
	}

	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * The view offset that puts pos (a tile's left or top pixel) in the middle of the view, kept
	 * between viewPx - mapPx and 0. A map no larger than the view stays at 0.
	 */
	public static int scrollFor(int pos, int mapPx, int viewPx, int halfView) {
		if (mapPx <= viewPx) {
			return 0;
		}
		int offset = halfView - pos - 12;
		if (offset > 0) {
			offset = 0;
		}
		if (offset < viewPx - mapPx) {
			offset = viewPx - mapPx;
		}
		return offset;
	}

	public static boolean hasNotice() {
		return notice;
	}

	/**
	 * The whole resource, or null when it is missing or cannot be read.
	 */
	public static byte[] readBytes(String path) {
		InputStream in = "".getClass().getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Big-endian, as in a PNG chunk header.
	 */
	public static int readIntAt(byte[] b, int off) {
		return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8
				| (b[off + 3] & 0xFF);
	}

	/**
	 * One line per amount: label, sep, value, lineSep. The code names no text ids for the labels,
	 * so each line starts at sep. With skipZero, amounts of 0 are left out.
	 */
	public static String formatFields(int a, int b, int c, String sep, String lineSep, boolean skipZero) {
		int[] values = { a, b, c };
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			if (skipZero && values[i] == 0) {
				continue;
			}
			sb.append(sep).append(values[i]).append(lineSep);
		}
		return sb.toString();
	}
}
