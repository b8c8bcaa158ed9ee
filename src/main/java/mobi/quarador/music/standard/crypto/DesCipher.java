/*
 * Encrypts text with Triple DES in CBC mode under a fixed key and IV and returns it as BASE64,
 * optionally URL-encoded; decrypt reverses the process. Both directions rebuild the same key, IV
 * and transformation on each call, so a change to one must be made to the other.
 */
package mobi.quarador.music.standard.crypto;

import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DesCipher provides methods for encrypting and decrypting text with
 * Triple DES (DESede) in CBC mode, using BASE64 for the cipher text.
 *
 * @see SecretKey
 * @see Cipher
 */
public final class DesCipher {

    public static String encryptForUrl(String strToEncrypt) throws Exception {
        // URL encoding escapes the spaces Base64Codec inserts and the '+', '/' and '=' characters.
        // decrypt takes plain BASE64, so this output must be URL-decoded first.
        return URLEncoder.encode(encrypt(strToEncrypt), "UTF-8");
    }

    public static String encrypt(String strToEncrypt) throws Exception {
        // The key bytes use the platform default charset, and DESedeKeySpec reads the first 24 of
        // them.
        DESedeKeySpec keySpec = new DESedeKeySpec("REPLACE_WITH_24_BYTE_KEY".getBytes());
        // 创建一个密匙工厂，然后用它把DESedeKeySpec转换成SecretKey
        SecretKey secretKey = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);

        final Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec("UMEcIsum".getBytes());
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);

        byte[] cleartext = strToEncrypt.getBytes("UTF-8");
        return new String(Base64Codec.encode(cipher.doFinal(cleartext)));
    }

    public static String decrypt(String decryptValue) throws Exception {
        DESedeKeySpec keySpec = new DESedeKeySpec("REPLACE_WITH_24_BYTE_KEY".getBytes());
        // 创建一个密匙工厂，然后用它把DESedeKeySpec转换成SecretKey
        SecretKey secretKey = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);

        final Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        IvParameterSpec iv = new IvParameterSpec("UMEcIsum".getBytes());
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

        return new String(cipher.doFinal(Base64Codec.decode(decryptValue)), "UTF-8");
    }

}
