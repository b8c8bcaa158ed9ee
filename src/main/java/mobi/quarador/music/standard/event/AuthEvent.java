/*
 * Carries one AuthResult, one of the nested enum's six outcomes, in a public mutable field.
 */
package mobi.quarador.music.standard.event;

public final class AuthEvent {
  public enum AuthResult {
    LOGIN_OK, LOGIN_NG, AUTH_OK, AUTH_NG, END_OF_CONTEXT, ERROR_PLAYBACK
  }

  public AuthResult result;

  public AuthEvent(AuthResult result) {
    this.result = result;
  }
}
