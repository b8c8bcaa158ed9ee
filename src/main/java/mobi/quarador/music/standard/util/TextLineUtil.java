/*
 * Locates and counts line breaks in text. indexOfNthNewline finds a given newline by repeated
 * indexOf calls, and countLineSeparators counts characters equal to the system line separator.
 */
package mobi.quarador.music.standard.util;

public final class TextLineUtil {
    
    /**
     * 获取字符串中第8个换行符的位置，不存在时返回-1
     */
    public static int indexOfLine(String to) {
        return indexOfNthNewline(to,7);
    }

    /**
     * n is zero-based, so n = 0 finds the first newline. Example: for a\nb\nc with n = 1, the
     * first search from 0 finds 1 and the next search from 2 finds 3, so it returns 3. If the text
     * runs out of newlines it returns -1.
     */
    public static int indexOfNthNewline(String to, int n) {
        int index = -1;
        for (int i = 0; i < n + 1; i++) {
            index++;
            index = to.indexOf("\n", index);
            if (index < 0) {
                break;
            }
        }
        return index;
    }

    /**
     * 获取字符串中换行符的个数.
     * @param where 目标字符串
     * @return 数量
     */
    public static int countLineSeparators(CharSequence where) {
        int result = 0;
        int numCharsConsumed = 0;
        int index = 0;
        while (numCharsConsumed < where.length()) {
            index = numCharsConsumed++;
            String aChar = where.subSequence(index, numCharsConsumed).toString();
            // Compares one character at a time, so a two-character separator such as \r\n never
            // matches, and the count is 0 on systems that use it.
            boolean break1 = aChar.equals(
                    System.getProperty("line.separator")
            );
            if (break1) {
                result++;
            }
        }
        return result;
    }


}
