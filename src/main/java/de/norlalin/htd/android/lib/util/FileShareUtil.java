package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Files of the app's private files directory (downloaded logos, ticket templates, documents), and
 * sharing a file's text with another app.
 */
public final class FileShareUtil {

    private FileShareUtil() {
    }

    public static FileInputStream openFileStream(Context context, String name) throws IOException {
        return context.openFileInput(name);
    }

    /**
     * The whole file as UTF-8 text; "" when it is missing or unreadable.
     */
    public static String readFile(Context context, String name) {
        try {
            return readText(openFileStream(context, name));
        } catch (IOException e) {
            LogHelper.logInfo("FileShareUtil", "Datei nicht lesbar: " + name);
            return "";
        }
    }

    public static boolean deleteFile(Context context, String name) {
        return context.deleteFile(name);
    }

    /**
     * Deletes every file whose name starts with prefix.
     */
    public static void deleteFilesWithPrefix(Context context, String prefix) {
        String[] names = context.fileList();
        for (String name : names) {
            if (name.startsWith(prefix)) {
                context.deleteFile(name);
            }
        }
    }

    /**
     * Offers the file's text to another app (mail, messenger ...) through the system chooser.
     */
    public static void shareFile(String path, Context context) {
        File file = new File(path);
        String text;
        try {
            text = readText(new FileInputStream(file));
        } catch (IOException e) {
            LogHelper.logErrorException("FileShareUtil", "Datei nicht lesbar: " + path, e);
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, file.getName());
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    private static String readText(InputStream in) throws IOException {
        return new String(readBytes(in), Charset.forName("UTF-8"));
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
