/*
 * Combines a LocalDateTime with a ZoneOffset, both required non-null by the constructor. g builds
 * one from an Instant: it gets the offset from j$.time.zone.c_2.e(offset).c(instant) and builds
 * the local part with LocalDateTime.j, while h goes back to epoch seconds. Lookups answer
 * INSTANT_SECONDS and OFFSET_SECONDS here and pass every other ChronoField to the local date-time.
 * When offsets differ, ordering uses epoch seconds first, then the local date-time.
 */
package j$.time;

import j$.time.temporal.ChronoField;
import j$.time.temporal.ChronoUnit;
import j$.time.temporal.j_2;
import j$.time.temporal.k_2;
import j$.time.temporal.l_2;
import j$.time.temporal.n_2;
import j$.time.temporal.o_2;
import j$.time.temporal.p;
import j$.time.temporal.q_2;
import j$.time.temporal.r;
import j$.time.temporal.s_2;
import j$.time.temporal.u_2;
import j$.time.temporal.v_2;

import java.io.Serializable;
import java.util.Objects;

public final class OffsetDateTime implements j_2, Comparable, Serializable {
    private final LocalDateTime a;
    private final ZoneOffset b;

    static {
        f(LocalDateTime.c, ZoneOffset.f);
        f(LocalDateTime.d, ZoneOffset.e);
    }

    private OffsetDateTime(LocalDateTime localDateTime, ZoneOffset zoneOffset) {
        // Both parts are required; a null throws NullPointerException with the named message
        // before either field is set.
        Objects.requireNonNull(localDateTime, "dateTime");
        this.a = localDateTime;
        Objects.requireNonNull(zoneOffset, "offset");
        this.b = zoneOffset;
    }

    @Override
    public final int a(k_2 field) {
        if (field instanceof ChronoField) {
            switch ((ChronoField) field) {
                case INSTANT_SECONDS:
                    // get() returns an int, so the full epoch seconds are offered only through c,
                    // while OFFSET_SECONDS comes from the offset.
                    throw new u_2("Invalid field 'InstantSeconds' for get() method, use getLong() instead");
                case OFFSET_SECONDS:
                    return this.b.g();
                default:
                    return this.a.a(field);
            }
        }
        return a_2.a(this, field);
    }

    @Override
    public final long c(k_2 field) {
        if (field instanceof ChronoField) {
            switch ((ChronoField) field) {
                case INSTANT_SECONDS:
                    // Epoch seconds are worked out by h() from the local date-time and the offset.
                    return h();
                case OFFSET_SECONDS:
                    return this.b.g();
                default:
                    return this.a.c(field);
            }
        }

        return field.c(this);
    }

    @Override
    public final int compareTo(Object obj) {
        int compare;
        OffsetDateTime offsetDateTime = (OffsetDateTime) obj;
        // With equal offsets the local values order the same way as the instants, so they are
        // compared directly; otherwise epoch seconds decide, then the difference of the local
        // times' h() values.
        if (this.b.equals(offsetDateTime.b)) {
            LocalDateTime localDateTime = toLocalDateTime();
            compare = localDateTime.f(offsetDateTime.toLocalDateTime());
        } else {
            compare = Long.compare(h(), offsetDateTime.h());
            if (compare == 0) {
                i_2 localTime = i();
                compare = localTime.h() - offsetDateTime.i().h();
            }
        }
        // A tie on the instant still falls back to the local date-time order, so equal instants at
        // different offsets do not compare as 0.
        if (compare == 0) {
            LocalDateTime localDateTime2 = toLocalDateTime();
            return localDateTime2.f(offsetDateTime.toLocalDateTime());
        }
        return compare;
    }

    @Override
    public final v_2 b(k_2 field) {
        if (field instanceof ChronoField) {
            // Every ChronoField except these two is answered by the local date-time; these two
            // return the field's own a().
            if (field != ChronoField.INSTANT_SECONDS && field != ChronoField.OFFSET_SECONDS) {
                return this.a.b(field);
            }
            return field.a();
        }
        return field.e(this);
    }

    @Override
    public final Object d(s_2 query) {
        // o_2.a and p.a both yield the stored offset, q_2.a the date part, r.a the local time, and
        // l_2.a gives null.
        if (query == o_2.a || query == p.a) {
            return this.b;
        }
        if (query == l_2.a) {
            return null;
        }
        if (query == q_2.a) {
            return this.a.l();
        }
        if (query == r.a) {
            return i();
        }
        if (query == j$.time.temporal.m_2.a) {
            return j$.time.chrono.h_2.a;
        }
        if (query == n_2.a) {
            return ChronoUnit.NANOS;
        }
        return query.a(this);
    }

    @Override
    public final boolean e(k_2 field) {
        // Every ChronoField is reported as supported; other field types decide through d, and null
        // gives false.
        return field instanceof ChronoField || field != null && field.d(this);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof OffsetDateTime) {
            OffsetDateTime offsetDateTime = (OffsetDateTime) obj;
            if (this.a.equals(offsetDateTime.a) && this.b.equals(offsetDateTime.b)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static OffsetDateTime g(Instant instant, m_2 zone) {
        Objects.requireNonNull(instant, "instant");
        Objects.requireNonNull(zone, "zone");
        // The zone is cast to ZoneOffset, so any other m_2 implementation throws
        // ClassCastException here.
        ZoneOffset zoneOffset = (ZoneOffset) zone;
        // The offset actually used is the one this lookup returns for the instant, and both the
        // local date-time and the result use it.
        ZoneOffset offset = j$.time.zone.c_2.e(zoneOffset).c(instant);
        long epochSecond = instant.g();
        // LocalDateTime.j shifts the instant's seconds by that offset and splits them into date
        // and time.
        LocalDateTime localDateTime = LocalDateTime.j(epochSecond, instant.h(), offset);
        return new OffsetDateTime(localDateTime, offset);
    }

    public static OffsetDateTime f(LocalDateTime localDateTime, ZoneOffset zoneOffset) {
        return new OffsetDateTime(localDateTime, zoneOffset);
    }

    public final long h() {
        // Delegates to LocalDateTime.k, which subtracts the offset's seconds from the local epoch
        // seconds.
        return this.a.k(this.b);
    }

    @Override
    public final int hashCode() {
        // XOR of both parts' hashes, matching equals on the same two parts.
        return this.a.hashCode() ^ this.b.hashCode();
    }

    public final i_2 i() {
        return this.a.n();
    }

    public LocalDateTime toLocalDateTime() {
        return this.a;
    }

    @Override
    public final String toString() {
        // Local date-time text directly followed by the offset text, with no separator.
        return this.a.toString() + this.b.toString();
    }
}
