/*
 * Drives CameraForm.runCapture against an upload server, starting that server by reflection and
 * pointing the server.url and supports.video.capture properties at it. runCapture blocks, so start
 * runs it on a worker thread. The test then waits with form and await for each expected state and
 * item count, and presses the form's private commands. end checks that the thread has finished and
 * the canvas is shown again. setUp and tearDown both call cleanUp to clear the cached shot entries
 * and the "cameraset" record store, so no run sees another run's calibration or photo.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The camera page on the stand-in camera, uploading to the stand-in server. runCapture blocks,
 * so it runs on a worker thread while the test presses the form's own commands.
 */
public class CameraTest {

	private HttpServer server;
	private File dir;
	private String oldUrl, oldCapture;

	@Before
	public void setUp() throws Exception {
		Phone.canvas();
		// Deleting the fresh temp file leaves a unique unused path, which is handed to the server
		// as its upload directory.
		dir = File.createTempFile("uploads", "");
		dir.delete();
		// UploadServer is in the default package, out of reach of a name.
		server = (HttpServer) Class.forName("UploadServer").getMethod("start", new Class[] {int.class, File.class})
				.invoke(null, new Object[] {new Integer(0), dir});
		// setProperty returns the previous value, kept so tearDown can put it back or clear it.
		oldUrl = System.setProperty("server.url", "http://127.0.0.1:" + server.getAddress().getPort());
		oldCapture = System.setProperty("supports.video.capture", "true");
		cleanUp();
	}

	@After
	public void tearDown() throws Exception {
		restore("server.url", oldUrl);
		restore("supports.video.capture", oldCapture);
		server.stop(0);
		cleanUp();
		// The files are deleted first because File.delete does not remove a directory that still
		// has entries.
		String[] names = dir.list();
		for (int i = 0; i < names.length; i++) new File(dir, names[i]).delete();
		dir.delete();
	}

	@Test
	public void calibrationIsSavedThenThePhotoIsUploaded() throws Exception {
		Thread t = start();
		// With no calibration records stored, the first page is state 1 with one item.
		CameraForm f = await(form(null), 1, 1);
		f.commandAction(command(f, "okCommand"), f);
		assertTrue(await(f, 3, 1).get(0) instanceof ImageItem); // viewfinder
		f.commandAction(command(f, "okCommand"), f);
		assertTrue(await(f, 5, 2).get(1) instanceof ImageItem); // test picture
		f.commandAction(command(f, "okCommand"), f);
		end(t);
		// The calibration-only run caches no shot.
		assertNull(Main.instance.cache.get("file://sns_shot.data"));

		// calibrated: straight to capture
		t = start();
		// Passing the previous form makes form skip it while it may still be current; saved
		// calibration leads straight to state 7.
		CameraForm g = await(form(f), 7, 1);
		g.commandAction(command(g, "okCommand"), g);
		end(t);
		// After calibration, records 1 and 2 of "cameraset" hold "0" and "true".
		assertEquals("0", record(1));
		assertEquals("true", record(2));
		byte[] photo = (byte[]) Main.instance.cache.get("file://sns_shot.data");
		File stored = new File(dir, "1-c.do");
		// The upload lands asynchronously, so the file is polled for up to 100 × 50 ms = 5 s until
		// it is as long as the cached photo.
		for (int i = 0; i < 100 && stored.length() < photo.length; i++) Thread.sleep(50);
		byte[] b = new byte[(int) stored.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(stored));
		in.readFully(b);
		in.close();
		assertArrayEquals(photo, b);
	}

	@Test
	public void backAndAPhoneWithoutCameraEndWithoutUpload() throws Exception {
		// Seeding the same two records the first test saves makes runCapture start at state 7.
		RecordStore rs = RecordStore.openRecordStore("cameraset", true);
		rs.addRecord("0".getBytes(), 0, 1);
		rs.addRecord("true".getBytes(), 0, 4);
		rs.closeRecordStore();
		Thread t = start();
		CameraForm f = await(form(null), 7, 1);
		f.commandAction(command(f, "backCommand"), f);
		end(t);

		// Without the capture property the run takes the state 11 path, whose only item is a
		// StringItem.
		System.clearProperty("supports.video.capture");
		t = start();
		CameraForm g = await(form(f), 11, 1);
		assertTrue(g.get(0) instanceof StringItem);
		g.commandAction(command(g, "backCommand"), g);
		end(t);
		assertNull(Main.instance.cache.get("file://sns_shot.data"));
	}

	private static Thread start() {
		Thread t = new Thread() {
			public void run() {
				CameraForm.runCapture(Main.instance, Main.instance.canvas);
			}
		};
		t.start();
		return t;
	}

	/** runCapture has returned and the canvas is shown again. */
	private static void end(Thread t) throws Exception {
		// The bounded join plus the isAlive check fail the test rather than hanging it if
		// runCapture never returns.
		t.join(5000);
		assertFalse(t.isAlive());
		// The display switch can lag behind the thread, so the check polls for up to 2 s before
		// asserting.
		for (int i = 0; i < 100 && Display.getDisplay(Main.instance).getCurrent() != Main.instance.canvas; i++) Thread.sleep(20);
		assertSame(Main.instance.canvas, Display.getDisplay(Main.instance).getCurrent());
	}

	private static CameraForm form(CameraForm old) throws Exception {
		for (int i = 0; i < 100; i++) {
			Object d = Display.getDisplay(Main.instance).getCurrent();
			// The check d != old keeps a form left over from the previous run from being taken for
			// the new one.
			if (d instanceof CameraForm && d != old) return (CameraForm) d;
			Thread.sleep(20);
		}
		throw new AssertionError("no camera page");
	}

	/** Waits for the form's state and its item count (the items come after the state). */
	private static CameraForm await(CameraForm f, int state, int items) throws Exception {
		// state is a private byte field read by reflection.
		Field s = CameraForm.class.getDeclaredField("state");
		s.setAccessible(true);
		// Polls up to 250 × 20 ms = 5 s for both the state and the item count; the asserts after
		// it report whichever never matched.
		for (int i = 0; i < 250 && (s.getByte(f) != state || f.size() != items); i++) Thread.sleep(20);
		assertEquals(state, s.getByte(f));
		assertEquals(items, f.size());
		return f;
	}

	private static Command command(CameraForm f, String name) throws Exception {
		Field c = CameraForm.class.getDeclaredField(name);
		c.setAccessible(true);
		return (Command) c.get(f);
	}

	private static String record(int id) throws Exception {
		// Opening with createIfNecessary false throws if the store is missing, so a store that was
		// never saved fails the test.
		RecordStore rs = RecordStore.openRecordStore("cameraset", false);
		String s = new String(rs.getRecord(id));
		rs.closeRecordStore();
		return s;
	}

	private static void cleanUp() throws Exception {
		Main.instance.cache.remove("file://sns_shot.png");
		Main.instance.cache.remove("file://sns_shot.data");
		try {
			// A missing store is ignored so cleanUp also works before anything was saved.
			RecordStore.deleteRecordStore("cameraset");
		} catch (RecordStoreNotFoundException e) {
		}
	}

	private static void restore(String key, String value) {
		// System.setProperty rejects a null value, so a property that had none is cleared instead.
		if (value == null) System.clearProperty(key);
		else System.setProperty(key, value);
	}
}
