package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

/**
 * Stand-in for a phone's camera (capture://video, capture://image): a player that is its own
 * VideoControl. The viewfinder and the snapshots show a drawn picture with the capture time;
 * snapshots are PNG, encoded here with the JDK's zlib since MIDP has no encoder.
 */
final class CameraPlayer extends BasicPlayer implements VideoControl {

	private static final int SOURCE_WIDTH = 176;
	private static final int SOURCE_HEIGHT = 144;

	public void close() {
		this.setState(CLOSED);
	}

	public String getContentType() {
		return "image/png";
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		if ("VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type)) {
			return this;
		}
		return null;
	}

	public int getSourceWidth() {
		return SOURCE_WIDTH;
	}

	public int getSourceHeight() {
		return SOURCE_HEIGHT;
	}

	/**
	 * The viewfinder is the picture at source size, taken when the display mode is set. It is
	 * decoded from a snapshot: the immutable copy MicroEmulator makes of a mutable image makes
	 * the JDK print a NullPointerException when the item is painted.
	 */
	public Object initDisplayMode(int mode, Object arg) {
		byte[] png;
		try {
			png = getSnapshot(null);
		} catch (MediaException e) {
			throw new IllegalStateException(e.toString());
		}
		return new ImageItem(null, Image.createImage(png, 0, png.length), Item.LAYOUT_CENTER, null);
	}

	public byte[] getSnapshot(String type) throws MediaException {
		int w = SOURCE_WIDTH;
		int h = SOURCE_HEIGHT;
		if (type != null) {
			w = param(type, "width", w);
			h = param(type, "height", h);
		}
		Image img = draw(w, h);
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		try {
			return encodePng(rgb, w, h);
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
	}

	/** Reads name=value out of "width=W&height=H", or def when the name is absent. */
	private static int param(String type, String name, int def) {
		int i = type.indexOf(name + "=");
		if (i < 0) return def;
		i += name.length() + 1;
		int end = type.indexOf('&', i);
		return Integer.parseInt(type.substring(i, end < 0 ? type.length() : end));
	}

	/** A blue gradient in a white frame, the time of day in the middle. */
	private static Image draw(int w, int h) {
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		for (int y = 0; y < h; y++) {
			int c = y * 160 / h;
			g.setColor(c >> 1, c, 96 + c);
			g.drawLine(0, y, w - 1, y);
		}
		g.setColor(0xFFFFFF);
		g.drawRect(0, 0, w - 1, h - 1);
		Calendar cal = Calendar.getInstance();
		String time = twoDigits(cal.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(cal.get(Calendar.MINUTE)) + ":"
			+ twoDigits(cal.get(Calendar.SECOND));
		g.drawString(time, w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
		return img;
	}

	private static String twoDigits(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	/** 8-bit RGB PNG: IHDR, one zlib IDAT, IEND. */
	private static byte[] encodePng(int[] rgb, int w, int h) throws IOException {
		// Each scanline is filter type 0 followed by R, G, B per pixel.
		byte[] raw = new byte[(w * 3 + 1) * h];
		int p = 0;
		for (int y = 0; y < h; y++) {
			raw[p++] = 0;
			for (int x = 0; x < w; x++) {
				int c = rgb[y * w + x];
				raw[p++] = (byte) (c >> 16);
				raw[p++] = (byte) (c >> 8);
				raw[p++] = (byte) c;
			}
		}
		ByteArrayOutputStream zbuf = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(zbuf);
		z.write(raw);
		z.close();
		ByteArrayOutputStream hbuf = new ByteArrayOutputStream();
		DataOutputStream hdr = new DataOutputStream(hbuf);
		hdr.writeInt(w);
		hdr.writeInt(h);
		hdr.write(8); // bit depth
		hdr.write(2); // colour type RGB
		hdr.write(0);
		hdr.write(0);
		hdr.write(0);

		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		writeChunk(out, "IHDR", hbuf.toByteArray());
		writeChunk(out, "IDAT", zbuf.toByteArray());
		writeChunk(out, "IEND", new byte[0]);
		return buf.toByteArray();
	}

	private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes();
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}
}
