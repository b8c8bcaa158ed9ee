package mobi.quarador.music.standard.util.extendobject;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows typed letters in upper case (redemption codes); the text itself is left as typed.
 */
public class InputTransformationMethod extends ReplacementTransformationMethod {
    private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
    private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    @Override
    protected char[] getOriginal() {
        return LOWER;
    }

    @Override
    protected char[] getReplacement() {
        return UPPER;
    }
}
