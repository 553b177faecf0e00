/*
 * Holds the stored properties of one remote item and converts them to and from
 * kotlinx.serialization formats. The nested $serializer singleton defines fifteen elements in a
 * fixed order. deserialize reads any subset of them into locals and records each index read as a
 * bit in a mask. It then passes the mask and values to the mask constructor, which only overwrites
 * field defaults whose bits are set. serialize writes elements in the same order and omits values
 * equal to their field defaults. equals and hashCode both use the same eight fields.
 */
package com.talmedex.backup.base.remotefilesystem;

import com.talmedex.backup.base.database.data.BackupData;
import com.talmedex.backup.base.database.data.EventData;
import com.talmedex.backup.base.database.data.SharedData;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.ByteArraySerializer;
import kotlinx.serialization.internal.EnumSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.PluginHelperInterfacesKt;
import kotlinx.serialization.internal.StringSerializer;

@Serializable
public final class ItemProperties {

    /**
     * Null by default, and it is written only when non-null. A read that lacks this element leaves
     * it null, because its bit stays clear.
     */
    public String description = null;

    /**
     * The default is -1, not 0. A read without gameType keeps -1, even though the local in
     * deserialize starts at 0, because the mask constructor skips the assignment.
     */
    public int gameType = -1;

    /**
     * Part of equals and hashCode, unlike length below. It is omitted from output while it is 0.
     */
    public long sizeOnDisk = 0;

    /**
     * Excluded from equals and hashCode, so two items that differ only in thumbnail compare equal.
     */
    public byte[] thumbnail = null;
    /**
     * A non-null empty string by default, serialized as a plain, non-nullable string element.
     */
    public String nodeId = "";

    public SharedData sharedItem = null;
    /**
     * Encoded through an EnumSerializer built from MergeStatus.values(), so stored values depend
     * on the constants declared in MergeStatus.
     */
    public MergeStatus mergeStatus = null;

    public BackupData backupItem = null;
    public EventData lastEvent = null;

    public String edition = null;
    /**
     * Like nodeId, an empty, non-null string by default, and it is omitted from output while
     * empty.
     */
    public String localName = "";

    /**
     * Written only when true, since false is the default. It is not compared by equals.
     */
    public boolean hasPendingInstall = false;

    /**
     * Not part of equals or hashCode, so only sizeOnDisk distinguishes items by size there.
     */
    public long length = 0;
    public String nodeSharingId = "";

    public boolean isSnapshot = false;

    public ItemProperties() {
    }

    // Used by the generated serializer: a bit set in seenFields means the matching value was read,
    // otherwise the field keeps its default.
    public ItemProperties(
            int seenFields,
            String description,
            int gameType,
            long sizeOnDisk,
            byte[] thumbnail,
            String nodeId,
            SharedData sharedItem,
            MergeStatus mergeStatus,
            BackupData backupItem,
            EventData lastEvent,
            String edition,
            String localName,
            boolean hasPendingInstall,
            long length,
            String nodeSharingId,
            boolean isSnapshot)
    {
        if ((seenFields & 0) != 0) {
            PluginExceptionsKt.throwMissingFieldException(seenFields, 0, $serializer.INSTANCE.getDescriptor());
        }
        if ((seenFields & 0x1) != 0) {
            this.description = description;
        }
        // Bit positions follow descriptor indices: element i uses bit 1 << i. For example,
        // gameType at index 1 is 0x2 and isSnapshot at index 14 is 0x4000.
        if ((seenFields & 0x2) != 0) {
            this.gameType = gameType;
        }
        if ((seenFields & 0x4) != 0) {
            this.sizeOnDisk = sizeOnDisk;
        }
        if ((seenFields & 0x8) != 0) {
            this.thumbnail = thumbnail;
        }
        // When bit 0x10 is clear, nodeId stays "" instead of taking the null that deserialize
        // starts from.
        if ((seenFields & 0x10) != 0) {
            this.nodeId = nodeId;
        }
        if ((seenFields & 0x20) != 0) {
            this.sharedItem = sharedItem;
        }
        if ((seenFields & 0x40) != 0) {
            this.mergeStatus = mergeStatus;
        }
        if ((seenFields & 0x80) != 0) {
            this.backupItem = backupItem;
        }
        if ((seenFields & 0x100) != 0) {
            this.lastEvent = lastEvent;
        }
        if ((seenFields & 0x200) != 0) {
            this.edition = edition;
        }
        if ((seenFields & 0x400) != 0) {
            this.localName = localName;
        }
        if ((seenFields & 0x800) != 0) {
            this.hasPendingInstall = hasPendingInstall;
        }
        if ((seenFields & 0x1000) != 0) {
            this.length = length;
        }
        if ((seenFields & 0x2000) != 0) {
            this.nodeSharingId = nodeSharingId;
        }
        if ((seenFields & 0x4000) != 0) {
            this.isSnapshot = isSnapshot;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        final ItemProperties that;
        // Compares the Kotlin class objects of both sides, so only an exact ItemProperties
        // matches. A null other returns false before getClass is reached.
        if ((other==null) || !Intrinsics.areEqual(Reflection.getOrCreateKotlinClass(ItemProperties.class), Reflection.getOrCreateKotlinClass(other.getClass()))) {
            return false;
        } else {
            that = (ItemProperties)other;
        }

        // Only description, gameType, sizeOnDisk, nodeId, sharedItem, mergeStatus, backupItem and
        // lastEvent are compared. Thumbnail, edition, localName, hasPendingInstall, length,
        // nodeSharingId and isSnapshot are not.
        if (!Intrinsics.areEqual(description, that.description)) {
            return false;
        }

        if (gameType!=that.gameType) {
            return false;
        }

        if (sizeOnDisk!=that.sizeOnDisk) {
            return false;
        }

        if (!Intrinsics.areEqual(nodeId, that.nodeId)) {
            return false;
        }

        if (!Intrinsics.areEqual(sharedItem, that.sharedItem)) {
            return false;
        }

        // A reference comparison, which matches value equality for enum constants and treats two
        // nulls as equal.
        if (mergeStatus!=that.mergeStatus) {
            return false;
        }

        if (!Intrinsics.areEqual(backupItem, that.backupItem)) {
            return false;
        }

        if (!Intrinsics.areEqual(lastEvent, that.lastEvent)) {
            return false;
        }

        return true;

    }

    @Override
    public int hashCode() {
        // Folds the eight fields that equals compares, in the same order, as of = 31*of + h. For a
        // default instance, description gives 0 and gameType then gives 31*0 + (-1) = -1.
        final int prime = 31;
        int of = 0;

        of = prime*of + (description!=null ? description.hashCode() : 0);
        of = prime*of + gameType;
        // Long hashing XORs the high and low 32 bits: 0 hashes to 0 and 1L << 32 hashes to 1.
        of = prime*of + Long.valueOf(sizeOnDisk).hashCode();
        // Unlike the nullable fields, nodeId is hashed without a null check, so it is expected to
        // be non-null here.
        of = prime*of + nodeId.hashCode();
        of = prime*of + (sharedItem!=null? sharedItem.hashCode(): 0);
        of = prime*of + (mergeStatus!=null? mergeStatus.hashCode(): 0);
        of = prime*of + (backupItem!=null? backupItem.hashCode(): 0);
        of = prime*of + (lastEvent!=null? lastEvent.hashCode(): 0);

        return of;
    }
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ItemProperties(");
        builder.append("description=").append(description).append(", ");
        builder.append("gameType=").append(gameType).append(", ");
        builder.append("sizeOnDisk=").append(sizeOnDisk).append(", ");
        // Arrays.toString prints the byte values, or "null" when thumbnail is null.
        builder.append("thumbnail=").append(Arrays.toString(thumbnail)).append(", ");
        builder.append("nodeId=").append(nodeId).append(", ");
        builder.append("sharedItem=").append(sharedItem).append(", ");
        builder.append("mergeStatus=").append(mergeStatus).append(", ");
        builder.append("backupItem=").append(backupItem).append(", ");
        builder.append("lastEvent=").append(lastEvent).append(", ");
        builder.append("edition=").append(edition).append(", ");
        builder.append("localName=").append(localName).append(", ");
        builder.append("hasPendingInstall=").append(hasPendingInstall).append(", ");
        builder.append("length=").append(length).append(", ");
        builder.append("nodeSharingId=").append(nodeSharingId).append(", ");
        builder.append("isSnapshot=").append(isSnapshot);
        builder.append(")");
        return builder.toString();
    }

    /**
     * Singleton generated serializer. childSerializers, deserialize, serialize and the descriptor
     * built in the static block must all agree on the same element order.
     */
    public static final class $serializer implements GeneratedSerializer<ItemProperties> {
        public static final $serializer INSTANCE;
        public static final SerialDescriptor descriptor;

        @Override
        public KSerializer<?>[] childSerializers() {
            // Entry i serves element i. Nullable wrappers match the fields that may hold null,
            // while nodeId, localName and nodeSharingId use the plain string serializer.
            KSerializer<?>[] serializers = new KSerializer<?>[]{
                    BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE),
                    IntSerializer.INSTANCE,
                    LongSerializer.INSTANCE,
                    BuiltinSerializersKt.getNullable(ByteArraySerializer.INSTANCE),
                    StringSerializer.INSTANCE,
                    BuiltinSerializersKt.getNullable(SharedData.$serializer.INSTANCE),
                    BuiltinSerializersKt.getNullable(new EnumSerializer<>("com.talmedex.backup.base.remotefilesystem.MergeStatus", MergeStatus.values())),
                    BuiltinSerializersKt.getNullable(BackupData.$serializer.INSTANCE),
                    BuiltinSerializersKt.getNullable(EventData.$serializer.INSTANCE),
                    BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE),
                    StringSerializer.INSTANCE,
                    BooleanSerializer.INSTANCE,
                    LongSerializer.INSTANCE,
                    StringSerializer.INSTANCE,
                    BooleanSerializer.INSTANCE};
            return serializers;
        }

        @Override
        public ItemProperties deserialize(Decoder decoder) {
            SerialDescriptor descriptor = getDescriptor();
            CompositeDecoder input = decoder.beginStructure(descriptor);
            boolean readingFields = true;
            input.decodeSequentially();
            // Bit i is set when element i is read. The mask later decides which fields the
            // constructor overwrites.
            int seenFields = 0;
            String description = null;
            // These starting values never reach the object for absent elements, since the
            // constructor ignores unset bits. For example, a missing gameType yields -1, not 0.
            int gameType = 0;
            long sizeOnDisk = 0L;
            byte[] thumbnail = null;
            String nodeId = null;
            SharedData sharedItem = null;
            MergeStatus mergeStatus = null;
            BackupData backupItem = null;
            EventData lastEvent = null;
            String edition = null;
            String localName = null;
            boolean hasPendingInstall = false;
            long length = 0L;
            String nodeSharingId = null;
            boolean isSnapshot = false;

            while(readingFields) {
                // A result of -1 ends the loop. Elements may arrive in any order. If an index
                // repeats, the later value wins, and nullable elements receive the earlier value
                // as their old value.
                int index = input.decodeElementIndex(descriptor);
                switch(index) {
                    case -1:
                        readingFields = false;
                        break;
                    case 0:
                        description = input.decodeNullableSerializableElement(descriptor, 0, StringSerializer.INSTANCE, description);
                        seenFields |= 1;
                        break;
                    case 1:
                        gameType = input.decodeIntElement(descriptor, 1);
                        seenFields |= 2;
                        break;
                    case 2:
                        sizeOnDisk = input.decodeLongElement(descriptor, 2);
                        seenFields |= 4;
                        break;
                    case 3:
                        thumbnail = input.decodeNullableSerializableElement(descriptor, 3, ByteArraySerializer.INSTANCE, thumbnail);
                        seenFields |= 8;
                        break;
                    case 4:
                        nodeId = input.decodeStringElement(descriptor, 4);
                        seenFields |= 16;
                        break;
                    case 5:
                        sharedItem = input.decodeNullableSerializableElement(descriptor, 5, SharedData.$serializer.INSTANCE, sharedItem);
                        seenFields |= 32;
                        break;
                    case 6:
                        // A fresh EnumSerializer is built for each mergeStatus element, using the
                        // same serial name as in childSerializers and serialize.
                        EnumSerializer<MergeStatus> mergeStatusSerializer = new EnumSerializer<>("com.talmedex.backup.base.remotefilesystem.MergeStatus", MergeStatus.values());
                        mergeStatus = input.decodeNullableSerializableElement(descriptor, 6, mergeStatusSerializer, mergeStatus);
                        seenFields |= 64;
                        break;
                    case 7:
                        backupItem = input.decodeNullableSerializableElement(descriptor, 7, BackupData.$serializer.INSTANCE, backupItem);
                        seenFields |= 128;
                        break;
                    case 8:
                        lastEvent = input.decodeNullableSerializableElement(descriptor, 8, EventData.$serializer.INSTANCE, lastEvent);
                        seenFields |= 256;
                        break;
                    case 9:
                        edition = input.decodeNullableSerializableElement(descriptor, 9, StringSerializer.INSTANCE, edition);
                        seenFields |= 512;
                        break;
                    case 10:
                        localName = input.decodeStringElement(descriptor, 10);
                        seenFields |= 1024;
                        break;
                    case 11:
                        hasPendingInstall = input.decodeBooleanElement(descriptor, 11);
                        seenFields |= 2048;
                        break;
                    case 12:
                        length = input.decodeLongElement(descriptor, 12);
                        seenFields |= 4096;
                        break;
                    case 13:
                        nodeSharingId = input.decodeStringElement(descriptor, 13);
                        seenFields |= 8192;
                        break;
                    case 14:
                        isSnapshot = input.decodeBooleanElement(descriptor, 14);
                        seenFields |= 16384;
                        break;
                    default:
                        // Any index outside 0 to 14 aborts decoding with UnknownFieldException, so
                        // no object is built.
                        throw new UnknownFieldException(index);
                }
            }

            // Closes the structure opened by beginStructure before the object is built.
            input.endStructure(descriptor);
            // The mask comes first, followed by the values in descriptor order, matching the
            // constructor's parameter list.
            return new ItemProperties(seenFields, description, gameType, sizeOnDisk, thumbnail, nodeId, sharedItem, mergeStatus, backupItem, lastEvent, edition, localName, hasPendingInstall, length, nodeSharingId, isSnapshot);
        }

        @Override
        public void serialize(Encoder encoder, ItemProperties value) {
            SerialDescriptor descriptor = getDescriptor();
            CompositeEncoder output = encoder.beginStructure(descriptor);
            // A field is written when the format asks for defaults or when it differs from its default.
            if (output.z(descriptor) || value.description != null) {
                output.encodeNullableSerializableElement(descriptor, 0, StringSerializer.INSTANCE, value.description);
            }
            // Because the default is -1, a gameType of 0 is written but -1 is skipped, unless
            // output.z(descriptor) is true.
            if (output.z(descriptor) || value.gameType != -1) {
                output.encodeIntElement(descriptor, 1, value.gameType);
            }
            if (output.z(descriptor) || value.sizeOnDisk != 0L) {
                output.encodeLongElement(descriptor, 2, value.sizeOnDisk);
            }
            if (output.z(descriptor) || value.thumbnail != null) {
                output.encodeNullableSerializableElement(descriptor, 3, ByteArraySerializer.INSTANCE, value.thumbnail);
            }
            // Compared against "" with null-safe equality, so only a non-empty nodeId is written
            // by default.
            if (output.z(descriptor) || !Intrinsics.areEqual(value.nodeId, "")) {
                output.encodeStringElement(descriptor, 4, value.nodeId);
            }
            if (output.z(descriptor) || value.sharedItem != null) {
                output.encodeNullableSerializableElement(descriptor, 5, SharedData.$serializer.INSTANCE, value.sharedItem);
            }
            // A null mergeStatus is skipped, and a non-null one is written through a new
            // EnumSerializer built from MergeStatus.values().
            if (output.z(descriptor) || value.mergeStatus != null) {
                output.encodeNullableSerializableElement(descriptor, 6,
                        new EnumSerializer<>("com.talmedex.backup.base.remotefilesystem.MergeStatus", MergeStatus.values()),
                        value.mergeStatus);
            }
            if (output.z(descriptor) || value.backupItem != null) {
                output.encodeNullableSerializableElement(descriptor, 7, BackupData.$serializer.INSTANCE, value.backupItem);
            }
            if (output.z(descriptor) || value.lastEvent != null) {
                output.encodeNullableSerializableElement(descriptor, 8, EventData.$serializer.INSTANCE, value.lastEvent);
            }
            if (output.z(descriptor) || value.edition != null) {
                output.encodeNullableSerializableElement(descriptor, 9, StringSerializer.INSTANCE, value.edition);
            }
            if (output.z(descriptor) || !Intrinsics.areEqual(value.localName, "")) {
                output.encodeStringElement(descriptor, 10, value.localName);
            }
            // Booleans are written only when true, since false is their default.
            if (output.z(descriptor) || value.hasPendingInstall) {
                output.encodeBooleanElement(descriptor, 11, value.hasPendingInstall);
            }
            if (output.z(descriptor) || value.length != 0L) {
                // For example, a length of 0 is omitted, while any other value, including a
                // negative one, is written.
                output.encodeLongElement(descriptor, 12, value.length);
            }
            if (output.z(descriptor) || !Intrinsics.areEqual(value.nodeSharingId, "")) {
                output.encodeStringElement(descriptor, 13, value.nodeSharingId);
            }
            if (output.z(descriptor) || value.isSnapshot) {
                output.encodeBooleanElement(descriptor, 14, value.isSnapshot);
            }
            // Closes the structure after all fifteen checks, even when every element was skipped.
            output.endStructure(descriptor);
        }

        @Override
        public KSerializer<?>[] typeParametersSerializers() {
            // ItemProperties has no type parameters, so this returns an empty array.
            return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
        }

        @Override
        public SerialDescriptor getDescriptor() {
            // Returns the single descriptor built once in the static block, shared by all calls.
            return descriptor;
        }

        private $serializer() {
        }

        static {
            INSTANCE = new $serializer();
            // The serial name is the full class name, and 15 is the element count. The order of
            // the addElement calls fixes each element's index and bit.
            PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.talmedex.backup.base.remotefilesystem.ItemProperties", INSTANCE, 15);
            // Passing true marks each element optional. A read that lacks any of them raises no
            // missing-field error, and the field keeps its default.
            serialDescriptor.addElement("description", true);
            serialDescriptor.addElement("gameType", true);
            serialDescriptor.addElement("sizeOnDisk", true);
            serialDescriptor.addElement("thumbnail", true);
            serialDescriptor.addElement("nodeId", true);
            serialDescriptor.addElement("sharedItem", true);
            serialDescriptor.addElement("mergeStatus", true);
            serialDescriptor.addElement("backupItem", true);
            serialDescriptor.addElement("lastEvent", true);
            serialDescriptor.addElement("edition", true);
            serialDescriptor.addElement("localName", true);
            serialDescriptor.addElement("hasPendingInstall", true);
            serialDescriptor.addElement("length", true);
            serialDescriptor.addElement("nodeSharingId", true);
            serialDescriptor.addElement("isSnapshot", true);
            descriptor = serialDescriptor;
        }
    }
}
