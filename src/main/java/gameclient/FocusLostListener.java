/*
 * Releases every held key through the canvas whenever the watched component loses keyboard focus.
 */
package gameclient;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FocusLostListener extends FocusAdapter
{
   private GameCanvas canvas;

   FocusLostListener(GameCanvas canvas)
   {
      this.canvas = canvas;
   }

   public final void focusLost(FocusEvent evt)
   {
      canvas.releaseAllKeys();
   }
}
