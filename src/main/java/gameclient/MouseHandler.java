package gameclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseHandler extends MouseAdapter
{
   private GameCanvas client;

   MouseHandler(GameCanvas client)
   {
      this.client = client;
   }

   /**
    * Presses are forwarded with event code 0 and releases with code 1.
    */
   public final void mousePressed(MouseEvent evt)
   {
      GameCanvas.sendMouseEvent(client, evt, 0);
   }

   public final void mouseReleased(MouseEvent evt)
   {
      GameCanvas.sendMouseEvent(client, evt, 1);
   }
}
