import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas used as a single shared instance. It holds a stack of screens drawn bottom to
 * top, one offscreen backdrop buffer guarded by a busy flag, and a bitmask of held keys.
 */
public class Display2 extends GameCanvas {
	// Active gameplay state
	public static Gameplay gameState;

	// Screen references
	public static Display2 instance;
	public static int width;
	public static int height;
	public static int centerX;
	public static int centerY;

	// Screen stack
	public static Screen[] layers;
	public static int layerCount;

	// Render buffer
	private static Image buffer;
	private static boolean bufferBusy;

	// One-shot frame flag
	private static boolean firstPaint;

	// Input bitmask
	private static int inputMask;

	public static int menuId = 0;
	
	// Backdrop and asset path
	public static Image logoImage; // logo.png
	public static Image netImage; // net.png
	public static Image logo0Image; // logo0.png
	public static String resourcePath = "";

	/**
	 * Builds the canvas only on the first call. Every call still replaces gameState with a new
	 * Gameplay before showing the canvas.
	 */
	public static void init() {
		if (instance == null) {
			// Allocate canvas on first use
			instance = new Display2();
			instance.setFullScreenMode(true);
			// Cache screen dimensions
			width = instance.getWidth();
			centerX = width / 2;
			height = instance.getHeight();
			centerY = height / 2;

			// Initialize layer stack
			layers = new Screen[10];
			// The stack has room for ten screens. layerCount is always the index of the next free
			// slot.
			layerCount = 0;

			// Initialize buffer
			buffer = null;
			bufferBusy = false;
			firstPaint = true;
			inputMask = 0;
		}
		
		createBuffer();
		// Create a fresh gameplay state
		gameState = new Gameplay();

		// Show the canvas
		if (!instance.isShown()) {
			Display.getDisplay(AppLink.instance).setCurrent(instance);
		}
	}

	public static boolean isReady() {
		return instance != null;
	}

	// Push a screen onto the stack
	public static void enter(Screen screen) {
		layers[layerCount++] = screen;
	}

	// Discard the topmost screen
	public static void exit() {
		// Clearing the slot drops the reference to the popped screen. Calling this on an empty
		// stack indexes -1 and throws.
		layers[--layerCount] = null;
	}

	// Force a repaint
	public static void clear() {
		// Paints synchronously: serviceRepaints returns once paint has run on the display.
		instance.repaint();
		instance.serviceRepaints();
	}

	// Allocate the offscreen buffer
	public static void createBuffer() {
		try {
			// Allocates only once, at the size cached at that moment. A later sizeChanged does not
			// resize the buffer, and an exception leaves it null.
			if (buffer == null) {
				buffer = Image.createImage(width, height);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	// Free the offscreen buffer
	public static void clearBuffer() {
		buffer = null;
	}

	// Check if buffer exists
	public static boolean hasBuffer() {
		return buffer != null;
	}

	// Return buffer graphics context
	public static Graphics getBufferGraphics() {
		// Returns null when no buffer exists, so callers must check.
		return (buffer == null) ? null : buffer.getGraphics();
	}

	// Paint a screen to buffer
	public static void paintLayerToBuffer(Screen screen) {
		// Does nothing without a buffer. Otherwise it spins with no sleep until the lock is free,
		// so paint never draws a half-painted backdrop.
		if (buffer != null) {
			// Wait for buffer lock
			do {
				System.currentTimeMillis();
			} while (!tryLockBuffer());
			try {
				screen.paintBackground(buffer.getGraphics());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs even when painting fails, because the exception is caught above.
			unlockBuffer();
		}
	}

	// Lock buffer for exclusive access
	public static synchronized boolean tryLockBuffer() {
		// Both lock methods synchronize on the class, so testing and setting the flag is atomic
		// between the paint thread and callers.
		if (!bufferBusy) {
			bufferBusy = true;
			return true;
		}
		return false;
	}

	// Unlock buffer
	public static synchronized void unlockBuffer() {
		bufferBusy = false;
	}

	public Display2() {
		super(false);
	}

	// Handle resize
	public void sizeChanged(int w, int h) {
		// Only the cached sizes change here; the existing buffer keeps its old size.
		width = w;
		centerX = width / 2;
		height = h;
		centerY = height / 2;
	}

	// Notify layers and stop music on hide
	public void hideNotify() {
		Device.hidden = true;
		for (int i = 0; i < layerCount; i++) {
			layers[i].onHide();
		}

		// Leaving the canvas while the title screen is in state 3 forces Gameplay.gameState to 8.
		if (TitleScreen.screenState == 3) {
			Gameplay.gameState = 8;
		}
		Util.stopMusic();
		// Reset state
		firstPaint = true;
		// firstPaint is set so the next paint passes true to every layer. The mask is cleared so
		// keys held at hide time do not stay set.
		inputMask = 0;
	}

	// Notify layers and restart music on show
	public void showNotify() {
		Device.hidden = false;
		for (int i = 0; i < layerCount; i++) {
			layers[i].onShow();
		}

		// Restore cutscene music
		if (Cutscene.state == 1 || Cutscene.state == 2) {
			Util.playMidi("menu", true);
		}
		// Resume level music
		if (TitleScreen.screenState == 3 && Util.musicEnabled) {
			String musicTrack = null;

			if (menuId == 1 || menuId == 2 || menuId == 4) {
				musicTrack = "militech";
				Util.musicEnabled = true;
			} else if (menuId == 3 || menuId == 5 || menuId == 11) {
				musicTrack = "city";
				Util.musicEnabled = true;
			} else if (menuId == 6 || menuId == 12) {
				musicTrack = "running";
				Util.musicEnabled = true;
			} else if (menuId == 7  || menuId == 8) {
				musicTrack = "yakuza";
				Util.musicEnabled = true;
			} else if (menuId == 9  || menuId == 10) {
				musicTrack = "jungle";
				Util.musicEnabled = true;
			} else {
				return;
			}
			Util.playMidi(musicTrack, true);
		}
	}

	// Canvas paint callback
	public void paint(Graphics g) {
		try {
			g.setClip(0, 0, width, height);

			// Draw buffer if ready
			if (buffer != null && tryLockBuffer()) {
				g.drawImage(buffer, 0, 0, 20);
				unlockBuffer();
			}

			// Paint visible layers
			for (int i = 0; i < layerCount; i++) {
				// Only layers whose active flag is true are drawn, bottom first, so later
				// layers draw over earlier ones.
				if (layers[i].active) {
					layers[i].draw(g, firstPaint);
				}
			}

			// Reached only when the pass finishes without an exception. Otherwise firstPaint stays
			// true for the next frame.
			firstPaint = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Draw title logo backdrop
	public static void drawLogo(Graphics g) {
		// The image for the current backdropMode is reloaded from resources on every call, and the
		// previous mode's image reference is dropped. Anchor 3 centres it. Modes other than 0–2
		// draw nothing.
		if (TitleScreen.backdropMode == 0) {
			try {
				// Load net image
				netImage = Image.createImage(resourcePath + "/net.png");
				g.drawImage(netImage, width / 2, height / 2, 3);
			} catch (Exception e) {
				System.out.println("net is null");
			}
		} else if (TitleScreen.backdropMode == 1) {
			if (netImage != null) {
				netImage = null;
			}
			try {
				// Load startup logo
				logo0Image = Image.createImage(resourcePath + "/logo0.png");
				g.drawImage(logo0Image, width / 2, height / 2, 3);
			} catch (Exception e) {
				System.out.println("logo0 is null");
			}
		} else if (TitleScreen.backdropMode == 2) {
			if (logo0Image != null) {
				logo0Image = null;
			}
			try {
				// Load main logo
				logoImage = Image.createImage(resourcePath + "/logo.png");
				g.drawImage(logoImage, width / 2, height / 2, 3);
			} catch (Exception e) {
				System.out.println("logo is null");
			}
		}
	}

	// Key press handler
	public void keyPressed(int keyCode) {
		int gameAction = mapKeyToAction(keyCode);
		int keypadIndex = mapKeyToKeypadIndex(keyCode);
		// The mask is updated before dispatch. Only the top layer receives the event, and only
		// when its active flag is set.
		setKeyBits(gameAction, keypadIndex, true);

		// Dispatch to top layer
		if (layerCount > 0) {
			if (layers[layerCount - 1].active) {
				layers[layerCount - 1].onKeyPressed(gameAction, keypadIndex);
			}
		}
	}

	// Key release handler
	public void keyReleased(int keyCode) {
		int gameAction = mapKeyToAction(keyCode);
		int keypadIndex = mapKeyToKeypadIndex(keyCode);
		setKeyBits(gameAction, keypadIndex, false);

		// Dispatch to top layer
		if (layerCount > 0) {
			if (layers[layerCount - 1].active) {
				layers[layerCount - 1].onKeyReleased(gameAction, keypadIndex);
			}
		}
	}

	// Map key code to action
	private int mapKeyToAction(int keyCode) {
		// Returns 0 while Device reports input blocked. Digit keys, '*', '#' and codes -5, -6 and
		// -7 pass through unchanged. Other keys keep only game actions 1, 2, 5 and 6 (UP, LEFT,
		// RIGHT, DOWN); anything else gives 0.
		int action = 0;

		// Check input lock
		if (Device.isInputBlocked()) {
			action = 0;
		} else {
			switch (keyCode) {
			// Numpad passthrough
			case -7:
			case -6:
			case -5:
			case 35:
			case 42:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57: {
				action = keyCode;
				break;
			}
			default: {
				// Map game actions
				switch (super.getGameAction(keyCode)) {
				case 1:
					action = 1;
					break;
				case 2:
					action = 2;
					break;
				case 5:
					action = 5;
					break;
				case 6:
					action = 6;
					break;
				default:
					// Softkey fallback
					if (keyCode == -5) {
						action = -5;
					} else if (keyCode == -6) {
						action = -6;
					} else if (keyCode == -7) {
						action = -7;
					}
					break;
				}
				break;
			}
			}
		}
		return action;
	}

	// Map key code to keypad-position index
	private int mapKeyToKeypadIndex(int keyCode) {
		// Maps keys to a keypad-position index. Up=1, down=2, left=3, right=4,
		// '1'/'3'/'7'/'9'=5–8, and centre '5' or FIRE/GAME_A–D=9. Example: '8' and D-pad DOWN both
		// give 2. Index 0 means no direction.
		int keypadIndex = 0;
		switch (keyCode) {
		// Numpad keys
		case 48: {
			keypadIndex = 0;
			break;
		}
		case 49: {
			keypadIndex = 5;
			break;
		}
		case 50: {
			keypadIndex = 1;
			break;
		}
		case 51: {
			keypadIndex = 6;
			break;
		}
		case 52: {
			keypadIndex = 3;
			break;
		}
		case 53: {
			keypadIndex = 9;
			break;
		}
		case 54: {
			keypadIndex = 4;
			break;
		}
		case 55: {
			keypadIndex = 7;
			break;
		}
		case 56: {
			keypadIndex = 2;
			break;
		}
		case 57: {
			keypadIndex = 8;
			break;
		}
		// Softkeys and special
		case -7:
		case -6:
		case -5:
		case 35:
		case 42: {
			keypadIndex = 0;
			break;
		}
		default: {
			// D-pad mapping
			switch (super.getGameAction(keyCode)) {
			case 1: {
				keypadIndex = 1;
				break;
			}
			case 2: {
				keypadIndex = 3;
				break;
			}
			case 5: {
				keypadIndex = 4;
				break;
			}
			case 6: {
				keypadIndex = 2;
				break;
			}
			case 8:
			case 9:
			case 10:
			case 11:
			case 12: {
				keypadIndex = 9;
				break;
			}
			}
			break;
		}
		}
		return keypadIndex;
	}

	// Update input bitmask
	private static void setKeyBits(int action, int keypadIndex, boolean pressed) {
		// Key action bits
		int bits = 0;
		switch (action) {
		case 48: {
			bits = 1;
			break;
		}
		case 49: {
			bits = 2;
			break;
		}
		case 50: {
			bits = 4;
			break;
		}
		case 51: {
			bits = 8;
			break;
		}
		case 52: {
			bits = 16;
			break;
		}
		case 53: {
			bits = 32;
			break;
		}
		case 54: {
			bits = 64;
			break;
		}
		case 55: {
			bits = 128;
			break;
		}
		case 56: {
			bits = 256;
			break;
		}
		case 57: {
			bits = 512;
			break;
		}
		case 42: {
			bits = 2048;
			break;
		}
		case 35: {
			bits = 1024;
			break;
		}
		case -5: {
			bits = 262144;
			break;
		}
		case -7: {
			bits = 131072;
			break;
		}
		case -6: {
			bits = 65536;
			break;
		}
		}

		// Direction action bits
		switch (keypadIndex) {
		case 1: {
			bits |= 1 << 19;
			break;
		}
		case 2: {
			bits |= 1 << 20;
			break;
		}
		case 3: {
			bits |= 1 << 21;
			break;
		}
		case 4: {
			bits |= 1 << 22;
			break;
		}
		case 5: {
			bits |= 1 << 23;
			break;
		}
		case 6: {
			bits |= 1 << 24;
			break;
		}
		case 7: {
			bits |= 1 << 25;
			break;
		}
		case 8: {
			bits |= 1 << 26;
			break;
		}
		case 9: {
			bits |= 1 << 27;
			break;
		}
		}

		// Update input mask
		inputMask = (pressed ? (inputMask | bits) : (inputMask & (bits ^ -1)));
	}
}
