/*
 * Loads the logo image for the active index stored under ACTIVE_KVP in the app preferences and
 * shows it in an ImageView. loadLogoAsync runs loadLogo on a new background thread and posts the
 * result through a Handler bound to the main looper, because the view may only be changed on the
 * UI thread. The context passed in is used to open the file and to get the resources for the
 * drawable.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;

public final class LogoUpdater {
    /**
     * Bound to the main looper at construction, so posted runnables run on the UI thread whatever
     * thread created this object.
     */
    public final Handler handler;
    public Context context;
    public ImageView imageView;

    public LogoUpdater(Context context, ImageView imageView) {
        this.handler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.imageView = imageView;
    }

    public final int getActiveKvpIndex() {
        // -1 is returned when no index is stored, and loadLogo treats it as no logo.
        return AppSettings.getPrefs().getInt("ACTIVE_KVP", -1);
    }

    public final Drawable loadLogo() {
        int i = getActiveKvpIndex();

        // Kein gültiger Index → kein Logo laden
        if (i < 0) {
            return null;
        }

        // The index is formatted by AppSettings.formatIntPadded with 5 and placed between logo_
        // and .png.
        String filename = "logo_" + AppSettings.formatIntPadded(i, 5) + ".png";

        FileInputStream inputStream = null;
        try {
            inputStream = FileShareUtil.openFileStream(context, filename);

            // decodeStream returns null when the data cannot be decoded, which gives a null
            // drawable just as a missing file does.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap == null) {
                return null;
            }

            // DENSITY_NONE makes the bitmap draw at its pixel size without density scaling.
            bitmap.setDensity(Bitmap.DENSITY_NONE);
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (IOException e) {
            LogHelper.logError("LogoUpdater", "Datei nicht gefunden: " + filename);
        } finally {
            // The stream is closed on every path, including the early null return; a failure to
            // close is only logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogHelper.logError("LogoUpdater", e.getMessage());
                }
            }
        }

        // Reached after an IOException, which was logged with the file name.
        return null;
    }

    /**
     * Does nothing when imageView is null. Otherwise a missing or undecodable logo hides the view
     * with INVISIBLE, which keeps its layout space, and a loaded logo makes the view visible and
     * sets the drawable.
     */
    public void loadLogoAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (imageView != null) {
                    final Drawable logo = loadLogo();
                    if (logo != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setImageDrawable(logo);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
