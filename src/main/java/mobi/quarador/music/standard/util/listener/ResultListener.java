/*
 * Single callback taking the ResultCode an operation ended with.
 */
package mobi.quarador.music.standard.util.listener;

public interface ResultListener {
    void onResult(ResultCode resultCode);
}
