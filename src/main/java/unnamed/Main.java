package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads texts, HUD art and the world, then shows the game canvas.
 */
public final class Main extends MIDlet {

	public static Main instance;
	/** Data handed between pages, e.g. the camera's photo. */
	public Hashtable cache = new Hashtable();
	/** Shown once by the canvas, then cleared. */
	public String message;
	public GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			instance = this;
			ResourceReader.primaryStrings = ResourceReader.readStringArray("/common/t");
			Strings.font = Font.getDefaultFont();
			Strings.lineHeight = Strings.font.getHeight();
			Strings.confirmOptions = new String[] {Strings.text(54), Strings.text(55)};
			canvas = new GameCanvas();
			HudRenderer.resizeScreen(canvas.getWidth(), canvas.getHeight());
			HudRenderer.loadImages();
			HudRenderer.loadCharImages();
			try {
				loadWorld();
			} catch (Exception e) {
				e.printStackTrace();
				message = e.toString();
			}
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		canvas.running = false;
	}

	/**
	 * Map /m/map with its tile images /m/id.png, then the entities of /common/w: per entity a
	 * class byte (0 hero, 1 player, 2 monster), the side, four stats or the monster's type code,
	 * and a node record with both blocks. The hero's record is followed by its inventory: a count,
	 * then per item the slot byte, four ints (sprite id, variant, category, grade) and the two
	 * 16-bit halves.
	 */
	static void loadWorld() throws Exception {
		TileMap map = new TileMap(1);
		map.load(new DataInputStream("".getClass().getResourceAsStream("/m/map")));
		for (int i = 0; i < map.tileIds.length; i++) {
			TileMap.imageCache.put(new Integer(map.tileIds[i]), Strings.readBytes("/m/" + map.tileIds[i] + ".png"));
			map.loadImage(i);
		}
		map.overlay = map.buildOverlay();
		GameState.currentMap = map;
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/common/w"));
		Vector units = new Vector();
		for (int n = in.readByte(); n > 0; n--) {
			byte type = in.readByte();
			Node node = type == 2 ? (Node) new Monster() : new Account();
			node.side = in.readInt();
			if (type == 2) {
				((Monster) node).typeCode = in.readInt();
				units.addElement(node);
			} else {
				for (int i = 0; i < 4; i++) ((Account) node).stats[i] = in.readInt();
			}
			Node read = Node.readNode(in, (byte) 3);
			node.key = read.key;
			node.copyAll(read);
			node.copyMeta(read);
			if (type == 0) {
				GameState.player = (Account) node;
				node.data = new Inventory();
				for (int k = in.readByte(); k > 0; k--) {
					InventoryItem item = node.data.slots[in.readByte()] = new InventoryItem();
					item.spriteId = in.readInt();
					item.variant = in.readInt();
					item.category = in.readInt();
					item.grade = in.readInt();
					item.packedHigh = in.readShort();
					item.packedLow = in.readShort();
				}
			}
			node.refreshHandle();
			GameState.actors.put(new Integer(node.key), node);
		}
		in.close();
		Monster[] list = new Monster[units.size()];
		units.copyInto(list);
		map.setUnits(list);
		HudRenderer.centerActor = GameState.player;
		map.invalidate();
	}

	/**
	 * Sends path?query to the server named by the Server-URL setting (JAD, or the server.url
	 * system property) on its own thread. The photo page's path posts the cached photo. The answer
	 * or the failure goes to message.
	 */
	public void request(final String path, final String query, final Object body, int flags) {
		new Thread() {
			public void run() {
				String base = getAppProperty("Server-URL");
				if (base == null) base = System.getProperty("server.url");
				Object data = "/lkt/bbs/c.do".equals(path) ? cache.get("file://sns_shot.data") : body;
				HttpConnection c = null;
				try {
					c = (HttpConnection) Connector.open(base + path + "?" + query);
					if (data instanceof byte[]) {
						c.setRequestMethod(HttpConnection.POST);
						OutputStream out = c.openOutputStream();
						out.write((byte[]) data);
						out.close();
					}
					InputStream is = c.openInputStream();
					StringBuffer sb = new StringBuffer();
					for (int ch; (ch = is.read()) != -1;) sb.append((char) ch);
					is.close();
					message = c.getResponseCode() == HttpConnection.HTTP_OK ? sb.toString() : "HTTP " + c.getResponseCode();
				} catch (Exception e) {
					message = e.toString();
				} finally {
					try {
						if (c != null) c.close();
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}
}
