/*
 * Holds the parsed ConfigAd in one static field, which stays null until some code assigns it.
 */
package mobi.quarador.music.config;

public final class AdConfigHolder {

    public static ConfigAd config = null;
}
