/*
 * Runs the game thread and the intro screens on a full-screen GameCanvas. startGame spawns a
 * thread whose loop handles pause and resume, advances the intro state machine, ticks GameMenu,
 * paints when a frame is flagged dirty, and paces passes to about 83 ms. The intro starts in state
 * 1, where a sound question is answered by key codes -6 or -7. State 2 is an animated logo whose
 * subStates 0 to 3 are timed by frameCounter, which only paintFrame increments. State 3 is set
 * together with startRequested. Key presses are mapped to menu indexes, and painting goes through
 * pauseAndFlush, which blocks until refreshGraphics clears flushPending.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MainCanvas extends GameCanvas implements Runnable {
	/**
	 * The constructor sets this, and pauseAndFlush draws through it.
	 */
	public static MainCanvas instance = null;
	/**
	 * A value of 1 makes gameLoop leave after its current pass; startGame sets it to 0.
	 */
	private static volatile int runState;
	private static Thread gameThread;
	public static int screenWidth;
	public static int screenHeight;
	public Image[] logoImages;
	private Image buttonImage;
	public Image soundAskImage;
	public Image iconImage;
	public Image titleImage;
	private Image[] logoMImages;
	private Image stringImage;
	private Image backgroundImage;
	private Player midiPlayer;
	private Image exitImage;
	public boolean answered;
	public boolean startRequested;
	public boolean soundOn;
	public boolean menuMode;
	private int canvasWidth;
	private int canvasHeight;
	private int tier;
	private int lastKey;
	private boolean fullScreen;
	public static boolean soundEnabled = false;
	private int subState;
	private int state = 1;
	private int frameCounter;
	/**
	 * x positions of the three logo columns; index 3 is the left edge used for stringImage.
	 */
	private int[] columnX = { 47, 120, 190, 84 };
	/**
	 * Holds one row per frame of subState 2, one entry per column. Values 0 to 2 pick a
	 * logoMImages frame; -2, -3 and -4 draw that column's logoImages lowered, centred or raised;
	 * -1 leaves the column blank. The row count sets how long subState 2 lasts.
	 */
	private int[][] sequence = {
			{ 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF },
			{ 0xFFFFFFFF, 0x00, 0xFFFFFFFF },
			{ 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF },
			{ 0xFFFFFFFF, 0x00, 0x01 },
			{ 0x01, 0xFFFFFFFF, 0x02 },
			{ 0x02, 0x00, 0x01 },
			{ 0x01, 0xFFFFFFFF, 0x02 },
			{ 0xFFFFFFFF, 0xFFFFFFFE, 0x00 },
			{ 0x00, 0xFFFFFFFC, 0xFFFFFFFF },
			{ 0xFFFFFFFF, 0xFFFFFFFD, 0x00 },
			{ 0xFFFFFFFE, 0xFFFFFFFD, 0xFFFFFFFF },
			{ 0xFFFFFFFC, 0xFFFFFFFD, 0x00 },
			{ 0xFFFFFFFD, 0xFFFFFFFD, 0xFFFFFFFF },
			{ 0xFFFFFFFD, 0xFFFFFFFD, 0xFFFFFFFE },
			{ 0xFFFFFFFD, 0xFFFFFFFD, 0xFFFFFFFD } };
	private int slideStep = 3;
	public volatile boolean shown;
	public volatile boolean hidden;
	public static boolean frameDirty = true;
	public static GameMenu menuScreen;
	public static volatile boolean repaintPending;
	public long lastFrameTime;
	/**
	 * Until this time a further -6 press is ignored, giving a 500 ms debounce.
	 */
	private static long softKeyBlockedUntil;
	public static volatile boolean flushPending;

	public MainCanvas() {
		super(false);
		Platform.graphics = getGraphics();
		instance = this;
		loadImages(0, false);
	}

	private void loadImages(int p_in, boolean p_in2) {
		setFullScreenMode(true);
		// Values 93 and up give tier 5, 87 to 92 give 4, 80 to 86 give 3, and anything else gives
		// 0. The constructor passes 0.
		if (p_in >= 93) {
			tier = 5;
		} else if (p_in >= 87 && p_in <= 92) {
			tier = 4;
		} else if (p_in >= 80 && p_in <= 86) {
			tier = 3;
		} else {
			tier = 0;
		}
		fullScreen = p_in2;
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		// The first failing load ends the block, so that image and every later one stay null.
		try {
			logoImages = new Image[3];
			logoImages[0] = Image.createImage("/l240/splogo.png");
			logoImages[1] = Image.createImage("/l240/logo.png");
			logoImages[2] = Image.createImage("/l240/cplogo.png");
			logoMImages = new Image[3];
			logoMImages[0] = Image.createImage("/l240/logoM.png");
			logoMImages[1] = Image.createImage("/l240/logoM0.png");
			logoMImages[2] = Image.createImage("/l240/logoM1.png");
			stringImage = Image.createImage("/l240/str.png");
			iconImage = Image.createImage("/l240/i34.png");
			soundAskImage = Image.createImage("/l240/soundAsk.png");
			titleImage = Image.createImage("/l240/title.png");
			backgroundImage = Image.createImage("/l240/bg.png");
			exitImage = Image.createImage("/l240/exit.png");
		} catch (Exception ex) {
		}
	}

	public final void releaseImages() {
		// iconImage and exitImage are not released, so paintExitMenu can still draw after this
		// call.
		for (int loop = 0; loop < 3; loop++) {
			logoImages[loop] = null;
			logoMImages[loop] = null;
		}
		logoImages = null;
		logoMImages = null;
		buttonImage = null;
		soundAskImage = null;
		stringImage = null;
		titleImage = null;
		backgroundImage = null;
		if (midiPlayer != null) {
			try {
				// A running player is stopped before its resources are released.
				if (midiPlayer.getState() == Player.STARTED) {
					midiPlayer.stop();
				}
				midiPlayer.deallocate();
				midiPlayer.close();
				midiPlayer = null;
			} catch (Exception ex) {
			}
		}
	}

	private static void openGameUrl() {
		Platform.requestUrl(GameCanvasBase.gameUrl);
	}

	private void updateState() {
		switch (state) {
		case 0:
			// Waits for 20 painted frames, because only paintFrame advances frameCounter.
			if (frameCounter >= 20) {
				if (fullScreen) {
					state = 1;
				} else {
					state = 2;
				}
				frameCounter = 0;
				// lastKey is cleared at each state change so that the key ending one state is not
				// read by the next.
				lastKey = 0;
				return;
			}
			break;
		case 1:
			if (checkSoundAnswer()) {
				frameCounter = 0;
				state = 2;
				lastKey = 0;
				return;
			}
			break;
		case 2:
			// The player is created only after sound was accepted. If creation throws, midiPlayer
			// stays null and the next pass tries again.
			if (midiPlayer == null && soundOn) {
				InputStream inStream = "".getClass().getResourceAsStream("/l240/sound.mid");
				try {
					midiPlayer = Manager.createPlayer(inStream, "audio/midi");
					midiPlayer.realize();
					midiPlayer.prefetch();
					// A loop count of 1 plays the tune once.
					midiPlayer.setLoopCount(1);
					midiPlayer.start();
				} catch (Exception e) {
				}
			}
			switch (subState) {
			case 0:
				// subState 0 holds for 8 frames, subState 1 slides for 3, subState 2 shows one
				// sequence row per frame, and subState 3 holds 20 frames before state 3 sets
				// startRequested.
				if (frameCounter == 8) {
					frameCounter = 0;
					subState = 1;
				}
				break;
			case 1:
				if (frameCounter == 3) {
					frameCounter = 0;
					subState = 2;
				}
				break;
			case 2:
				if (frameCounter == sequence.length) {
					frameCounter = 0;
					subState = 3;
				}
				break;
			case 3:
				if (frameCounter == 20) {
					frameCounter = 0;
					state = 3;
					startRequested = true;
				}
				break;
			}
			break;
		}
	}

	private void clearScreen(Painter g) {
		g.setColor(0);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
	}

	public final void paintExitMenu(Painter g) {
		if (exitImage != null) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			// Anchor 33 is HCENTER|BOTTOM; anchors 36 and 40 put the two labels at the bottom-left
			// and bottom-right corners.
			g.drawImage(exitImage, getWidth() / 2, getHeight(), 33);
			g.setColor(0xFFFFFF);
			g.drawText(2, "确定", 0, getHeight(), 36);
			g.drawText(2, "退出", getWidth(), getHeight(), 40);
		}
	}

	private boolean checkSoundAnswer() {
		// -6 accepts sound and -7 declines it; any other key leaves the question open.
		if (lastKey == -6) {
			soundOn = true;
			answered = true;
			return true;
		}
		if (lastKey == -7) {
			soundOn = false;
			answered = true;
			return true;
		}
		return false;
	}

	public final void paintFrame(Painter g) {
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		switch (state) {
		case 0:
			clearScreen(g);
			g.drawImage(titleImage, canvasWidth / 2, 30, 17);
			g.setClip(canvasWidth / 2 - soundAskImage.getWidth() / 2,
					canvasHeight - soundAskImage.getHeight() - 35 - buttonImage.getHeight() / 3, soundAskImage.getWidth(),
					buttonImage.getHeight() / 3);
			g.drawImage(buttonImage, canvasWidth / 2,
					canvasHeight - soundAskImage.getHeight() - 35 - buttonImage.getHeight() / 3 * (3 - tier), 33);
			g.setClip(0, 0, canvasWidth, canvasHeight);
			break;
		case 1:
			clearScreen(g);
			g.drawImage(titleImage, canvasWidth / 2, 30, 17);
			g.setClip(canvasWidth / 2 - soundAskImage.getWidth() / 2,
					canvasHeight - soundAskImage.getHeight() - 35 - buttonImage.getHeight() / 3, soundAskImage.getWidth(),
					buttonImage.getHeight() / 3);
			g.drawImage(buttonImage, canvasWidth / 2,
					canvasHeight - soundAskImage.getHeight() - 35 - buttonImage.getHeight() / 3 * (3 - tier), 33);
			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.drawImage(soundAskImage, 0, canvasHeight, 36);
			break;
		case 2:
			clearScreen(g);
			g.drawImage(backgroundImage, canvasWidth / 2, canvasHeight / 2, 3);
			switch (subState) {
			case 0:
				g.drawImage(logoImages[1], columnX[0], canvasHeight / 2, 3);
				g.drawImage(stringImage, columnX[3], canvasHeight / 2, 6);
				break;
			case 1:
				// Both images move down slideStep pixels per frame, so at frameCounter 2 they sit
				// 6 px below the centre.
				g.drawImage(logoImages[1], columnX[0], canvasHeight / 2 + slideStep * frameCounter, 3);
				g.drawImage(stringImage, columnX[3], canvasHeight / 2 + slideStep * frameCounter, 6);
				break;
			case 2:
				for (int loop = 0; loop < 3; loop++) {
					// frameCounter selects the row. updateState leaves subState 2 once the counter
					// equals sequence.length, which keeps the index inside the table.
					if (sequence[frameCounter][loop] >= 0) {
						g.drawImage(logoMImages[sequence[frameCounter][loop]], columnX[loop], canvasHeight / 2, 3);
					} else if (sequence[frameCounter][loop] == -2) {
						g.drawImage(logoImages[loop], columnX[loop], canvasHeight / 2 + slideStep * 2, 3);
					} else if (sequence[frameCounter][loop] == -3) {
						g.drawImage(logoImages[loop], columnX[loop], canvasHeight / 2, 3);
					} else if (sequence[frameCounter][loop] == -4) {
						g.drawImage(logoImages[loop], columnX[loop], canvasHeight / 2 - 2, 3);
					}
				}
				break;
			case 3:
				for (int loop = 0; loop < 3; loop++) {
					g.drawImage(logoImages[loop], columnX[loop], canvasHeight / 2, 3);
				}
				break;
			}
			break;
		}
		// Every painted frame advances the timers that updateState checks.
		frameCounter++;
	}

	public static void stopGame() {
		// The loop reads this at its next check, and run then calls notifyDestroyed.
		runState = 1;
		UpdateNode.stopAll();
	}

	public final void startGame() {
		runState = 0;
		gameThread = new Thread(this);
		gameThread.start();
	}

	@Override
	public final void showNotify() {
		shown = true;
	}

	@Override
	public final void hideNotify() {
		hidden = true;
		shown = false;
		ToneSequencer.stopAll();
	}

	public final void run() {
		try {
			gameLoop();
		} catch (Exception ex) {
		}
		// Reached when the loop ends or throws, so any exception also ends the MIDlet.
		PlatformMIDlet.midlet.notifyDestroyed();
	}

	private void gameLoop() {
		if (PlatformMIDlet.display.getCurrent() != this) {
			PlatformMIDlet.display.setCurrent(this);
		}
		screenWidth = getWidth();
		screenHeight = getHeight();
		Platform.initFonts();
		menuScreen = new GameMenu();
		while (runState != 1) {
			handlePause();
			updateState();
			menuScreen.tick();
			// The first pass, and each pass after Platform.markDirty, paints and flushes one frame
			// before the loop goes on.
			if (frameDirty) {
				frameDirty = false;
				pauseAndFlush();
			}
			// Aims at an 83 ms period with 10 ms of slack. If the pass since lastFrameTime took 30
			// ms, the loop sleeps 43 ms; from 68 ms on it sleeps the 5 ms minimum; a backward
			// clock is capped at 83.
			int sleepTime = 83 - (int) (Platform.currentTimeMillis() - lastFrameTime);
			sleepTime -= 10;
			if (sleepTime > 5) {
				Platform.sleep(Math.min(83, sleepTime));
			} else {
				Platform.sleep(5);
			}
			// Measured after the sleep, so the next pass counts only its own work time.
			lastFrameTime = Platform.currentTimeMillis();
		}
	}

	private void handlePause() {
		if (hidden) {
			menuScreen.pauseGame();
			// Waits in 100 ms steps until showNotify. The outer loop repeats the wait if
			// hideNotify fires again in the meantime.
			while (hidden) {
				hidden = false;
				do {
					Platform.sleep(100);
				} while (!shown);
			}
			menuScreen.requestResume();
			Platform.countResume();
			return;
		}
	}

	@Override
	public final void keyPressed(int keyCode) {
		// -6 is accepted at most once per 500 ms; repeats inside that window never reach the menu.
		if (keyCode == -6) {
			if (softKeyBlockedUntil > System.currentTimeMillis()) {
				return;
			}
			softKeyBlockedUntil = System.currentTimeMillis() + 500L;
		}
		int keyIndex = mapKey(keyCode);
		menuScreen.handleKey(keyIndex);
		// The raw code, not the mapped index, is kept for checkSoundAnswer.
		lastKey = keyCode;
		if (menuMode) {
			if (keyCode == -6) {
				openGameUrl();
			}
			if (keyCode == -7) {
				stopGame();
			}
		}
	}

	@Override
	public final void keyReleased(int keyCode) {
		keyCode = mapKey(keyCode);
		GameCanvasBase.handleKeyRelease(keyCode);
	}

	private static int mapKey(int keyCode) {
		switch (keyCode) {
		case KEY_POUND:
			return 12;
		case KEY_NUM0:
		case KEY_NUM1:
		case KEY_NUM2:
		case KEY_NUM3:
		case KEY_NUM4:
		case KEY_NUM5:
		case KEY_NUM6:
		case KEY_NUM7:
		case KEY_NUM8:
		case KEY_NUM9:
			// Digits map to 1 through 10: KEY_NUM5 (53) gives 1 + 5 = 6.
			return 1 + (keyCode - KEY_NUM0);
		case KEY_STAR:
			return 11;
		case -1:
			return 17;
		case -2:
			return 18;
		case -3:
			return 19;
		case -4:
			return 20;
		case -5:
			return 16;
		case -6:
			return 14;
		case -7:
			return 15;
		}
		// Any unlisted key gives -1.
		return -1;
	}

	private void refreshGraphics() {
		Graphics graphics = getGraphics();
		// Without a pending flush nothing is painted; pauseAndFlush sets the flag first.
		if (!flushPending) {
			return;
		}
		Platform.graphics = graphics;
		Platform.painter.graphics = graphics;
		screenWidth = getWidth();
		screenHeight = getHeight();
		try {
			graphics = Platform.graphics;
			if (graphics == null) {
				return;
			}
			//clear translation
			graphics.translate(graphics.getTranslateX() * -1, graphics.getTranslateY() * -1);
			menuScreen.paint();
		} catch (Exception ex) {
		}
		// Cleared even when painting throws, since the catch swallows the error; pauseAndFlush
		// waits on this flag.
		flushPending = false;
	}

	public static void pauseAndFlush() {
		flushPending = true;
		MainCanvas main = instance;
		main.refreshGraphics();
		// flushGraphics copies the off-screen buffer painted by refreshGraphics to the display.
		main.flushGraphics();
		while (flushPending) {
			Platform.sleep(5);
		}
	}

	@Override
	public final void sizeChanged(int w, int h) {
		// Size changes before gameLoop creates menuScreen are ignored.
		if (menuScreen != null) {
			GameCanvasBase.onOrientationChange(w, h);
		}
	}
}
