package javax.microedition.media.control;

import javax.microedition.media.MediaException;

/**
 * Stand-in for JSR-135 VideoControl, which MicroEmulator 2.0.4 lacks: source size and snapshot.
 */
public interface VideoControl extends GUIControl {

	int getSourceWidth();

	int getSourceHeight();

	/** type is null for the default format, or "width=W&height=H". */
	byte[] getSnapshot(String type) throws MediaException;
}
