package net.belrerix.pki.mkey;

/**
 * A data file of the mobile key: its read right, write right and size, as MKeyDevice.getFileInfo
 * decodes them. Rights are 0 (anyone) or 1 (user PIN).
 */
public class BelrerixFileInfo
{
  private final int readRight;
  private final int writeRight;
  private final int length;

  public BelrerixFileInfo(String fileName, int readRight, int writeRight, int length)
  {
    this.readRight = readRight;
    this.writeRight = writeRight;
    this.length = length;
  }

  public int getReadRight()
  {
    return readRight;
  }

  public int getWriteRight()
  {
    return writeRight;
  }

  public int getLength()
  {
    return length;
  }
}
