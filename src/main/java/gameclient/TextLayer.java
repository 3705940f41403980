package gameclient;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

/**
 * Drawing surface that also draws outlined text labels on top of it.
 * When double buffered it is backed by a VolatileImage.
 */
public final class TextLayer {
	/**
	 * Kinds 0 and 1 get an opaque surface cleared to black; other kinds are translucent and
	 * cleared to transparent.
	 */
	public final int kind;
	public final int originX, originY;
	public final int width, height;
	private Rectangle bounds;
	public int scaleX, scaleY;
	public boolean xDirUp;
	public boolean yDirUp;
	private Image image;
	private Graphics2D graphics;
	private VolatileImage volatileImage;
	private static Color outlineColor = Color.black;
	private BufferedImage bufferedImage;
	Graphics2D bufferGraphics;
	private boolean offsetBuffer;
	private int offsetX, offsetY;
	private int centerOffsetX, centerOffsetY;
	/**
	 * Indexed as [font slot 0..2][style 0..3], where 0 is plain, 1 italic, 2 bold and 3 smaller.
	 * The metrics come from a Graphics, so they are rebuilt whenever graphics is replaced.
	 */
	private FontMetrics[][] fontMetrics = new FontMetrics[3][4];
	private Font[][] fonts = new Font[3][4];
	private Color color; // most recently used color
	/**
	 * A TreeMap keyed by ID, so paint draws labels in ascending ID order and higher IDs end up on
	 * top. Changes to it are made under lock.
	 */
	private SortedMap labels = null; // {Integer -> TextLabel}
	private Object lock = new Object();
	private final int paddingX, paddingY;
	private final boolean buffered;

	public TextLayer(int kind, int originX, int originY, int width, int height,
	int fontSize, GraphicsConfiguration gc, int scaleNumerator, int scaleDenominator, boolean doublebuffered) {
		this.kind = kind;
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.height = height;
		this.bounds = new Rectangle(originX, originY, width, height);
		// Integer arithmetic, and scaleDenominator must not be zero. For a scale of 4/3, paddingY is
		// 4*4/3+1 = 6 and paddingX is 4*4*3/3+3 = 19.
		paddingY = (4*scaleNumerator/scaleDenominator) + 1;
		paddingX = (4*scaleNumerator*3/scaleDenominator) + 3;
		// open font
    scaleX = 1;
    scaleY = 1;
    for (int i=0; i<3; i++) {
      Font basefont = null;
      // Slot 0 always uses Dialog. Slots 1 and 2 try a TrueType file and fall back to Dialog on
      // any failure.
      if (i > 0) {
      File file =new File("Z:/Awayfar/src/fonts/Font_"+i+".ttf");
      try {
        basefont = Font.createFont(Font.TRUETYPE_FONT, file).
          deriveFont(Font.PLAIN, fontSize);
      } catch (Exception ex) {
        basefont = null;
      }
      }
      if (basefont == null) {
        basefont = new Font("Dialog", Font.PLAIN, fontSize);
      }
      fonts[i][0] = basefont;
      fonts[i][1] = basefont.deriveFont(Font.ITALIC);
      fonts[i][2] = basefont.deriveFont(Font.BOLD);
      // The smaller font is one fifth of the size smaller, by at least 1. Size 12 gives 12-2 = 10,
      // and size 2 gives 1.
      int smaller = (int)Math.round(fontSize * .2);
      if (smaller <= 0) smaller = 1;
      fonts[i][3] = basefont.deriveFont((float)(fontSize - smaller));
    }
		this.buffered = doublebuffered;
		if (!doublebuffered) {
			int format = (kind == 0 || kind == 1) ?
				Transparency.OPAQUE : Transparency.TRANSLUCENT;
			image = gc.createCompatibleImage(width, height, format);
			graphics = ((BufferedImage) image).createGraphics();
			cacheFontMetrics(graphics);
		} else {
			// for kind 0 the buffer is twice the view size so that
			// scrolling needs re-centering less often
			if (kind == 0) {
				offsetBuffer = true;
				bufferedImage = gc.createCompatibleImage(
					width << 1, height << 1, Transparency.TRANSLUCENT);
				// Centres the view in the double-size buffer. Width 640 gives 1280/2 - 320 = 320.
				centerOffsetX = ((width << 1) / 2) - (width / 2);
				centerOffsetY = ((height << 1) / 2) - (height / 2);
				offsetX = centerOffsetX;
				offsetY = centerOffsetY;
			} else {
				offsetBuffer = false;
				bufferedImage = gc.createCompatibleImage(
					width, height, Transparency.TRANSLUCENT);
				offsetX = 0;
				offsetY = 0;
			}
			bufferGraphics = bufferedImage.createGraphics();
			cacheFontMetrics(bufferGraphics);
			// Retry until the volatile surface keeps its restored contents.
			do {
				refreshVolatile(gc);
			} while(volatileImage.contentsLost());
		}
		clearSurface(graphics);
	}

	/**
	 * Clean up Graphics2D and Image objects.
	 */
	public final void dispose() {
		if (graphics != null) {
			graphics.dispose();
			graphics = null;
		}
		if (image != null) {
			image.flush();
			image = null;
		}
		// bufferGraphics stays set until GraphicsReleaser runs on the event thread.
		if (bufferGraphics != null) {
			// dispose on the AWT event thread
			SwingUtilities.invokeLater(new GraphicsReleaser(this));
		}
		if (bufferedImage != null) {
			bufferedImage.flush();
			bufferedImage = null;
		}
		volatileImage = null;
	}

	/**
	 * AlphaComposite.Src is left in place, so later fills and images on this graphics replace
	 * pixels, alpha included, instead of blending.
	 */
	private void clearSurface(Graphics2D g) {
		Color backgroundColor = (kind == 0 || kind == 1) ?
			Color.black : new Color(0, 0, 0, 0);
		if (!buffered) {
			// clean slate...
			g.setBackground(backgroundColor);
      // replace pixels, including alpha
			g.setComposite(AlphaComposite.Src);
			g.setColor(backgroundColor);
			g.fillRect(0, 0, width, height);
		} else {
			// Failures on the volatile surface are ignored, because bufferedImage keeps the copy
			// that refreshVolatile restores from.
			try {
			g.setBackground(backgroundColor);
      // replace pixels, including alpha
			g.setComposite(AlphaComposite.Src);
			g.setColor(backgroundColor);
			g.fillRect(0, 0, width, height);
			} catch (Exception ex) {}
		}
	}

	/**
	 * A missing image counts as incompatible and is recreated, and image then points at it. Any
	 * result other than IMAGE_OK gets fresh graphics, which are cleared and repainted from the
	 * window of bufferedImage at the current offset. Like the drawing methods it holds this layer's
	 * monitor, so a paint never swaps graphics in the middle of another thread's drawing.
	 */
	private synchronized void refreshVolatile(GraphicsConfiguration gc) {
		int valid = VolatileImage.IMAGE_INCOMPATIBLE;
		if (volatileImage != null) {
			valid = volatileImage.validate(gc);
		}
		if (valid == VolatileImage.IMAGE_INCOMPATIBLE) {
			Image oldVolatileImage = volatileImage;
			volatileImage = gc.createCompatibleVolatileImage(
				width, height, Transparency.TRANSLUCENT);
			image = volatileImage;
			if (oldVolatileImage != null) {
				oldVolatileImage.flush();
			}
		}
		if (valid != VolatileImage.IMAGE_OK) {
			Graphics2D oldGraphics = graphics;
			graphics = volatileImage.createGraphics();
			if (oldGraphics != null) {
				oldGraphics.dispose();
			}
			clearSurface(graphics);
			graphics.setColor(color);
			cacheFontMetrics(graphics);
			// restore the contents from the buffered image
			if (offsetBuffer) {
				BufferedImage b = bufferedImage.getSubimage(
					offsetX, offsetY, width, height);
				graphics.drawImage(b, 0, 0, null);
			} else {
				graphics.drawImage(bufferedImage, 0, 0, null);
			}
		}
	}

	private void cacheFontMetrics(Graphics g) {
		for (int i=0; i<3; i++) {
			for (int j=3; j>=0; j--) {
				g.setFont(fonts[i][j]);
				fontMetrics[i][j] = g.getFontMetrics();
			}
		}
	}

	/**
	 * Paint the surface and its labels onto the given graphics.
	 */
	public final void paint(Graphics g,
	GraphicsConfiguration gc, Rectangle dirty) {
		// Nothing is drawn when the dirty region misses this layer.
		if (!dirty.intersects(bounds)) {
			return;
		}
		if (!buffered) {
			g.drawImage(image, originX, originY, null);
		} else {
			do {
				refreshVolatile(gc);
				g.drawImage(volatileImage, originX, originY, null);
			} while (volatileImage.contentsLost());
		}
		// render labels on top, outline first, then the text itself
		if (labels != null) {
			// Held while iterating so showLabel cannot change the map mid-draw. The hint, color
			// and font stay set on g afterwards.
			synchronized (lock) {
				for (Iterator iter = labels.values().iterator(); iter.hasNext(); ) {
					final TextLabel label = (TextLabel) iter.next();
					((Graphics2D) g).setRenderingHint(
						RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
					g.setColor(outlineColor);
          // sizeIndex must be 0..2. A fontStyle other than 1..3 uses the plain font.
          final int size = label.sizeIndex;
					if (label.fontStyle == 1) {
						g.setFont(fonts[size][1]); // italic
					} else if (label.fontStyle == 2) {
						g.setFont(fonts[size][2]); // bold
					} else if (label.fontStyle == 3) {
						g.setFont(fonts[size][3]); // smaller
					} else {
						g.setFont(fonts[size][0]);
					}
					for (Iterator m = label.lines.iterator();
					m.hasNext(); ) {
						final TextLine line = (TextLine) m.next();
						int offset = alignmentOffset(label, line);
						// Eight copies at offsets 0..2 around the centre (1,1) form a one-pixel
						// outline, and the text is then drawn at (1,1). This is why showLabel adds
						// 2 to width and height.
						for (int i=0; i<3; i++)
							for (int j=0; j<3; j++) {
								if (i != 1 || j != 1) {
									g.drawString(line.text,
										label.position.x+originX+i+offset,
										label.position.y+originY+j+line.y);
								}
							}
					}
					for (Iterator m = label.lines.iterator();
					m.hasNext(); ) {
						final TextLine line = (TextLine) m.next();
						int offset = alignmentOffset(label, line);
						g.setColor(label.color);
						g.drawString(line.text,
							label.position.x+originX+1+offset,
							label.position.y+originY+1+line.y);
					}
				}
			}
		}
	}

	/**
	 * Copy a part of our surface to another place on it, for example,
	 * to scroll horizontally.
	 */
	public final synchronized void copyArea(int x, int y, int w, int h, int dx, int dy) {
		if (!buffered) {
			graphics.copyArea(x, y, w, h, dx, dy);
		} else {
			try {
				graphics.copyArea(x, y, w, h, dx, dy);
			} catch (Exception ex) {
			}
			// also copy the display surface's buffered image!
			if (x == 0 && y == 0 && w == width && h == height) {
				// full surface: move the view origin inside the buffer
				int checkDstX = x + offsetX - dx;
				int checkDstY = y + offsetY - dy;
				// Recentre first when the new origin would leave the buffer; an exact fit at the
				// edge also recentres. With width 640, offset 320 and dx -400, 720+640 = 1360 >=
				// 1280.
				if (checkDstX < 0 || checkDstY < 0 ||
					checkDstX+w >= bufferedImage.getWidth() ||
					checkDstY+h >= bufferedImage.getHeight()) {
					// copy from an oversized off-center buffer to the
					// centered location
					bufferGraphics.copyArea(x + offsetX, y + offsetY, w, h,
						centerOffsetX - offsetX, centerOffsetY - offsetY);
					offsetX = centerOffsetX;
					offsetY = centerOffsetY;
				}
				// Copy the strip bordering the exposed edge into it, so the buffer matches the
				// volatile surface, where copyArea leaves the old pixels in the exposed strip.
				if (dx < 0) {
					bufferGraphics.copyArea(x+offsetX+w+dx, y+offsetY+dy, -dx, h, -dx, -dy);
				} else if (dx > 0) {
					bufferGraphics.copyArea(x+offsetX, y+offsetY, dx, h, -dx, -dy);
				}
				if (dy < 0) {
					bufferGraphics.copyArea(x+offsetX, y+offsetY+h+dy, w, -dy, -dx, -dy);
				} else if (dy > 0) {
					bufferGraphics.copyArea(x+offsetX, y+offsetY, w, dy, -dx, -dy);
				}
				// shift the view origin within the buffer
				offsetX -= dx;
				offsetY -= dy;
			} else {
				// A partial copy moves pixels only and keeps the offset.
				bufferGraphics.copyArea(x + offsetX, y + offsetY, w, h, dx, dy);
			}
		}
	}

	/**
	 * Fill a rectangle in the current "color" on the display surface.
	 */
	public final synchronized void fillRect(int x, int y, int w, int h) {
		if (!buffered) {
			graphics.fillRect(x, y, w, h);
		} else {
			try {
				graphics.fillRect(x, y, w, h);
			} catch (Exception ex) {
			}
			// Buffer coordinates are shifted by the view offset, as in drawImage.
			bufferGraphics.fillRect(x + offsetX, y + offsetY, w, h);
		}
	}

	/**
	 * Set the rendering color.
	 */
	public final synchronized void setColor(Color c) {
		color = c;
		if (!buffered) {
			graphics.setColor(color);
		} else {
			try {
				graphics.setColor(color);
			} catch (Exception ex) {
			}
			bufferGraphics.setColor(color);
		}
	}

	/**
	 * Retrieve the rendering color.
	 */
	public final Color getColor() {
		return color;
	}

	/**
	 * Copy an image onto the display surface.
	 */
	public final synchronized void drawImage(Image image, int x, int y) {
		if (!buffered) {
			graphics.drawImage(image, x, y, null);
		} else {
			try {
				graphics.drawImage(image, x, y, null);
			} catch (Exception ex) {
			}
			bufferGraphics.drawImage(image, x + offsetX, y + offsetY, null);
		}
	}

	/**
	 * Center splits the spare width evenly: bounds 100 and line 60 give 20, while right gives 40.
	 * Unknown alignments give 0.
	 */
	private static int alignmentOffset(TextLabel label, TextLine line) {
		int offsetX = 0;
		int boundsWidth = label.bounds.width;
		int lineWidth = line.width;
		switch (label.alignment) {
		case 0: // center
			offsetX = (boundsWidth - lineWidth) / 2;
			break;
		case 1: // left
			offsetX = 0;
			break;
		case 2: // right
			offsetX = boundsWidth - lineWidth;
			break;
		}
		return offsetX;
	}

	/**
	 * Create, replace or remove the label with the given ID and return
	 * the region of the surface that the change affects.  An ID of 0
	 * removes all labels.  Text lines are separated by '\n'.
	 */
	public final Rectangle showLabel(int id, char operation, String text, int x, int y,
	int lineShift, char style, boolean centered, int size) {
		// Holds both the old and the new label, so the returned region covers what to erase and
		// what to draw.
		ArrayList changes = new ArrayList();
		TextLabel label = null;
		if (labels != null) {
			label = (TextLabel) labels.get(new Integer(id));
		}
		if (label != null) {
			changes.add(label);
		}
		if (id == 0) {
			// clear all labels
			if (labels != null) {
				changes.addAll(labels.values());
				synchronized (lock) {
					labels.clear();
				}
			}
		} else {
			Color color;
			// operation is compared with the char value 9, not the digit '9'. This keeps text,
			// color, style and size but recomputes the position.
			if (operation == 9) {
				// reuse the existing label's text and attributes
				if (label == null) {
					// Returns null, not a region, when there is no label to reuse.
					return null;
				}
				text = label.text;
				color = label.color;
				style = label.fontStyle;
        size = label.sizeIndex;
			} else {
				color = this.color;
			}
			if (text == null || text.length() == 0) {
				// there isn't anything to display, get rid of it
				if (labels != null) {
					synchronized (lock) {
						labels.remove(new Integer(id));
					}
				}
			} else {
				Rectangle bounds = null;
        // List<String>
				List lines = splitLines(text);
				List textLines = new ArrayList(); // <TextLine>
				int y_offset = 0;
				// style is used as an index, so it must be the char values 0..3, not digits.
				FontMetrics fontMetrics = this.fontMetrics[size][style];
				for (Iterator iter = lines.iterator(); iter.hasNext(); ) {
					final String line = (String) iter.next();
					Rectangle2D metrics = fontMetrics.getStringBounds(line, graphics);
					Rectangle dimensions = metrics.getBounds();
					dimensions.width += 2; // add room for the contour
					// The first line's bounds are relative to its baseline. Each further line adds
					// one font height and widens the bounds to the widest line.
					if (bounds == null) {
						bounds = new Rectangle(dimensions);
					} else {
						bounds.height += fontMetrics.getHeight();
						if (dimensions.width > bounds.width) {
							bounds.width = dimensions.width;
						}
					}
					textLines.add(new TextLine(line, y_offset, dimensions.width));
					y_offset += fontMetrics.getHeight();
				}
				bounds.height += 2; // add room for the contour
				Point position = new Point();
				boolean clamp = true;
				int alignment = 0; // centered
				// These IDs are pinned to the left edge with a fixed color, overriding a reused
				// one. A y of height is pulled back by the bottom clamp.
				switch (id) {
				case 65001:
					position.y = 0;
					position.x = 0;
					color = Color.white;
					alignment = 1; // left
					break;
				case 2:
					position.y = height;
					position.x = 0;
					color = Color.white;
					alignment = 1; // left
					break;
				case 3:
					position.y = height;
					position.x = 0;
					color = new Color(0xff, 0xfc, 0xbf);
					alignment = 1; // left
					break;
				default:
					// Centred horizontally on x. A vertically centred label skips clamping;
					// otherwise its baseline sits bounds.height above y.
					position.x = x - bounds.width / 2;
					if (centered) {
						clamp = false;
						position.y = (height / 2) + fontMetrics.getMaxDescent();
					} else {
						position.y = y - bounds.height;
					}
				}
				// shift up by the given number of plain-font lines
				position.y -= this.fontMetrics[size][0].getHeight() * lineShift;
				// keep the label on the surface
        if (clamp)
          if (position.x + bounds.width + paddingX > width) {
            position.x = (width - (bounds.width + paddingX));
				}
				if (clamp) {
          if (position.y + fontMetrics.getDescent()+paddingY >
					height) {
						position.y = height - (fontMetrics.getDescent() + paddingY);
					}
				}
        // Applied last, so for a label larger than the surface the left and top limits win.
        if (clamp) {
          if (position.x < 5) {
            position.x = 5;
          }
          if (position.y < 4 + fontMetrics.getAscent()) {
            position.y = 4 + fontMetrics.getAscent();
          }
        }
				TextLabel newLabel = new TextLabel(text, alignment, textLines,
				position, bounds, color, style, size);
				// Created on first use, outside lock.
				if (labels == null) {
					labels = new TreeMap();
				}
				synchronized (lock) {
					labels.put(new Integer(id), newLabel);
				}
				changes.add(newLabel);
			}
		}
		return boundsOf(changes);
	}
	
	/**
	 * Return the bounding box for a collection of TextLabel's.
	 */
	private Rectangle boundsOf(Collection labels) {
		// With no labels the sentinels stay unchanged and the sums below wrap, so the result is
		// not a zero-size rectangle.
		int minX=Integer.MAX_VALUE;
		int minY=Integer.MAX_VALUE;
		int maxX=Integer.MIN_VALUE;
		int maxY=Integer.MIN_VALUE;
		for (Iterator j = labels.iterator(); j.hasNext(); ) {
			final TextLabel label = (TextLabel) j.next();
			int x1 = label.position.x + label.bounds.x;
			int x2 = label.position.x + label.bounds.x + label.bounds.width;
			int y1 = label.position.y + label.bounds.y;
			int y2 = label.position.y + label.bounds.y + label.bounds.height;
			if (x1 < minX) {
				minX = x1;
			}
			if (x2 > maxX) {
				maxX = x2;
			}
			if (y1 < minY) {
				minY = y1;
			}
			if (y2 > maxY) {
				maxY = y2;
			}
		}
		Rectangle affectedRegion = new Rectangle();
		// Adds a one-pixel margin on each side: x from 10 to 50 gives x originX+9 and width 42.
		affectedRegion.x = originX + minX - 1;
		affectedRegion.y = originY + minY - 1;
		affectedRegion.width = maxX - minX + 2;
		affectedRegion.height = maxY - minY + 2;
		return affectedRegion;
	}
	
	/**
	 * Split a string by its newline ('\n') characters,
	 * supporting multiple lines in label text descriptions.
	 */
	private static List splitLines(String text) {
		// "a\n\nb" gives three lines with an empty middle one, and a trailing newline adds an
		// empty last line. null gives no lines, and "" gives one empty line.
		ArrayList<String> lines = new ArrayList<String>();
		if (text == null) {
			return lines;
		}
    char ch;
		StringBuffer buff = new StringBuffer();
		for (int i=0; i < text.length(); i++) {
			if ((ch = text.charAt(i)) == '\n') {
				lines.add(buff.toString());
				buff.setLength(0);
			} else {
				buff.append(ch);
			}
		}
		lines.add(buff.toString());
		return lines;
	}
}
