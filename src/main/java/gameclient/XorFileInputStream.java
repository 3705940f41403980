/*
 * Reads a file whose bytes are stored XOR-masked and returns them unmasked, for example to
 * AudioClipCache. Each read overload applies the mask in place to only the bytes actually read.
 * End of file returns -1 with nothing changed.
 */
package gameclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import script.CommandCodec;

final class XorFileInputStream extends FileInputStream {
    public XorFileInputStream(File file) throws FileNotFoundException {
        super(file);
    }

    // Every byte of the file is stored XORed with 0xB5
    public final int read() throws IOException {
        int value;
        if ((value = super.read()) == -1) {
            return -1;
        }

        value ^= 0xB5;

        // Only this single-byte read passes each unmasked byte to CommandCodec.accept; the array
        // reads do not.
        CommandCodec.accept((char) value);

        return value;
    }

    public final int read(byte[] buffer) throws IOException {
        int count;
        if ((count = super.read(buffer)) == -1) {
            return -1;
        }

        for (int i = 0; i < count; ++i) {
            buffer[i] ^= 0xB5;
        }

        return count;
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int count;
        if ((count = super.read(buffer, offset, length)) == -1) {
            return -1;
        }

        for (int i = offset; i < offset + count; ++i) {
            buffer[i] ^= 0xB5;
        }

        return count;
    }
}
