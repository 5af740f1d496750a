package com.elmerio.codi;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads offer images into the app's "thumbs" directory, where the wallet and OffersDisplay
 * look for them.
 */
public class ImageOperations {
	private static final String TAG = "ImageOperations";

	public static void saveImageFromUrl(Context c, String url, String fileName) {
		File imageFile = new File(c.getDir("thumbs", Context.MODE_PRIVATE), fileName);
		File partFile = new File(imageFile.getPath() + ".part");
		try {
			InputStream in = new URL(url).openStream();
			try {
				OutputStream out = new FileOutputStream(partFile);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			// Renamed only when complete, so a failed download leaves no file that looks cached.
			partFile.renameTo(imageFile);
		} catch (IOException e) {
			Log.d(TAG, "could not download " + url + ": " + e.getMessage());
			partFile.delete();
		}
	}
}
