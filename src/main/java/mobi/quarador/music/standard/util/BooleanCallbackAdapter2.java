/*
 * One-argument Kotlin function that unboxes a Boolean argument, hands it reboxed to the stored
 * callback and returns Unit; a null or non-Boolean argument throws before the callback runs.
 */
package mobi.quarador.music.standard.util;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class BooleanCallbackAdapter2 extends Lambda implements Function1 {
    final Function1 callback;

    @Override
    public final Object invoke(Object value) {
        boolean booleanValue = ((Boolean) value).booleanValue();
        this.callback.invoke(Boolean.valueOf(booleanValue));
        return Unit.INSTANCE;
    }

    public BooleanCallbackAdapter2(Function1 callback) {
        super(1);
        this.callback = callback;
    }
}
