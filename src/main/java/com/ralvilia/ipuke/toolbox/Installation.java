/*
 * Gives the app one lasting id per install. The first init writes a random UUID as UTF-8 text to a
 * file in the app's files directory, and any init that finds sId unset reads that whole file back
 * into sId. Once sId is set, later calls touch no file.
 */
package com.ralvilia.ipuke.toolbox;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * An id for this installation of the app: made on the first start, kept in the app's files and
 * read back on every later start.
 */
public class Installation {

    private static final String INSTALLATION = "INSTALLATION";

    private static String sId;

    public static synchronized void init(Context context) {
        if (sId == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                // Writing only when the file is absent keeps the id the same across starts.
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                sId = readInstallationFile(installation);
            } catch (IOException e) {
                // sId stays null when this is thrown, so a later call tries the file again.
                throw new RuntimeException(e);
            }
        }
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes, "utf-8");
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        out.write(UUID.randomUUID().toString().getBytes("utf-8"));
        out.close();
    }
}
