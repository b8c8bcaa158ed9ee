/*
 * Empty final class; EnterUserNameActivtiy subscribes to posted instances of it as an event.
 */
package mobi.quarador.music.standard.util.account;

public final class AccountUploadHelper {
}
