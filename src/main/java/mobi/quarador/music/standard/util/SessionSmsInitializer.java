package mobi.quarador.music.standard.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Lazy initializer for SessionManager's SMS login (SmsLogin). Kotlin lazy runs it at most once.
 */
final class SessionSmsInitializer extends Lambda implements Function0 {
    public static final SessionSmsInitializer INSTANCE = new SessionSmsInitializer();

    @Override
    public final Object invoke() {
        return new SmsLogin();
    }

    SessionSmsInitializer() {
        super(0);
    }
}
