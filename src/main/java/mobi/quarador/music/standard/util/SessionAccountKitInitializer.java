/*
 * Zero-argument Kotlin function whose shared INSTANCE builds a new SessionAccountKit on each
 * invoke; SessionManager hands it to LazyKt.lazy so the session exists only after first use.
 */
package mobi.quarador.music.standard.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SessionAccountKitInitializer extends Lambda implements Function0 {
    public static final SessionAccountKitInitializer INSTANCE = new SessionAccountKitInitializer();

    @Override
    public final Object invoke() {
        return new SessionAccountKit();
    }

    SessionAccountKitInitializer() {
        super(0);
    }
}
