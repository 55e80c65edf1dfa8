/*
 * Extracts from a zip archive only the file entries whose names contain "kml", writing each one
 * under destDir and returning the path of the last one written. Entry names are joined to destDir
 * by plain string concatenation. isInsideDestDir checks each target before it is written.
 */
package com.obdemex.ozitrackconverter;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    private String zipFile;
    private String destDir;

    public ZipExtractor(String zipPath, String destPath) {
        this.zipFile = zipPath;
        this.destDir = destPath;

        // Creates destDir up front so extraction has a folder to write into.
        dirChecker("");
    }

    private void dirChecker(String dirName) {
        File f = new File(destDir + dirName);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Resolves both paths canonically, which removes ".." steps and symlinks, then tests a prefix
     * that ends in a separator. With destDir "/data/out/" and entry "../x.kml", the target is
     * "/data/x.kml", which lies outside "/data/out/", so the result is false. When destDir lacks a
     * trailing separator, as in "/data/out" where entries become "/data/outx.kml", its parent
     * "/data" is used as the base instead.
     */
    private boolean isInsideDestDir(String entryPath) throws IOException {
        // An empty destDir means entry names are relative paths, so they are checked against the
        // working directory.
        File base = new File(destDir.isEmpty() ? "." : destDir).getAbsoluteFile();
        if (!destDir.isEmpty() && !destDir.endsWith("/") && !destDir.endsWith(File.separator)) {
            base = base.getParentFile();
        }
        // With no parent to compare against, the entry is refused.
        if (base == null) return false;
        String basePath = base.getCanonicalPath();
        String targetPath = new File(entryPath).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Returns "" when no entry qualifies or when reading fails, since exceptions are logged and
     * swallowed.
     */
    public String unzip() {
        String kmlPath = "";

        byte[] buffer = new byte[1024];
        try {
            FileInputStream fileInputStream = new FileInputStream(zipFile);
            ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
            ZipEntry zipEntry = null;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + zipEntry.getName());

                if (!zipEntry.isDirectory()) {
		  // This is a substring test: "doc.kml" and "kml/readme.txt" both pass, and each passing
		  // entry overwrites kmlPath, so the last one wins.
		  if (zipEntry.getName().contains("kml")){
                    if (!isInsideDestDir(destDir + zipEntry.getName())) {
                        Log.w("Decompress", "Skipping " + zipEntry.getName());
                        continue;
                    }
                    // Creates the folders named inside the entry, such as "files/" in
                    // "files/doc.kml".
                    new File(destDir + zipEntry.getName()).getParentFile().mkdirs();
                    FileOutputStream fileOutputStream = new FileOutputStream(destDir + zipEntry.getName());
                    int bytesRead;

                    while ((bytesRead = zipInputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                    }  
                    kmlPath = destDir + zipEntry.getName();
                    zipInputStream.closeEntry();
                    fileOutputStream.close();
                  }  
		}
            }

            zipInputStream.close();
        }
        catch(Exception e) {
            Log.e("Decompress", "unzip", e);
        }
        
        return kmlPath;
    } 
}
