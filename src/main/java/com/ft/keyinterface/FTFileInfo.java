/*
 * Holds one file entry's name, size and read and write rights; setAll or the single setters fill
 * it, converting the name from raw bytes, and the getters read it back.
 */
package com.ft.keyinterface;

public class FTFileInfo {
    private String fileName; //文件名
    private int fileSize; //文件大小
    private int readRights; //读权限
    private int writeRights; //写权限

    public FTFileInfo() {
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getReadRights() {
        return readRights;
    }

    public int getWriteRights() {
        return writeRights;
    }

    public void setAll(byte[] fileName, int fileSize, int readRights, int writeRights) {
        // new String(byte[]) decodes with the platform default charset and keeps every byte,
        // trailing zeros included; a null array throws NullPointerException.
        this.fileName = new String(fileName);
        this.fileSize = fileSize;
        this.readRights = readRights;
        this.writeRights = writeRights;
    }

    public void setFileName(byte[] fileName) {
        this.fileName = new String(fileName);
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setReadRights(int readRights) {
        this.readRights = readRights;
    }

    public void setWriteRights(int writeRights) {
        this.writeRights = writeRights;
    }
}
