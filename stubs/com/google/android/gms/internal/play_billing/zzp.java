package com.google.android.gms.internal.play_billing;

import java.util.Collections;
import java.util.List;

/** Stand-in for Play Billing's internal immutable list. */
public final class zzp {
    /** The empty list. */
    public static <E> List<E> zzg() {
        return Collections.emptyList();
    }
}
