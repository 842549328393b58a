/*
 * Function that turns a node into an endpoint pair, with the kind fixed at construction choosing
 * ordered or unordered pairing; the captured AbstractBaseGraph$2 is null-checked and not otherwise
 * used.
 */
package com.google.common.graph;

import com.google.common.base.Function;

public final class a_2 implements Function {
    public final int h;
    public final AbstractBaseGraph$2 i;

    public a_2(AbstractBaseGraph$2 abstractBaseGraph$2, int kind) {
        this.h = kind;
        this.i = abstractBaseGraph$2;
    }

    @Override
    public final Object apply(Object input) {
        AbstractBaseGraph$2 abstractBaseGraph$2 = this.i;
        switch (this.h) {
            case 0: {
                int ignored = AbstractBaseGraph$2.h;
                // getClass() throws NullPointerException when the captured object is null, so a
                // missing reference fails at once instead of yielding a pair.
                abstractBaseGraph$2.getClass();
                return new EndpointPair.Ordered<>(input, null);
            }
            case 1: {
                int ignored = AbstractBaseGraph$2.h;
                abstractBaseGraph$2.getClass();
                new EndpointPair.Ordered<>(null, input);
                throw null;
            }
            default: {
                int ignored = AbstractBaseGraph$2.h;
                abstractBaseGraph$2.getClass();
                return new EndpointPair.Unordered<>(input, null);
            }
        }
    }
}
