/*
 * Writes a span context into a carrier as one X-Cloud-Trace-Context header whose value is the
 * trace id in hex, a slash, the span id as an unsigned decimal, then ";o=" and 1 or 0 for sampled.
 */
package app.trace.propagation;

import format.TraceHeaderFormat;

import tracing.HexCodec;
import tracing.TraceMetadata;
import tracing.TraceSpanContext;
import tracing.TraceSpanId;

import com.google.common.base.Preconditions;
import com.google.common.primitives.UnsignedLongs;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class TraceContextPropagator extends TraceHeaderFormat {
    public static final List<String> TRACE_HEADERS = Collections.singletonList("X-Cloud-Trace-Context");

    static {
        new TraceMetadata.Key(TraceMetadata.Key.DEFAULT, null);
    }

    @Override
    public <C> void inject(TraceSpanContext spanContext, C carrier, TraceHeaderFormat.HeaderWriter<C> setter) {
        // A null span context, setter or carrier fails fast with a NullPointerException naming
        // that argument.
        Preconditions.checkNotNull(spanContext, "spanContext");
        Preconditions.checkNotNull(setter, "setter");
        Preconditions.checkNotNull(carrier, "carrier");
        StringBuilder builder = new StringBuilder();
        StringBuilder appendTraceIdTo = builder.append(spanContext.traceId.toHex()).append('/');
        TraceSpanId spanId = spanContext.spanId;
        ByteBuffer buf = ByteBuffer.allocate(8);
        byte[] vals = new byte[8];
        long appId = spanId.id;
        char[] hexArray = HexCodec.ALPHABET;
        // The eight bytes are laid out most significant first and read back in ByteBuffer's
        // default big-endian order, so getLong(0) equals the span id.
        vals[7] = (byte) ((int) (appId & 255));
        vals[6] = (byte) ((int) ((appId >> 8) & 255));
        vals[5] = (byte) ((int) ((appId >> 16) & 255));
        vals[4] = (byte) ((int) ((appId >> 24) & 255));
        vals[3] = (byte) ((int) ((appId >> 32) & 255));
        vals[2] = (byte) ((int) ((appId >> 40) & 255));
        vals[1] = (byte) ((int) ((appId >> 48) & 255));
        vals[0] = (byte) ((int) ((appId >> 56) & 255));
        buf.put(vals);
        // Printing unsigned keeps ids with the top bit set positive: an id of -1 becomes
        // 18446744073709551615.
        appendTraceIdTo = appendTraceIdTo.append(UnsignedLongs.toString(buf.getLong(0))).append(";o=");
        boolean sampled = spanContext.traceOptions.isSampled();
        setter.put(carrier, "X-Cloud-Trace-Context", appendTraceIdTo.append(sampled ? "1" : "0").toString());
    }
}
