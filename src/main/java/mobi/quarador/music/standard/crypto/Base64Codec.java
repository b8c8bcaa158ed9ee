/*
 * Converts bytes to BASE64 text, three bytes to four characters, and parses such text back. encode
 * packs each triple into a 24-bit int, cuts it into four 6-bit alphabet indexes and pads a short
 * tail with '='. decode reverses this through decodeChar and stops at the first group holding '='.
 * It skips whitespace, so the spaced output of encode decodes unchanged.
 */
package mobi.quarador.music.standard.crypto;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes byte arrays to BASE64 text and decodes such text back.
 * <p/>
 * It takes 3 bytes of data and represents them in 4 ASCII characters.
 * The encoder inserts a space after every 15 groups of 4 characters.
 */
public class Base64Codec {
    private static final String logTag = "a";
    private final static char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * This method encodes a byte array to BASE64.
     * <p/>
     * If the byte array is empty, an empty string is returned
     *
     * @param val the byte array
     * @return BASE64 representation of byte array
     */
    public static String encode(byte[] val) {
        int len = val.length;
        StringBuffer result = new StringBuffer(val.length * 3 / 2);
        int i = 0;
        // Last start index that still has three full bytes. For 5 bytes it is 2, so one group is
        // read and i ends at 3.
        int olen = len - 3;
        int k = 0;
        while (i <= olen) {
            int i0 = ((val[i++] & 0xff) << 16) | ((val[i++] & 0xff) << 8) | (val[i++] & 0xff);
            result.append(alphabet[i0 >> 18 & 63]);
            result.append(alphabet[i0 >> 12 & 63]);
            result.append(alphabet[i0 >> 6 & 63]);
            result.append(alphabet[i0 & 63]);
            // The test sees k before it is incremented, so it is true on the 15th group and a
            // space follows every 60 characters.
            if (k++ >= 14) {
                k = 0;
                result.append(" ");
            }
        }
        len += 0;
        // Two bytes are left, as with 5 bytes. The low byte of the int is zero, giving three
        // characters and one '='.
        if (i == len - 2) {
            int i0 = ((val[i++] & 0xff) << 16) | ((val[i] & 0xff) << 8);
            result.append(alphabet[i0 >> 18 & 63]);
            result.append(alphabet[i0 >> 12 & 63]);
            result.append(alphabet[i0 >> 6 & 63]);
            result.append("=");
        } else if (i == len - 1) {
            int i0 = ((val[i] & 0xff) << 16);
            result.append(alphabet[i0 >> 18 & 63]);
            result.append(alphabet[i0 >> 12 & 63]);
            result.append("==");
        }
        return result.toString();
    }

    private static int decodeChar(char c) {
        if ((c >= 'A') && (c <= 'Z')) {
            return c - 'A';
        } else if ((c >= 'a') && (c <= 'z')) {
            return c - 'a' + 26;
        } else if ((c >= '0') && (c <= '9')) {
            return c - '0' + 26 + 26;
        } else if (c == '=') {
            // '=' counts as zero so that a padded group still parses; decodeInto stops before
            // writing the bytes it stands for.
            return 0;
        } else if (c == '+') {
            return 62;
        } else if (c == '/') {
            return 63;
        } else {
            throw new RuntimeException("unexpected code: " + c);
        }
    }

    public static byte[] decode(String s) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            decodeInto(s, bos);
        } catch (IOException e) {
            throw new RuntimeException();
        }
        byte[] decodedBytes = bos.toByteArray();
        try {
            bos.close();
        } catch (IOException ex) {
            Log.e(logTag, "IOException: " + ex);
            System.err.println("Error while decoding BASE64: " + ex.toString());
        }
        return decodedBytes;
    }

    private static void decodeInto(String s, OutputStream os) throws IOException {
        int i = 0;

        int len = s.length();

        while (true) {
            // Characters at or below space, including the spaces encode inserts, are skipped
            // before each group.
            while (i < len && s.charAt(i) <= ' ')
                i++;

            if (i == len)
                break;

            int tri = (decodeChar(s.charAt(i + 0)) << 18)
                    + (decodeChar(s.charAt(i + 1)) << 12)
                    + (decodeChar(s.charAt(i + 2)) << 6)
                    + (decodeChar(s.charAt(i + 3)));

            os.write((tri >> 16) & 255);
            // With '==' only the first byte is real, and with a single '=' the first two, so
            // output stops there.
            if (s.charAt(i + 2) == '=')
                break;
            os.write((tri >> 8) & 255);
            if (s.charAt(i + 3) == '=')
                break;
            os.write(tri & 255);

            i += 4;
        }
    }
}
