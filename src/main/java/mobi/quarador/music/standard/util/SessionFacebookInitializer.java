/*
 * Zero-argument Kotlin function with a shared INSTANCE that returns a new SessionFacebook on each
 * invoke; SessionManager wraps it in LazyKt.lazy to create the session on first access.
 */
package mobi.quarador.music.standard.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SessionFacebookInitializer extends Lambda implements Function0 {
    public static final SessionFacebookInitializer INSTANCE = new SessionFacebookInitializer();

    @Override
    public final Object invoke() {
        return new SessionFacebook();
    }

    SessionFacebookInitializer() {
        super(0);
    }
}
