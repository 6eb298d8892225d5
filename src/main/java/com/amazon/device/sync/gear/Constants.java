/*
 * Holds shared EndToEndMetric instances: two set a reason type in instance initializer blocks, and
 * the third keeps the default with none set.
 */
package com.amazon.device.sync.gear;

import com.amazon.whispersync.EndToEndMetric;

public final class Constants {
    private Constants(){}

    public static final EndToEndMetric BOOTSTRAP = new EndToEndMetric() {{ setReasonType("Bootstrap"); }};
    public static final EndToEndMetric CLIENT_INITIATED = new EndToEndMetric() {{
        setReasonType("ClientInitiated");
    }};
    public static final EndToEndMetric STUB_REASON = new EndToEndMetric();
}
