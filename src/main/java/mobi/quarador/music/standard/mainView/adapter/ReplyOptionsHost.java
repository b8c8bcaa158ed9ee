/*
 * Contract for a host that can dismiss its options and report whether they are visible.
 */
package mobi.quarador.music.standard.mainView.adapter;

public interface ReplyOptionsHost {
    void dismissOptions();

    boolean isOptionVisible();
}
