/*
 * Mutable record for one fan board row, filled by FanBoardLoader.
 */
package mobi.quarador.music.standard.fanboard;

public final class FanBoardEntry {
    String nickName = "";
    int rank;
    String userIcon = "";
}
