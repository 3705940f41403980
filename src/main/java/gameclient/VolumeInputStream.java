/*
 * Input stream that scales 16-bit little-endian stereo samples in place as they are read. A gain
 * in decibels and a balance are fixed at construction. bytesRead tracks the position in the
 * source, so each chunk can be aligned to 4-byte frames after the 44-byte header. skip, mark and
 * reset move that counter together with the source.
 */
package gameclient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class VolumeInputStream extends InputStream
{
   private InputStream source;
   private int bytesRead = 0;
   private int markPosition = 0;
   private final double leftGain;
   private final double rightGain;
   private final ByteBuffer sampleBuffer = ByteBuffer.allocate(2);

   public VolumeInputStream(InputStream source, double gain, double balance)
   {
      sampleBuffer.order(ByteOrder.LITTLE_ENDIAN);
      this.source = source;
      // Gain is in decibels: -6 gives a factor of about 0.50. A positive balance scales only the
      // left channel, so 0.5 halves it, and a negative balance scales only the right.
      double factor = Math.pow(10.0D, gain / 20.0D);
      if (balance == 0.0D)
      {
         leftGain = factor;
         rightGain = factor;
      }
      else
      {
         if (balance > 0.0D)
         {
            rightGain = factor;
            leftGain = factor * (1.0D - balance);
         }
         else
         {
            rightGain = factor * (balance + 1.0D);
            leftGain = factor;
         }

      }
   }

   public final int read() throws IOException
   {
      int value;
      // The single-byte read counts its byte in bytesRead but does not scale it.
      if ((value = source.read()) != -1)
         ++bytesRead;
      return value;
   }

   public final int read(byte[] buffer) throws IOException
   {
      int count;
      if ((count = source.read(buffer)) != -1)
      {
         this.applyGain(buffer, 0, count);
      }
      return count;
   }

   // Scales 16-bit stereo samples that follow the 44-byte WAV header
   private void applyGain(byte[] buffer, int offset, int length)
   {
      int position;
      // position is where this chunk starts within the audio data, and a chunk starting inside the
      // header passes through unscaled. The loop moves to the next frame boundary: position 46
      // advances two bytes to 48.
      if ((position = bytesRead - 44) >= 0)
      {
         int step = 0;

         while (step < 4 && position % 4 != 0)
         {
            ++position;
            ++offset;
            ++step;
         }

         // last is the final frame start whose four bytes still fit inside the bytes read, so a
         // partial frame at the end stays untouched.
         int last = offset + length - step - 4;

         for (int i = offset; i <= last; i += 4)
         {
            this.scaleSample(buffer, i, leftGain);
            this.scaleSample(buffer, i + 2, rightGain);
         }
      }

      bytesRead += length;
   }

   private void scaleSample(byte[] buffer, int index, double factor)
   {
      // Decodes the pair as a signed short, scales it and clamps it, so 20000 at factor 2.0
      // becomes 32767 instead of wrapping.
      sampleBuffer.put(0, buffer[index]);
      sampleBuffer.put(1, buffer[index + 1]);
      int sample;
      if ((sample = (int)(sampleBuffer.getShort(0) * factor)) > Short.MAX_VALUE)
         sample = Short.MAX_VALUE;
      else if (sample < Short.MIN_VALUE)
         sample = Short.MIN_VALUE;

      sampleBuffer.putShort(0, (short)sample);
      buffer[index] = sampleBuffer.get(0);
      buffer[index + 1] = sampleBuffer.get(1);
   }

   public final int read(byte[] buffer, int offset, int length) throws IOException
   {
      int count;
      if ((count = source.read(buffer, offset, length)) != -1)
         this.applyGain(buffer, offset, count);
      return count;
   }

   public final long skip(long count) throws IOException
   {
      count = source.skip(count);
      // Advancing bytesRead by the bytes actually skipped keeps the frame alignment in applyGain
      // matched to the source position.
      bytesRead = (int)(bytesRead + count);
      return count;
   }

   public final int available() throws IOException
   {
      return source.available();
   }

   public final void close() throws IOException
   {
      source.close();
   }

   public final void mark(int readLimit)
   {
      source.mark(readLimit);
      markPosition = bytesRead;
   }

   public final void reset() throws IOException
   {
      source.reset();
      bytesRead = markPosition;
   }

   public final boolean markSupported()
   {
      return source.markSupported();
   }
}
