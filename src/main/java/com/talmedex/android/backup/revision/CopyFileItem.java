/*
 * Describes one file for a copy job as an absolute path plus an optional copy name, and converts
 * lists of these to and from org.json arrays and kotlinx.serialization. The public constructors
 * reject a null path, while the serializer's constructor instead checks a bit mask of which fields
 * were decoded. Both the JSON helpers and the serializer treat copyName as nullable and
 * absolutePath as required. equals and hashCode use both fields, so two items that differ only in
 * copyName are distinct.
 */
package com.talmedex.android.backup.revision;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import kotlinx.serialization.internal.StringSerializer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

@Serializable
public final class CopyFileItem {

    /**
     * Never reassigned after construction; the public constructors reject null here, and hashCode
     * dereferences it without a null check.
     */
    public final String absolutePath;
    /**
     * Mutable and nullable; null means no copy name was given, and toJsonArray then writes no
     * copyName key.
     */
    public String copyName;

    /**
     * Starts with copyName null; Intrinsics.checkNotNullParameter throws if absolutePath is null.
     */
    public CopyFileItem(final String absolutePath) {
        Intrinsics.checkNotNullParameter(absolutePath, "absolutePath");
        this.absolutePath = absolutePath;
        this.copyName = null;
    }

    public CopyFileItem(final String absolutePath, final String copyName) {
        // Delegates so the null check on absolutePath still runs before copyName is set.
        this(absolutePath);
        this.copyName = copyName;
    }

    /**
     * Used by the serializer; both fields have to be present in the decoded data.
     */
    public CopyFileItem(final int seenFields, final String absolutePath, final String copyName) {
        // Bit 1 marks absolutePath as decoded and bit 2 marks copyName, and both must be set; for
        // example seenFields 1 gives 1 & 3 = 1, not 3, so decoding fails with a missing-field
        // error.
        if (3 != (seenFields & 3)) {
            PluginExceptionsKt.throwMissingFieldException(seenFields, 3, $serializer.INSTANCE.getDescriptor());
            // throwMissingFieldException always throws, so this statement is never reached; it
            // only ends the branch.
            throw null;
        }
        this.absolutePath = absolutePath;
        this.copyName = copyName;
    }

    @Override
    public String toString() {
        return "CopyFileItem(absolutePath=" + this.absolutePath +
                ", copyName=" + this.copyName + ')';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CopyFileItem)) {
            return false;
        }
        CopyFileItem that = (CopyFileItem) o;
        // Intrinsics.areEqual is null-safe, so two null copyNames compare equal below.
        if (!(Intrinsics.areEqual(absolutePath, that.absolutePath))) {
            return false;
        }
        if (!(Intrinsics.areEqual(copyName, that.copyName))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the common 31-multiplier mix of two fields, and a null copyName adds 0; e.g. path
        // "a" (hash 97) with no copy name gives 97 * 31 = 3007.
        return
                this.absolutePath.hashCode() * 31 +
                        (copyName == null ? 0 : copyName.hashCode());
    }

    /**
     * The copy job's list travels through the preferences as this array of
     * {absolutePath, copyName} objects; a null copyName is left out.
     */
    public static JSONArray toJsonArray(List<CopyFileItem> items) {
        JSONArray array = new JSONArray();
        for (CopyFileItem item : items) {
            JSONObject object = new JSONObject();
            try {
                object.put("absolutePath", item.absolutePath);
                // putOpt rather than put for the nullable field; fromJsonArray reads the absent
                // key back as null.
                object.putOpt("copyName", item.copyName);
            } catch (JSONException e) {
                // put declares the checked JSONException; it is rethrown unchecked so callers of
                // this method need no handler.
                throw new IllegalArgumentException(e);
            }
            array.put(object);
        }
        return array;
    }

    /**
     * Reverses toJsonArray. getJSONObject and getString throw JSONException when an element is not
     * an object or has no absolutePath, and an empty array gives an empty list.
     */
    public static List<CopyFileItem> fromJsonArray(JSONArray array) throws JSONException {
        List<CopyFileItem> items = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // isNull is true both for a missing copyName key and for an explicit JSON null, so
            // either one becomes a null copyName.
            items.add(new CopyFileItem(object.getString("absolutePath"),
                    object.isNull("copyName") ? null : object.getString("copyName")));
        }
        return items;
    }

    /**
     * Serializer writing absolutePath (index 0) and the nullable copyName (index 1).
     */
    public static final class $serializer implements GeneratedSerializer<CopyFileItem> {
        /**
         * Declared before the static block, which passes it to the descriptor, so it must be
         * initialised first.
         */
        public static final $serializer INSTANCE = new $serializer();
        public static final SerialDescriptor descriptor;

        static {
            // Declares two elements, each added as not optional (false), which matches the
            // constructor's demand that bits 1 and 2 are both seen.
            PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor(
                    "com.talmedex.backup.base.revision.CopyFileItem", INSTANCE, 2);
            serialDescriptor.addElement("absolutePath", false);
            serialDescriptor.addElement("copyName", false);
            descriptor = serialDescriptor;
        }

        private $serializer() {
        }

        @Override
        public void serialize(Encoder encoder, CopyFileItem value) {
            SerialDescriptor serialDescriptor = getDescriptor();
            CompositeEncoder output = encoder.beginStructure(serialDescriptor);
            // Element indices must match the descriptor order and the index branches in
            // deserialize.
            output.encodeStringElement(serialDescriptor, 0, value.absolutePath);
            // Goes through the nullable String serializer, so null is a valid value here.
            output.encodeNullableSerializableElement(serialDescriptor, 1, StringSerializer.INSTANCE, value.copyName);
            output.endStructure(serialDescriptor);
        }

        @Override
        public KSerializer<?>[] childSerializers() {
            KSerializer[] serializers = new KSerializer[2];
            serializers[0] = StringSerializer.INSTANCE;
            // Order matches the descriptor: index 0 is a plain String, index 1 a nullable String.
            serializers[1] = BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE);
            return serializers;
        }

        @Override
        public CopyFileItem deserialize(Decoder decoder) {
            SerialDescriptor serialDescriptor = getDescriptor();
            CompositeDecoder input = decoder.beginStructure(serialDescriptor);
            input.decodeSequentially();
            Object copyName = null;
            String absolutePath = null;
            boolean reading = true;
            int seenFields = 0;
            while (reading) {
                // -1 means the structure has no more elements; indices 0 and 1 follow the
                // descriptor, and any other index raises UnknownFieldException.
                int index = input.decodeElementIndex(serialDescriptor);
                if (index == -1) {
                    reading = false;
                } else if (index == 0) {
                    absolutePath = input.decodeStringElement(serialDescriptor, 0);
                    seenFields |= 1;
                } else if (index == 1) {
                    // The previous value is passed in, and the bit is set even when the decoded
                    // value is null.
                    copyName = input.decodeNullableSerializableElement(serialDescriptor, 1, StringSerializer.INSTANCE, (String) copyName);
                    seenFields |= 2;
                } else {
                    throw new UnknownFieldException(index);
                }
            }
            input.endStructure(serialDescriptor);
            // Passes the mask to the checking constructor, which throws if either field was never
            // seen.
            return new CopyFileItem(seenFields, absolutePath, (String) copyName);
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public KSerializer<?>[] typeParametersSerializers() {
            return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
        }
    }
}
