/*
 * Copies a stream to a file, extracts a ZIP archive into a directory, and builds a ZIP from a file
 * or a directory tree. Extraction passes every path it creates or writes through resolveInside,
 * which compares canonical paths to keep each entry under the target directory. zip walks
 * directories recursively through zipFileOrDirectory and names each entry by its path relative to
 * the input directory.
 */
package net.belrerix.pki.mkey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil
{
  /**
   * Replaces the file at to with the bytes read from from, and closes both streams in the finally
   * block, even on failure.
   */
  public static void copy(InputStream from, String to)
    throws IOException
  {
    File targetFile = new File(to);
    
    targetFile.delete();
    
    targetFile.createNewFile();
    
    FileOutputStream fos = new FileOutputStream(targetFile);
    try
    {
      byte[] b = new byte[1024];
      int n;
      while ((n = from.read(b)) > 0)
      {
        fos.write(b, 0, n);
      }
    }
    finally
    {
      if (from != null) {
        try
        {
          from.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      try
      {
        fos.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Extracts every entry of the archive at fileString under path, creating path first. An
   * IOException on any entry stops extraction and is rethrown as an IOException whose message
   * carries the original error; entries already written stay on disk.
   */
  public static void unzip(String fileString, String path)
    throws IOException
  {
    Enumeration<?> zipEnum = null;
    ZipFile zf = null;
    try
    {
      zf = new ZipFile(fileString);
      
      zipEnum = zf.entries();
      ZipEntry zipEntry = null;
      
      File fpath = null;
      
      new File(path).mkdirs();
      while (zipEnum.hasMoreElements())
      {
        InputStream in = null;
        FileOutputStream out = null;
        String fpathTmp = "";
        try
        {
          zipEntry = (ZipEntry)zipEnum.nextElement();
          fpathTmp = zipEntry.getName();
          if (zipEntry.isDirectory())
          {
            String dirName = zipEntry.getName();
            // Directory entry names end in a separator, so dropping the last character turns
            // "a/b/" into "a/b".
            dirName = dirName.substring(0, dirName.length() - 1);
            
            fpath = resolveInside(path, dirName);
            fpath.mkdirs();
          }
          else
          {
            // Parents are created for both backslash and slash separated names. For example,
            // "docs/readme.txt" has its slash at index 4, so path/docs exists before the file is
            // opened.
            int p = fpathTmp.lastIndexOf("\\");
            if (p != -1)
            {
              resolveInside(path, fpathTmp.substring(0, p)).mkdirs();
            }
            p = fpathTmp.lastIndexOf("/");
            if (p != -1)
            {
              resolveInside(path, fpathTmp.substring(0, p)).mkdirs();
            }
            fpath = resolveInside(path, zipEntry.getName());
            in = zf.getInputStream(zipEntry);
            out = new FileOutputStream(fpath);
            byte[] buffer = new byte[1024];
            int numRead;
            while ((numRead = in.read(buffer)) != -1)
            {
              out.write(buffer, 0, numRead);
            }
            out.flush();
          }
        }
        catch (IOException e)
        {
          e.printStackTrace();
          throw new IOException("解压失败：" + e.toString());
        }
        finally
        {
          if (in != null) {
            try
            {
              in.close();
            }
            catch (IOException e) {}
          }
          if (out != null) {
            try
            {
              out.close();
            }
            catch (IOException e) {}
          }
        }
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
      throw new IOException("解压失败：" + e.toString());
    }
    finally
    {
      if (zf != null) {
        try
        {
          zf.close();
        }
        catch (IOException e) {}
      }
    }
  }
  
  /**
   * Builds path, a separator and name, and returns that file only when its canonical form equals
   * the canonical base or lies beneath it. With path "/data/out", the name "a/b.txt" resolves to
   * "/data/out/a/b.txt" and is accepted. The name "../x" resolves to "/data/x", which lacks the
   * prefix "/data/out/", so an IOException is raised.
   */
  private static File resolveInside(String path, String name)
    throws IOException
  {
    String basePath = new File(path + File.separator).getCanonicalPath();
    File target = new File(path + File.separator + name);
    String targetPath = target.getCanonicalPath();
    // The trailing separator keeps a sibling such as "/data/outside" from matching the base
    // "/data/out".
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
      throw new IOException("Entry is outside of the target dir: " + name);
    }
    return target;
  }
  
  /**
   * Writes a ZIP to zipPath holding either the single file at filePath or each child of the
   * directory at filePath, with no entry for that directory itself. Failures are printed rather
   * than thrown, and an opened stream is closed in the finally block.
   */
  public static void zip(String filePath, String zipPath)
  {
    File zipFile = new File(zipPath);
    File inputFile = new File(filePath);
    
    ZipOutputStream out = null;
    try
    {
      out = new ZipOutputStream(new FileOutputStream(zipFile));
      if (inputFile.isFile())
      {
        zipFileOrDirectory(out, inputFile, "");
      }
      else
      {
        File[] files = inputFile.listFiles();
        if (files == null) {
          throw new IOException("Cannot list files: " + filePath);
        }
        for (int i = 0; i < files.length; i++) {
          zipFileOrDirectory(out, files[i], "");
        }
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (out != null) {
          out.close();
        }
      }
      catch (IOException e2)
      {
        e2.printStackTrace();
      }
    }
  }
  
  /**
   * Adds a file as an entry named curPath plus its name, or recurses into a directory with curPath
   * extended by the directory name and "/". For example, c.txt inside subdirectory b of the input
   * becomes "b/c.txt", and empty directories get no entry. Errors are printed, and the caller's
   * loop moves on to the next file.
   */
  private static void zipFileOrDirectory(ZipOutputStream out, File fileOrDirectory, String curPath)
  {
    FileInputStream in = null;
    try
    {
      if (!fileOrDirectory.isDirectory())
      {
        byte[] buffer = new byte[4096];
        in = new FileInputStream(fileOrDirectory);
        
        out.putNextEntry(new ZipEntry(curPath + fileOrDirectory.getName()));
        int length;
        while ((length = in.read(buffer)) != -1) {
          out.write(buffer, 0, length);
        }
        out.closeEntry();
      }
      else
      {
        File[] files = fileOrDirectory.listFiles();
        if (files == null) {
          throw new IOException("Cannot list files: " + fileOrDirectory);
        }
        for (int i = 0; i < files.length; i++) {
          zipFileOrDirectory(out, files[i], curPath + fileOrDirectory.getName() + "/");
        }
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (in != null) {
        try
        {
          in.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }
}
