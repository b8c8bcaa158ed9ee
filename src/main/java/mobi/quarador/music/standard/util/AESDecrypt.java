/*
 * Writes a raw resource out to a file in the app's files directory by handing the resource's
 * descriptor, start offset and length to a native routine from the crypt_file library.
 * getOrCreateInstance makes one shared instance, and its context field must be set before
 * decryptMp3 is called, because both the resource lookup and the output path use it. decryptMp3
 * passes the resource's region to decryptFileFd, which calls the native method only when the
 * descriptor is valid. Failures are logged rather than thrown.
 */
package mobi.quarador.music.standard.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;

public class AESDecrypt {

    // this will load the native Android library libcrypt_file.so.
    // The "lib" prefix and extension .so are provided automatically.
    // On other platforms a different extension is needed.
    static {
        // Runs once, when the class is initialised, so the native method is bound before any
        // instance exists.
        System.loadLibrary("crypt_file");
    }

    private static AESDecrypt instance;

    public Context context;

    public native int decodeFileFdFromJNI(String encryptedFile, FileDescriptor fd, long offset, long size);

    public static AESDecrypt getOrCreateInstance() {
        if (instance == null)
            instance = new AESDecrypt();
        return instance;
    }

    private AESDecrypt() {
    }

    /**
     * Returns null until getOrCreateInstance has run once.
     */
    public static AESDecrypt getInstance() {
        return instance;
    }

    public final void decryptMp3(int resId) {
        FileDescriptor encryptedFileDescription;
        try {
            String fileName = context.getApplicationContext().getResources().getResourceEntryName(resId) + ".mp3";
            // The descriptor covers the whole package file, so only the start offset and length
            // passed on below pick out this resource.
            AssetFileDescriptor afd = context.getApplicationContext().getResources().openRawResourceFd(resId);
            if (afd == null)
                return;
            encryptedFileDescription = afd.getFileDescriptor();
            int off = (int) afd.getStartOffset();
            int len = (int) afd.getLength();
            // For a resource entry named song, the output is <filesDir>/song.mp3. A result of -1
            // is logged, and afd is closed in both cases.
            if (decryptFileFd(context.getFilesDir() + "/" + fileName, encryptedFileDescription, off, len) == -1) {
                Log.e("AESDecrypt", "decryptMp3 failed");
            }
            afd.close();
        } catch (IOException ex) {
            Log.e("AESDecrypt", "decryptMp3 - IOException - ex: " + ex);
        }
    }

    // Decrypts the raw resource region described by the descriptor into decryptedFile
    private int decryptFileFd(String decryptedFile, FileDescriptor encryptedFileDescription, int off, int len) {
        // The result stays -1 when the descriptor is invalid, which decryptMp3 treats as failure.
        int ret = -1;
        new StringBuilder("OpenSSL: Decrypting file fd:").append(encryptedFileDescription);
        if (encryptedFileDescription.valid()) {
            ret = decodeFileFdFromJNI(decryptedFile, encryptedFileDescription, off, len);
        } else {
            new StringBuilder("ERROR*** File fd does not exist:").append(encryptedFileDescription);
        }
        return ret;
    }

}
