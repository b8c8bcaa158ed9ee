/*
 * Names the two comment kinds an upload can send: articon or message.
 */
package mobi.quarador.music.escapexAPI;

public enum CommentType {
    Articon, Message
}
