/*
 * Gives the app one eagerly created shared instance for reading, writing and deleting named files
 * in app-private storage, and for the assets, files and cache directory paths. setContext must run
 * before any other method, since each one uses the stored context; BlockyRoads calls it in
 * onCreate. Failures are printed, not thrown. A read returns whatever bytes were gathered, which
 * is empty for a missing file; a write returns false, and the path getters return null.
 */
package com.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileHelper 
{
	private static FileHelper   instance = new FileHelper();
    private Context             context  = null;
    private AssetManager 		assets 	 = null;

    public void setContext(Context fContext) { context = fContext; }
    public static FileHelper getInstance() { return instance; }
    
    public AssetManager getAssets() {
    	// The asset manager is fetched on first use and reused afterwards.
    	if (assets == null)
    		assets = context.getAssets();
    	return assets;
    }

    public byte[] readPersistentData(String name)
    {
        // Bytes are read one read() call at a time into a growable buffer; for example, a 3-byte
        // file takes four calls, the last returning -1.
        ByteArrayOutputStream data = new ByteArrayOutputStream(0);

        // The file is closed on every path, a failed read included.
        try (FileInputStream f = context.openFileInput(name)) {
            while (true) {
                int c = f.read();
                if (c == -1) {
                    break;
                }
                data.write(c);
            }
        }
        catch (Exception e) {
            System.out.println("readPersistentData() failed: "+name);
        }

        return data.toByteArray();
    }

    public boolean writePersistentData(String name, byte[] data)
    {
        // MODE_PRIVATE replaces any existing content. The file is closed on every path, a failed
        // write included.
        try (FileOutputStream f = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            f.write(data);
            return true;
        }
        catch (Exception e) {
            System.out.println("writePersistentData() failed: "+name);
            return false;
        }
    }

    //
    // erase
    //
    public void erasePersistentData(String name)
    {
        try {
        	// deleteFile returns false when nothing was removed, for example for a missing file;
        	// this is only logged, not treated as a failure.
        	boolean del = context.deleteFile(name);
            Log.i("game", "erasePersistentData " + name + " " + del);
        }
        catch (Exception e) {
            System.out.println("writePersistentData() failed: "+name);
        }
    }

	public String getSaveDir() {
		try {
			File f = context.getFilesDir();
			// getCanonicalPath resolves the path fully and can throw IOException, which falls
			// through to the null return below.
			return (f == null) ? null : f.getCanonicalPath();

		}
		catch (Exception e) {
			System.out.println("getSaveDir() failed");
		}

		return null;
	}

	public String getCacheDir() {
		try {
			File f = context.getCacheDir();
			return (f == null) ? null : f.getCanonicalPath();

		}
		catch (Exception e) {
			System.out.println("getCacheDir() failed");
		}

		return null;
	}
}
