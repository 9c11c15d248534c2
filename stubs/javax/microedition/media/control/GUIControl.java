package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for JSR-135 GUIControl, which MicroEmulator 2.0.4 lacks: the GUI display mode only.
 */
public interface GUIControl extends Control {

	int USE_GUI_PRIMITIVE = 0;

	/** In USE_GUI_PRIMITIVE mode the result is an lcdui Item to append to a Form. */
	Object initDisplayMode(int mode, Object arg);
}
