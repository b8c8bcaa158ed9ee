/*
 * Callback with one no-argument method, reporting a successful login.
 */
package mobi.quarador.music.standard.application;

public interface LoginListener {
    void loginSuccess();
}
