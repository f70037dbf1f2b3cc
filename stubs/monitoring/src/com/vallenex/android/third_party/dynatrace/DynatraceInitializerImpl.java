// Stand-in for the Dynatrace monitoring set-up (an outside monitoring service): starts no monitoring.
package com.vallenex.android.third_party.dynatrace;

public class DynatraceInitializerImpl {
    /** Would start the monitoring agent; there is none to start. */
    public void init() {
    }
}
