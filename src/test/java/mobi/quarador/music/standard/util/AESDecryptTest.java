/*
 * Checks that song decoding fails cleanly where no decoder runs. decodeFileFdFromJNI, handed a raw
 * resource's descriptor, offset and length, must return -1, and decryptMp3 on the same resource
 * must write no file named after it.
 */
package mobi.quarador.music.standard.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.res.AssetFileDescriptor;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import quarador.android.a637.R;

/** Songs ship encrypted and nothing here decodes them: the native call fails and no song is written. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AESDecryptTest {
    @Test
    public void songThatCannotBeDecodedLeavesNoFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AESDecrypt decrypt = AESDecrypt.getOrCreateInstance();
        decrypt.context = app;
        // openRawResourceFd gives a descriptor into the packaged resources, with an offset and
        // length marking the resource within it. The try block closes it once the call returns.
        try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(R.drawable.default_avatar)) {
            assertEquals(-1, decrypt.decodeFileFdFromJNI(app.getFilesDir() + "/x.mp3",
                    afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        }
        decrypt.decryptMp3(R.drawable.default_avatar);
        // The file checked is named after the resource's entry name with ".mp3" added.
        assertFalse(new File(app.getFilesDir(), "default_avatar.mp3").exists());
    }
}
