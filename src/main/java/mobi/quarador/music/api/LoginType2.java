/*
 * Login kinds, with a lenient lookup by constant name.
 */
package mobi.quarador.music.api;

public enum LoginType2 {
    TYPE_NONE,
    TYPE_FB,
    TYPE_GOOGLE,
    TYPE_PHONE,
    TYPE_SMS;

    public static LoginType2 fromName(String name) {
        try {
            return valueOf(name);
        } catch (Exception e) {
            return TYPE_NONE;
        }
    }
}
