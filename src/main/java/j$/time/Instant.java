/*
 * Represents a point on the time line as whole epoch seconds plus a nanosecond part, and answers
 * field, range and query lookups for it. The public factories i and j split their input with a_2
 * helpers and then call f, which range-checks the seconds and reuses the shared zero constant.
 * atOffset hands the instant to OffsetDateTime, which turns it into a local date-time at an
 * offset. Ordering, equality and hashing use both parts.
 */
package j$.time;

import j$.time.format.DateTimeFormatter;
import j$.time.temporal.ChronoField;
import j$.time.temporal.ChronoUnit;
import j$.time.temporal.j_2;
import j$.time.temporal.k_2;
import j$.time.temporal.l_2;
import j$.time.temporal.m_2;
import j$.time.temporal.n_2;
import j$.time.temporal.o_2;
import j$.time.temporal.p;
import j$.time.temporal.q_2;
import j$.time.temporal.r;
import j$.time.temporal.s_2;
import j$.time.temporal.u_2;
import j$.time.temporal.v_2;

import java.io.Serializable;

public final class Instant implements j_2, Comparable, Serializable {
    /**
     * f returns this shared object whenever seconds and nanos are both 0.
     */
    public static final Instant c = new Instant(0L, 0);
    /**
     * Seconds part, returned by g().
     */
    private final long a;
    /**
     * Nanosecond part; the sub-second field getters derive micros and millis from it by integer
     * division.
     */
    private final int b;

    static {
        j(-31557014167219200L, 0L);
        j(31556889864403199L, 999999999L);
    }

    @Override
    public final int a(k_2 field) {
        // Sub-second fields come from the nanos, e.g. b = 123456789 gives micro 123456 and milli
        // 123. INSTANT_SECONDS passes the seconds to ChronoField.g and then reaches the throw like
        // any other unsupported field, because only c returns the full long value.
        if (field instanceof ChronoField) {
            switch ((ChronoField) field) {
                case NANO_OF_SECOND:
                    return this.b;
                case MICRO_OF_SECOND:
                    return this.b / 1000;
                case MILLI_OF_SECOND:
                    return this.b / 1000000;
                case INSTANT_SECONDS:
                    ChronoField.INSTANT_SECONDS.g(this.a);
                    break;
                default:
                    break;
            }
            throw new u_2("Unsupported field: " + field);
        }
        return a_2.c(this, field).a(c(field), field);
    }

    private Instant(long seconds, int nanos) {
        this.a = seconds;
        this.b = nanos;
    }

    private static Instant f(long seconds, int nanos) {
        // OR-ing the two parts gives zero only when each is zero, so the zero instant is shared
        // instead of newly built.
        if ((nanos | seconds) == 0L) {
            return c;
        }
        // Uses the same bounds the static block passes in; a value outside them throws c_2 before
        // any Instant is built.
        if (seconds < -31557014167219200L || seconds > 31556889864403199L) {
            throw new c_2("Instant exceeds minimum or maximum instant");
        }
        return new Instant(seconds, nanos);
    }

    public static Instant i(long epochMilli) {
        // a_2.f and a_2.e are applied with divisor 1000, and the second result is scaled by
        // 1,000,000 to get the nanosecond part.
        return f(a_2.f(epochMilli, 1000L), (int) a_2.e(epochMilli, 1000L) * 1000000);
    }

    public static Instant j(long epochSecond, long nanoAdjustment) {
        // nanoAdjustment is split by a_2 helpers with divisor 1,000,000,000; one result is
        // combined with epochSecond and the other becomes the nanosecond part.
        return f(a_2.d(epochSecond, a_2.f(nanoAdjustment, 1000000000L)), (int) a_2.e(nanoAdjustment, 1000000000L));
    }

    public OffsetDateTime atOffset(ZoneOffset offset) {
        return OffsetDateTime.g(this, offset);
    }

    @Override
    public final v_2 b(k_2 field) {
        return a_2.c(this, field);
    }

    @Override
    public final long c(k_2 field) {
        // Unlike a, INSTANT_SECONDS is supported here and returns the full long seconds; the int
        // sub-second values widen to long.
        if (field instanceof ChronoField) {
            int value;
            switch ((ChronoField) field) {
                case NANO_OF_SECOND:
                    value = this.b;
                    break;
                case MICRO_OF_SECOND:
                    value = this.b / 1000;
                    break;
                case MILLI_OF_SECOND:
                    value = this.b / 1000000;
                    break;
                case INSTANT_SECONDS:
                    return this.a;
                default:
                    throw new u_2("Unsupported field: " + field);
            }
            return value;
        }
        return field.c(this);
    }

    @Override
    public final int compareTo(Object obj) {
        Instant instant = (Instant) obj;
        // Orders by seconds first, and only on a tie by the nanosecond difference, whose sign
        // gives the order.
        int compare = Long.compare(this.a, instant.a);
        return compare == 0 ? this.b - instant.b : compare;
    }

    @Override
    public final Object d(s_2 query) {
        // The n_2.a query answers NANOS, the six listed query constants get null, and any other
        // query is asked to evaluate itself against this instant.
        if (query == n_2.a) {
            return ChronoUnit.NANOS;
        }
        if (query != m_2.a && query != l_2.a && query != p.a && query != o_2.a && query != q_2.a && query != r.a) {
            return query.a(this);
        }
        return null;
    }

    @Override
    public final boolean e(k_2 field) {
        if (field instanceof ChronoField) {
            // Only these four ChronoFields are supported; other field types decide through their
            // own d, and null gives false.
            return field == ChronoField.INSTANT_SECONDS || field == ChronoField.NANO_OF_SECOND
                    || field == ChronoField.MICRO_OF_SECOND || field == ChronoField.MILLI_OF_SECOND;
        }
        return field != null && field.d(this);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof Instant) {
            Instant instant = (Instant) obj;
            return this.a == instant.a && this.b == instant.b;
        }
        return false;
    }

    public final long g() {
        return this.a;
    }

    public final int h() {
        return this.b;
    }

    @Override
    public final int hashCode() {
        long seconds = this.a;
        // Folds the high and low halves of the seconds together and adds 51 times the nanos, so
        // equal instants hash alike, just as equals compares the same two fields.
        return this.b * 51 + (int) (seconds ^ seconds >>> 32);
    }

    @Override
    public final String toString() {
        return DateTimeFormatter.f.a(this);
    }
}
