/*
 * Declares a fixed set of four content kinds as enum constants, starting with NONE.
 */
package mobi.quarador.music.escapexAPI;

public enum ContentType {
  NONE, PHOTO, EMOJIS, VIDEO
}
