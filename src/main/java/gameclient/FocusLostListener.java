package gameclient;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FocusLostListener extends FocusAdapter
{
   private GameCanvas client;

   FocusLostListener(GameCanvas client)
   {
      this.client = client;
   }

   public final void focusLost(FocusEvent evt)
   {
      // Releases every held key so none stays pressed once focus leaves.
      client.releaseAllKeys();
   }
}
