/*
 * Copies bundled native libraries out of the app's assets into the private "libs" directory and
 * loads them into the process. initPlugin first picks an ABI suffix from java.library.path. It
 * then uses reflection on the class loader's pathList to put the libs directory first in its
 * native library directories, trying an array field and falling back to a list. Finally it walks
 * heads in order, copying each asset "<name>_<abi>.ini" to "<name>.so" through writeToLibs and
 * passing the file to System.load, so the libraries load in exactly the order heads lists them.
 */
package com.bradevel.wzt.utils;

import android.content.Context;
import android.os.Build;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class HTPlugUtils
{
    private static String CRYPTO;
    
    private static String HTCLIB;
    
    private static String HTCSPAPI;
    
    private static String JNIDISPATCH;
    
    private static String SSL;
    
    /**
     * Library names without extension, filled once by the static block; each one is both the asset
     * prefix and the .so file name.
     */
    private static ArrayList<String> heads;
    
    static
    {
        HTPlugUtils.CRYPTO = "libcrypto";
        HTPlugUtils.SSL = "libssl";
        HTPlugUtils.HTCLIB = "libHTCLib";
        HTPlugUtils.JNIDISPATCH = "libjnidispatch";
        HTPlugUtils.HTCSPAPI = "libHTCSPApi";
        HTPlugUtils.heads = new ArrayList<String>();
        HTPlugUtils.heads.add(HTPlugUtils.CRYPTO);
        HTPlugUtils.heads.add(HTPlugUtils.SSL);
        HTPlugUtils.heads.add(HTPlugUtils.HTCLIB);
        HTPlugUtils.heads.add(HTPlugUtils.JNIDISPATCH);
        HTPlugUtils.heads.add(HTPlugUtils.HTCSPAPI);
    }
    
    /**
     * Opens an asset such as "libssl_arm64-v8a.ini"; an IOException is printed and yields null,
     * which writeToLibs treats as nothing to copy.
     */
    private static InputStream getAssetsInfo(final Context context, final String name, final String abi) {
        InputStream inputStreamInfo = null;
        try {
            inputStreamInfo = context.getAssets().open(String.valueOf(name) + "_" + abi + ".ini", 0);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return inputStreamInfo;
    }
    
    /**
     * Looks the field up on clz rather than on target's runtime class, so fields declared in a
     * superclass can be read, private ones included.
     */
    private static Object getField(final Object target, final Class<?> clz, final String fieldName) throws IllegalAccessException, NoSuchFieldException {
        final Field declaredField = clz.getDeclaredField(fieldName);
        declaredField.setAccessible(true);
        return declaredField.get(target);
    }
    
    private static Object getPathList(final Object baseDexClassLoader) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        return getField(baseDexClassLoader, Class.forName("dalvik.system.BaseDexClassLoader"), "pathList");
    }
    
    /**
     * Builds a path such as ".../libcrypto.so" inside the directory returned by getDir("libs"),
     * which Android creates when it is missing.
     */
    private static String getSoPath(final Context context, final String name) {
        return String.valueOf(context.getDir("libs", Context.MODE_PRIVATE).getAbsolutePath()) + File.separator + name + ".so";
    }
    
    private static boolean hasDexClassLoader() {
        try {
            Class.forName("dalvik.system.BaseDexClassLoader");
            return true;
        }
        catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    public static void initPlugin(final Context context) {
        final String libPath = System.getProperty("java.library.path");
        String abi;
        // A path ending in "lib64" selects arm64-v8a, one ending in "lib" uses the device's
        // primary ABI, and anything else leaves abi null, so asset names become "<name>_null.ini".
        if (libPath.endsWith("lib64")) {
            abi = "arm64-v8a";
        }
        else if (libPath.endsWith("lib")) {
            abi = Build.CPU_ABI;
        }
        else {
            abi = null;
        }
        // Put the private "libs" directory in front of the class loader's native library directories
        try {
            final Object pathList = getPathList((PathClassLoader)context.getClassLoader());
            final Field nativeLibraryDirectoriesField = pathList.getClass().getDeclaredField("nativeLibraryDirectories");
            nativeLibraryDirectoriesField.setAccessible(true);
            final Class<?> entryClass = File.class;
            final File[] libDirs = (File[])nativeLibraryDirectoriesField.get(pathList);
            // One slot longer than the old array: with two existing directories, the result is
            // [libs, old0, old1].
            final Object dirs = Array.newInstance(entryClass, libDirs.length + 1);
            Array.set(dirs, 0, new File(context.getDir("libs", Context.MODE_PRIVATE).getAbsolutePath()));
            for (int i = 1; i < libDirs.length + 1; ++i) {
                Array.set(dirs, i, libDirs[i - 1]);
            }
            nativeLibraryDirectoriesField.set(pathList, dirs);
        }
        catch (Exception e) {
            // Reached when the field is not a File[] and the cast fails; the same prepend is done
            // on a list, and a failure here is only printed, so loading still goes ahead.
            try {
                final Object pathList = getPathList((PathClassLoader)context.getClassLoader());
                final Field nativeLibraryDirectoriesField = pathList.getClass().getDeclaredField("nativeLibraryDirectories");
                nativeLibraryDirectoriesField.setAccessible(true);
                final ArrayList<File> libDirs = (ArrayList<File>)nativeLibraryDirectoriesField.get(pathList);
                final ArrayList<File> dirs = new ArrayList<File>();
                dirs.add(context.getDir("libs", Context.MODE_PRIVATE));
                for (int j = 0; j < libDirs.size(); ++j) {
                    dirs.add(libDirs.get(j));
                }
                nativeLibraryDirectoriesField.set(pathList, dirs);
            }
            catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        for (int j = 0; j < HTPlugUtils.heads.size(); ++j) {
            final String libName = HTPlugUtils.heads.get(j);
            // Both branches copy the asset again, so an existing .so is overwritten on every call;
            // only the already-installed branch checks that the file exists before loading.
            if (!isInstall(context, libName)) {
                writeToLibs(context, libName, getAssetsInfo(context, libName, abi));
            }
            else {
                writeToLibs(context, libName, getAssetsInfo(context, libName, abi));
                if (!new File(getSoPath(context, libName)).exists()) {
                    continue;
                }
            }
            System.load(getSoPath(context, libName));
        }
    }
    
    /**
     * Returns false for a null or empty name without touching the file system.
     */
    private static boolean isInstall(final Context context, final String name) {
        return name != null && !"".equals(name) && new File(getSoPath(context, name)).exists();
    }
    
    private static void writeToLibs(final Context context, final String fileName, final InputStream inputStream) {
        if (inputStream == null) {
            return;
        }
        final File cstFile = new File(getSoPath(context, fileName));
        // Try-with-resources closes both the asset stream and the output file; errors are printed
        // and not rethrown, so the caller cannot tell that the copy failed.
        try (final InputStream in = inputStream; final OutputStream fos = new FileOutputStream(cstFile)) {
            final byte[] buffer = new byte[4096];
            int count = 0;
            while ((count = in.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
            fos.flush();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e2) {
            e2.printStackTrace();
        }
        catch (NullPointerException e3) {
            e3.printStackTrace();
        }
    }
}
