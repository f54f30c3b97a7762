/*
 * Provides file and stream helpers for the app. It keeps a per-day log file, lists directory
 * entries, and builds install and share intents that use a FileProvider content Uri from Android N
 * on. It copies streams, optionally hashing the data and reporting progress. It creates and checks
 * the digest-protected soft device file, and imports PFX key pairs into a Device2. Every stream
 * copy uses 1024-byte chunks and stops at the first read that returns 0 or -1.
 */
package net.belrerix.pki.keyx.error;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import net.belrerix.pki.CertStore;
import net.belrerix.pki.Certificate;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.crypto.android.api.Device2;
import net.belrerix.pki.crypto.service.R;
import net.belrerix.pki.PkiException;

public class FileUtils {

    /**
     * Resolves the log file as "log/<yyyy-MM-dd>.log.txt" under the app's external files
     * directory, creating the folder and an empty file if needed. All entries written on the same
     * day therefore share one file.
     */
    private static File createLogFile(Context context, DateFormat format) throws IOException {
        File globalDataPath = context.getExternalFilesDir("");
        String logFileName = format.format(new Date()) + ".log.txt";
        File logFileDir = new File(globalDataPath, "log");
        logFileDir.mkdirs();
        File logFile = new File(logFileDir, logFileName);
        if (!logFile.exists()) {
            logFile.createNewFile();
        }
        return logFile;
    }

    /**
     * Returns only the direct, non-hidden subdirectories of dir. A non-directory argument, or a
     * null result from listFiles, gives an empty list rather than null.
     */
    public static List<File> listSubdirectories(File dir) {
        List<File> result = new ArrayList<>();
        if (!dir.isDirectory()) {
            return result;
        }
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File miniFile) {
                if (miniFile.getName().startsWith(".")) {
                    return false;
                }
                if (miniFile.isDirectory()) {
                    return true;
                }
                return false;
            }
        });
        if (files != null) {
            result.addAll(Arrays.asList(files));
        }
        return result;
    }

    /**
     * Keeps every non-hidden subdirectory, whatever its name, plus files whose whole name matches
     * regex; a null or empty regex matches everything. Because matches() needs a full match,
     * ".*\\.pfx" accepts "a.pfx" but "pfx" alone rejects it.
     */
    public static List<File> listFilesMatching(File dir, final String regex) {
        List<File> result = new ArrayList<>();
        if (!dir.isDirectory()) {
            return result;
        }
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.getName().startsWith(".")) {
                    return false;
                }
                Pattern pattern = Pattern.compile(TextUtils.isEmpty(regex) ? ".*" : regex);
                return pathname.isDirectory() || pattern.matcher(pathname.getName()).matches();
            }
        });
        if (files != null) {
            result.addAll(Arrays.asList(files));
        }
        return result;
    }

    public static void installApk(Context context, String path) {
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(Uri.fromFile(new File(path)));
        } else {
            Uri contentUri = FileProvider.getUriForFile(context, "net.belrerix.pki.crypto.service", new File(path));
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(contentUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the day's file in append mode for each call and writes a blank line, the date (day
     * only, no time), then "tag:content". Any failure, including a missing external storage
     * directory, is printed and swallowed, so logging never throws to AppLog's callers.
     */
    public static void appendLog(Context context, String tag, String content) {
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            File logFile = createLogFile(context, dateFormat);
            FileWriter fileWriter = new FileWriter(logFile, true);
            try {
                String logContent = "\n" + dateFormat.format(new Date()) + " " + tag + ":" + content + " \n";
                fileWriter.write(logContent);
            } finally {
                fileWriter.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both streams are closed in the finally block even if a read or write throws. Close failures
     * are printed rather than rethrown, so they cannot hide an earlier copy exception.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        try {
            int len = 0;
            byte[] buffer = new byte[1024];
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void copyStreamToFile(InputStream is, String filePath) throws IOException {
        File destFile = new File(filePath);
        // Deleting and recreating the file makes the copy replace any earlier contents instead of
        // appending to them.
        destFile.delete();
        destFile.createNewFile();
        FileOutputStream fos = new FileOutputStream(destFile);

        try {
            int len = 0;
            byte[] buffer = new byte[1024];
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An existing file is left untouched. Otherwise it writes int 2, the payload length, a UTF-8
     * payload ["<32 hex id>","BelrerixSoftDevice",[]], and the 64-byte SHA-512 of that payload
     * only. For example, the payload is 2+32+3+18+5 = 60 bytes, so the file is 4+4+60+64 = 132
     * bytes. Its 8-byte header matches what verifyFileDigest skips.
     */
    public static void createDeviceFile(String filename) throws IOException, NoSuchAlgorithmException {
        File destFile = new File(filename);
        if (destFile.exists()) {
            return;
        }

        destFile.createNewFile();
        String deviceId = UUID.randomUUID().toString().replace("-", "");
        String deviceName = "BelrerixSoftDevice";
        String verifyData = "[\"" + deviceId + "\",\"" + deviceName + "\",[]]" ;
        byte[] verifyDataBytes = verifyData.getBytes("utf-8");

        MessageDigest md = MessageDigest.getInstance("SHA512");
        byte[] digest = md.digest(verifyDataBytes);


        DataOutputStream dos = new DataOutputStream(new FileOutputStream(destFile));
        dos.writeInt(2);
        dos.writeInt(verifyDataBytes.length);
        dos.write(verifyDataBytes);
        dos.write(digest);
        dos.close();
    }

    /**
     * Both passwords must be non-empty. The PFX is read whole and parsed, then each certificate is
     * examined in turn. One whose integer attribute 7 is 1 and whose key usage maps to a slot has
     * its key pair extracted with the PFX password. That key pair is imported under a fresh random
     * alias unless the device already holds the same certificate. Failures before the loop throw
     * PkiException.
     */
    public static void importPfxCertificates(String pfx, String pfxPass, Device2 device, String devicePass) throws IOException, PkiException {

        InputStream is = null;
        KeyPair parsedKeyPair = null;
        CertStore parsedPfxFile = null;

        try {
            if (TextUtils.isEmpty(pfxPass)) {
                throw new PkiException("PFX密码不能为空");
            }
            if (TextUtils.isEmpty(devicePass)) {
                throw new PkiException("文件型设备密码不能为空");
            }

            // 1.打开PFX文件
            is = new FileInputStream(new File(pfx));

            // The size is taken from available() and capped at 1 MiB (1048576 bytes) before the
            // buffer is allocated, so a larger file is rejected without being read.
            final int byteCount = is.available();
            final int MAX_PFX_SIZE = 1024 * 1024;
            if (byteCount > MAX_PFX_SIZE) {
                throw new PkiException("文档大于1M，请检查文件格式");
            }

            // 分析路径文件，判断有效性
            byte[] pfxBytes = new byte[byteCount];
            is.read(pfxBytes);
            parsedPfxFile = CertStore.loadPfx(pfxBytes, pfxPass);
            // loadPfx returning null is reported as either a wrong password or a bad file format,
            // because the code cannot tell the two apart.
            if (parsedPfxFile == null) {
                throw new PkiException("PFX密码错误,或文件格式错误");
            }

            final int certCount = parsedPfxFile.getCertificateCount();
            for (int i = 0; i < certCount; i++) {
                Certificate cert = parsedPfxFile.getCertificate(i);
                if (cert.getIntegerAttribute(7) != 1) {
                    continue;
                }

                // Bits 0x4 or 0x8 of attribute 6 select usage 1, otherwise bit 0x1 selects usage
                // 2. For example, 0x5 has bit 0x4 set and gets 1, 0x1 gets 2, and 0x2 matches
                // neither and the certificate is skipped.
                long usageUint32 = cert.getIntegerAttribute(6);
                final long keyUsageEncMask = 0xcL;
                final long keyUsageSignMask = 1L;

                int headUsage = -1;
                int importUsage = -1;
                if ((keyUsageEncMask & usageUint32) > 0) {
                    headUsage = 1;
                    importUsage = 1;
                } else if ((keyUsageSignMask & usageUint32) > 0) {
                    headUsage = 2;
                    importUsage = 2;
                }
                if (headUsage == -1) {
                    continue;
                }

                // Freeing the previous key pair first means at most one is held at a time; the
                // finally block frees the last one.
                if (parsedKeyPair != null) {
                    parsedKeyPair.free();
                    parsedKeyPair = null;
                }
                parsedKeyPair = cert.getKeyPair(0, headUsage, pfxPass);
                byte[] certBytes = cert.derEncode();
                if (parsedKeyPair == null) {
                    continue;
                }
                byte[] privateKeyBytes = parsedKeyPair.export();

                //检查证书是否已经存在
                boolean existCert = false;
                // Duplicates are found by comparing DER bytes with every certificate already on
                // the device. Importing the same PFX twice therefore adds nothing the second time.
                for (Certificate temp : device.getAllCerts()) {
                    if (Arrays.equals(temp.derEncode(), certBytes)) {
                        existCert = true;
                        break;
                    }
                }
                if (existCert) {
                    continue;
                }

                //写入设备
                String alias = UUID.randomUUID().toString().replace("-", "");
                device.importKeyPair(devicePass, importUsage, alias, cert, privateKeyBytes);
            }
        } finally {
            if (is != null) {
                is.close();
            }
            if (parsedKeyPair != null) {
                parsedKeyPair.free();
            }
            if (parsedPfxFile != null) {
                parsedPfxFile.free();
            }
        }
    }

    /**
     * A null stream yields an empty array. The input stream is not closed here; readBytesAndClose
     * does that.
     */
    public static byte[] readBytes(InputStream is) throws IOException {
        byte[] _empty = new byte[0];
        if (is == null) {
            return _empty;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {

            int len = 0;
            byte[] buffer = new byte[1024];
            while ((len = is.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
            }
        } finally {
            try {
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return baos.toByteArray();
    }

    /**
     * Truncates the destination and resets md first, so the result covers only this copy. Each
     * chunk is written, hashed and reported to the listener as a running total. For a 2500-byte
     * stream read in full chunks, the listener sees 1024, 2048, then 2500. Returns null when md is
     * null.
     */
    public static byte[] copyWithDigest(InputStream is, String outFilePath, MessageDigest md, ProgressListener listener) throws IOException {
        File destFile = new File(outFilePath);
        destFile.delete();
        destFile.createNewFile();

        if (md != null) {
            md.reset();
        }

        FileOutputStream fos = new FileOutputStream(destFile);
        long processedCount = 0;
        try {
            int len = 0;
            byte[] buffer = new byte[1024];
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
                if (md != null) {
                    md.update(buffer, 0, len);
                }
                processedCount += len;
                if (listener != null) {
                    listener.onProgress(processedCount);
                }
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        byte[] digest = null;
        if (md != null) {
            digest = md.digest();
        }
        return digest;
    }

    public static void shareFile(Context context, String filePath) {
        Uri uri;
        Intent intent;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent = new Intent(Intent.ACTION_SEND);
            uri = Uri.fromFile(new File(filePath));
        } else {
            uri = FileProvider.getUriForFile(context, "net.belrerix.pki.crypto.service", new File(filePath));
            intent = new Intent(Intent.ACTION_SEND);
        }

        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("*/*");
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.tips_share)));
    }

    /**
     * Expects an 8-byte header, a payload, and a trailing 64-byte SHA-512 of the payload. For the
     * 132-byte device file, 132-64-8 = 60 bytes are hashed and compared with the last 64. A
     * missing file, a file shorter than 72 bytes, or any exception returns false.
     */
    public static boolean verifyFileDigest(String filePath) {
        try {
            byte[] fileVersionBytes = new byte[8];
            byte[] publicBlockBytes = new byte[1024];
            byte[] fileMd512Bytes = new byte[64];

            File file = new File(filePath);
            MessageDigest md512 = MessageDigest.getInstance("SHA512");
            if (!file.exists() || !file.isFile()) {
                return false;
            }

            InputStream is = new FileInputStream(file);
            try {
                // 除去版本号和SHA512摘要本身
                long fileComputeCount = file.length() - fileMd512Bytes.length - fileVersionBytes.length;
                if (fileComputeCount < 0) {
                    return false;
                }
                is.read(fileVersionBytes);

                long leftCount = fileComputeCount;
                while (leftCount > 0) {
                    // The last block is shrunk to the remaining count so that reading stops at the
                    // stored digest rather than consuming part of it.
                    if (leftCount < publicBlockBytes.length) {
                        publicBlockBytes = new byte[(int) leftCount];
                    }

                    int toComputeCount = is.read(publicBlockBytes);
                    md512.update(publicBlockBytes, 0, toComputeCount);
                    leftCount -= publicBlockBytes.length;
                }
                is.read(fileMd512Bytes);

                byte[] computedDigest = md512.digest();
                return Arrays.equals(computedDigest, fileMd512Bytes);
            } finally {
                is.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same as readBytes, but also closes the stream afterwards, including when reading fails.
     */
    public static byte[] readBytesAndClose(InputStream is) throws IOException {
        try {
            return readBytes(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }
}
