/*
 * Adapts a Kotlin Function1 to java.util.function.Predicate, so a Kotlin lambda can be used where
 * Java expects a predicate.
 */
package world.letsgo.booster.android.data.bean;

import java.util.function.Predicate;

import kotlin.jvm.functions.Function1;

public final class FunctionPredicate implements Predicate {
    public final Function1 function;

    public FunctionPredicate(Function1 function) {
        this.function = function;
    }

    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object p) {
        // The cast result is unboxed, so a null return throws NullPointerException and a
        // non-Boolean return throws ClassCastException.
        return (Boolean) this.function.invoke(p);
    }
}
