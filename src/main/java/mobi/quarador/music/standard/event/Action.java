/*
 * Lists the values held in the action fields of the event classes in this package; none is the
 * field default in most of them.
 */
package mobi.quarador.music.standard.event;

public enum Action {
	none,
	refresh,
	notifyDataSetChanged,
	notifyItemChanged,
	scrollToTop,
	createPostSuccess,
	popupBoostWindow,
	onNativeLoaded,
	forcePlayVideo,
    seekBarStartTouch,
    seekBarStopTouch,
    setProgress,
    setMaxProgress,
	playlistHandleClick,
	playlistDrawerOpen,
	showMusicSyncDot,
	askWriteExternalStorage,
	resetHeaderBadge,
	loginSuccess,
	loginFail
}
