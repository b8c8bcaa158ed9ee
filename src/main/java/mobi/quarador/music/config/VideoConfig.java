/*
 * Declares no fields, so Gson parses any video object into an empty instance.
 */
package mobi.quarador.music.config;

public final class VideoConfig {
}
