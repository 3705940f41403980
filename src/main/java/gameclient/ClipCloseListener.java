/*
 * Line listener that acts when a clip stops. It removes the clip's id from canvas.playingClips
 * while locking on that object, then detaches itself and drains, flushes and closes the line.
 */
package gameclient;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

final class ClipCloseListener implements LineListener
{
   private Integer clipId;
   private Clip clip;
   private GameCanvas canvas;
   
   ClipCloseListener(GameCanvas canvas, Integer clipId, Clip clip)
   {
      this.canvas = canvas;
      this.clipId = clipId;
      this.clip = clip;
   }

   public final void update(LineEvent evt)
   {
      if (evt.getType() == LineEvent.Type.STOP)
      {
         synchronized (canvas.playingClips)
         {
            canvas.playingClips.remove(clipId);
         }
         Line line;
         (line = evt.getLine()).removeLineListener(this);
         clip.drain();
         clip.flush();
         line.close();
      }
   }
}
