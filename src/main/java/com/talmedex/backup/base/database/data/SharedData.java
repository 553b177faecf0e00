/*
 * Holds twelve public fields and converts them to and from kotlinx.serialization formats through
 * the nested $serializer; the fields are a nullable Long uid, six nullable strings, two ints and
 * three more longs. The serial elements are numbered 0 to 11 in descriptor order, which differs
 * from the alphabetical order of the field declarations. Deserializing reads elements in any
 * order, sets one mask bit per element, and passes the values with the mask to the mask-taking
 * constructor, which restores null or 0 for anything unread. Serializing writes elements by index
 * and skips values equal to those same defaults unless the encoder check returns true.
 */
package com.talmedex.backup.base.database.data;

import a7.GeneratedSerializer;
import a7.IntSerializer;
import a7.LongSerializer;
import a7.PluginHelperInterfacesKt;
import a7.StringSerializer;

import i2.ExceptionHelper;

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

@Serializable
public final class SharedData {
    /**
     * Serial element 1. Fields are declared alphabetically but serial indices follow the
     * descriptor, so look up an element's index there, not in this list.
     */
    public long backupUid;
    public long createdAt;
    public String description;
    /**
     * Serial element 6, default 0. A value of 0 is skipped on encode, so in the output 0 and
     * absent look the same.
     */
    public int expireDays;
    public String filePath;
    public String link;
    public int revision;
    public long sharingTimestamp;
    public String storageFileId;
    public String storageFilename;
    /**
     * Serial element 0, and the only boxed number, so its default and skip value is null rather
     * than 0. A uid of 0L is not null and is still written.
     */
    public Long uid;
    public long updatedAt;

    /**
     * Passes null for every reference field and 0 for every primitive, matching the mask
     * constructor's fallbacks. When the encoder check returns false, serializing a fresh instance
     * therefore writes nothing.
     */
    public SharedData() {
        this(null, 0L, null, null, 0L, null, 0, null, null, 0, 0L, 0L);
    }

    // Used by the serializer: bit n of seenMask is set when element n was read
    public SharedData(int seenMask, Long uid, long backupUid, String filePath, String storageFileId, long sharingTimestamp, String link, int expireDays, String description, String storageFilename, int revision, long createdAt, long updatedAt) {
        if ((seenMask & 0) != 0) {
            ExceptionHelper.throwMissingFieldException(seenMask, 0, $serializer.INSTANCE.getDescriptor());
            throw null;
        }
        // Bits follow element indices as 1 << index: 1 for uid, 2 for backupUid, 4 for filePath,
        // and so on, doubling up to 0x800 for updatedAt. For example, a mask of 0x802 keeps
        // backupUid and updatedAt and leaves every other field at null or 0.
        if ((seenMask & 1) == 0) {
            this.uid = null;
        } else {
            this.uid = uid;
        }
        if ((seenMask & 2) == 0) {
            this.backupUid = 0L;
        } else {
            this.backupUid = backupUid;
        }
        if ((seenMask & 4) == 0) {
            this.filePath = null;
        } else {
            this.filePath = filePath;
        }
        if ((seenMask & 8) == 0) {
            this.storageFileId = null;
        } else {
            this.storageFileId = storageFileId;
        }
        if ((seenMask & 16) == 0) {
            this.sharingTimestamp = 0L;
        } else {
            this.sharingTimestamp = sharingTimestamp;
        }
        if ((seenMask & 0x20) == 0) {
            this.link = null;
        } else {
            this.link = link;
        }
        if ((seenMask & 0x40) == 0) {
            this.expireDays = 0;
        } else {
            this.expireDays = expireDays;
        }
        if ((seenMask & 0x80) == 0) {
            this.description = null;
        } else {
            this.description = description;
        }
        if ((seenMask & 0x100) == 0) {
            this.storageFilename = null;
        } else {
            this.storageFilename = storageFilename;
        }
        if ((seenMask & 0x200) == 0) {
            this.revision = 0;
        } else {
            this.revision = revision;
        }
        if ((seenMask & 0x400) == 0) {
            this.createdAt = 0L;
        } else {
            this.createdAt = createdAt;
        }
        if ((seenMask & 0x800) == 0) {
            this.updatedAt = 0L;
            return;
        }
        this.updatedAt = updatedAt;
    }

    /**
     * Assigns every field directly, with no mask and no defaults. The leading int of the mask
     * constructor tells the two overloads apart, so a call with thirteen arguments reaches the
     * other one.
     */
    public SharedData(Long uid, long backupUid, String filePath, String storageFileId, long sharingTimestamp, String link, int expireDays, String description, String storageFilename, int revision, long createdAt, long updatedAt) {
        this.uid = uid;
        this.backupUid = backupUid;
        this.filePath = filePath;
        this.storageFileId = storageFileId;
        this.sharingTimestamp = sharingTimestamp;
        this.link = link;
        this.expireDays = expireDays;
        this.description = description;
        this.storageFilename = storageFilename;
        this.revision = revision;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    /**
     * Stateless serializer reached through INSTANCE. The element order uid, backupUid, filePath,
     * storageFileId, sharingTimestamp, link, expireDays, description, storageFilename, revision,
     * createdAt, updatedAt must agree across the descriptor, childSerializers, both switch blocks,
     * the serialize indices and the mask bits.
     */
    public static final class $serializer implements GeneratedSerializer<SharedData> {
        /**
         * Must stay above the static block, because Java runs static initializers in textual order
         * and the block hands INSTANCE to the descriptor.
         */
        public static final $serializer INSTANCE = new $serializer();
        public static final SerialDescriptor descriptor;

        static {
            // The element count of 12 must equal the number of names registered below and the
            // length of the childSerializers array.
            PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.talmedex.backup.base.database.data.SharedData", INSTANCE, 12);
            pluginGeneratedSerialDescriptor.l("uid", true);
            pluginGeneratedSerialDescriptor.l("backupUid", true);
            pluginGeneratedSerialDescriptor.l("filePath", true);
            pluginGeneratedSerialDescriptor.l("storageFileId", true);
            pluginGeneratedSerialDescriptor.l("sharingTimestamp", true);
            pluginGeneratedSerialDescriptor.l("link", true);
            pluginGeneratedSerialDescriptor.l("expireDays", true);
            pluginGeneratedSerialDescriptor.l("description", true);
            pluginGeneratedSerialDescriptor.l("storageFilename", true);
            pluginGeneratedSerialDescriptor.l("revision", true);
            pluginGeneratedSerialDescriptor.l("createdAt", true);
            pluginGeneratedSerialDescriptor.l("updatedAt", true);
            descriptor = pluginGeneratedSerialDescriptor;
        }

        private $serializer() {
        }

        @Override  // a7.GeneratedSerializer
        public KSerializer<?>[] childSerializers() {
            // Reference-typed elements get nullable wrappers and primitives get the bare
            // serializers. One LongSerializer serves both uid, wrapped, and the four plain long
            // elements 1, 4, 10 and 11.
            KSerializer[] serializers = new KSerializer[12];
            LongSerializer longSerializer = LongSerializer.INSTANCE;
            serializers[0] = BuiltinSerializers.nullable(longSerializer);
            serializers[1] = longSerializer;
            StringSerializer stringSerializer = StringSerializer.INSTANCE;
            serializers[2] = BuiltinSerializers.nullable(stringSerializer);
            serializers[3] = BuiltinSerializers.nullable(stringSerializer);
            serializers[4] = longSerializer;
            serializers[5] = BuiltinSerializers.nullable(stringSerializer);
            IntSerializer intSerializer = IntSerializer.INSTANCE;
            serializers[6] = intSerializer;
            serializers[7] = BuiltinSerializers.nullable(stringSerializer);
            serializers[8] = BuiltinSerializers.nullable(stringSerializer);
            serializers[9] = intSerializer;
            serializers[10] = longSerializer;
            serializers[11] = longSerializer;
            return serializers;
        }

        @Override  // kotlinx.serialization.DeserializationStrategy
        public SharedData deserialize(Decoder decoder) {
            SerialDescriptor serialDescriptor = this.getDescriptor();
            CompositeDecoder compositeDecoder = decoder.b(serialDescriptor);
            compositeDecoder.r();
            boolean decoding = true;
            int seenMask = 0;
            // Reference-typed values are kept as Object until the constructor call casts them.
            // Primitive locals start at 0, which the constructor ignores whenever the element's
            // bit stays clear.
            Object uid = null;
            long backupUid = 0L;
            Object filePath = null;
            Object storageFileId = null;
            long sharingTimestamp = 0L;
            Object link = null;
            int expireDays = 0;
            Object description = null;
            Object storageFilename = null;
            int revision = 0;
            long createdAt = 0L;
            long updatedAt = 0L;
            while(decoding) {
                // -1 ends the loop, 0 to 11 read one element and set bit 1 << index, and any other
                // index throws UnknownFieldException carrying it.
                int index = compositeDecoder.q(serialDescriptor);
                switch(index) {
                    case -1: {
                        decoding = false;
                        break;
                    }
                    case 0: {
                        // The nullable elements 0, 2, 3, 5, 7 and 8 go through this
                        // serializer-taking call, together with the value held so far. The
                        // primitive elements use the direct calls instead.
                        uid = compositeDecoder.n(serialDescriptor, 0, LongSerializer.INSTANCE, uid);
                        seenMask |= 1;
                        break;
                    }
                    case 1: {
                        backupUid = compositeDecoder.s(serialDescriptor, 1);
                        seenMask |= 2;
                        break;
                    }
                    case 2: {
                        filePath = compositeDecoder.n(serialDescriptor, 2, StringSerializer.INSTANCE, filePath);
                        seenMask |= 4;
                        break;
                    }
                    case 3: {
                        storageFileId = compositeDecoder.n(serialDescriptor, 3, StringSerializer.INSTANCE, storageFileId);
                        seenMask |= 8;
                        break;
                    }
                    case 4: {
                        sharingTimestamp = compositeDecoder.s(serialDescriptor, 4);
                        seenMask |= 16;
                        break;
                    }
                    case 5: {
                        link = compositeDecoder.n(serialDescriptor, 5, StringSerializer.INSTANCE, link);
                        seenMask |= 0x20;
                        break;
                    }
                    case 6: {
                        expireDays = compositeDecoder.x(serialDescriptor, 6);
                        seenMask |= 0x40;
                        break;
                    }
                    case 7: {
                        description = compositeDecoder.n(serialDescriptor, 7, StringSerializer.INSTANCE, description);
                        seenMask |= 0x80;
                        break;
                    }
                    case 8: {
                        storageFilename = compositeDecoder.n(serialDescriptor, 8, StringSerializer.INSTANCE, storageFilename);
                        seenMask |= 0x100;
                        break;
                    }
                    case 9: {
                        revision = compositeDecoder.x(serialDescriptor, 9);
                        seenMask |= 0x200;
                        break;
                    }
                    case 10: {
                        createdAt = compositeDecoder.s(serialDescriptor, 10);
                        seenMask |= 0x400;
                        break;
                    }
                    case 11: {
                        updatedAt = compositeDecoder.s(serialDescriptor, 11);
                        seenMask |= 0x800;
                        break;
                    }
                    default: {
                        throw new UnknownFieldException(index);
                    }
                }
            }
            compositeDecoder.c(serialDescriptor);
            // Casts the Object-held values back to Long and String. The mask decides which
            // arguments the constructor keeps.
            return new SharedData(seenMask, ((Long)uid), backupUid, ((String)filePath), ((String)storageFileId), sharingTimestamp, ((String)link), expireDays, ((String)description), ((String)storageFilename), revision, createdAt, updatedAt);
        }

        @Override  // kotlinx.serialization.KSerializer
        public SerialDescriptor getDescriptor() {
            return $serializer.descriptor;
        }

        @Override  // kotlinx.serialization.SerializationStrategy
        public void serialize(Encoder encoder, SharedData value) {
            // Writes elements in index order 0 to 11. Each comparison uses the same default the
            // constructors fall back to, so an element left out here decodes back to the value it
            // had.
            SerialDescriptor serialDescriptor = this.getDescriptor();
            CompositeEncoder output = encoder.b(serialDescriptor);
            // Default values are skipped unless the format asks for them
            if (output.z(serialDescriptor) || value.uid != null) {
                output.w(serialDescriptor, 0, LongSerializer.INSTANCE, value.uid);
            }
            if (output.z(serialDescriptor) || value.backupUid != 0L) {
                output.x(serialDescriptor, 1, value.backupUid);
            }
            if (output.z(serialDescriptor) || value.filePath != null) {
                output.w(serialDescriptor, 2, StringSerializer.INSTANCE, value.filePath);
            }
            if (output.z(serialDescriptor) || value.storageFileId != null) {
                output.w(serialDescriptor, 3, StringSerializer.INSTANCE, value.storageFileId);
            }
            if (output.z(serialDescriptor) || value.sharingTimestamp != 0L) {
                output.x(serialDescriptor, 4, value.sharingTimestamp);
            }
            if (output.z(serialDescriptor) || value.link != null) {
                output.w(serialDescriptor, 5, StringSerializer.INSTANCE, value.link);
            }
            if (output.z(serialDescriptor) || value.expireDays != 0) {
                output.u(serialDescriptor, 6, value.expireDays);
            }
            if (output.z(serialDescriptor) || value.description != null) {
                output.w(serialDescriptor, 7, StringSerializer.INSTANCE, value.description);
            }
            if (output.z(serialDescriptor) || value.storageFilename != null) {
                output.w(serialDescriptor, 8, StringSerializer.INSTANCE, value.storageFilename);
            }
            if (output.z(serialDescriptor) || value.revision != 0) {
                output.u(serialDescriptor, 9, value.revision);
            }
            if (output.z(serialDescriptor) || value.createdAt != 0L) {
                output.x(serialDescriptor, 10, value.createdAt);
            }
            if (output.z(serialDescriptor) || value.updatedAt != 0L) {
                output.x(serialDescriptor, 11, value.updatedAt);
            }
            output.c(serialDescriptor);
        }

        @Override  // a7.GeneratedSerializer
        public KSerializer<?>[] typeParametersSerializers() {
            // SharedData has no type parameters, so the array is empty.
            return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
        }
    }

}
