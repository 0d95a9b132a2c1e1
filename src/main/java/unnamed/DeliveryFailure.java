/*
 * Immutable record of one delivery failure: a time in milliseconds and a Reason. Builder holds
 * mutable fields that start at 0 and REASON_UNKNOWN. Its chained setters return the same builder,
 * and build() copies the current values into a new object. Reason gives each constant an integer
 * through the Firebase ProtoEnum interface.
 */
package unnamed;

import com.google.firebase.encoders.proto.ProtoEnum;

public final class DeliveryFailure {
    // =========================================================================
    // CONSTANTS AND DEFAULTS
    // =========================================================================
    public static final DeliveryFailure DEFAULT =
            DeliveryFailure.builder()
                    .build();

    /**
     * Numbers run 0 to 6 in declaration order, and getNumber returns the value passed to each
     * constant's constructor; for example, SERVER_ERROR gives 6.
     */
    public enum Reason implements ProtoEnum {
        REASON_UNKNOWN(0),
        MESSAGE_TOO_OLD(1),
        CACHE_FULL(2),
        PAYLOAD_TOO_BIG(3),
        MAX_RETRIES_REACHED(4),
        INVALID_PAYLOD(5),
        SERVER_ERROR(6);

        public final int number;

        Reason(final int number) {
            this.number = number;
        }

        @Override
        public int getNumber() {
            return number;
        }
    }

    // =========================================================================
    // FIELDS
    // =========================================================================

    public final long timeMillis;

    public final Reason reason;

    // =========================================================================
    // BUILDER
    // =========================================================================
    public static final class Builder {
        public long timeMillis = 0L;

        public Reason reason = Reason.REASON_UNKNOWN;

        public Builder() {
        }

        public DeliveryFailure build() {
            return new DeliveryFailure(
                    timeMillis,
                    reason
            );
        }

        public Builder setTimeMillis(final long timeMillis) {
            this.timeMillis = timeMillis;
            return this;
        }

        /**
         * There is no null check: a null passed here is stored and handed unchanged to the
         * constructor by build().
         */
        public Builder setReason(final Reason reason) {
            this.reason = reason;
            return this;
        }

    }

    public static Builder builder() {
        return new Builder();
    }

    public DeliveryFailure(final long timeMillis,
            final Reason reason) {
        this.timeMillis = timeMillis;
        this.reason = reason;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public Reason getReason() {
        return reason;
    }


}
