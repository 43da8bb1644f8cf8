/*
 * Prints a tagged stack trace to standard error, one report at a time per reporter.
 */
package com.misarel.everisk.core.crash;

final class CrashReporter {
    private final String tag;

    CrashReporter(String tag) {
        this.tag = tag;
    }

    synchronized void report(Throwable exception) {
        System.err.print(tag + ": ");
        exception.printStackTrace();
    }
}
