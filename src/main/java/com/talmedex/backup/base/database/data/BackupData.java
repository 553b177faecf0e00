/*
 * Holds one backup record and its kotlinx serialization support. Serializing writes the four
 * required fields every time and skips optional fields that equal their defaults. Deserializing
 * records which of the eleven element indices it read as bits of a mask. That mask is passed to
 * the mask-taking constructor, which rejects input missing a required field and fills absent
 * optional fields with defaults. The mask bit for each field is 1 shifted left by its element
 * index, and the constructor, the descriptor and both serializer methods must all keep the same
 * index order.
 */
package com.talmedex.backup.base.database.data;

import a7.d0;
import a7.d1_2;
import a7.h_2;
import a7.n0_2;
import a7.s0_2;
import a7.w_2;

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

@c_2
public final class BackupData {
   public boolean backed;
   public long backupUid;
   public long changeHash;
   public String filePath;
   public long lastBackupTimestamp;
   public String originalFilePath;
   public String previousFilePath;
   public int revision;
   public int status;
   public Long uid;
   public int verified;

   /**
    * seen1 carries one bit per element index that was present in the input; only the deserializer
    * calls this constructor.
    */
   public BackupData(int seen1, long backupUid, Long uid, String filePath, String originalFilePath, long lastBackupTimestamp, boolean backed, int revision, int verified, long changeHash, int status, String previousFilePath) {
      // Required fields: backupUid, filePath, status and previousFilePath
      if ((1541 & seen1) != 1541) {
         x_2.a(seen1, 1541, BackupData.$serializer.INSTANCE.getDescriptor());
         throw (RuntimeException) null;
      }
      this.backupUid = backupUid;
      // Each optional field tests its own bit, so uid at index 1 tests 2 and changeHash at index 8
      // tests 256. A clear bit stores the default (null, 0, 0L or false) and ignores the passed
      // argument.
      if ((seen1 & 2) == 0) {
         this.uid = (Long) null;
      } else {
         this.uid = uid;
      }
      this.filePath = filePath;
      if ((seen1 & 8) == 0) {
         this.originalFilePath = (String) null;
      } else {
         this.originalFilePath = originalFilePath;
      }
      if ((seen1 & 16) == 0) {
         this.lastBackupTimestamp = 0L;
      } else {
         this.lastBackupTimestamp = lastBackupTimestamp;
      }
      if ((seen1 & 32) == 0) {
         this.backed = false;
      } else {
         this.backed = backed;
      }
      if ((seen1 & 64) == 0) {
         this.revision = 0;
      } else {
         this.revision = revision;
      }
      if ((seen1 & 128) == 0) {
         this.verified = 0;
      } else {
         this.verified = verified;
      }
      if ((seen1 & 256) == 0) {
         this.changeHash = 0L;
      } else {
         this.changeHash = changeHash;
      }
      this.status = status;
      this.previousFilePath = previousFilePath;
   }

   /**
    * Direct construction with no presence mask: every argument is stored as given, including a
    * null uid.
    */
   public BackupData(long backupUid, Long uid, String filePath, String originalFilePath, long lastBackupTimestamp, boolean backed, int revision, int verified, long changeHash, int status, String previousFilePath) {
      this.backupUid = backupUid;
      this.uid = uid;
      this.filePath = filePath;
      this.originalFilePath = originalFilePath;
      this.lastBackupTimestamp = lastBackupTimestamp;
      this.backed = backed;
      this.revision = revision;
      this.verified = verified;
      this.changeHash = changeHash;
      this.status = status;
      this.previousFilePath = previousFilePath;
   }

   /**
    * Single shared instance; the static block builds the descriptor once when the class is first
    * used.
    */
   public static final class $serializer implements w_2<BackupData> {
      public static final $serializer INSTANCE;
      public static final SerialDescriptor descriptor;

      static {
         $serializer ins = new $serializer();
         INSTANCE = ins;
         // Eleven elements, declared in index order 0 to 10. The second argument is false for
         // exactly the four elements whose bits make up 1541 in the constructor mask.
         PluginGeneratedSerialDescriptor instantiate = new PluginGeneratedSerialDescriptor("com.talmedex.backup.base.database.data.BackupData", ins, 11);
         instantiate.l("backupUid", false);
         instantiate.l("uid", true);
         instantiate.l("filePath", false);
         instantiate.l("originalFilePath", true);
         instantiate.l("lastBackupTimestamp", true);
         instantiate.l("backed", true);
         instantiate.l("revision", true);
         instantiate.l("verified", true);
         instantiate.l("changeHash", true);
         instantiate.l("status", false);
         instantiate.l("previousFilePath", false);
         descriptor = instantiate;
      }

      private $serializer() {
      }

      @Override
      public KSerializer<?>[] childSerializers() {
         // One entry per element, in the same index order as the descriptor declarations.
         return new KSerializer[]{n0_2.a, a_2.b(n0_2.a), d1_2.a, a_2.b(d1_2.a), n0_2.a, h_2.a, d0.a, d0.a, n0_2.a, d0.a, a_2.b(d1_2.a)};
      }

      @Override
      public SerialDescriptor getDescriptor() {
         return descriptor;
      }

      @Override
      public void serialize(Encoder encoder, BackupData value) {
         SerialDescriptor descriptorGetter = getDescriptor();
         b_2 b = encoder.b(descriptorGetter);
         // Indices 0, 2, 9 and 10 are written with no default check, matching the four fields the
         // constructor requires when reading.
         b.x(descriptorGetter, 0, value.backupUid);
         // Optional fields are written only when they differ from their defaults
         if (b.z(descriptorGetter) || value.uid != null) {
            b.w(descriptorGetter, 1, n0_2.a, value.uid);
         }
         b.D(descriptorGetter, 2, value.filePath);
         if (b.z(descriptorGetter) || value.originalFilePath != null) {
            b.w(descriptorGetter, 3, d1_2.a, value.originalFilePath);
         }
         if (b.z(descriptorGetter) || value.lastBackupTimestamp != 0L) {
            b.x(descriptorGetter, 4, value.lastBackupTimestamp);
         }
         if (b.z(descriptorGetter) || value.backed) {
            b.A(descriptorGetter, 5, value.backed);
         }
         if (b.z(descriptorGetter) || value.revision != 0) {
            b.u(descriptorGetter, 6, value.revision);
         }
         if (b.z(descriptorGetter) || value.verified != 0) {
            b.u(descriptorGetter, 7, value.verified);
         }
         if (b.z(descriptorGetter) || value.changeHash != 0L) {
            b.x(descriptorGetter, 8, value.changeHash);
         }
         b.u(descriptorGetter, 9, value.status);
         b.w(descriptorGetter, 10, d1_2.a, value.previousFilePath);
         b.c(descriptorGetter);
      }

      @Override
      public BackupData deserialize(Decoder decoder) {
         SerialDescriptor desc = getDescriptor();
         z6.a_2 readBeginStructure = decoder.b(desc);
         readBeginStructure.r();
         // Kept as Object so the nullable values can be passed through the reader calls, then cast
         // when the record is built.
         Object previousFilePath = null;
         Object uid = null;
         Object originalFilePath = null;
         byte reading = 1;
         // Collects the presence bits later checked against 1541 in the constructor.
         int seenMask = 0;
         boolean backed = false;
         int revision = 0;
         int verified = 0;
         int status = 0;
         long backupUid = 0L;
         long lastBackupTimestamp = 0L;
         long changeHash = 0L;
         String filePath = null;
         while(reading != 0) {
            // The returned index picks the field to read; -1 ends the loop.
            int decodeElementIndex = readBeginStructure.q(desc);
            switch(decodeElementIndex) {
               // Setting reading to 0 and continuing leaves the loop without touching seenMask.
               case -1:
                  reading = 0;
                  continue;
               case 0:
                  backupUid = readBeginStructure.s(desc, 0);
                  seenMask |= 1;
                  break;
               case 1:
                  // The previous value is passed back in, so a repeated element receives what was
                  // read before it.
                  uid = readBeginStructure.n(desc, 1, n0_2.a, uid);
                  seenMask |= 2;
                  break;
               case 2:
                  filePath = readBeginStructure.k(desc, 2);
                  seenMask |= 4;
                  break;
               case 3:
                  originalFilePath = readBeginStructure.n(desc, 3, d1_2.a, originalFilePath);
                  seenMask |= 8;
                  break;
               case 4:
                  lastBackupTimestamp = readBeginStructure.s(desc, 4);
                  seenMask |= 16;
                  break;
               case 5:
                  backed = readBeginStructure.i(desc, 5);
                  seenMask |= 32;
                  break;
               case 6:
                  revision = readBeginStructure.x(desc, 6);
                  seenMask |= 64;
                  break;
               case 7:
                  verified = readBeginStructure.x(desc, 7);
                  seenMask |= 128;
                  break;
               case 8:
                  changeHash = readBeginStructure.s(desc, 8);
                  seenMask |= 256;
                  break;
               case 9:
                  status = readBeginStructure.x(desc, 9);
                  seenMask |= 512;
                  break;
               case 10:
                  previousFilePath = readBeginStructure.n(desc, 10, d1_2.a, previousFilePath);
                  seenMask |= 1024;
                  break;
               default:
                  // An index outside 0 to 10 aborts decoding with the unknown index.
                  throw new UnknownFieldException(decodeElementIndex);
            }
         }
         readBeginStructure.c(desc);
         // Missing required fields are detected here, inside the constructor, not during the read
         // loop. Input holding only indices 0, 2, 9 and 10 gives mask 1541, a null uid and zero
         // timestamps.
         return new BackupData(seenMask, backupUid, (Long)uid, filePath, (String)originalFilePath, lastBackupTimestamp, backed, revision, verified, changeHash, status, (String)previousFilePath);
      }

      @Override
      public KSerializer<?>[] typeParametersSerializers() {
         return s0_2.a;
      }
   }
}
