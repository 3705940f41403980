package gameclient;

import script.EffectCommand;

import java.io.File;
import java.io.FileOutputStream;

final class CacheWriteThread extends Thread
{
   private String fileName;
   private EffectCommand resource;
   private GameCanvas canvas;
   
   CacheWriteThread(GameCanvas canvas, String fileName, EffectCommand resource)
   {
      this.canvas = canvas;
      this.fileName = fileName;
      this.resource = resource;
   }
   
   public final void run()
   {
      try
      {
         // Holds mixerLock for the whole write, so it never overlaps other holders of that lock.
         synchronized (canvas.mixerLock)
         {
            byte[] pcmData;
            // Nothing is written when there are no bytes for this name. Any exception is silently
            // dropped.
            if ((pcmData = GameCanvas.downloadResource(fileName)) == null) {
               return;
            }

            // Writes to a .stage file first and renames it afterwards, so the final name only ever
            // holds complete data.
            File tempFile = new File(GameClient.cacheDirectory(), fileName + ".stage");
            try (FileOutputStream outputStream = new FileOutputStream(tempFile))
            {
               outputStream.write(pcmData);
            }
            File resultFile = new File(GameClient.cacheDirectory(), fileName);
            tempFile.renameTo(resultFile);
            GameCanvas.storeCachedFile(canvas, resultFile, resource.getTime());
         }
      }
      catch (Exception e)
      {
        ;
      }
   }
}
