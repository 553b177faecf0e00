package com.talmedex.android.backup.revision;

import a7.d1_2;
import a7.s0_2;
import a7.w_2;

import h6.f_2;

import i2.x_2;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

import m5.a_2;

import x6.c_2;

import z6.b_2;

/**
 * Value type pairing an absolute path with an optional copy name. equals and hashCode both use
 * copyName, which is public and mutable, so changing it alters the hash of an instance already
 * held in a hash-based set or map.
 */
@c_2
public final class CopyFileItem {

    public final String absolutePath;
    public String copyName;

    public CopyFileItem(final String absolutePath) {
        f_2.e(absolutePath, "absolutePath");
        this.absolutePath = absolutePath;
        // copyName stays null until a caller assigns it.
        this.copyName = null;
    }

    /**
     * Used by the serializer; both fields have to be present in the decoded data.
     */
    public CopyFileItem(final int seenFields, final String absolutePath, final String copyName) {
        // Bit value 1 marks absolutePath as decoded and 2 marks copyName; 3 means both. A decode
        // that saw only absolutePath gives 1, and since 1 & 3 is not 3, no object is built.
        if (3 != (seenFields & 3)) {
            x_2.a(seenFields, 3, $serializer.INSTANCE.getDescriptor());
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
        if (!(f_2.a(absolutePath, that.absolutePath))) {
            return false;
        }
        if (!(f_2.a(copyName, that.copyName))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A null copyName adds 0, so the hash is then absolutePath.hashCode() * 31.
        return
                this.absolutePath.hashCode() * 31 +
                        (copyName == null ? 0 : copyName.hashCode());
    }

    /**
     * Serializer writing absolutePath (index 0) and the nullable copyName (index 1).
     */
    public static final class $serializer implements w_2<CopyFileItem> {
        public static final $serializer INSTANCE = new $serializer();
        public static final SerialDescriptor descriptor;

        static {
            PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor(
                    "com.talmedex.backup.base.revision.CopyFileItem", INSTANCE, 2);
            // The indices follow declaration order, 0 then 1, and serialize, deserialize and
            // childSerializers rely on that order.
            serialDescriptor.l("absolutePath", false);
            serialDescriptor.l("copyName", false);
            descriptor = serialDescriptor;
        }

        private $serializer() {
        }

        @Override
        public void serialize(Encoder encoder, CopyFileItem value) {
            SerialDescriptor serialDescriptor = getDescriptor();
            b_2 output = encoder.b(serialDescriptor);
            output.D(serialDescriptor, 0, value.absolutePath);
            output.w(serialDescriptor, 1, d1_2.a, value.copyName);
            output.c(serialDescriptor);
        }

        @Override
        public KSerializer<?>[] childSerializers() {
            KSerializer[] serializers = new KSerializer[2];
            serializers[0] = d1_2.a;
            serializers[1] = a_2.b(d1_2.a);
            return serializers;
        }

        @Override
        public CopyFileItem deserialize(Decoder decoder) {
            SerialDescriptor serialDescriptor = getDescriptor();
            z6.a_2 input = decoder.b(serialDescriptor);
            input.r();
            Object copyName = null;
            String absolutePath = null;
            boolean reading = true;
            int seenFields = 0;
            // Fields may arrive in any order; -1 ends the object and any index other than 0 or 1
            // is rejected.
            while (reading) {
                int index = input.q(serialDescriptor);
                if (index == -1) {
                    reading = false;
                } else if (index == 0) {
                    absolutePath = input.k(serialDescriptor, 0);
                    seenFields |= 1;
                } else if (index == 1) {
                    copyName = input.n(serialDescriptor, 1, d1_2.a, copyName);
                    seenFields |= 2;
                } else {
                    throw new UnknownFieldException(index);
                }
            }
            input.c(serialDescriptor);
            // The seen-field bits go to the checking constructor, which refuses input lacking
            // either field.
            return new CopyFileItem(seenFields, absolutePath, (String) copyName);
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public KSerializer<?>[] typeParametersSerializers() {
            return s0_2.a;
        }
    }
}
