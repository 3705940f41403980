package gameclient;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import script.SpacingCommand;

final class KeyHandler extends KeyAdapter
{
   private GameCanvas client;

   KeyHandler(GameCanvas client)
   {
      this.client = client;
   }

   /**
    * Sends a press once for a held key. With timed taps the press is timed and
    * RenderThread sends the release.
    */
   public final void keyPressed(KeyEvent evt)
   {
      int keyCode = evt.getKeyCode();
      if (keyCode >= 256 || client.keyDown[keyCode])
         return;
      client.keyDown[keyCode] = true;
      client.pendingKeyCount++;
      client.client.send(client.clientId, new SpacingCommand((char) keyCode, (char) 0));
      if (client.threadedRendering)
      {
         synchronized (client.keyPressTimes)
         {
            client.keyPressTimes.put(new Integer(keyCode), new Long(System.currentTimeMillis()));
         }
         synchronized (client.renderLock)
         {
            client.renderLock.notifyAll();
         }
      }
   }

   public final void keyReleased(KeyEvent evt)
   {
      int keyCode = evt.getKeyCode();
      if (keyCode >= 256 || !client.keyDown[keyCode])
         return;
      client.keyDown[keyCode] = false;
      client.pendingKeyCount--;
      if (!client.threadedRendering)
         client.client.send(client.clientId, new SpacingCommand((char) keyCode, (char) 1));
   }
}
