package gameclient;

/**
 * Disposes the layer's buffer graphics on the AWT event thread.
 */
final class GraphicsReleaser implements Runnable {
	private TextLayer owner;

	GraphicsReleaser(TextLayer layer) {
		this.owner = layer;
	}

  @Override
	public final void run() {
		owner.bufferGraphics.dispose();
		owner.bufferGraphics = null;
	}
}
