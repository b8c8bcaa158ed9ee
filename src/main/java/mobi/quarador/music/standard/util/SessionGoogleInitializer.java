package mobi.quarador.music.standard.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Lazy initializer for SessionManager's SessionGoogle. Kotlin lazy runs it at most once.
 */
final class SessionGoogleInitializer extends Lambda implements Function0 {
    public static final SessionGoogleInitializer INSTANCE = new SessionGoogleInitializer();

    @Override
    public final Object invoke() {
        return new SessionGoogle();
    }

    SessionGoogleInitializer() {
        super(0);
    }
}
