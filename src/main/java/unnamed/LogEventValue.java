/*
 * Implements LogEvent with a mutable Builder and an immutable snapshot. Each setter stores one
 * field on the Builder and returns it for chaining, and build copies all nine fields into a new
 * LogEventValue whose getters return them. A Builder can keep being changed and built again, and
 * each build takes the values current at that moment.
 */
package unnamed;

import com.google.android.datatransport.Priority;
import com.google.android.datatransport.cct.internal.NetworkConnectionInfo;

/**
 * The LogEvent that LogEvent.builder() builds: a copy of the values set on its Builder.
 */
public final class LogEventValue extends LogEvent {
    public final Integer eventCode;
    public final long eventTimeMs;
    public final long eventUptimeMs;
    public final ComplianceData complianceData;
    /**
     * Only the array reference is copied, so writing into the array after build also changes the
     * built event's payload.
     */
    public final byte[] payload;
    public final Priority priority;
    public final NetworkConnectionInfo networkConnectionInfo;
    public final String name;
    public final long timezoneOffsetSeconds;

    /**
     * Fields never set on the Builder arrive as null or 0, and nothing here rejects a missing
     * value.
     */
    public LogEventValue(Builder builder) {
        this.eventCode = builder.eventCode;
        this.eventTimeMs = builder.eventTimeMs;
        this.eventUptimeMs = builder.eventUptimeMs;
        this.complianceData = builder.complianceData;
        this.payload = builder.payload;
        this.priority = builder.priority;
        this.networkConnectionInfo = builder.networkConnectionInfo;
        this.name = builder.name;
        this.timezoneOffsetSeconds = builder.timezoneOffsetSeconds;
    }

    @Override
    public ComplianceData getComplianceData() {
        return complianceData;
    }

    @Override
    public Integer getEventCode() {
        return eventCode;
    }

    @Override
    public long getEventTimeMs() {
        return eventTimeMs;
    }

    @Override
    public long getEventUptimeMs() {
        return eventUptimeMs;
    }

    @Override
    public NetworkConnectionInfo getNetworkConnectionInfo() {
        return networkConnectionInfo;
    }

    /**
     * Returns the stored array itself, so a caller that modifies it alters this event.
     */
    @Override
    public byte[] getPayload() {
        return payload;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getTimezoneOffsetSeconds() {
        return timezoneOffsetSeconds;
    }

    /**
     * The public fields start at Java defaults: eventCode, complianceData, payload, priority,
     * networkConnectionInfo and name are null, and the three longs are 0.
     */
    public static final class Builder extends LogEvent.Builder {
        public Integer eventCode;
        public long eventTimeMs;
        public long eventUptimeMs;
        public ComplianceData complianceData;
        public byte[] payload;
        public Priority priority;
        public NetworkConnectionInfo networkConnectionInfo;
        public String name;
        public long timezoneOffsetSeconds;

        /**
         * Declared to return LogEvent, so callers of build do not see the concrete LogEventValue
         * type.
         */
        @Override
        public LogEvent build() {
            return new LogEventValue(this);
        }

        /**
         * Takes an Integer rather than an int, so a null event code can be stored and later
         * returned by getEventCode.
         */
        @Override
        public Builder setEventCode(Integer eventCode) {
            this.eventCode = eventCode;
            return this;
        }

        @Override
        public Builder setEventTimeMs(long eventTimeMs) {
            this.eventTimeMs = eventTimeMs;
            return this;
        }

        @Override
        public Builder setEventUptimeMs(long eventUptimeMs) {
            this.eventUptimeMs = eventUptimeMs;
            return this;
        }

        @Override
        public Builder setComplianceData(ComplianceData complianceData) {
            this.complianceData = complianceData;
            return this;
        }

        @Override
        public Builder setPayload(byte[] payload) {
            this.payload = payload;
            return this;
        }

        @Override
        public Builder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        @Override
        public Builder setNetworkConnectionInfo(NetworkConnectionInfo networkConnectionInfo) {
            this.networkConnectionInfo = networkConnectionInfo;
            return this;
        }

        @Override
        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Counts seconds, not milliseconds like the two time fields; any value, including a
         * negative offset, is stored unchanged.
         */
        @Override
        public Builder setTimezoneOffsetSeconds(long timezoneOffsetSeconds) {
            this.timezoneOffsetSeconds = timezoneOffsetSeconds;
            return this;
        }
    }
}
