/*
 * Immutable record of a remote file's name, id, length, creation timestamp and string properties,
 * with a kotlinx.serialization serializer. serialize writes the five values as elements 0 to 4 in
 * a fixed order. deserialize accepts them in any order the decoder yields, marks each one it finds
 * in a bitmask, and passes that mask to a constructor that rejects the object unless all five were
 * present. properties is encoded as a nullable map, so a null map round-trips as null.
 */
package com.talmedex.backup.base.remotefilesystem;

import a7.GeneratedSerializer;
import a7.LongSerializer;
import a7.MapSerializer;
import a7.EmptySerializers;
import a7.StringSerializer;

import h6.KotlinIntrinsics;

import i2.PluginExceptions;

import java.util.Map;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

import m5.BuiltinSerializers;

import x6.Serializable;

import z6.CompositeDecoder;
import z6.CompositeEncoder;

/**
 * Represents information about file.
 */
@Serializable
public final class BCFile {

    public final String name;
    public final String id;
    public final long length;
    public final long createdTimestamp;
    public final Map<String, String> properties;

    /**
     * seen has bit i set when element i was decoded; 31 is 0b11111, meaning all five. Example: if
     * createdTimestamp is missing, seen is 1+2+4+16 = 23, and 23 != 31, so a missing-field
     * exception is raised. Bits above the fifth are masked off and ignored.
     */
    public BCFile(int seen, String name, String id, long length, long createdTimestamp, Map properties) {
        // all five fields are required
        if (31 != (seen & 0x1f)) {
            PluginExceptions.throwMissingFieldException(seen, 31, $serializer.INSTANCE.getDescriptor());
            // Reached only if the helper returns, in which case this throws NullPointerException;
            // either way, no fields are assigned on this path.
            throw null;
        }
        this.name = name;
        this.id = id;
        this.length = length;
        this.createdTimestamp = createdTimestamp;
        this.properties = properties;
    }

    /**
     * Direct constructor: it performs no presence or null check.
     */
    public BCFile(String name, String id, long length, long createdTimestamp, Map<String, String> properties) {
        this.name = name;
        this.id = id;
        this.length = length;
        this.createdTimestamp = createdTimestamp;
        this.properties = properties;
    }

    public static final class $serializer implements GeneratedSerializer<BCFile> {

        public static final $serializer INSTANCE;
        public static final SerialDescriptor descriptor;

        @Override
        public final void serialize(Encoder encoder, BCFile value) {
            KotlinIntrinsics.checkNotNullParameter(encoder, "encoder");
            KotlinIntrinsics.checkNotNullParameter(value, "value");
            SerialDescriptor descriptor = getDescriptor();
            // beginStructure and endStructure must bracket the element writes.
            CompositeEncoder output = encoder.beginStructure(descriptor);
            KotlinIntrinsics.checkNotNullParameter(output, "output");
            KotlinIntrinsics.checkNotNullParameter(descriptor, "serialDesc");
            // The element indices here must match the addElement order in the static block and the
            // index branches in deserialize.
            output.encodeStringElement(descriptor, 0, value.name);
            output.encodeStringElement(descriptor, 1, value.id);
            output.encodeLongElement(descriptor, 2, value.length);
            output.encodeLongElement(descriptor, 3, value.createdTimestamp);
            StringSerializer stringSerializer = StringSerializer.INSTANCE;
            // Written as a nullable map of string to string, so a null properties value is encoded
            // as null.
            output.encodeNullableSerializableElement(descriptor, 4, new MapSerializer(stringSerializer, stringSerializer), value.properties);
            output.endStructure(descriptor);
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public final KSerializer<?>[] childSerializers() {
            StringSerializer stringSerializer = StringSerializer.INSTANCE;
            KSerializer[] serializers = new KSerializer[5];
            serializers[0] = stringSerializer;
            serializers[1] = stringSerializer;
            LongSerializer longSerializer = LongSerializer.INSTANCE;
            serializers[2] = longSerializer;
            serializers[3] = longSerializer;
            serializers[4] = BuiltinSerializers.getNullable(new MapSerializer(stringSerializer, stringSerializer));
            return serializers;
        }

        @Override
        public final KSerializer<?>[] typeParametersSerializers() {
            return EmptySerializers.EMPTY_SERIALIZER_ARRAY;
        }

        private $serializer() {
        }

        static {
            $serializer $serializer = new $serializer();
            INSTANCE = $serializer;
            // Declares five elements. Passing false to addElement marks each one as not optional,
            // which matches the constructor's 31 check.
            PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.talmedex.backup.base.remotefilesystem.BCFile", $serializer, 5);
            pluginGeneratedSerialDescriptor.addElement("name", false);
            pluginGeneratedSerialDescriptor.addElement("id", false);
            pluginGeneratedSerialDescriptor.addElement("length", false);
            pluginGeneratedSerialDescriptor.addElement("createdTimestamp", false);
            pluginGeneratedSerialDescriptor.addElement("properties", false);
            descriptor = pluginGeneratedSerialDescriptor;
        }

        @Override
        public final BCFile deserialize(Decoder decoder) {
            KotlinIntrinsics.checkNotNullParameter(decoder, "decoder");
            SerialDescriptor descriptor = getDescriptor();
            CompositeDecoder input = decoder.beginStructure(descriptor);
            input.decodeSequentially();
            String name = null;
            String id = null;
            int seen = 0;
            long length = 0L;
            long createdTimestamp = 0L;
            // Passed back as the previous value when element 4 is decoded, so a repeated
            // properties element receives the earlier result.
            Object properties = null;
            boolean reading = true;
            while (reading) {
                int index = input.decodeElementIndex(descriptor);
                // -1 signals that the structure has no more elements, which ends the loop.
                if (index != -1) {
                    if (index == 0) {
                        name = input.decodeStringElement(descriptor, 0);
                        seen |= 1;
                    } else if (index == 1) {
                        id = input.decodeStringElement(descriptor, 1);
                        seen |= 2;
                    } else if (index == 2) {
                        length = input.decodeLongElement(descriptor, 2);
                        seen |= 4;
                    } else if (index == 3) {
                        createdTimestamp = input.decodeLongElement(descriptor, 3);
                        seen |= 8;
                    } else if (index == 4) {
                        StringSerializer stringSerializer = StringSerializer.INSTANCE;
                        properties = input.decodeNullableSerializableElement(descriptor, 4, new MapSerializer(stringSerializer, stringSerializer), properties);
                        seen |= 16;
                    } else {
                        // Any index outside 0 to 4 aborts decoding.
                        throw new UnknownFieldException(index);
                    }
                } else {
                    reading = false;
                }
            }
            input.endStructure(descriptor);
            // seen goes to the checking constructor, so a missing element fails here rather than
            // yielding null or zero fields.
            return new BCFile(seen, name, id, length, createdTimestamp, (Map) properties);
        }

    }

}
