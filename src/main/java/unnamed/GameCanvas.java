package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas: the world view with a stack of screens and dialogs over it. The top one gets
 * the keys; with none shown, the arrows walk the hero.
 */
public final class GameCanvas extends Canvas implements Runnable, Listener {

	public Vector dialogs = new Vector();
	public boolean running = true;

	public GameCanvas() {
		setFullScreenMode(true);
	}

	/**
	 * Shows a screen or dialog on top. The canvas is its owner unless it has one, and takes it off
	 * again on any close code but 0.
	 */
	public void show(Dialog dialog) {
		if (dialog.listener == null) dialog.listener = this;
		dialogs.addElement(dialog);
	}

	public Dialog top() {
		return dialogs.isEmpty() ? null : (Dialog) dialogs.lastElement();
	}

	public void handle(int code, Object source) {
		if (code != 0 && dialogs.removeElement(source)) ((Dialog) source).dispose();
	}

	public void run() {
		while (running) {
			if (GameState.currentMap != null) GameState.currentMap.updateAnimations();
			Dialog top = top();
			if (top != null) top.update();
			repaint();
			Sleeper.sleep(100);
		}
	}

	protected synchronized void paint(Graphics g) {
		HudRenderer.drawWorld(g);
		for (int i = 0; i < dialogs.size(); i++) {
			((Dialog) dialogs.elementAt(i)).paint(g, 0, 0);
			g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
		}
		MessageBanner.drawAll(g, !dialogs.isEmpty());
		String text = Main.instance == null ? null : Main.instance.message;
		if (text != null) {
			Main.instance.message = null;
			MessageBanner.addText(text);
		}
		g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
	}

	/**
	 * 2/4/6/8 and the arrows give 50/52/54/56, 5 and fire 53, 3 51, the soft keys 65536 and 65537,
	 * '#' 65538 and clear 65540.
	 */
	public int keyCode(int key) {
		switch (key) {
			case -6: return 65536;
			case -7: return 65537;
			case -8: return 65540;
			case KEY_POUND: return 65538;
			case KEY_NUM2: case KEY_NUM3: case KEY_NUM4: case KEY_NUM5: case KEY_NUM6: case KEY_NUM8:
				return key;
		}
		int action = 0;
		try {
			action = getGameAction(key);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
			case UP: return 50;
			case DOWN: return 56;
			case LEFT: return 52;
			case RIGHT: return 54;
			case FIRE: return 53;
		}
		return key;
	}

	protected void keyPressed(int key) {
		int code = keyCode(key);
		Dialog top = top();
		if (top != null) {
			top.handleKey(code, 0);
			if (code == 65537 && top instanceof GridPanel) handle(1, top);
		} else if (GameState.player != null && GameState.currentMap != null) {
			Node hero = GameState.player;
			int col = hero.column + (code == 52 ? -1 : code == 54 ? 1 : 0);
			int row = hero.row + (code == 50 ? -1 : code == 56 ? 1 : 0);
			TileMap map = GameState.currentMap;
			if (col >= 0 && row >= 0 && col < map.cols && row < map.rows && map.isClear(col, row)) {
				hero.setPosition((byte) col, (byte) row);
			}
		}
		repaint();
	}
}
