/*
 * Holds a progress event with a numeric event code, a percentage, a uid and optional details, and
 * converts it to and from kotlinx.serialization formats through the nested $serializer.
 * Serializing writes the four elements by index and skips any value equal to its default unless
 * the encoder check returns true. Deserializing reads elements in whatever order they arrive and
 * records each one as a bit in a mask. It then passes the values and the mask to the mask-taking
 * constructor, which restores defaults for elements that never appeared. toString shows only the
 * event code as a label, plus the percentage.
 */
package com.talmedex.backup.base.database.data;

import a7.GeneratedSerializer;
import a7.IntSerializer;
import a7.LongSerializer;
import a7.PluginHelperInterfacesKt;

import d4.WorkInputData;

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
public final class EventData {
    /**
     * Serial element 3. Null is both the fallback when it is missing on decode and the value
     * compared against when deciding whether to skip it on encode.
     */
    public WorkInputData details;
    /**
     * Serial element 1, default 0. toString maps it to a label, and any unmatched code is shown as
     * NO_EVENT.
     */
    public int event;
    /**
     * Serial element 2, default 0; toString prints it after pct=.
     */
    public int pct;
    /**
     * Serial element 0, default 0; toString leaves it out.
     */
    public long uid;

    // Used by the serializer: bit n of seenMask is set when element n was read
    public EventData(int seenMask, long uid, int event, int pct, WorkInputData details) {
        if ((seenMask & 0) != 0) {
            ExceptionHelper.throwMissingFieldException(seenMask, 0, $serializer.INSTANCE.getDescriptor());
            throw null;
        }
        // Each element has one bit: 1 for uid, 2 for event, 4 for pct and 8 for details. For
        // example, a mask of 6 keeps event and pct from the arguments, while uid becomes 0 and
        // details null whatever was passed.
        if ((seenMask & 1) == 0) {
            this.uid = 0L;
        } else {
            this.uid = uid;
        }
        if ((seenMask & 2) == 0) {
            this.event = 0;
        } else {
            this.event = event;
        }
        if ((seenMask & 4) == 0) {
            this.pct = 0;
        } else {
            this.pct = pct;
        }
        if ((seenMask & 8) == 0) {
            this.details = null;
        } else {
            this.details = details;
        }
    }

    /**
     * Builds "EventData{event=LABEL, pct=N}", so uid and details never appear. For event 42 and
     * pct 80 the result is "EventData{event=DOWNLOAD_SHARE_DONE, pct=80}".
     */
    public String toString() {
        String str;
        StringBuilder sb2 = new StringBuilder();
        sb2.append("EventData{event=");
        // The code is tested against 1, 3, 4, 5, 6, 14, 21, 31, 33, 54, 104, 23, 24 and 25 by
        // nested comparisons, and then against 41 to 43 and 51 to 52 by switches. Each code
        // matches at most one branch, so the order of the tests does not change the result.
        int eventCode = this.event;
        if (eventCode != 1) {
            if (eventCode != 3) {
                if (eventCode != 4) {
                    if (eventCode != 5) {
                        if (eventCode != 6) {
                            if (eventCode == 14) {
                                str = "ENQUEUED";
                            } else if (eventCode != 21) {
                                if (eventCode != 31) {
                                    if (eventCode != 33) {
                                        if (eventCode != 54) {
                                            if (eventCode != 104) {
                                                if (eventCode != 23) {
                                                    if (eventCode != 24) {
                                                        if (eventCode != 25) {
                                                            switch (eventCode) {
                                                                case 41:
                                                                    str = "DOWNLOADING_SHARE";
                                                                    break;
                                                                case 42:
                                                                    str = "DOWNLOAD_SHARE_DONE";
                                                                    break;
                                                                case 43:
                                                                    str = "DOWNLOAD_SHARE_FAILED";
                                                                    break;
                                                                default:
                                                                    switch (eventCode) {
                                                                        case 51:
                                                                            str = "COPYING";
                                                                            break;
                                                                        case 52:
                                                                            str = "COPY_DONE";
                                                                            break;
                                                                        default:
                                                                            // Reached for 0, the default event, and for every
                                                                            // code without its own branch, such as 2 or 53.
                                                                            str = "NO_EVENT";
                                                                            break;
                                                                    }
                                                            }
                                                        } else {
                                                            str = "PULL_CANCELED";
                                                        }
                                                    } else {
                                                        str = "PULL_FAILED";
                                                    }
                                                } else {
                                                    str = "PULL_DONE";
                                                }
                                            } else {
                                                str = "BACKUP_ERROR";
                                            }
                                        } else {
                                            str = "COPY_FAILED";
                                        }
                                    } else {
                                        str = "DELETE_DONE";
                                    }
                                } else {
                                    str = "DELETE_STARTED";
                                }
                            } else {
                                str = "PULLING";
                            }
                        } else {
                            str = "PUSH_BUNDLING";
                        }
                    } else {
                        str = "PUSH_CANCELED";
                    }
                } else {
                    str = "PUSH_FAILED";
                }
            } else {
                str = "PUSH_DONE";
            }
        } else {
            str = "PUSHING";
        }
        sb2.append(str);
        sb2.append(", pct=");
        sb2.append(this.pct);
        sb2.append('}');
        return sb2.toString();
    }

    /**
     * Uses the same defaults as the mask constructor's fallbacks. When the encoder check returns
     * false, a fresh instance therefore serializes with no elements and reads back unchanged.
     */
    public EventData() {
        this.uid = 0L;
        this.event = 0;
        this.pct = 0;
        this.details = null;
    }

    /**
     * Stateless serializer reached through INSTANCE. The descriptor, childSerializers,
     * deserialize, serialize and the mask constructor must all use the element order uid, event,
     * pct, details. Adding or moving a field means changing each of them and the element count of
     * 4.
     */
    public static final class $serializer implements GeneratedSerializer<EventData> {
        /**
         * Declared before the static block because Java runs static initializers in textual order.
         * The block passes INSTANCE to the descriptor, so moving this line below it would pass
         * null.
         */
        public static final $serializer INSTANCE = new $serializer();
        public static final SerialDescriptor descriptor;

        static {
            // The four names are registered in index order, which fixes the indices 0 to 3 used by
            // both serialize and deserialize.
            PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("com.talmedex.backup.base.database.data.EventData", INSTANCE, 4);
            pluginGeneratedSerialDescriptor.l("uid", true);
            pluginGeneratedSerialDescriptor.l("event", true);
            pluginGeneratedSerialDescriptor.l("pct", true);
            pluginGeneratedSerialDescriptor.l("details", true);
            descriptor = pluginGeneratedSerialDescriptor;
        }

        private $serializer() {
        }

        @Override  // a7.GeneratedSerializer
        public KSerializer<?>[] childSerializers() {
            // Holds one serializer per element, in index order. details wraps its type's
            // serializer with BuiltinSerializers.nullable, since the field may hold null.
            return new KSerializer[]{LongSerializer.INSTANCE, IntSerializer.INSTANCE, IntSerializer.INSTANCE, BuiltinSerializers.nullable(WorkInputData.$serializer.INSTANCE)};
        }

        @Override  // kotlinx.serialization.DeserializationStrategy
        public EventData deserialize(Decoder decoder) {
            SerialDescriptor serialDescriptor = this.getDescriptor();
            CompositeDecoder compositeDecoder = decoder.b(serialDescriptor);
            compositeDecoder.r();
            boolean decoding = true;
            int seenMask = 0;
            Object details = null;
            long uid = 0L;
            int event = 0;
            int pct = 0;
            while(decoding) {
                // Each iteration gets an element index. -1 ends the loop, 0 to 3 store a value and
                // set that element's bit, and any other index throws UnknownFieldException
                // carrying that index.
                int index = compositeDecoder.q(serialDescriptor);
                switch(index) {
                    case -1: {
                        decoding = false;
                        break;
                    }
                    case 0: {
                        uid = compositeDecoder.s(serialDescriptor, 0);
                        seenMask |= 1;
                        break;
                    }
                    case 1: {
                        event = compositeDecoder.x(serialDescriptor, 1);
                        seenMask |= 2;
                        break;
                    }
                    case 2: {
                        pct = compositeDecoder.x(serialDescriptor, 2);
                        seenMask |= 4;
                        break;
                    }
                    case 3: {
                        details = compositeDecoder.n(serialDescriptor, 3, WorkInputData.$serializer.INSTANCE, details);
                        seenMask |= 8;
                        break;
                    }
                    default: {
                        throw new UnknownFieldException(index);
                    }
                }
            }
            compositeDecoder.c(serialDescriptor);
            // details was held as Object during the loop and is cast here. The mask, not the local
            // values, decides which arguments the constructor keeps.
            return new EventData(seenMask, uid, event, pct, ((WorkInputData)details));
        }

        @Override  // kotlinx.serialization.KSerializer
        public SerialDescriptor getDescriptor() {
            return $serializer.descriptor;
        }

        @Override  // kotlinx.serialization.SerializationStrategy
        public void serialize(Encoder encoder, EventData value) {
            // Each comparison below uses the constructor's fallback value, so a skipped element
            // decodes back to the value it had. Changing a default in one place but not the other
            // would alter values on a round trip.
            SerialDescriptor serialDescriptor = this.getDescriptor();
            CompositeEncoder output = encoder.b(serialDescriptor);
            // Default values are skipped unless the format asks for them
            if (output.z(serialDescriptor) || value.uid != 0L) {
                output.x(serialDescriptor, 0, value.uid);
            }
            if (output.z(serialDescriptor) || value.event != 0) {
                output.u(serialDescriptor, 1, value.event);
            }
            if (output.z(serialDescriptor) || value.pct != 0) {
                output.u(serialDescriptor, 2, value.pct);
            }
            if (output.z(serialDescriptor) || value.details != null) {
                // Uses the same WorkInputData serializer that deserialize uses for index 3.
                output.w(serialDescriptor, 3, WorkInputData.$serializer.INSTANCE, value.details);
            }
            output.c(serialDescriptor);
        }

        @Override  // a7.GeneratedSerializer
        public KSerializer<?>[] typeParametersSerializers() {
            // EventData has no type parameters, so there are no serializers to supply.
            return PluginHelperInterfacesKt.EMPTY_SERIALIZER_ARRAY;
        }
    }

}
