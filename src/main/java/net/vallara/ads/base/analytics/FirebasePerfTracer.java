/*
 * Wraps Firebase Performance traces. startTrace creates and starts a trace, stores it in a static
 * map under its identity hash code as a string, and returns that string as the key. endTrace
 * removes the trace stored under the key it is given, adds one attribute if asked, and stops it.
 * Both run their work through ProcessUtils.runSafely and are synchronized on the class, so the map
 * and lastTraceId share one lock.
 */
package net.vallara.ads.base.analytics;

import android.text.TextUtils;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.util.ProcessUtils;
import net.vallara.ads.common.util.AcbLog;

public class FirebasePerfTracer {
    private static Map<String, Trace> activeTraces = new HashMap<>();
    /**
     * Passes the new key out of the runnable, because an anonymous class cannot assign a local
     * variable.
     */
    private static String lastTraceId;

    public static String startTrace(String traceName) {
        return startTrace(traceName, null, null);
    }

    public static synchronized String startTrace(final String traceName, final String attrKey, final String attrValue) {
        // Reset first, so a run that stops before storing the key returns "" rather than an
        // earlier trace's key.
        lastTraceId = "";
        ProcessUtils.runSafely(new Runnable() {
            @Override
            public void run() {
                AcbLog.debug("AcbFirebasePerformanceManager", "startTrace " + traceName);
                Trace trace = FirebasePerformance.getInstance().newTrace(traceName);
                // An attribute is added only when both its key and its value are non-empty.
                if (!(TextUtils.isEmpty(attrKey) || TextUtils.isEmpty(attrValue))) {
                    trace.putAttribute(attrKey, attrValue);
                }
                // The identity hash code of the Trace object is the map key and the value returned
                // to the caller.
                int traceId = System.identityHashCode(trace);
                FirebasePerfTracer.activeTraces.put("" + traceId, trace);
                trace.start();
                AcbLog.debug("AcbFirebasePerformanceManager", "startTrace done " + traceName);
                FirebasePerfTracer.lastTraceId = "" + traceId;
            }
        }, "AcbFirebasePerformanceManager");
        return lastTraceId;
    }

    public static synchronized void endTrace(final String traceName, final String attrKey, final String attrValue) {
        AcbLog.debug("AcbFirebasePerformanceManager", "endTrace " + traceName);
        // Despite its name, traceName must be the key returned by startTrace, since the map is
        // keyed by that key and not by the trace's name.
        if (activeTraces != null && !TextUtils.isEmpty(traceName)) {
            ProcessUtils.runSafely(new Runnable() {
                @Override
                public void run() {
                    // remove makes a second endTrace with the same key find null and do nothing.
                    // An unknown key also does nothing.
                    Trace trace = FirebasePerfTracer.activeTraces.remove(traceName);
                    if (trace != null) {
                        if (!(TextUtils.isEmpty(attrKey) || TextUtils.isEmpty(attrValue))) {
                            trace.putAttribute(attrKey, attrValue);
                        }
                        trace.stop();
                        AcbLog.debug("AcbFirebasePerformanceManager", "endTrace done " + traceName);
                    }
                }
            }, "AcbFirebasePerformanceManager");
        }
    }

    public static void endTrace(String traceName) {
        endTrace(traceName, null, null);
    }
}
