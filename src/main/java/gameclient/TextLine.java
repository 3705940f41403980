/*
 * Holds one line of label text, with its y offset below the label's first line and its measured
 * width.
 */
package gameclient;

final class TextLine {
	public String text;
	public int y;
	/**
	 * This width includes the two pixels that showLabel adds for the outline, and alignmentOffset
	 * subtracts it from the label's bounds width.
	 */
	public int width;

	public TextLine(String text, int y, int width) {
		this.text = text;
		this.y = y;
		this.width = width;
	}
}
