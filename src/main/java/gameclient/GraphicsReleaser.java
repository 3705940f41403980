package gameclient;

/**
 * Disposes the layer's buffer graphics on the AWT event thread.
 */
final class GraphicsReleaser implements Runnable {
	private TextLayer owner;

	GraphicsReleaser(TextLayer animation) {
		this.owner = animation;
	}

  @Override
	public final void run() {
		owner.bufferGraphics.dispose();
		owner.bufferGraphics = null;
	}
}
