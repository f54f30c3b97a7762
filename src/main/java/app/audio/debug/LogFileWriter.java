package app.audio.debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Appends bytes to the SDK's log file. A failure to write is printed and otherwise ignored, so
 * logging never stops the caller.
 */
public class LogFileWriter {

    public static void write(File file, byte[] buffer, int offset, int length) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, true);
            out.write(buffer, offset, length);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
