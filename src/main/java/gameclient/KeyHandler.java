/*
 * Turns key presses and releases on the canvas into commands for the server, keeping one down flag
 * per key code so that auto-repeated presses send nothing, and leaving the release of timed taps
 * to another thread.
 */
package gameclient;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import script.SpacingCommand;

final class KeyHandler extends KeyAdapter
{
   private GameCanvas canvas;

   KeyHandler(GameCanvas canvas)
   {
      this.canvas = canvas;
   }

   /**
    * Sends a press once for a held key. With timed taps the press is timed and
    * RenderThread sends the release.
    */
   public final void keyPressed(KeyEvent evt)
   {
      int keyCode = evt.getKeyCode();
      // Key codes beyond the flag array are dropped; a flag already set means the key is still
      // held.
      if (keyCode >= canvas.keyDown.length || canvas.keyDown[keyCode])
         return;
      canvas.keyDown[keyCode] = true;
      canvas.pendingKeyCount++;
      canvas.client.send(canvas.clientId, new SpacingCommand((char) keyCode, (char) 0));
      if (canvas.timedKeyTaps)
      {
         synchronized (canvas.keyPressTimes)
         {
            // The press time is recorded before waking the waiters on keyTapLock, so they find it.
            canvas.keyPressTimes.put(new Integer(keyCode), new Long(System.currentTimeMillis()));
         }
         synchronized (canvas.keyTapLock)
         {
            canvas.keyTapLock.notifyAll();
         }
      }
   }

   public final void keyReleased(KeyEvent evt)
   {
      int keyCode = evt.getKeyCode();
      // A release with no recorded press is ignored, so pendingKeyCount only falls after a
      // matching rise.
      if (keyCode >= canvas.keyDown.length || !canvas.keyDown[keyCode])
         return;
      canvas.keyDown[keyCode] = false;
      canvas.pendingKeyCount--;
      // The second character is 0 for a press and 1 for a release.
      if (!canvas.timedKeyTaps)
         canvas.client.send(canvas.clientId, new SpacingCommand((char) keyCode, (char) 1));
   }
}
