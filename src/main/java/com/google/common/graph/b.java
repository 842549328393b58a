/*
 * Function that maps its input through the captured object: kind 0 asks a Network via i, and any
 * other kind splits an EndpointPair into its h and i fields and asks a ValueGraph via e.
 */
package com.google.common.graph;

import com.google.common.base.Function;

import java.util.Objects;

public final class b implements Function {
    public final int h;
    public final Object i;

    public b(int kind, Object target) {
        this.h = kind;
        this.i = target;
    }

    @Override
    public final Object apply(Object input) {
        switch (this.h) {
            case 0:
                return ((Network) this.i).i(input);
            default:
                EndpointPair endpointPair = (EndpointPair) input;
                Object sourceNode = endpointPair.h;
                Object targetNode = endpointPair.i;
                Object result = ((ValueGraph) this.i).e(sourceNode, targetNode);
                // A null result from e is rejected here with NullPointerException instead of being
                // returned.
                Objects.requireNonNull(result);
                return result;
        }
    }
}
