package mobi.quarador.music.standard.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Lazy initializer for SessionManager's SessionSms. Kotlin lazy runs it at most once.
 */
final class SessionSmsInitializer extends Lambda implements Function0 {
    public static final SessionSmsInitializer INSTANCE = new SessionSmsInitializer();

    @Override
    public final Object invoke() {
        return new SessionSms();
    }

    SessionSmsInitializer() {
        super(0);
    }
}
