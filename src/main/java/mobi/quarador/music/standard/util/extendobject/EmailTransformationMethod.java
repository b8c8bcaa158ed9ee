package mobi.quarador.music.standard.util.extendobject;

import android.text.method.ReplacementTransformationMethod;

/**
 * Shows typed letters in lower case (e-mail addresses); the text itself is left as typed.
 */
public class EmailTransformationMethod extends ReplacementTransformationMethod {
    private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();

    @Override
    protected char[] getOriginal() {
        return UPPER;
    }

    @Override
    protected char[] getReplacement() {
        return LOWER;
    }
}
