/*
 * Forwards mouse drags and plain moves to GameCanvas.sendMouseEvent, passing 3 for drags and 2 for
 * moves so the canvas can tell them apart.
 */
package gameclient;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class GameMouseMotionListener extends MouseMotionAdapter
{
   private GameCanvas canvas;
   
   GameMouseMotionListener(GameCanvas canvas)
   {
      this.canvas = canvas;
   }
   
   public final void mouseDragged(MouseEvent evt)
   {
      GameCanvas.sendMouseEvent(canvas, evt, 3);
   }

   public final void mouseMoved(MouseEvent evt)
   {
      GameCanvas.sendMouseEvent(canvas, evt, 2);
   }
}
