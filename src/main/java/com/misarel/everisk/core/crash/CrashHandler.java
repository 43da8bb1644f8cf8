/*
 * Installs a process-wide default handler that sends each uncaught throwable to a CrashReporter,
 * then passes it to the handler that was set before or exits with status 1. Nothing happens until
 * init runs, which creates the reporter and swaps the handlers. The singleton holds the reporter,
 * the previous handler and the enabled flag used by both paths.
 */
package com.misarel.everisk.core.crash;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class CrashHandler {
    private static String logTag         = "Controller -UncaughtException";
    private static CrashHandler instance            = null;

    /**
     * Sets how long a crashing thread waits for its report; 60 * 1000 is one minute.
     */
    public int  timeoutMillis         = 60 * 1000;

    Thread.UncaughtExceptionHandler defaultHandler  = null;

    private CrashReporter crashReporter = null;

    private boolean enabled = false;

    private CrashHandler() {
    }

    public final static synchronized CrashHandler getInstance() {
        if (null == instance) {
            instance = new CrashHandler();
        }
        return instance;
    }

    ExceptionListener listener = new ExceptionListener();

    // Reports the exception in the background, then passes it on to the previous handler or exits.
    class ExceptionListener implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(final Thread thread, final Throwable ex) {
            // The report runs on its own thread; passing the exception on or exiting, at most timeoutMillis,
            // waits for it.
            final CountDownLatch reported = new CountDownLatch(1);
            new Thread() {
                @Override
                public void run() {
                    reportException(ex);
                    reported.countDown();
                }
            }.start();
            try {
                // On timeout the crash proceeds anyway while the report thread may still run.
                reported.await(timeoutMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            if (null != defaultHandler) {
                defaultHandler.uncaughtException(thread, ex);
            } else {
                System.exit(1);
            }
        }

    }

    public static void reportException(Throwable exception) {
        // Reporting is skipped before init, while crashReporter is still null.
        if (null != instance && instance.enabled) {
            instance.crashReporter.report(exception);
        }
    }

    public final synchronized void init() {
        // Repeat calls do nothing, so defaultHandler is never overwritten with listener itself,
        // which would make it call itself endlessly.
        if (!enabled) {
            crashReporter = new CrashReporter(logTag);
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(listener);
            enabled = true;
        }
    }
}
