/*
 * When the window is closing, calls GameClient.shutdown, but skips the call when client.closed is
 * already true.
 */
package gameclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseListener extends WindowAdapter
{
   private GameClient client;
   
   WindowCloseListener(GameClient client)
   {
      this.client = client;
   }
   
   public final void windowClosing(WindowEvent evt)
   {
      if (!client.closed)
         GameClient.shutdown(client);
   }
}
