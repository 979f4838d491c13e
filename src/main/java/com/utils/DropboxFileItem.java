/*
 * Holds a file name, byte data and a long pDate value. The full constructor clones the array, so
 * it needs a non-null one; getData returns that stored copy itself.
 */
package com.utils;

public class DropboxFileItem {
    private String mFileName = "";
    private byte[] mData = null;
    private long pDate = 0;

    public DropboxFileItem() {}

    public DropboxFileItem(String fileName, byte[] data, long pdate) {
        this.mFileName = fileName;
        this.mData = data.clone();
        this.pDate = pdate;
    }

    public String getFileName() { return mFileName; }
    public byte[] getData() { return mData; }
    public long getPDate() { return pDate; }
}
