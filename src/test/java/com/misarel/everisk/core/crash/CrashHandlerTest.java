/*
 * Checks that the crash handler is a singleton, installs itself once on init, and writes one
 * tagged report before passing a crash on to the prior default handler.
 */
package com.misarel.everisk.core.crash;

import static org.junit.Assert.*;

import java.io.*;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import org.junit.Test;

public class CrashHandlerTest {
    @Test(timeout = 30000)
    public void reportsOnceThenPassesOn() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream() {
            @Override
            public void write(byte[] bytes, int offset, int length) {
                super.write(bytes, offset, length);
                // Each write pauses about 9 ms, widening any window in which overlapping reports
                // could interleave.
                LockSupport.parkNanos(9000000);
            }
        };
        System.setErr(new PrintStream(err, true));
        RuntimeException boom = new RuntimeException("boom");
        CrashHandler.reportException(boom);
        CrashHandler handler = CrashHandler.getInstance();
        assertSame(handler, CrashHandler.getInstance());
        CrashHandler.reportException(boom);
        List<String> passedOn = new ArrayList<>();
        // Records stderr as it stands when the crash is passed on, so the report must already be
        // written.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(err.toString()));
        handler.init();
        handler.init();
        Thread thread = new Thread(() -> { throw boom; });
        thread.start();
        thread.join();
        StringWriter trace = new StringWriter();
        boom.printStackTrace(new PrintWriter(trace));
        String report = "Controller -UncaughtException: " + trace;
        assertEquals(Arrays.asList(report), passedOn);
        CrashHandler.reportException(boom);
        // Only the uncaught crash and this last call print; the two calls before init add nothing.
        assertEquals(report + report, err.toString());
    }
}
