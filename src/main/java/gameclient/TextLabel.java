package gameclient;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

/**
 * A text label: its lines, their bounds, and the position at which
 * they are drawn.
 */
final class TextLabel {
	/**
	 * position and bounds are mutable objects read by paint and boundsOf. fontStyle indexes styles
	 * 0..3 and sizeIndex font slots 0..2.
	 */
	public final int alignment;
	public final String text;
	public final List lines;
	public final Rectangle bounds;
	public final Color color;
	public final char fontStyle;
	public final int sizeIndex;
	public final Point position;

	public TextLabel(String text, int alignment, List lines,
	Point position, Rectangle bounds, Color color, char fontStyle,
	int sizeIndex) {
		this.alignment = alignment;
		this.text = text;
		this.lines = lines;
		this.bounds = bounds;
		this.position = position;
		this.color = color;
		this.fontStyle = fontStyle;
    this.sizeIndex = sizeIndex;
	}
}
