/*
 * Holds a date part (field a, type g_2) and a time part (field b, type i_2) and answers lookups by
 * sending each ChronoField to one of them: fields with ChronoField.b() true go to the time, the
 * rest to the date. j builds a value from epoch seconds, nanos and an offset, and k turns one back
 * into epoch seconds for an offset. Comparison checks the dates first and the times only on a tie,
 * and equality and hashing use both parts.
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
import j$.time.temporal.v_2;

import java.io.Serializable;
import java.util.Objects;

public final class LocalDateTime implements j_2, j$.time.chrono.c_2, Serializable {
    /**
     * Both constants are built once in the static block, and OffsetDateTime's static block pairs c
     * with ZoneOffset.f and d with ZoneOffset.e.
     */
    public static final LocalDateTime c;
    public static final LocalDateTime d;
    private final g_2 a;
    private final i_2 b;

    static {
        g_2 date = g_2.d;
        i_2 time = i_2.e;
        // The null checks run before either constant is built, so a missing date or time constant
        // fails class initialisation with a named message.
        Objects.requireNonNull(date, "date");
        Objects.requireNonNull(time, "time");
        c = new LocalDateTime(date, time);
        g_2 otherDate = g_2.e;
        i_2 otherTime = i_2.f;
        Objects.requireNonNull(otherDate, "date");
        Objects.requireNonNull(otherTime, "time");
        d = new LocalDateTime(otherDate, otherTime);
    }

    private LocalDateTime(g_2 date, i_2 time) {
        this.a = date;
        this.b = time;
    }

    public static LocalDateTime j(long epochSecond, int nanos, ZoneOffset zoneOffset) {
        Objects.requireNonNull(zoneOffset, "offset");
        long nanoOfSecond = nanos;
        ChronoField.NANO_OF_SECOND.h(nanoOfSecond);
        // Adds the offset's seconds (zoneOffset.g(), the same value OffsetDateTime reports as
        // OFFSET_SECONDS) before the seconds are split into day and second-of-day.
        long localSecond = epochSecond + zoneOffset.g();
        // Split with divisor 86400: one result picks the day passed to g_2.o, and the other is the
        // second within that day.
        long epochDay = a_2.f(localSecond, 86400L);
        int secondOfDay = (int) a_2.e(localSecond, 86400L);
        g_2 date = g_2.o(epochDay);
        // Nano-of-day is secondOfDay * 1,000,000,000 + nanos, e.g. second 3600 with 5 nanos gives
        // 3,600,000,000,005; the L suffix keeps the product in long so it cannot overflow int.
        i_2 time = i_2.j(secondOfDay * 1000000000L + nanoOfSecond);
        return new LocalDateTime(date, time);
    }

    @Override
    public final int a(k_2 field) {
        if (field instanceof ChronoField) {
            // Fields with ChronoField.b() true are read from the time part and the rest from the
            // date part; fields of other types fall back to a_2.a.
            return ((ChronoField) field).b() ? this.b.a(field) : this.a.a(field);
        }
        return a_2.a(this, field);
    }

    @Override
    public final v_2 b(k_2 field) {
        if (field instanceof ChronoField) {
            if (((ChronoField) field).b()) {
                i_2 time = this.b;
                Objects.requireNonNull(time);
                return a_2.c(time, field);
            }
            return this.a.b(field);
        }
        return field.e(this);
    }

    @Override
    public final long c(k_2 field) {
        if (field instanceof ChronoField) {
            return ((ChronoField) field).b() ? this.b.c(field) : this.a.c(field);
        }
        return field.c(this);
    }

    @Override
    public final Object d(s_2 query) {
        // q_2.a yields the date part and r.a the time part, l_2.a, p.a and o_2.a give null, m_2.a
        // answers j$.time.chrono.h_2.a after g() runs, and n_2.a answers NANOS.
        if (query == q_2.a) {
            return this.a;
        }
        if (query == l_2.a || query == p.a || query == o_2.a) {
            return null;
        }
        if (query == r.a) {
            return this.b;
        }
        if (query == m_2.a) {
            g();
            return j$.time.chrono.h_2.a;
        } else if (query == n_2.a) {
            return ChronoUnit.NANOS;
        } else {
            return query.a(this);
        }
    }

    /**
     * Compares the date parts with g_2.g first, and only on a tie compares the time parts with
     * i_2.f.
     */
    public final int f(j$.time.chrono.c_2 other) {
        if (other instanceof LocalDateTime) {
            LocalDateTime localDateTime = (LocalDateTime) other;
            int compareTo = this.a.g(localDateTime.a);
            if (compareTo == 0) {
                return this.b.f(localDateTime.b);
            }
            return compareTo;
        }
        g_2 date = this.a;
        LocalDateTime localDateTime2 = (LocalDateTime) other;

        int f = date.f(localDateTime2.a);
        if (f == 0) {
            f = this.b.f(localDateTime2.b);
            if (f == 0) {
                g();
                j$.time.chrono.h_2 chronology = j$.time.chrono.h_2.a;
                localDateTime2.g();
                f = 0;
            }
        }
        return f;
    }

    public String format(DateTimeFormatter dateTimeFormatter) {
        Objects.requireNonNull(dateTimeFormatter, "formatter");
        return dateTimeFormatter.a(this);
    }

    public final void g() {
        Objects.requireNonNull(this.a);
        j$.time.chrono.h_2 chronology = j$.time.chrono.h_2.a;
    }

    public final long k(ZoneOffset zoneOffset) {
        Objects.requireNonNull(zoneOffset, "offset");
        // Computes date q() * 86400 + time l() - offset seconds, subtracting zoneOffset.g() where
        // j adds it; e.g. q() = 1, l() = 3600 and an offset of 3600 give 86400 + 3600 - 3600 =
        // 86400.
        return ((g_2) m()).q() * 86400L + n().l() - zoneOffset.g();
    }

    @Override
    public final boolean e(k_2 field) {
        if (field instanceof ChronoField) {
            ChronoField chronoField = (ChronoField) field;
            // A ChronoField is supported when either f() or b() is true for it; other fields
            // decide through d, and null gives false.
            return chronoField.f() || chronoField.b();
        }
        return field != null && field.d(this);
    }

    @Override
    public final int compareTo(Object obj) {
        // Comparable is raw here, so the argument is cast to j$.time.chrono.c_2, and any other
        // type throws ClassCastException.
        return f((j$.time.chrono.c_2) obj);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof LocalDateTime) {
            LocalDateTime localDateTime = (LocalDateTime) obj;
            return this.a.equals(localDateTime.a) && this.b.equals(localDateTime.b);
        }
        return false;
    }

    public final int h() {
        return this.b.i();
    }

    @Override
    public final int hashCode() {
        // XOR of the two parts' hashes, consistent with equals comparing the same two parts.
        return this.a.hashCode() ^ this.b.hashCode();
    }

    public final int i() {
        return this.a.l();
    }

    public final g_2 l() {
        return this.a;
    }

    /**
     * Returns the same date object as l(), typed as the chrono interface; k casts it back to g_2.
     */
    public final j$.time.chrono.b_2 m() {
        return this.a;
    }

    public final i_2 n() {
        return this.b;
    }

    @Override
    public final String toString() {
        // Date text, a literal T, then time text.
        return this.a.toString() + "T" + this.b.toString();
    }
}
