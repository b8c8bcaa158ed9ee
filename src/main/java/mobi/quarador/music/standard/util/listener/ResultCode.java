/*
 * Three outcomes an operation can report: cancelled, failed or succeeded.
 */
package mobi.quarador.music.standard.util.listener;

public enum ResultCode {
    onCancel,
    onFail,
    onSuccess;

}
