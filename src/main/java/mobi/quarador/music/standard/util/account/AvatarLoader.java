package mobi.quarador.music.standard.util.account;

import android.net.Uri;

import com.b.a.b.c_2;
import com.b.a.b.d_2;

import java.io.File;

import mobi.quarador.music.standard.application.SysApplication;

/**
 * Process-wide holder of the avatar image loader and its display options.
 */
public class AvatarLoader {

    private static AvatarLoader instance;

    c_2 displayOptions;
    d_2 imageLoader;
    /**
     * Status code of the last avatar PUT. FileUploadTask writes it and the activity's completion
     * handler reads it.
     */
    public int responseCode;

    public static AvatarLoader getInstance() {
        if (instance == null) {
            synchronized (AvatarLoader.class) {
                if (instance == null) {
                    instance = new AvatarLoader();
                }
            }
        }
        return instance;
    }

    public AvatarLoader() {
        displayOptions = SysApplication.getInstance().getAvatarImageOptions();
        imageLoader = d_2.a();
    }

    public final int getResponseCode() {
        return responseCode;
    }

    public static Uri pathToUri(String imagePath) {
        File file = new File(imagePath);
        return Uri.fromFile(file);
    }
}
