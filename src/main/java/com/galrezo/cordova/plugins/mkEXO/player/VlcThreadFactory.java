/*
 * Hands each Runnable from the executor to a VLCPlayer thread-creation method picked once at
 * construction, so every thread this factory makes is of the same kind. Any nonzero type counts as
 * the newErrorThread variant.
 */
package com.galrezo.cordova.plugins.mkEXO.player;

import java.util.concurrent.ThreadFactory;

/**
 * ThreadFactory delegating to VLCPlayer.
 * Type 0: {@code VLCPlayer.newVlcThread}; otherwise {@code VLCPlayer.newErrorThread}.
 */
public final class VlcThreadFactory implements ThreadFactory {
    public final int threadType;

    public VlcThreadFactory(final int type) {
        this.threadType = type;
    }

    @Override
    public final Thread newThread(final Runnable r) {
        switch (threadType) {
            case 0:
                return VLCPlayer.newVlcThread(r);
            default:
                return VLCPlayer.newErrorThread(r);
        }
    }
}
