package gameclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class MouseHandler extends MouseAdapter
{
   private GameCanvas canvas;

   MouseHandler(GameCanvas canvas)
   {
      this.canvas = canvas;
   }

   /**
    * Presses are forwarded with event code 0 and releases with code 1.
    */
   public final void mousePressed(MouseEvent evt)
   {
      GameCanvas.sendMouseEvent(canvas, evt, 0);
   }

   public final void mouseReleased(MouseEvent evt)
   {
      GameCanvas.sendMouseEvent(canvas, evt, 1);
   }
}
