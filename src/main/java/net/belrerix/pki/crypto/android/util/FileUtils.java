/*
 * Holds file helpers: daily log files under the app's external files directory, copying a stream
 * to a file, and an asset existence check. It also creates and checks a soft device file, whose
 * path is kept in the BELRERIX_SOFTDEVICE_FILENAME environment variable. That file holds a 4-byte
 * version, a 4-byte payload length, the UTF-8 payload and the 64-byte SHA-512 digest of the
 * payload; verifySoftDeviceFile recomputes this digest.
 */
package net.belrerix.pki.crypto.android.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

public class FileUtils {

    /**
     * Returns the file for the current day, creating the log directory and file when needed. Every
     * write made on the same day appends to one file.
     */
    private static File getLogFile(Context context, DateFormat dateFormat) throws IOException {
        File externalFilesDir = context.getExternalFilesDir("");
        String logFileName = dateFormat.format(new Date()) + ".log.txt";
        File dir = new File(externalFilesDir, "log");
        dir.mkdirs();
        File logFile = new File(dir, logFileName);
        if (!logFile.exists()) {
            logFile.createNewFile();
        }
        return logFile;
    }

    public static String getSoftDeviceFileName() {
        return System.getenv("BELRERIX_SOFTDEVICE_FILENAME");
    }

    public static void writeExceptionLog(Context context, String when, Throwable error) {
        try {
            SimpleDateFormat logDateFmt = new SimpleDateFormat("yyyy-MM-dd");
            File logFile = getLogFile(context, logDateFmt);
            FileWriter writer = new FileWriter(logFile, true);
            try {
                // The header line carries only the day, not the time of the event.
                writer.write("\n" + logDateFmt.format(new Date()) + " " + when + " " + "\n");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintWriter pw = new PrintWriter(baos);
                // The stack trace is first printed into an in-memory buffer and then appended as
                // one string.
                error.printStackTrace(pw);
                pw.close();
                writer.write(new String(baos.toByteArray()));
                baos.close();
            } finally {
                writer.close();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Replaces any existing file. Both streams are closed afterwards, including the caller's input
     * stream.
     */
    public static void copyStreamToFile(InputStream inputStream, String fileName)
            throws IOException {
        File file = new File(fileName);
        FileOutputStream fileOutputStream = null;
        try {
            file.delete();
            file.createNewFile();
            fileOutputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int r;
            // The loop ends when read returns -1 at the end of the stream.
            while ((r = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, r);
            }
        } finally {
            StreamUtil.closeQuietly(inputStream);
            StreamUtil.closeQuietly(fileOutputStream);
        }
    }

    public static void setSoftDeviceFileName(String file) throws PkiException {
        Util.setEnv("BELRERIX_SOFTDEVICE_FILENAME", file);
    }

    public static boolean assetExists(Context context, String folder, String fileName)
            throws IOException {
        // list gives only the names directly inside the folder, and the match is exact.
        String assets[] = context.getAssets().list(folder);
        if (assets != null) {
            for (String item : assets) {
                if (item.equals(fileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void writeLog(Context context, String tag, String msg) {
        try {
            SimpleDateFormat logDateFmt = new SimpleDateFormat("yyyy-MM-dd");
            File logFile = getLogFile(context, logDateFmt);
            FileWriter writer = new FileWriter(logFile, true);
            try {
                writer.write("\n" + logDateFmt.format(new Date()) + " " + tag + ":" + msg + " " + "\n");
            } finally {
                writer.close();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    public static void createSoftDeviceFile(String file) throws IOException,
            NoSuchAlgorithmException {
        File f = new File(file);

        File parentFile = f.getParentFile();
        if (!parentFile.exists())
            parentFile.mkdirs();

        f.delete();
        f.createNewFile();
        String name = UUID.randomUUID().toString();
        // The UUID with its dashes removed is 32 hex characters, so the payload is 57 bytes. With
        // the 8-byte header and the 64-byte digest, the file is 129 bytes.
        String algorithmList = "[\"" + name.replace("-", "") + "\",\"NetcaSoftDevice\",[]]";
        MessageDigest sha512 = MessageDigest.getInstance("SHA512");
        byte[] array = algorithmList.getBytes("utf-8");
        byte[] hash = sha512.digest(array);
        DataOutputStream fos = new DataOutputStream(new FileOutputStream(f));
        try {
            // DataOutputStream writes both ints big-endian. The version is 2, followed by the
            // payload length.
            fos.writeInt(2);
            fos.writeInt(array.length);
            fos.write(array);
            fos.write(hash);
        } finally {
            fos.close();
        }
    }

    /**
     * The 8-byte header is skipped and not checked. The bytes between the header and the final 64
     * bytes are hashed and compared with those 64 bytes, and any exception yields false.
     */
    public static boolean verifySoftDeviceFile(String file) {
        FileInputStream fis = null;
        try {
            byte[] PrefixBytes = new byte[8];
            byte[] byteBuffer = new byte[1024];
            byte[] suffixBytes = new byte[512 / 8];
            File f = new File(file);
            MessageDigest sha512 = MessageDigest.getInstance("SHA512");

            if (!f.exists() || !f.isFile()) {
                return false;
            } else {
                try {
                    fis = new FileInputStream(f);

                    // For the 129-byte file made by createSoftDeviceFile, size is 129 - 64 - 8 =
                    // 57, the payload length.
                    long size = f.length() - suffixBytes.length - PrefixBytes.length;
                    // Files shorter than 72 bytes cannot hold a header and a digest, so they are
                    // rejected.
                    if (size < 0) {
                        return false;
                    }
                    fis.read(PrefixBytes);
                    while (size > 0) {
                        // The last chunk gets a buffer of exactly the remaining size, so no byte
                        // of the stored digest is hashed.
                        if (size < byteBuffer.length) {
                            byteBuffer = new byte[(int) size];
                        }
                        int r = fis.read(byteBuffer);
                        sha512.update(byteBuffer, 0, r);
                        size -= byteBuffer.length;
                    }
                    fis.read(suffixBytes);
                    byte[] digest = sha512.digest();
                    return Arrays.equals(digest, suffixBytes);
                } catch (Exception e) {
                    LogUtil2.logThrowable("FileUtils", e);
                    e.printStackTrace();
                } finally {
                    StreamUtil.closeQuietly(fis);
                }
            }
        } catch (Exception e) {
            LogUtil2.logThrowable("FileUtils", e);
            e.printStackTrace();
        }
        return false;
    }
}
