/*
 * Packs a list of files into one zip archive at zipPath, each stored flat under its name after the
 * last "/" and copied in 2048-byte chunks. Any failure is caught and only printed, so callers get
 * no signal and may be left with a partial archive.
 */
package com.obdemex.ozitrackconverter;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileCompressor {
    private String[] files;
    private String zipPath;

    public FileCompressor(String[] files, String zipPath) {
        this.files = files;
        this.zipPath = zipPath;
    }

    public void compress() {
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipPath);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[2048];

            for (int i = 0; i < files.length; i++) {
		
		Log.v("Compress", "Adding: " + files[i]);
                FileInputStream fileInputStream = new FileInputStream(files[i]);
		origin = new BufferedInputStream(fileInputStream, 2048);

                // "/a/b/track.kml" becomes entry "track.kml". Two inputs with the same base name
                // give a duplicate entry, which ZipOutputStream rejects with an exception.
                ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }

                origin.close();
            }

            // Closing the zip stream writes the archive's central directory; without it the
            // archive cannot be read.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    } 
}
