/*
 * Checks that NpLog passes calls to a Log set by the caller, maps Android levels in isLoggable,
 * and applies its tag and format rules, using a reflection Proxy of Log that records each call as
 * a line of text. setLog holds static state, so tearDown clears it after each test.
 */
package com.draratro.snei.np.android.sso.share.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.draratro.snei.np.android.sso.share.logging.Log;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UnknownFormatConversionException;

import org.junit.After;
import org.junit.Test;

/** NpLog runs on a plain JVM: it needs no Android class beyond TextUtils.isEmpty. */
public class NpLogTest {
    private final List<String> lines = new ArrayList<>();
    private String enabled = "";

    /** The caller's Log: records "level message" (" !" with a Throwable); only one level is enabled. */
    private final Log log = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(),
            new Class<?>[] {Log.class}, (proxy, m, a) -> {
                if (m.getName().startsWith("is")) {
                    return m.getName().equals("is" + enabled + "Enabled");
                }
                lines.add(m.getName() + " " + a[0] + (a.length > 1 ? " !" : ""));
                return null;
            });

    @After
    public void tearDown() {
        NpLog.setLog(null);
    }

    @Test
    public void callsReachCallersLog() {
        NpLog.d("Net", "up");
        // Before setLog gives a Log, the call above records no line and isLoggable answers false.
        assertFalse(NpLog.isLoggable("Net", android.util.Log.ERROR));
        NpLog.setLog(log);
        NpLog.d("Net", "up");
        NpLog.wtf("Net", "down", new IllegalStateException());
        // The stack trace's own line plus one is the line of the warn call below, which the
        // expected text carries as [L…]; these two statements must stay next to each other.
        int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        NpLog.warn("Net", "%d of %s", 2, "x");
        assertEquals(Arrays.asList("debug [Net] up", "fatal [Net] down !",
                "warn [Net] [L" + line + "] callsReachCallersLog: 2 of x"), lines);

        // For each enabled name i, isLoggable must answer true for level i alone; with Warn
        // enabled only WARN passes, so isLoggable asks the Log's matching is…Enabled method.
        String[] names = {"Trace", "Debug", "Info", "Warn", "Error"};
        int[] levels = {android.util.Log.VERBOSE, android.util.Log.DEBUG, android.util.Log.INFO,
                android.util.Log.WARN, android.util.Log.ERROR};
        for (int i = 0; i < names.length; i++) {
            enabled = names[i];
            for (int j = 0; j < levels.length; j++) {
                assertEquals(names[i] + "/" + j, i == j, NpLog.isLoggable("Net", levels[j]));
            }
        }
        NpLog.setLog(null);
        NpLog.e("Net", "lost");
        NpLog.error("Net", "lost");
        // Once the Log is cleared, neither call records a line and the list keeps its three.
        assertEquals(3, lines.size());
    }

    @Test
    public void tagAndFormatRules() {
        NpLog.setLog(log);
        // A non-String tag gives its class's simple name, a Class gives its own simple name
        // (Entry), and a null tag gives the calling class's name.
        NpLog.info(new StringBuilder(), "object");
        NpLog.info(Map.Entry.class, "class");
        NpLog.info((String) null, "none");
        // A null argument array leaves the text unformatted, so 100% passes as it is; a null
        // message leaves nothing after the prefix.
        NpLog.info("T", "100%", (Object[]) null);
        NpLog.info("T", null);
        String prefix = "\\] \\[L\\d+\\] tagAndFormatRules: ";
        String[] expected = {"info \\[StringBuilder" + prefix + "object", "info \\[Entry" + prefix + "class",
                "info \\[NpLogTest" + prefix + "none", "info \\[T" + prefix + "100%", "info \\[T" + prefix};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(lines.get(i), true, lines.get(i).matches(expected[i]));
        }
        // With no arguments the varargs array is empty, not null, so the text is formatted and the
        // bare % throws.
        assertThrows(UnknownFormatConversionException.class, () -> NpLog.info("T", "100%"));
    }
}
