/*
 * Abstract value type for a log event, with getters for code, timestamps, compliance data,
 * payload, priority, network info, name and timezone offset. Instances are assembled through the
 * nested Builder, whose setters return the builder so calls can be chained before build.
 */
package unnamed;

import com.google.android.datatransport.Priority;
import com.google.android.datatransport.cct.internal.NetworkConnectionInfo;

public abstract class LogEvent {

    public static abstract class Builder {
        public abstract LogEvent build();

        public abstract Builder setEventCode(Integer eventCode);

        public abstract Builder setEventTimeMs(long eventTimeMs);

        public abstract Builder setEventUptimeMs(long eventUptimeMs);

        public abstract Builder setComplianceData(ComplianceData complianceData);

        public abstract Builder setPayload(byte[] payload);

        public abstract Builder setPriority(Priority priority);

        public abstract Builder setNetworkConnectionInfo(NetworkConnectionInfo networkConnectionInfo);

        public abstract Builder setName(String name);

        public abstract Builder setTimezoneOffsetSeconds(long timezoneOffsetSeconds);
    }

    public static Builder builder() {
        // Every factory here starts from a new LogEventValue.Builder, so each call gets its own
        // builder state.
        return new LogEventValue.Builder();
    }

    /**
     * Returns a builder with only the name preset; the other fields still have to be set before
     * build.
     */
    public static Builder ofName(String name) {
        return builder().setName(name);
    }

    /**
     * Same as ofName, but presets the payload bytes instead of the name.
     */
    public static Builder ofPayload(byte[] payload) {
        return builder().setPayload(payload);
    }

    public abstract ComplianceData getComplianceData();

    public abstract Integer getEventCode();

    public abstract long getEventTimeMs();

    public abstract long getEventUptimeMs();

    public abstract NetworkConnectionInfo getNetworkConnectionInfo();

    public abstract byte[] getPayload();

    public abstract Priority getPriority();

    public abstract String getName();

    public abstract long getTimezoneOffsetSeconds();
}
