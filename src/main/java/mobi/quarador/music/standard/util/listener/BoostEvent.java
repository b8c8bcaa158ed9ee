package mobi.quarador.music.standard.util.listener;

/**
 * Steps of a boost flow reported to an {@link ActionListener}.
 */
public enum BoostEvent {
    onClick,
    onCancel,
    onFail,
    onIAPSuccess,
    onCallApiStart,
    onShowConfirmDialog,
    onShowNoCreditDialog,
    onReleaseLongPress,
    onClickNoCreditDialogYesButton
}
