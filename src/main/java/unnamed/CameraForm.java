/*
 * Runs a camera screen as a small state machine on its own worker thread. The constructor reads
 * the saved settings and picks one of three screens: a calibration prompt, a direct capture start,
 * or an "unsupported" message. It then starts the thread. run polls `state` every 33 ms to start
 * the player, take snapshots and move between states, while commandAction moves the state forward
 * on OK and ends the loop on back. Calibration tries each capture URL in turn until a snapshot of
 * at least 5 bytes comes back, then stores the source index and resize flag as records 1 and 2.
 * runCapture shows the form, waits for `running` to turn false, then caches and sends the photo.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 摄像头页面底层实现
 */
public final class CameraForm extends Form implements Runnable,
										   CommandListener {

	/** 调试：等待用户确认开始调试 */
	private static final byte CALIBRATE_PROMPT = 1;
	/** 调试：启动摄像头 */
	private static final byte CALIBRATE_START = 2;
	/** 调试：摄像头已启动，等待确认拍摄 */
	private static final byte CALIBRATE_READY = 3;
	/** 调试：拍摄测试照片 */
	private static final byte CALIBRATE_SHOOT = 4;
	/** 调试完成 */
	private static final byte CALIBRATE_DONE = 5;
	/** 拍照：启动摄像头 */
	private static final byte CAPTURE_START = 6;
	/** 拍照：摄像头已启动，等待确认拍摄 */
	private static final byte CAPTURE_READY = 7;
	/** 拍照：拍摄照片 */
	private static final byte CAPTURE_SHOOT = 8;
	/** 不支持拍照功能 */
	private static final byte NOT_SUPPORTED = 11;
	/** 出错中断 */
	private static final byte ERROR = 12;

	/** 状态 */
	private byte state;
	/** 程序是否仍在运行 */
	private boolean running = false;
	/** 确定键 */
	private Command okCommand = new Command("确定", Command.OK, 0);
	/** 取消键 */
	private Command backCommand = new Command("返回", Command.BACK, 1);
	/** 可用的视频类型 */
	private String[] sourceUrls = { "capture://video", "capture://image" };
	/** 当前的视频类型 */
	private int sourceIndex = -1;
	/**
	 * 在拍照的时候，是否根据手机的屏幕大小对图片进行缩放。默认设置为缩放。
	 */
	private boolean allowResize = true;
	/**
	 * 保存位置
	 */
	private String recordStoreName = "cameraset";
	/** 摄像头播放器 */
	private Player player = null;
	/** 视频控制，用于预览和拍照 */
	private VideoControl videoControl = null;
	/** 保存照片数据 */
	private byte[] snapshotData = null;

	/**
	 * 构造函数
	 * @param parent 父窗口，一般是使用摄像头的窗口
	 */
	private CameraForm(MIDlet parent) {
		super("拍照");
		String savedIndex;
		// Record 1 holds the source index. readRecordString returns null when the store or record
		// is missing, which is how a first run is detected.
		savedIndex = this.readRecordString(1);
		// Resizing stays on unless record 2 reads exactly "false", so a missing record also means
		// resize.
		this.allowResize = !"false".equals(this.readRecordString(2));
		if (System.getProperty("supports.video.capture") != null
			&& "true".equals(System.getProperty("supports.video.capture"))) {
			if (savedIndex == null || "".equals(savedIndex)) {
				// 尚未进行过调试
				this.sourceIndex = 0;
				this.allowResize = true;
				this.state = CALIBRATE_PROMPT;
				this.clearItems();
				this.removeCommands();
				this.append("在拍照前，摄像头需要进行调试，点击“确定”开始进行调试。");
				this.addCommand(this.okCommand);
				this.addCommand(this.backCommand);
			} else {
				// 已经做过调试，直接进入拍照
				this.sourceIndex = Integer.parseInt(savedIndex);
				// The stored decimal index is parsed back. setState shows OK and back, and the
				// worker starts the player on its next pass.
				this.setState(CAPTURE_START);
			}
		} else {
			// 不支持拍摄
			this.state = NOT_SUPPORTED;
			this.clearItems();
			this.removeCommands();
			this.append("很抱歉，您的手机不支持此功能！");
			this.addCommand(this.backCommand);
		}
		/* 监听命令状态 */
		this.setCommandListener(this);
		/* 运行 */
		this.running = true;
		// The listener and the `running` flag are set before the thread starts, because the loop
		// exits as soon as `running` is false.
		new Thread(this).start();
	}

	/**
	 * 执行相机主程序
	 */
	public final void run() {
		// States with no case here (prompt, ready, done, error, unsupported) only idle. Each pass
		// sleeps 33 ms.
		while (this.running) {
			try {
				switch (this.state) {
					case CALIBRATE_START:
						/* 启动视频 */
						this.snapshotData = null;
						this.allowResize = true;
						// On failure the state stays CALIBRATE_START, so the next pass tries the
						// next URL. With two URLs: index 0 fails → 1; 1 fails → 2, which is past
						// the end, so it wraps to 0 and shows the error.
						if (this.startPlayer()) {
							/* 启动到摄像头显示样式 */
							this.state = CALIBRATE_READY;
						} else {
							/* 启动错误 */
							// 尝试指定其他视频类型
							this.sourceIndex += 1;
							// Closes any player left half-created by the failed start before the
							// retry.
							this.stopPlayer();
							if (this.sourceIndex > (this.sourceUrls.length - 1)) {
								this.sourceIndex = 0;
								this.showError("初始化摄像头出错！");
							}
						}
						break;
					case CALIBRATE_SHOOT:
						// Up to three attempts: resized, unresized, then unresized after
						// restarting the player. Data under 5 bytes counts as a failure.
						this.snapshotData = this.takeSnapshot(this.allowResize);
						if (this.snapshotData == null || this.snapshotData.length < 5) {
							/*
							 * 将是否调整图像大小的标志设置为否，即不进行图像大小调整，然后进行新的拍照
							 */
							this.allowResize = false;
							this.snapshotData = this.takeSnapshot(allowResize);
						}
						try {
							if (this.snapshotData == null || this.snapshotData.length < 5) {
								/*
								 * 停止摄像头播放器，然后重新播放摄像头。
								 */
								this.stopPlayer();
								this.startPlayer();
								this.allowResize = false;
								this.snapshotData = this.takeSnapshot(allowResize);
							}
						} catch (final Exception e) {}
						/* 返回的是正确数据 */
						if (this.snapshotData != null && this.snapshotData.length >= 5) {
							this.state = CALIBRATE_DONE;
							this.clearItems();
							this.removeCommands();
							this.append("摄像头调试完成，请按“确定”后保存调试设置，再次进入“拍照”就可以进行拍摄！");
							try {
								this.append(Image.createImage(
									this.snapshotData,
									0,
									snapshotData.length));
							} catch (final Exception e) {}
							/* 不显示取消按钮 */
							this.addCommand(this.okCommand);
							// 保存调试设置
							RecordStore store = null;
							try {
								// The old store is deleted first, so the two records land as ids 1
								// and 2 in the fresh store, matching readRecordString(1) and (2).
								RecordStore.deleteRecordStore(this.recordStoreName);
							} catch (final Exception e) {}
							try {
								store = RecordStore.openRecordStore(this.recordStoreName, true);
								byte[] indexBytes = String.valueOf(this.sourceIndex).getBytes();
								store.addRecord(indexBytes, 0, indexBytes.length);
								// The flag is saved as the text "true" or "false", which the
								// constructor compares against "false".
								byte[] resizeBytes = String.valueOf(this.allowResize).getBytes();
								store.addRecord(resizeBytes, 0, resizeBytes.length);
							} catch (final Exception e) {
								// A failed or partial save is dropped, so the next start
								// calibrates again.
								closeStore(store);
								store = null;
								try {
									RecordStore.deleteRecordStore(this.recordStoreName);
								} catch (final Exception e2) {}
								this.showError("保存调试设置失败");
							}
							closeStore(store);
						}
						/* 返回空或者不完整数据 */
						else {
							/* 停止播放 */
							this.stopPlayer();
							/* 切换成下一个 */
							this.sourceIndex += 1;
							// An index past the last URL makes startPlayer fail on the array
							// access. CALIBRATE_START then wraps the index to 0 and reports the
							// error.
							this.setState(CALIBRATE_START);
						}
						break;
					case CAPTURE_START:
						this.snapshotData = null;
						boolean started = true;
						// The player is only created when none is open.
						if (this.player == null) {
							started = this.startPlayer();
						}
						if (!started) {
							this.showError("读取摄像头出错！");
							break;
						}
						this.state = CAPTURE_READY;
						break;
					case CAPTURE_SHOOT:
						// On success the snapshot is kept and `running` is cleared, which ends
						// both this loop and the wait in runCapture.
						this.snapshotData = this.takeSnapshot(this.allowResize);
						if (this.snapshotData == null || this.snapshotData.length < 5) {
							/* 显示错误信息 */
							this.showError("获取照片失败");
						} else {
							/* 安全退出 */
							this.running = false;
						}
						break;
					default:
						break;
				}
				Sleeper.sleep(33);
			} catch (final Exception e) {
				// Any exception sets state 0, which matches no case, so the loop idles until back
				// is pressed.
				this.state = 0;
			}
		}
		// A player started while back was pressed is closed here.
		this.stopPlayer();
	}

	/**
	 * 在屏幕上显示错误信息
	 */
	private void showError(final String s) {
		// The error screen offers only back, so the user can only leave.
		this.state = ERROR;
		this.clearItems();
		this.removeCommands();
		this.append(s);
		this.addCommand(this.backCommand);
	}

	/**
	 * 设置当前的状态
	 */
	private void setState(final byte nextstate) {
		this.state = nextstate;
		// Clearing the items also removes any video item that startPlayer appended.
		this.clearItems();
		this.removeCommands();
		this.addCommand(this.okCommand);
		this.addCommand(this.backCommand);
	}

	/**
	 * 清除所有的 item 项
	 */
	private void clearItems() {
		// Deletes from the end so the indexes of the remaining items do not shift.
		for (int i = this.size() - 1; i >= 0; i--) {
			this.delete(i);
		}
	}

	/**
	 * 清除所有的命令
	 */
	private void removeCommands() {
		// Removing a command that is not present has no effect in LCDUI, so this is used to reset
		// the screen in any state.
		this.removeCommand(this.okCommand);
		this.removeCommand(this.backCommand);
	}

	/**
	 * 命令监听器
	 */
	public final void commandAction(final Command command, final Displayable displayable) {
		if (command == this.backCommand) { // 退出菜单，终止当前活动
			// Clearing the snapshot makes runCapture skip the upload. stopPlayer is synchronized
			// because it runs here on the UI thread and also on the worker.
			this.snapshotData = null;
			this.stopPlayer();
			this.running = false;
		} else if (command == this.okCommand) {
			try {
				switch (this.state) {
					case CALIBRATE_DONE:
						// The calibration photo is discarded, so finishing calibration never
						// uploads it.
						this.snapshotData = null;
						this.running = false;
						break;
					case CALIBRATE_READY:
						this.setState(CALIBRATE_SHOOT);
						break;
					case CALIBRATE_PROMPT:
						this.setState(CALIBRATE_START);
						break;
					case CAPTURE_READY:
						this.setState(CAPTURE_SHOOT);
						break;
				}
			} catch (final Exception e) {}
		}
	}

	/**
	 * 初始化播放器控件
	 * @return 开启状态
	 */
	private boolean startPlayer() {
		try {
			// Any exception, including an index past the end of sourceUrls, returns false and may
			// leave `player` set, so callers call stopPlayer after a failure.
			this.player = Manager.createPlayer(this.sourceUrls[this.sourceIndex]);
			this.player.realize(); // 实现播放器
			this.videoControl = (VideoControl) this.player.getControl("VideoControl");
			this.append((Item) this.videoControl.initDisplayMode(
				VideoControl.USE_GUI_PRIMITIVE, null));
			this.player.start();
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 拍摄照片
	 */
	private byte[] takeSnapshot(boolean isResize) {
		int w = 0;
		int h = 0;
		byte[] data = null;
		if (isResize) {
			try {
				w = this.videoControl.getSourceWidth();
				h = this.videoControl.getSourceHeight();
				if (w > this.getWidth()) {
					// Scales the height by the same integer percentage as the width. Example:
					// source 640×480 on a form 240 wide gives 24000/640 = 37, then 37*480/100 =
					// 177, so the size is 240×177.
					h = (this.getWidth() * 100 / w) * h / 100;
					w = this.getWidth();
				}
			} catch (Exception e) {}
		}
		if (w == 0 || h == 0) {
			// If the size could not be read, getSnapshot(null) uses the device's default size.
			isResize = false;
		}
		try {
			data = this.videoControl.getSnapshot(isResize
				? ("width=" + w + "&height=" + h)
				: null);
		} catch (final Exception e) {
			data = null;
			e.printStackTrace();
		}
		/*
		 * 检查图片是否完整，如果不完整，暂停1秒再进行一次检查，检查次数为 3 次
		 */
		if (data == null || data.length <= 5) return data;
		// Tries up to three decodes, sleeping 1 s after each failure. The data is returned whether
		// or not a decode succeeded.
		for (int i = 0; i < 3; i++) {
			try {
				Image.createImage(data, 0, data.length);
				break;
			} catch (Exception e) {
				Sleeper.sleep(1000);
			}
		}
		return data;
	}

	/**
	 * 停止播放器
	 */
	private synchronized void stopPlayer() {
		// Synchronized because both the UI thread and the worker thread call it.
		if (this.videoControl != null) this.videoControl = null;
		if (this.player != null) {
			try {
				this.player.stop();
			} catch (final Exception e) {}
			this.player.close();
			this.player = null;
		}
	}

	/**
	 * 读取保存的第 id 条设置记录
	 */
	private String readRecordString(int id) {
		String s = null;
		RecordStore recordStore = null;
		try {
			byte[] b = null;
			// Opens the store without creating it. Any failure leaves `s` null, and the bytes are
			// read as UTF-8.
			recordStore = RecordStore.openRecordStore(this.recordStoreName, false);
			b = new byte[recordStore.getRecordSize(id)];
			recordStore.getRecord(id, b, 0);
			s = new String(b, "UTF-8");
		} catch (final Exception e) {}
		closeStore(recordStore);
		return s;
	}

	/**
	 * 关闭数据库
	 */
	private static void closeStore(final RecordStore recordStore) {
		if (recordStore == null) return;
		try {
			recordStore.closeRecordStore();
		} catch (final RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (final RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 启动摄像头
	 */
	public static void runCapture(MIDlet parent, Displayable nextPage) {
		// Blocks the caller, polling every 33 ms until the worker or the back command clears
		// `running`.
		CameraForm form = new CameraForm(parent);
		Display.getDisplay(parent).setCurrent(form);
		while (form.running) {
			Sleeper.sleep(33);
		}
		/* 返回的是正确数据 */
		if (form.snapshotData != null) {
			Image image = null;
			try {
				image = Image.createImage(
					form.snapshotData,
					0,
					form.snapshotData.length);
			} catch (Exception e) {}
			if (image != null) {
				// 图片上传中转站
				Main.instance.cache.put("file://sns_shot.png", image);
				Main.instance.cache.put("file://sns_shot.data", form.snapshotData);
				Main.instance.request("/lkt/bbs/c.do",
					"size=" + form.snapshotData.length,
					null, 0);
			} else {
				Main.instance.message = "拍照异常";
			}
		}
		// runCapture can get here before the worker reaches its own stopPlayer, so the player is
		// closed here as well.
		form.stopPlayer();
		System.gc();
		Display.getDisplay(parent).setCurrent(nextPage);
	}
}
