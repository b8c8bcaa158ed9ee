/*
 * Adapts a Kotlin Boolean result function to an ApiCallback: true calls onSuccess and false calls
 * onFailure, both with a null payload. It returns Unit so it fits where a Function1 is expected.
 */
package mobi.quarador.music.standard.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import mobi.quarador.music.api.ApiCallback;

public final class PinResultCallback extends Lambda implements Function1 {

    final ApiCallback callback;

    @Override
    public final Object invoke(Object obj) {
        if ((Boolean) obj) {
            this.callback.onSuccess(null);
        } else {
            this.callback.onFailure(null);
        }
        return Unit.INSTANCE;
    }

    public PinResultCallback(ApiCallback apiCallback) {
        super(1);
        this.callback = apiCallback;
    }
}
