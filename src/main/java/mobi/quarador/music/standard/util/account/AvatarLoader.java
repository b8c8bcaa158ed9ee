/*
 * Lazily created holder for the shared ImageLoader and the avatar DisplayImageOptions taken from
 * SysApplication, which EnterUserNameActivtiy uses to display a picked avatar. Its public
 * responseCode field carries the HTTP status written by FileUploadTask after its PUT, and the
 * activity reads it when the upload completes.
 */
package mobi.quarador.music.standard.util.account;

import android.net.Uri;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import mobi.quarador.music.standard.application.SysApplication;

public class AvatarLoader {

    /**
     * The volatile field and the second null check inside the lock together keep racing threads
     * from creating two instances in getInstance.
     */
    private static volatile AvatarLoader instance;

    DisplayImageOptions displayOptions;
    ImageLoader imageLoader;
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
        imageLoader = ImageLoader.getInstance();
    }

    public final int getResponseCode() {
        return responseCode;
    }

    public static Uri pathToUri(String imagePath) {
        File file = new File(imagePath);
        return Uri.fromFile(file);
    }
}
