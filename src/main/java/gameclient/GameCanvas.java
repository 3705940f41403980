package gameclient;

import script.ColorCommand;
import script.Command;
import script.CommandCodec;
import script.EffectCommand;
import script.FlagCommand;
import script.MoveCommand;
import script.OnScreenTextCommand;
import script.PaletteCommand;
import script.PlacementCommand;
import script.RegionCommand;
import script.ScriptSource;
import script.SpacingCommand;
import script.StyleCommand;
import script.TileCommand;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.swing.ImageIcon;

/**
 * The single AWT Canvas that hosts all tile layers for a client session. It
 * owns an ordered array of {@link TextLayer} tiles indexed by their kind index
 * and interprets binary {@link Command} objects into drawing operations on
 * those tiles. It also caches image and sound resources and plays sounds on
 * helper threads.
 */
public final class GameCanvas extends Canvas {
	/** Scale numerator for the current display mode. */
	private int scaleNumerator;
	/** Scale denominator for the current display mode. */
	private int scaleDenominator;
	/** Logical cell size in pixels. */
	private int cellSize;
	/** Point size used for new tiles and on-screen labels. */
	private int fontSize;
	/** Dialog font used by {@link #drawOutlinedText}. */
	private static Font labelFont;
	/** When true, tiles are painted with the canvas' graphics configuration. */
	private final boolean useHardwareConfig;
	/** When true, sound resources are taken from the disk cache or downloaded. */
	private final boolean cacheAudioFiles;

	/** Audio mixer selected for playback. */
	Mixer audioMixer = null;
	/** Descriptor of the selected audio mixer. */
	Mixer.Info mixerInfo = null;
	/** Counter used to pick the next mixer after a playback failure. */
	int mixerIndex = 0;
	/** Maximum simultaneous audio lines supported by the mixer, or null when unknown. */
	Integer maxAudioLines = null;

	/** Preferred dimensions returned by {@link #getPreferredSize()}. */
	private Dimension preferredSize;
	/** Minimum dimensions returned by {@link #getMinimumSize()}. */
	private Dimension minimumSize;
	/** The key listener attached to this canvas (may be null). */
	private KeyListener keyListener = null;
	/** The mouse listener attached to this canvas (may be null). */
	private MouseListener mouseListener = null;
	/** The mouse motion listener attached to this canvas (may be null). */
	private MouseMotionListener mouseMotionListener = null;
	/** Buffer strategy used for double buffering. */
	private BufferStrategy bufferStrategy;
	/** Color palette indexed by palette index. */
	private Color[] palette;
	/** Per-opcode statistics counters ([][0] = command count, [][1] = size total). */
	private int[][] actionCounts = new int[256][2];

	/** Current maximum right edge of all tiles, in pixels. */
	private int canvasWidth;
	/** Current maximum bottom edge of all tiles, in pixels. */
	private int canvasHeight;

	/** Client identifier used when sending key/mouse events to the server. */
	int clientId;
	/** Current logical x-coordinate used as origin for the next drawing command. */
	private int drawX;
	/** Current logical y-coordinate used as origin for the next drawing command. */
	private int drawY;
	/** Offset added to mouse x coordinates. */
	int viewX;
	/** Offset added to mouse y coordinates. */
	int viewY;
	/**
	 * Resource cache keyed by {@link Integer} resource id; values are
	 * {@link java.awt.image.BufferedImage} or File depending on the
	 * resource type.
	 */
	private HashMap resourceCache = new HashMap();
	/** Overlay text drawn on top of everything. */
	private String overlayText = null;
	/** Reference to the owning client for sending events and querying state. */
	final GameClient client;
	
	/** Dirty-rectangle bookkeeping for partial repaints. */
	private int dirtyLeft, dirtyTop, dirtyRight, dirtyBottom;
	/** Key counter, reset when all keys are released. */
	int pendingKeyCount = 0;
	/** Per-key pressed state array (256 slots). */
	boolean[] keyDown;
	
	char lastChar;
	
	/** Highest tile index created so far. */
	int maxTileIndex = 0;
	/** Ordered tile/layer array where index = kind index of the layer. */
	TextLayer[] tiles = new TextLayer[255];

	/** Currently active drawing tile. */
	private TextLayer currentTile;
	/** Tile index saved when a new tile is selected (for restore ops). */
	private int savedTileIndex = 0;
	/** Graphics configuration used to create compatible images. */
	private GraphicsConfiguration graphicsConfig;
	/** Loads sound files for playback; created on first use. */
	AudioClipCache audioDecoder;
	Object cacheWriteLock = new Object();
	/** Lock notified when a sound is queued. */
	Object audioWaitLock = new Object();
	/** Queue of effect/resource pairs waiting to be played. */
	ArrayList audioQueue = new ArrayList();
	/** When true, key presses are timed and a helper thread is started. */
	final boolean timedKeyTaps;
	/** Helper thread started when {@link #timedKeyTaps} is true. */
	private Thread keyTapThread;
	/** Lock notified to wake the helper thread on shutdown. */
	Object keyTapLock = new Object();
	/** Keeps the helper thread alive; set to false to stop it. */
	volatile boolean running = true;
	/** Key-press times keyed by key code; old entries are released as key-ups. */
	HashMap keyPressTimes;
	/** Currently playing clips keyed by sound id. */
	HashMap playingClips = new HashMap();
	/** Sound threads found by ClipInterruptThread, interrupted on its next pass. */
	ArrayList directClips = new ArrayList();
	ArrayList pendingCommands = new ArrayList();
	
	/** Logical x movement accumulated from region-copy deltas. */
	private int pixelX;
	/** Logical y movement accumulated from region-copy deltas. */
	private int pixelY;
	/** True when the last region copy had a negative delta-x. */
	private boolean negativeX;
	/** True when the last region copy had a negative delta-y. */
	private boolean negativeY;
	
	/** True after the server has shown the quit-to-main-menu prompt. */
	private boolean onMainMenu = false;
	/** True when a password re-entry prompt is currently displayed. */
	boolean passwordPrompt = false;
	String emptyText = "";
	/** False when the native width is 640 pixels; true otherwise (960x540 layout). */
	private boolean wideLayout;
	/** Set to true when {@link #cleanup()} has been called. */
	volatile boolean disposed = false;

	/**
	 * Convenience constructor that accepts a {@link ScriptSource}.
	 *
	 * @param client           Owning GameClient.
	 * @param src              Source of the client id, initial size and input flags.
	 * @param scaleNumerator   Scale numerator for the display mode.
	 * @param scaleDenominator Scale denominator for the display mode.
	 * @param fontPt           Font size in points.
	 * @param viewX            Offset added to mouse x coordinates.
	 * @param viewY            Offset added to mouse y coordinates.
	 * @param gc               Graphics configuration.
	 * @param hardwareConfig   When true, paint tiles with the canvas' graphics configuration.
	 * @param keyTaps          When true, time key presses on a helper thread.
	 * @param cacheAudio       When true, load sound resources.
	 * @param cellSize         Logical cell dimension in pixels.
	 */
	public GameCanvas(GameClient client, ScriptSource src, int scaleNumerator, int scaleDenominator, int fontPt,
			int viewX, int viewY, GraphicsConfiguration gc, boolean hardwareConfig, boolean keyTaps,
			boolean cacheAudio, int cellSize) {
		this(client, src.getClientId(), src.getWidth(), src.getHeight(), src.hasKeyInput(), src.hasMouseInput(),
				src.hasMouseMotionInput(), scaleNumerator, scaleDenominator, fontPt, viewX, viewY, gc,
				hardwareConfig, keyTaps, cacheAudio, cellSize);
	}

	/**
	 * Primary constructor that initialises the canvas, creates the initial tile,
	 * sets up optional listeners, and starts any background threads.
	 *
	 * @param client           Owning GameClient.
	 * @param clientIdx        Session client index.
	 * @param width            Initial tile width (in native-resolution pixels).
	 * @param height           Initial tile height (in native-resolution pixels).
	 * @param hasKeyListener   When true, attach a KeyHandler.
	 * @param hasMouseListener When true, attach a MouseHandler.
	 * @param hasMouseMotion   When true, attach a GameMouseMotionListener.
	 * @param scaleNumerator   Scale numerator for the display mode.
	 * @param scaleDenominator Scale denominator for the display mode.
	 * @param fontPt           Font size in points.
	 * @param scrollX          Offset added to mouse x coordinates.
	 * @param scrollY          Offset added to mouse y coordinates.
	 * @param gc               Graphics configuration.
	 * @param hardwareConfig   Paint tiles with the canvas' graphics configuration.
	 * @param keyTaps          Time key presses on a helper thread.
	 * @param cacheAudio       Load sound resources.
	 * @param cellSize         Logical cell size in pixels.
	 */
	private GameCanvas(GameClient client, int clientIdx, int width, int height, boolean hasKeyListener,
			boolean hasMouseListener, boolean hasMouseMotion, int scaleNumerator, int scaleDenominator,
			int fontPt, int scrollX, int scrollY, GraphicsConfiguration gc, boolean hardwareConfig, boolean keyTaps,
			boolean cacheAudio, int cellSize) {
		cacheAudioFiles = cacheAudio;
		viewX = scrollX;
		viewY = scrollY;
		this.scaleNumerator = scaleNumerator;
		this.scaleDenominator = scaleDenominator;
		this.cellSize = cellSize;
		fontSize = fontPt;
		if (keyTaps) {
			timedKeyTaps = true;
		} else {
			timedKeyTaps = false;
		}

		labelFont = new Font("Dialog", Font.PLAIN, fontPt);
		
		useHardwareConfig = hardwareConfig;
		if (width == 640) {
			wideLayout = false;
		} else {
			wideLayout = true;
		}

		width = toPixels(width, true);
		height = toPixels(height, true);

		this.client = client;
		clientId = clientIdx;
		keyDown = new boolean[256];

		graphicsConfig = gc;

		TextLayer tile = new TextLayer(0, 0, 0,
				width, height, fontPt, gc, scaleNumerator, scaleDenominator, hardwareConfig);
		tiles[tile.kind] = tile;
		if (tile.kind > maxTileIndex) {
			maxTileIndex = tile.kind;
		} 
		currentTile = tile;
		
		palette = new Color[226];
		for (int i = 0; i < palette.length; i++)
			palette[i] = Color.black;
		 		
		overlayText = null;
		if (hasKeyListener) {
			keyListener = new KeyHandler(this);			
			addKeyListener(keyListener);
		}
		if (hasMouseListener) {
			mouseListener = new MouseHandler(this);			
			addMouseListener(mouseListener);
		}
		if (hasMouseMotion) {
			mouseMotionListener = new GameMouseMotionListener(this);			
			addMouseMotionListener(mouseMotionListener);
		}
		updateCanvasSize();
		if (timedKeyTaps) {
			keyPressTimes = new HashMap();
			keyTapThread = new RenderThread(this);
			keyTapThread.start();
		}
		addFocusListener(new FocusLostListener(this));
		new PeriodicTickThread(this).start();
		new ClipInterruptThread(this).start();
	}
	
	/** Returns the number of keys whose press time is being tracked. */
	final int timedKeyCount() {
		
		synchronized(keyPressTimes) {
			return keyPressTimes.size();
		}
		

	}
	
	/**
	 * Returns true after the server has shown the quit-to-main-menu prompt.
	 * The flag is cleared by later text on layers 0 and 3.
	 */
	public final boolean isOnMainMenu() {
		return this.onMainMenu;
	}

	/**
	 * Draws a short text string with a 3-pixel black outline, centered
	 * horizontally within the given width.
	 *
	 * @param g     Graphics context to draw into.
	 * @param str   String to draw.
	 * @param maxX  Total canvas width used for horizontal centering.
	 */
	public static void drawOutlinedText(Graphics g, String str, int maxX) {
		FontMetrics fm = g.getFontMetrics(labelFont);
		Rectangle bounds = fm.getStringBounds(str, g).getBounds();
		int x0 = (maxX / 2) - ((bounds.width + 2) / 2);
		if (x0 <= 0)
			x0 = 1;
		if (str != null) {
			g.setFont(labelFont);
			g.setColor(Color.black);
			for (int x = x0; x < x0 + 3; x++) {
				for (int y = 0; y < 3; y++) {
					g.drawString(str, x + 2, y + 15);
				}
			}
			g.setColor(Color.white);
			g.drawString(str, x0 + 3, 16);
		}
	}

	/**
	 * Releases every key currently marked as pressed, sending a key-release
	 * event to the remote for each, then releases mouse buttons 1 and 2.
	 */
	public final void releaseAllKeys() {
		for (char keyCode = 0; keyCode < keyDown.length; keyCode++) {
			if (keyDown[keyCode]) {
				keyDown[keyCode] = false;
				client.send(clientId,
						new SpacingCommand(keyCode, (char) 1));
			}
		}
		pendingKeyCount = 0;
		client.send(clientId, new PlacementCommand((char) 255, 1, 1, 0, 0));
		client.send(clientId, new PlacementCommand((char) 255, 2, 1, 0, 0));
	}

	/** Suppresses the default background-erase of the Canvas to avoid flicker. */
	@Override
	public final void update(Graphics g) {
		paint(g);
	}

	/**
	 * Handles the AWT paint request by marking the clip bounds dirty and
	 * immediately flushing the dirty region to the buffer strategy.
	 */
	@Override
	public final void paint(Graphics g) {
		Rectangle r = g.getClipBounds();
		markDirty(r.x, r.y, r.width, r.height);
		flushDirty();
	}

	/**
	 * Recomputes {@link #canvasWidth} and {@link #canvasHeight} from the union
	 * of all active tile bounding boxes and updates the AWT preferred/minimum
	 * sizes accordingly. If dimensions changed, revalidates the parent.
	 */
	private void updateCanvasSize() {
		int maxX = 0;
		int maxY = 0;
		for (int i = 0; i <= maxTileIndex; i++) {
			TextLayer t;
			if ((t = tiles[i]) != null) {
				int r = t.originX + t.width;
				if (r > maxX)
					maxX = r;
				int b = t.originY + t.height;
				if (b > maxY)
					maxY = b;
			}
		}
		if (canvasWidth != maxX || canvasHeight != maxY) {
			canvasWidth = maxX;
			canvasHeight = maxY;
			Dimension d = new Dimension(canvasWidth, canvasHeight);
			minimumSize = (Dimension) d.clone();
			preferredSize = (Dimension) d.clone();
			client.validate();
			client.repaint();
		}
		markDirty(0, 0, canvasWidth, canvasHeight);
	}

	public final void createBuffers() {
		setSize(new Dimension(canvasWidth, canvasHeight));

		if (!disposed) {
			createBufferStrategy(2);			
			bufferStrategy = getBufferStrategy();
		}
	}

	@Override
	public final Dimension getPreferredSize() {
		return preferredSize;
	}

	@Override
	public final Dimension getMinimumSize() {
		return minimumSize;
	}

	/**
	 * Sets an overlay string that is rendered on top of the canvas and
	 * repaints the top 50 pixel rows.
	 */
	public final void setOverlayText(String msg) {
		overlayText = msg;
		markDirty(0, 0, canvasWidth, 50);
		flushDirty();
	}

	/**
	 * Core command interpreter. Iterates over a list of {@link Command} objects
	 * and executes each one against the current {@link #currentTile} or the tile
	 * map. Supports drawing primitives (move, fillRect, drawString), image
	 * loading (opcode 0x1A), tile management (opcode 0x18), audio playback,
	 * per-opcode statistics, and region copy operations.
	 *
	 * @param commands List of {@link Command} objects to process.
	 */
	public final void processCommands(List commands) {
		Iterator iter = commands.iterator();

		while (iter.hasNext()) {
			if (disposed) {
				return;
			}
			Command block = (Command) iter.next();
			char code = block.opcode();
			char key = code;

			if (code >= 30)
				key = 30;
			
			actionCounts[key][0] += 1;
			actionCounts[key][1] = actionCounts[key][1] + block.size();
			
			switch (code) {
				
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 27: {
				final MoveCommand com = (MoveCommand) block;
				if (com.hasPosition()) {
					if (com.isScaled()) {
						drawX = com.getX() * currentTile.scaleX;
						drawY = com.getY() * currentTile.scaleY;
					} else {
						drawX = com.getX();
						drawY = com.getY();
					}
				}
				if (com.hasOffsetY())
					drawY += com.getOffsetY() * currentTile.scaleY;
				if (com.hasOffsetX())
					drawX += com.getOffsetX() * currentTile.scaleX;
				
				drawTileRegion( drawX, drawY, currentTile.scaleX, currentTile.scaleY * com.getRepeat(),
						currentTile.xDirUp, currentTile.yDirUp);
				
				if (com.hasOffsetY() && com.getRepeat() > 1)
					drawY += com.getOffsetY() * currentTile.scaleY
							* (com.getRepeat() - 1);
				break;
			}
			
			case 26: {
				EffectCommand effect = (EffectCommand) block;
				final int resourceId = effect.getResourceId();
				switch (effect.getMode()) {
				case 1:
				case 5: {
					Image img;
					if (effect.getMode() == 1) {
						ImageIcon icon = new ImageIcon(effect.getPayload());
						img = icon.getImage();
					} else {
						byte[] data = effect.getPayload();
						int iconWidth = data[0];
						int iconHeight = data[1];
						BufferedImage im = new BufferedImage(iconWidth,
								iconHeight, BufferedImage.TYPE_INT_ARGB);

						for (int y = 0; y < iconHeight; y++) {
							for (int x = 0; x < iconWidth; x++) {

								int offset = 2+((y * iconWidth + x)<<2);

								int red = CommandCodec.decode(data[offset]);
								int green = CommandCodec.decode(data[offset+1]);
								int blue = CommandCodec.decode(data[offset+2]);
								int alpha = CommandCodec.decode(data[offset+3]);

								im.setRGB(x, y, new Color(red, green, blue, alpha)
										.getRGB());
							}
						}
						img = im;
					}
					int w = img.getWidth(null);
					int h = img.getHeight(null);
					int cw = toPixels(w, false);
					int ch = toPixels(h, false);
					/* 32x32 images always fill one cell */
					if (w == 32 && h == 32) {
						cw = cellSize;
						ch = cellSize;
					}

					BufferedImage image = graphicsConfig
							.createCompatibleImage(cw, ch,
									BufferedImage.TRANSLUCENT);
					Graphics2D g = image.createGraphics();
					if (w != cw || h != ch) { 
						img = img.getScaledInstance(cw, ch,
								Image.SCALE_SMOOTH);
					}

					Integer cacheKey = new Integer(resourceId);
					while (!g.drawImage(img, 0, 0, null))
						Thread.yield();
					g.dispose();
					synchronized (resourceCache) {
						resourceCache.put(cacheKey, image);
					}
					break;

				}

				case 3: {

					byte[] data;
					if (cacheAudioFiles) {
						data = effect.getPayload();
						String name = new String(data);
						File cache = new File(GameClient.cacheDirectory(), name);
						if (!isInsideDirectory(new File(GameClient.cacheDirectory(), "."), cache)) {
							break;
						}
						boolean cached = false;

						if (cache.exists()) {
							if (cache.length() < 1000) {
								cache.delete();
							} else {
								cached = true;
								cacheAudioFile(cache, effect.getResourceId());
							}

						}

						if (!cached) {
							CacheWriteThread cacheWriter = new CacheWriteThread(this, name, effect);
							cacheWriter.start();
						}

					} 
					break;
				}
				case 10:
					client.processTextResource(new String(effect.getPayload()));
					break;
				}

				final Object loadedResource;
				synchronized (resourceCache) {
					loadedResource = resourceCache.get(new Integer(resourceId));
				}

				if (loadedResource != null) {
					if (effect.hasSound()) {
						synchronized (audioQueue) {
							audioQueue.add(new ResourcePair(effect,
									loadedResource));
						}
						synchronized (audioWaitLock) {
							audioWaitLock.notify();
						}
					} else if (effect.hasPosition()) {
						int rx = toPixels(effect.getX(), false);
						int ry = toPixels(effect.getY(), false);
						Image img = (Image) loadedResource;

						currentTile.drawImage(img, rx, ry);
						markDirty(rx + currentTile.originX,
								ry + currentTile.originY, img.getWidth(null),
								img.getHeight(null));
						
					}
				}
				break;
			}
			case 24: {
				StyleCommand target = (StyleCommand) block;
				if (target.getSubtype() == 0) {
					char tileIndex = target.getLayer();
					int offsetX = target.getX();
					int offsetY = target.getY();
					int width = target.getWidth();
					int height = target.getHeight();
					boolean onSlotGrid = false;

					if (width == 32 && height == 32) {
						onSlotGrid = true;
					}

					/* 32x32 tiles are placed on the interface slot grid */
					if (onSlotGrid) {
						target = placeOnSlotGrid(target);
						offsetX = target.getX();
						offsetY = target.getY();
						width = target.getWidth();
						height = target.getHeight();
					} else {

						offsetX = toPixels(offsetX, false);
						offsetY = toPixels(offsetY, false);
						width = toPixels(width, true);
						height = toPixels(height, true);
					}

					TextLayer oldTile = tiles[tileIndex];

					TextLayer t = new TextLayer(tileIndex,
							offsetX, offsetY, width, height, fontSize,
							this.getGraphicsConfiguration(),
							scaleNumerator, scaleDenominator, useHardwareConfig);
					tiles[t.kind] = t;
					if (oldTile != null)
						oldTile.dispose();
					if (t.kind > maxTileIndex) {
						maxTileIndex = t.kind;
					}
					updateCanvasSize();
					savedTileIndex = currentTile.kind;
					currentTile = t;
					
					
				} else if (target.getSubtype() == 1) {
					savedTileIndex = currentTile.kind;
					currentTile = tiles[target.getLayer()];
				} else if (target.getSubtype() == 2) {
					int tmp = currentTile.kind;
					currentTile = tiles[savedTileIndex];
					savedTileIndex = tmp;
				} else if (target.getSubtype() == 3) {
					char id = target.getLayer();
					TextLayer layer = tiles[id];
					tiles[id] = null;
					if (layer != null)
						layer.dispose();
					updateCanvasSize();
				}
				break;
			}
			case 21: {
				RegionCommand command = (RegionCommand) block;
				int x = command.getX();
				int y = command.getY();
				int w = command.getWidth();
				int h = command.getHeight();
				int deltaX = command.getDeltaX();
				int deltaY = command.getDeltaY();

				pixelX += deltaX;
				pixelY += deltaY;
				int tx;
				int ty;
				int tw;
				int th;
				int tcx;
				int tcy;

				tx = toPixels(x, false);
				ty = toPixels(y, false);
				tw = toPixels(w, false);
				th = toPixels(h, false);

				tcx = toPixels(deltaX, false);
				tcy = toPixels(deltaY, false);

				if (isDoubleScaled()) {

					if (tcx < 0) {
						negativeX = true;
					} else {
						negativeX = false;
					}
					if (tcy < 0) {
						negativeY = true;
					} else {
						negativeY = false;
					}

					/* horizontal */
					int hNum = (pixelX * scaleNumerator) % scaleDenominator;
					if (hNum != 0) {
						if (tcx > 0) {
							tcx++;
						}
						if (tcx < 0) {
							tcx--;
						}
					}

					/* vertical */
					int vNum = (pixelY * scaleNumerator) % scaleDenominator;
					if (vNum != 0) {
						if (tcy > 0) {
							tcy++;
						}
						if (tcy < 0) {
							tcy--;
						}
					}
				}

				currentTile.copyArea(tx, ty, tw, th, tcx, tcy);
				markDirty(tx + tcx + currentTile.originX, ty + tcy
						+ currentTile.originY, tw, th);

				break;
			}
				
			case '\t':
			case 8: {
				OnScreenTextCommand command = (OnScreenTextCommand) block;
				int id = command.getId();

				if (id == 4) {
					String text = command.getText();
					setOverlayText(text);
					break;

				}

				int x = toPixels(command.getX(), false);
				int y = toPixels(command.getY(), false);
				Rectangle r;
				if ((r = currentTile.showLabel(id, command.opcode(),
						command.getText(), x, y, command
								.getLineShift(), command.getFontStyle(), command.isCentered(), command
								.getSizeIndex())) != null) {
					markDirty(r.x, r.y, r.width, r.height);
				}

				if (command.getId() == 0) {
					onMainMenu = false;
					passwordPrompt = false;
					client.setSafeToQuit(false);
				}
				if (command.getId() == 65001) {
					passwordPrompt = false;
					String text = command.getText();
					if (text.contains("password again, to be sure?")) {
						passwordPrompt = true;
					}
					if (text.contains("You die.") || text.contains("Camp successful!") || text.contains("safely asleep!")) {
						client.setSafeToQuit(true);
					} else {
						client.setSafeToQuit(false);
					}
				}

				/* Main menu strings */

				if (command.getId() == 3) {
					onMainMenu = false;
					String text = command.getText();
					if (text.contains("will now be available")) {
						int start = text.indexOf("\n") + 1;
						int end = text.indexOf(" ");
						String character = text.substring(start, end);
						client.setAvailableCharacter(character);
					}
					if (text.contains("quit to the main menu")) {
						onMainMenu = true;
					} 
				}
				
				break;
			}

			case 25: {
				FlagCommand com = (FlagCommand) block;
				currentTile.scaleX = com.getScaleX();
				currentTile.scaleY = com.getScaleY();
				currentTile.xDirUp = com.hasFirstFlag();
				currentTile.yDirUp = com.hasSecondFlag();
				break;
			}

			case 18: {
				TileCommand com = (TileCommand) block;
				drawTileRegion(com.getTileX(), com.getTileY(), 1, 1, true, true);
				break;
			}
				
			case 7: {
				PaletteCommand pal = (PaletteCommand) block;
				int index = pal.getIndex();
				palette[index] = currentTile.getColor();
				break;
			}
				
			case 6:
			case 29: {
				ColorCommand c = (ColorCommand) block;
				setTileFill(c.getColor());
				break;
			}
				
			case 28: {
				ColorCommand c = (ColorCommand) block;
				setTileFill(c.adjustColor(palette[c.getFirst()]));
				break;
			}

			default: {
				// remaining opcodes select a palette colour
				ColorCommand c = (ColorCommand) block;
				setTileFill(palette[c.getFirst()]);
			}

			}
		}
		flushDirty();
	}

	
	/**
	 * Places a 32x32 region on the scaled interface slot grid. The column is
	 * counted from the right edge; the row is either one of four fixed top
	 * slots or counted from the bottom edge.
	 */
	private StyleCommand placeOnSlotGrid(StyleCommand command) {
		boolean isDouble = currentTile.scaleX == 2;
		int margin = 4 * scaleNumerator / scaleDenominator;

		int canvasWidth;
		int canvasHeight;
		if (wideLayout) {
			canvasWidth = 960;
			canvasHeight = 540;
		} else {
			canvasWidth = 640;
			canvasHeight = 480;
		}

		int fromRight = canvasWidth - 13 - command.getX();
		int pieces = fromRight / 36 - 1;
		if (isDouble) {
			pieces = (fromRight + 6) / 34 - 1;
		}

		int x = canvasWidth * scaleNumerator / scaleDenominator - 4 * margin - cellSize
				- pieces * (cellSize + cellSize / 8);

		int top = command.getY();
		int index = -1;
		
		if(top == 17 || top == 9) 
			index = 0;
		if(top == 53 || top == 43) 
			index = 1;
		if(top == 89 || top == 77) 
			index = 2;
		if(top == 125) 
			index = 3;

		int y;
		if(index >= 0) {
			y = index * (cellSize + cellSize / 8) + 4 * margin;
		} else {
			int fromBottom = canvasHeight - command.getY();
			pieces = fromBottom / 36 - 1;
			if (isDouble) {
				pieces = (fromBottom + 6) / 34 - 1;
			}

			y = canvasHeight * scaleNumerator / scaleDenominator - (margin << 1)
				- cellSize - pieces * (cellSize + cellSize / 8);
		}

		return StyleCommand.create(command.getLayer(), x, y, cellSize, cellSize);
	}


	/**
	 * Returns true when the given file lies below the given directory.
	 */
	private static boolean isInsideDirectory(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Stores a cached sound file in the resource cache under the given id.
	 */
	private void cacheAudioFile(File file, int key) {
		synchronized (resourceCache) {
			resourceCache.put(new Integer(key), file);
		}
	}

	/**
	 * Stops all playing sounds, stops the helper thread, removes the input
	 * listeners and disposes every tile.
	 */
	public final void cleanup() {
		disposed = true;
		synchronized (playingClips) {
			for (Iterator iter = playingClips.keySet().iterator(); iter
					.hasNext();) {
				Clip clip;
				if ((clip = (Clip) playingClips.get(iter.next())) != null)
					clip.stop();
			}
			playingClips.clear();
		}
		if (timedKeyTaps) {
			running = false;
			synchronized (keyTapLock) {
				keyTapLock.notifyAll();
			}
		}
		
		if (keyListener != null) {
			removeKeyListener(keyListener);
		}
		if (mouseListener != null) {
			removeMouseListener(mouseListener);
		}
		if (mouseMotionListener != null) {
			removeMouseMotionListener(mouseMotionListener);
		}
		for (int i = 0; i < tiles.length; i++) {
			TextLayer t;
			if ((t = tiles[i]) != null) {
				t.dispose();
			}
		}
	}

	/**
	 * Merges the given rectangle into the tracked dirty bounding box.
	 * The bounds are clamped to the current canvas dimensions.
	 */
	private void markDirty(int x, int y, int w, int h) {
		int r = x + w;
		if (r > dirtyRight)
			dirtyRight = r;
		int b = y + h;
		if (b > dirtyBottom)
			dirtyBottom = b;
		if (y < dirtyTop)
			dirtyTop = y;
		if (x < dirtyLeft)
			dirtyLeft = x;
		if (dirtyLeft < 0)
			dirtyLeft = 0;
		if (dirtyTop < 0)
			dirtyTop = 0;
		if (dirtyRight > canvasWidth)
			dirtyRight = canvasWidth;
		if (dirtyBottom > canvasHeight)
			dirtyBottom = canvasHeight;
	}

	/**
	 * Draws the accumulated dirty region to the buffer strategy's back
	 * buffer. After a surface restore the whole canvas is redrawn.
	 */
	private void flushDirty() {
		int regionWidth = dirtyRight - dirtyLeft;
		int regionHeight = dirtyBottom - dirtyTop;
		int left = dirtyLeft;
		int top = dirtyTop;
		if (regionWidth > 0 && regionHeight > 0) {
			
			do {
				Graphics gr;
				try {
					gr = bufferStrategy.getDrawGraphics();
				} catch (Exception ex) {
					return;
				}
				gr.setClip(left, top, regionWidth, regionHeight);

				final Rectangle clip = gr.getClipBounds();
				GraphicsConfiguration gc = null;
				if (useHardwareConfig) {
					gc = getGraphicsConfiguration();
				}
				for (int i = 0; i <= maxTileIndex; i++) {
					TextLayer t;
					if ((t = tiles[i]) != null) {
						t.paint(gr, gc, clip);
					}
				}
				if (overlayText != null) {
					drawOutlinedText(gr, overlayText, canvasWidth);
					
				}

				gr.dispose();
				if (bufferStrategy.contentsRestored()) {
					top = 0;
					regionHeight = canvasHeight;
					left = 0;
					regionWidth = canvasWidth;
					continue;
				} else {
					if (isValid())
						bufferStrategy.show();
				}
				if (!bufferStrategy.contentsLost()) {
					break;
				}
			} while (true);
		}
		dirtyLeft = canvasWidth;
		dirtyTop = canvasHeight;
		dirtyRight = 0;
		dirtyBottom = 0;
	}

	/**
	 * Returns true when the current tile has a horizontal scale of 2 and the
	 * display scale is 3/4, 5/4 or 7/4. Used to enable subpixel-aware
	 * coordinate rounding.
	 */
	private boolean isDoubleScaled() {

		if (currentTile != null && currentTile.scaleX == 2) {
			if (scaleDenominator == 4) {
				if (scaleNumerator == 3 || scaleNumerator == 5
						|| scaleNumerator == 7) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Converts logical tile region coordinates to pixel positions, applies
	 * the appropriate rounding mode (up vs down) based on the current subpixel
	 * alignment state for double-scaled images, fills the region with the
	 * current tile color, and marks the dirty area.
	 */
	private void drawTileRegion(int x, int y, int w, int h, boolean xDirUp, 
			boolean yDirUp) {
		int scaleNumerator = this.scaleNumerator;
		int scaleDenominator = this.scaleDenominator;
		
		if (currentTile != null) {
			if (currentTile.width == cellSize && currentTile.height == cellSize) {
				scaleNumerator = cellSize;
				scaleDenominator = 32;
			}
		}
		int tx;
		int ty;
		int tcx;
		int tcy;

		if (isDoubleScaled()) {
			boolean xUp;

			if (!negativeX) {
				xUp = true;
				/* horizontal */
				int hNum = (pixelX * scaleNumerator) % scaleDenominator;
				if (hNum != 0) {
					xUp = false;
				}
			} else {
				xUp = false;
				/* horizontal */
				int hNum = (pixelX * scaleNumerator) % scaleDenominator;
				if (hNum != 0) {
					xUp = true;
				}
			}
			tx = toPixels(x, xUp);
			boolean yUp;
			if (!negativeY) {
				yUp = true;

				/* vertical */
				int vNum = (pixelY * scaleNumerator) % scaleDenominator;
				if (vNum != 0) {
					yUp = false;
				}
			} else {
				yUp = false;

				/* vertical */
				int vNum = (pixelY * scaleNumerator) % scaleDenominator;
				if (vNum != 0) {
					yUp = true;
				}
			}
			ty = toPixels(y, yUp);
			tcx = toPixels(x + w, xUp);
			tcy = toPixels(y + h, yUp);
		} else {
			/*
			 * use the xDirUp and yDirUp booleans to determine the direction for the
			 * conversion
			 */
			tx = toPixels(x, !xDirUp);
			ty = toPixels(y, !yDirUp);
			tcx = toPixels(x + w, xDirUp);
			tcy = toPixels(y + h, yDirUp);
		}


		tcx -= tx;
		tcy -= ty;

		currentTile.fillRect(tx, ty, tcx, tcy);
		markDirty(tx + currentTile.originX, ty + currentTile.originY,
				tcx, tcy);
	}

	private void setTileFill(Color c) {
		currentTile.setColor(c);
	}

	/**
	 * Converts a logical pixel count (native resolution units) to device
	 * pixels using the current scale, with optional ceil rounding. Tiles of
	 * exactly one cell use a scale of cellSize/32.
	 */
	private int toPixels(int n, boolean roundUp) {
		int scaleNumerator = this.scaleNumerator;
		int scaleDenominator = this.scaleDenominator;
		if (currentTile != null) {
			if (currentTile.width == cellSize && currentTile.height == cellSize) {
				scaleNumerator = cellSize;
				scaleDenominator = 32;
			}
		}
		int remainder = n * scaleNumerator;
		n = remainder / scaleDenominator; 
		if (roundUp && remainder % scaleDenominator != 0) {
			n++;
		}
		return n;
	}

	/**
	 * Converts device pixels back to logical units by multiplying by the
	 * scale denominator and dividing by the scale numerator.
	 */
	private int toLogical(int n) {
		return n * scaleDenominator / scaleNumerator;
	}

	static boolean clearPasswordPrompt(GameCanvas canvas) {
		canvas.passwordPrompt = false;
		return false;
	}

	/**
	 * Sends a mouse event to the server, relative to the topmost tile under
	 * the pointer (tile 0 when none contains it).
	 */
	static void sendMouseEvent(GameCanvas canvas, MouseEvent event, int action) {
		int button = event.getButton();
		int x = event.getX() + canvas.viewX;
		int y = event.getY() + canvas.viewY;
		int index = canvas.maxTileIndex;
		char tileIndex;
		while (true) {
			if (index < 0) {
				tileIndex = 0;
				break;
			}
			TextLayer t;
			if ((t = canvas.tiles[index]) != null && x >= t.originX && x < t.originX + t.width
					&& y >= t.originY && y < t.originY + t.height) {
				tileIndex = (char) index;
				break;
			}
			index--;
		}
		int localX = x - canvas.tiles[tileIndex].originX;
		int localY = y - canvas.tiles[tileIndex].originY;
		int logicalX = canvas.toLogical(localX);
		int logicalY = canvas.toLogical(localY);
		canvas.client.send(canvas.clientId, new PlacementCommand(tileIndex, button, action, logicalX, logicalY));
	}

	/** Sends a key release for every key pressed more than 14 ms ago. */
	static void releaseStaleKeys(GameCanvas canvas) {
		long now = System.currentTimeMillis();
		synchronized (canvas.keyPressTimes) {
			ArrayList released = new ArrayList(2);
			for (Integer keyCode : (Set<Integer>) canvas.keyPressTimes.keySet()) {
				if (now - (Long) canvas.keyPressTimes.get(keyCode) > 14L) {
					released.add(keyCode);
					canvas.client.send(canvas.clientId, new SpacingCommand((char) keyCode.intValue(), (char) 1));
				}
			}
			for (int i = 0; i < released.size(); i++) {
				canvas.keyPressTimes.remove(released.get(i));
			}
		}
	}

	/**
	 * Plays or stops every queued sound. When the mixer rejects a clip, the
	 * next available mixer is selected.
	 */
	static void playQueuedSounds(GameCanvas canvas) {
		while (true) {
			ResourcePair pair;
			synchronized (canvas.audioQueue) {
				if (canvas.audioQueue.isEmpty()) {
					return;
				}
				pair = (ResourcePair) canvas.audioQueue.get(0);
				canvas.audioQueue.remove(0);
			}
			EffectCommand effect = pair.effect;
			Object resource = pair.resource;
			Integer soundId = new Integer(effect.getSoundId());
			if (effect.getMode() == 6) {
				synchronized (canvas.playingClips) {
					Clip clip = (Clip) canvas.playingClips.get(soundId);
					canvas.playingClips.remove(soundId);
					if (clip != null) {
						clip.stop();
					}
					continue;
				}
			}
			try {
				if (canvas.audioMixer == null) {
					canvas.audioMixer = AudioSystem.getMixer(null);
				}
				Clip clip = AudioSystem.getClip(canvas.mixerInfo);
				if (canvas.maxAudioLines == null) {
					canvas.maxAudioLines = AudioSystem.getMixer(canvas.mixerInfo).getMaxLines(clip.getLineInfo());
				}
				if (canvas.maxAudioLines.intValue() > 0
						&& canvas.audioMixer.getSourceLines().length >= canvas.maxAudioLines.intValue()) {
					continue;
				}
				if (canvas.audioDecoder == null) {
					canvas.audioDecoder = new AudioClipCache();
				}
				clip.open(canvas.audioDecoder.openStream((File) resource, effect.getGain(), effect.getBalance()));
				clip.addLineListener(new ClipCloseListener(canvas, soundId, clip));
				clip.start();
				synchronized (canvas.playingClips) {
					canvas.playingClips.put(soundId, clip);
				}
			} catch (IllegalArgumentException e) {
				Mixer.Info[] infos;
				if ((infos = AudioSystem.getMixerInfo()).length > 0) {
					canvas.mixerInfo = infos[canvas.mixerIndex % infos.length];
					canvas.audioMixer = AudioSystem.getMixer(canvas.mixerInfo);
					canvas.maxAudioLines = null;
					canvas.mixerIndex++;
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Downloads a named resource; returns null when the length is unknown or
	 * fewer bytes than announced were read.
	 */
	static byte[] downloadResource(String name) throws IOException {
		HttpURLConnection connection;
		int contentLength;
		if ((contentLength = (connection = (HttpURLConnection) new URL(new StringBuilder(GameClient.resources.getString("resource.url"))
				.append(name).toString()).openConnection()).getContentLength()) <= 0) {
			return null;
		}
		byte[] data = new byte[contentLength];
		int read;
		try (InputStream in = connection.getInputStream()) {
			read = CommandCodec.readFully(in, data);
		}
		if (read != contentLength) {
			return null;
		}
		return data;
	}

	static void storeCachedFile(GameCanvas canvas, File file, int key) {
		canvas.cacheAudioFile(file, key);
	}

}
