/*
 * Background thread that downloads one resource by name and writes it into the client cache
 * directory. It then registers the file with the canvas under the effect's resource id. The
 * download and write both run while canvas.cacheWriteLock is held. A null download ends the thread
 * with nothing written, and any exception is swallowed.
 */
package gameclient;

import script.EffectCommand;

import java.io.File;
import java.io.FileOutputStream;

final class CacheWriteThread extends Thread
{
   private String fileName;
   private EffectCommand effect;
   private GameCanvas canvas;
   
   CacheWriteThread(GameCanvas canvas, String fileName, EffectCommand effect)
   {
      this.canvas = canvas;
      this.fileName = fileName;
      this.effect = effect;
   }
   
   public final void run()
   {
      try
      {
         // Holds cacheWriteLock for the whole write, so it never overlaps other holders of that lock.
         synchronized (canvas.cacheWriteLock)
         {
            byte[] data;
            if ((data = GameCanvas.downloadResource(fileName)) == null) {
               return;
            }

            // Writing to a .stage file first means the final name only appears through the rename,
            // after the stream is closed.
            File tempFile = new File(GameClient.cacheDirectory(), fileName + ".stage");
            try (FileOutputStream outputStream = new FileOutputStream(tempFile))
            {
               outputStream.write(data);
            }
            File resultFile = new File(GameClient.cacheDirectory(), fileName);
            tempFile.renameTo(resultFile);
            GameCanvas.storeCachedFile(canvas, resultFile, effect.getResourceId());
         }
      }
      catch (Exception e)
      {
        ;
      }
   }
}
