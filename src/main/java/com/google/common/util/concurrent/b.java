/*
 * Runnable that closes one captured AutoCloseable when run.
 */
package com.google.common.util.concurrent;

import java.util.logging.Level;

public final class b implements Runnable {
    public final AutoCloseable h;

    public b(AutoCloseable autoCloseable) {
        this.h = autoCloseable;
    }

    @Override
    public final void run() {
        AutoCloseable closeable = this.h;
        LazyLogger lazyLogger = ClosingFuture.a;
        // Close quietly: failures are only logged.
        try {
            closeable.close();
        } catch (Exception e) {
            // Platform.a receives the exception before the WARNING entry is written through
            // ClosingFuture's lazy logger.
            Platform.a(e);
            ClosingFuture.a.a().log(Level.WARNING, "thrown by close()", e);
        }
    }
}
