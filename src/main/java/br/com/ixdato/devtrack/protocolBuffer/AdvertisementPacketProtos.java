/*
 * Holds a protocol buffer message for an advertisement packet and the descriptor it is read and
 * written against. The message carries a byte-string address, signed RSSI, channel, timestamp,
 * millisecond and nanosecond counts and an enum type, and it also accepts extensions. Bytes enter
 * through PARSER, whose private constructor decodes the stream tag by tag. Values are assembled in
 * Builder, and buildPartial copies them into an immutable message. The static initializer at the
 * bottom must run before any descriptor or reflection call, because the message's descriptor and
 * field accessor table are both taken from the file descriptor it builds.
 */
package br.com.ixdato.devtrack.protocolBuffer;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Static holder only: the private constructor keeps it from being instantiated, and every member
 * is static or nested.
 */
public final class AdvertisementPacketProtos
{
    private AdvertisementPacketProtos()
    {
    }

    /**
     * The body is empty, so no extension is registered here; callers can still pass a registry
     * without a special case.
     */
    public static void registerAllExtensions( ExtensionRegistryLite registry )
    {
    }

    /**
     * Widens the full registry to its lite form so that both overloads share one body.
     */
    public static void registerAllExtensions( ExtensionRegistry registry )
    {
        registerAllExtensions( (ExtensionRegistryLite) registry );
    }

    /**
     * Read-only view shared by the message and its Builder, so code that only inspects fields can
     * take either object.
     */
    public interface AdvertisementPacketOrBuilder
        extends GeneratedMessageV3.ExtendableMessageOrBuilder<AdvertisementPacket>
    {

        boolean hasAddress();

        ByteString getAddress();

        boolean hasRssi();

        int getRssi();

        boolean hasChannel();

        int getChannel();

        boolean hasTimestamp();

        int getTimestamp();

        boolean hasTimeMillis();

        int getTimeMillis();

        boolean hasTimeNanos();

        int getTimeNanos();

        boolean hasType();

        ExtensionTypes.ExtensionType getType();
    }

    /**
     * Immutable message. Each optional scalar keeps a value field plus one bit in bitField0_, so a
     * field explicitly set to 0 can be told apart from one never set.
     */
    public static final class AdvertisementPacket extends GeneratedMessageV3.ExtendableMessage<AdvertisementPacket>
        implements AdvertisementPacketOrBuilder
    {

        private static final long serialVersionUID = 0L;

        /**
         * Presence bits, one per field in declaration order: 0x01 address, 0x02 rssi, 0x04
         * channel, 0x08 timestamp, 0x10 timeMillis, 0x20 timeNanos, 0x40 type.
         */
        private int bitField0_;

        /**
         * Wire field numbers start at 10, so every tag computed below is the field number shifted
         * left by three, ORed with the wire type.
         */
        public static final int ADDRESS_FIELD_NUMBER = 10;

        private ByteString address_;

        public static final int RSSI_FIELD_NUMBER = 11;

        private int rssi_;

        public static final int CHANNEL_FIELD_NUMBER = 12;

        private int channel_;

        public static final int TIMESTAMP_FIELD_NUMBER = 13;

        private int timestamp_;

        public static final int TIME_MILLIS_FIELD_NUMBER = 14;

        private int timeMillis_;

        public static final int TIME_NANOS_FIELD_NUMBER = 15;

        private int timeNanos_;

        public static final int TYPE_FIELD_NUMBER = 16;

        /**
         * Kept as the raw enum number rather than the enum object; getType maps it back and falls
         * back to NONE.
         */
        private int type_;

        /**
         * Three-state cache for isInitialized: -1 means not yet checked, 0 means missing a
         * required field, 1 means complete.
         */
        private byte memoizedIsInitialized = -1;

        /**
         * Used by Builder.buildPartial, which writes the fields directly after this constructor
         * returns.
         */
        private AdvertisementPacket( GeneratedMessageV3.ExtendableBuilder<AdvertisementPacket, ?> builder )
        {
            super( builder );
        }

        /**
         * Sets every field to its zero value; DEFAULT_INSTANCE and the parsing constructor both
         * start from this state.
         */
        private AdvertisementPacket()
        {
            address_ = ByteString.EMPTY;
            rssi_ = 0;
            channel_ = 0;
            timestamp_ = 0;
            timeMillis_ = 0;
            timeNanos_ = 0;
            type_ = 0;
        }

        @Override
        public final UnknownFieldSet getUnknownFields()
        {
            return unknownFields;
        }

        /**
         * Decodes one message from the stream; any field not seen keeps the zero value set by
         * this().
         */
        private AdvertisementPacket( CodedInputStream input, ExtensionRegistryLite extensionRegistry )
            throws InvalidProtocolBufferException
        {
            this();
            // Collects fields this message does not declare, so they survive a round trip through
            // writeTo.
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try
            {
                boolean done = false;
                while ( !done )
                {
                    // A tag is (fieldNumber << 3) | wireType, so for example field 10 as
                    // length-delimited (type 2) gives 82, and field 11 as varint (type 0) gives
                    // 88.
                    int tag = input.readTag();
                    switch ( tag )
                    {
                        // readTag returns 0 at the end of input, which ends the loop normally.
                        case 0:
                            done = true;
                            break;
                        // parseUnknownField files the field with the extensions or the unknown
                        // fields, and returns false on an end-group tag, which also ends this
                        // message.
                        default:
                            {
                                if ( !parseUnknownField( input, unknownFields, extensionRegistry, tag ) )
                                {
                                    done = true;
                                }
                                break;
                            }
                        // Field 10, wire type 2: length-prefixed bytes.
                        case 82:
                            {
                                bitField0_ |= 0x00000001;
                                address_ = input.readBytes();
                                break;
                            }
                        // Field 11 is read as a signed int32, so a negative RSSI such as -60 comes
                        // back as -60.
                        case 88:
                            {
                                bitField0_ |= 0x00000002;
                                rssi_ = input.readInt32();
                                break;
                            }
                        // Fields 12 to 15 use readUInt32 into a Java int, so a value above
                        // 2147483647 shows up as negative.
                        case 96:
                            {
                                bitField0_ |= 0x00000004;
                                channel_ = input.readUInt32();
                                break;
                            }
                        case 104:
                            {
                                bitField0_ |= 0x00000008;
                                timestamp_ = input.readUInt32();
                                break;
                            }
                        case 112:
                            {
                                bitField0_ |= 0x00000010;
                                timeMillis_ = input.readUInt32();
                                break;
                            }
                        case 120:
                            {
                                bitField0_ |= 0x00000020;
                                timeNanos_ = input.readUInt32();
                                break;
                            }
                        // Field 16 with varint wire type: (16 << 3) | 0 = 128, which is the first
                        // tag that needs two varint bytes.
                        case 128:
                            {
                                int rawValue = input.readEnum();
                                ExtensionTypes.ExtensionType value = ExtensionTypes.ExtensionType.valueOf( rawValue );
                                // An enum number this build does not know is kept as an unknown
                                // varint under field 16 rather than dropped, and hasType stays
                                // false.
                                if ( value == null )
                                {
                                    unknownFields.mergeVarintField( 16, rawValue );
                                }
                                else
                                {
                                    bitField0_ |= 0x00000040;
                                    type_ = rawValue;
                                }
                                break;
                            }
                    }
                }
            }
            catch ( InvalidProtocolBufferException e )
            {
                // Attaches the partly filled message so a caller such as Builder.mergeFrom can
                // still merge what was read before the error.
                throw e.setUnfinishedMessage( this );
            }
            catch ( IOException e )
            {
                // Plain I/O errors are wrapped so callers see a single exception type that also
                // carries the partial message.
                throw new InvalidProtocolBufferException( e ).setUnfinishedMessage( this );
            }
            finally
            {
                // Runs on success and on failure alike, so the unfinished message attached to an
                // exception also has its unknown fields and extensions fixed.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        /**
         * Comes from the static initializer at the bottom and is null until that block has run.
         */
        public static final Descriptors.Descriptor getDescriptor()
        {
            return AdvertisementPacketProtos.internal_static_AdvertisementPacket_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
        {
            // Lets reflective access (getField, setField by descriptor) find the accessors named
            // in the static table for both the message and Builder classes.
            return AdvertisementPacketProtos.internal_static_AdvertisementPacket_fieldAccessorTable.ensureFieldAccessorsInitialized( AdvertisementPacket.class,
                AdvertisementPacket.Builder.class );
        }

        /**
         * Each has method masks its own bit; the == comparison equals the mask itself, so it is
         * true exactly when that bit is set.
         */
        public boolean hasAddress()
        {
            return ( bitField0_ & 0x00000001 ) == 1;
        }

        public ByteString getAddress()
        {
            return address_;
        }

        public boolean hasRssi()
        {
            return ( bitField0_ & 0x00000002 ) == 2;
        }

        public int getRssi()
        {
            return rssi_;
        }

        public boolean hasChannel()
        {
            return ( bitField0_ & 0x00000004 ) == 4;
        }

        public int getChannel()
        {
            return channel_;
        }

        public boolean hasTimestamp()
        {
            return ( bitField0_ & 0x00000008 ) == 8;
        }

        public int getTimestamp()
        {
            return timestamp_;
        }

        public boolean hasTimeMillis()
        {
            return ( bitField0_ & 0x00000010 ) == 16;
        }

        public int getTimeMillis()
        {
            return timeMillis_;
        }

        public boolean hasTimeNanos()
        {
            return ( bitField0_ & 0x00000020 ) == 32;
        }

        public int getTimeNanos()
        {
            return timeNanos_;
        }

        public boolean hasType()
        {
            return ( bitField0_ & 0x00000040 ) == 64;
        }

        /**
         * Maps the stored number back to the enum; a number with no constant gives NONE instead of
         * null.
         */
        public ExtensionTypes.ExtensionType getType()
        {
            ExtensionTypes.ExtensionType result = ExtensionTypes.ExtensionType.valueOf( type_ );
            return result == null ? ExtensionTypes.ExtensionType.NONE : result;
        }

        /**
         * Required fields are address, rssi, channel and timestamp; timeMillis, timeNanos and type
         * may be absent. The answer is cached because the message cannot change after
         * construction.
         */
        public final boolean isInitialized()
        {
            byte isInitialized = memoizedIsInitialized;
            if ( isInitialized == 1 )
                return true;
            if ( isInitialized == 0 )
                return false;

            if ( !hasAddress() )
            {
                memoizedIsInitialized = 0;
                return false;
            }
            if ( !hasRssi() )
            {
                memoizedIsInitialized = 0;
                return false;
            }
            if ( !hasChannel() )
            {
                memoizedIsInitialized = 0;
                return false;
            }
            if ( !hasTimestamp() )
            {
                memoizedIsInitialized = 0;
                return false;
            }
            // Extensions carry their own required-field checks, so a message with all four
            // required fields can still fail here.
            if ( !extensionsAreInitialized() )
            {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes only the fields whose presence bit is set, in field-number order, then the
         * extensions, then the unknown fields.
         */
        @Override
        public void writeTo( CodedOutputStream output )
            throws IOException
        {
            // The writer must be created before any field is written because it walks the
            // extensions in number order as output advances.
            GeneratedMessageV3.ExtendableMessage<AdvertisementPacket>.ExtensionWriter extensionWriter = newExtensionWriter();
            if ( ( bitField0_ & 0x00000001 ) == 1 )
            {
                output.writeBytes( 10, address_ );
            }
            if ( ( bitField0_ & 0x00000002 ) == 2 )
            {
                output.writeInt32( 11, rssi_ );
            }
            if ( ( bitField0_ & 0x00000004 ) == 4 )
            {
                output.writeUInt32( 12, channel_ );
            }
            if ( ( bitField0_ & 0x00000008 ) == 8 )
            {
                output.writeUInt32( 13, timestamp_ );
            }
            if ( ( bitField0_ & 0x00000010 ) == 16 )
            {
                output.writeUInt32( 14, timeMillis_ );
            }
            if ( ( bitField0_ & 0x00000020 ) == 32 )
            {
                output.writeUInt32( 15, timeNanos_ );
            }
            if ( ( bitField0_ & 0x00000040 ) == 64 )
            {
                output.writeEnum( 16, type_ );
            }
            // 536870912 is 2^29, one above the largest field number protobuf permits, so every
            // remaining extension is written.
            extensionWriter.writeUntil( 536870912, output );
            // Unknown fields come last, so fields kept from a parse are written back unchanged.
            unknownFields.writeTo( output );
        }

        /**
         * Must count exactly the bytes writeTo produces, including extensions and unknown fields;
         * delimited writing depends on it.
         */
        @Override
        public int getSerializedSize()
        {
            // memoizedSize is -1 until first computed; the message is immutable, so the value
            // never needs recomputing.
            int size = memoizedSize;
            if ( size != -1 )
                return size;

            size = 0;
            if ( ( bitField0_ & 0x00000001 ) == 1 )
            {
                // For example a 6-byte address costs 1 tag byte plus 1 length byte plus 6 data
                // bytes, 8 bytes in all.
                size += CodedOutputStream.computeBytesSize( 10, address_ );
            }
            if ( ( bitField0_ & 0x00000002 ) == 2 )
            {
                // int32 is sign-extended on the wire, so a negative RSSI such as -60 takes 10
                // varint bytes plus 1 tag byte, 11 in all.
                size += CodedOutputStream.computeInt32Size( 11, rssi_ );
            }
            if ( ( bitField0_ & 0x00000004 ) == 4 )
            {
                size += CodedOutputStream.computeUInt32Size( 12, channel_ );
            }
            if ( ( bitField0_ & 0x00000008 ) == 8 )
            {
                size += CodedOutputStream.computeUInt32Size( 13, timestamp_ );
            }
            if ( ( bitField0_ & 0x00000010 ) == 16 )
            {
                size += CodedOutputStream.computeUInt32Size( 14, timeMillis_ );
            }
            if ( ( bitField0_ & 0x00000020 ) == 32 )
            {
                size += CodedOutputStream.computeUInt32Size( 15, timeNanos_ );
            }
            if ( ( bitField0_ & 0x00000040 ) == 64 )
            {
                // Field 16 needs a 2-byte tag, so a small enum number such as 1 costs 3 bytes.
                size += CodedOutputStream.computeEnumSize( 16, type_ );
            }
            size += extensionsSerializedSize();
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        /**
         * Two packets are equal when they have the same set of present fields with equal values
         * and the same unknown fields and extensions; values of absent fields are ignored.
         */
        @Override
        public boolean equals( final Object obj )
        {
            if ( obj == this )
            {
                return true;
            }
            if ( !( obj instanceof AdvertisementPacket ) )
            {
                // Any other object falls through to the base comparison rather than simply
                // returning false.
                return super.equals( obj );
            }
            AdvertisementPacket other = (AdvertisementPacket) obj;

            boolean result = true;
            result = result && hasAddress() == other.hasAddress();
            if ( hasAddress() )
            {
                result = result && getAddress().equals( other.getAddress() );
            }
            result = result && hasRssi() == other.hasRssi();
            if ( hasRssi() )
            {
                result = result && ( getRssi() == other.getRssi() );
            }
            result = result && hasChannel() == other.hasChannel();
            if ( hasChannel() )
            {
                result = result && ( getChannel() == other.getChannel() );
            }
            result = result && hasTimestamp() == other.hasTimestamp();
            if ( hasTimestamp() )
            {
                result = result && ( getTimestamp() == other.getTimestamp() );
            }
            result = result && hasTimeMillis() == other.hasTimeMillis();
            if ( hasTimeMillis() )
            {
                result = result && ( getTimeMillis() == other.getTimeMillis() );
            }
            result = result && hasTimeNanos() == other.hasTimeNanos();
            if ( hasTimeNanos() )
            {
                result = result && ( getTimeNanos() == other.getTimeNanos() );
            }
            result = result && hasType() == other.hasType();
            if ( hasType() )
            {
                // Compares the raw numbers, which getType would otherwise map to NONE.
                result = result && type_ == other.type_;
            }
            // Two packets with identical known fields still differ when one kept extra unknown
            // fields from parsing.
            result = result && unknownFields.equals( other.unknownFields );
            result = result && getExtensionFields().equals( other.getExtensionFields() );
            return result;
        }

        /**
         * Mixes only the present fields, matching equals, so equal packets hash alike.
         */
        @Override
        public int hashCode()
        {
            // 0 is taken to mean not yet computed; a hash that really works out to 0 is just
            // computed again each time.
            if ( memoizedHashCode != 0 )
            {
                return memoizedHashCode;
            }
            // The field number is mixed in before each value, so rssi=5 alone and channel=5 alone
            // give different hashes.
            int hash = 41;
            hash = ( 19 * hash ) + getDescriptorForType().hashCode();
            if ( hasAddress() )
            {
                hash = ( 37 * hash ) + ADDRESS_FIELD_NUMBER;
                hash = ( 53 * hash ) + getAddress().hashCode();
            }
            if ( hasRssi() )
            {
                hash = ( 37 * hash ) + RSSI_FIELD_NUMBER;
                hash = ( 53 * hash ) + getRssi();
            }
            if ( hasChannel() )
            {
                hash = ( 37 * hash ) + CHANNEL_FIELD_NUMBER;
                hash = ( 53 * hash ) + getChannel();
            }
            if ( hasTimestamp() )
            {
                hash = ( 37 * hash ) + TIMESTAMP_FIELD_NUMBER;
                hash = ( 53 * hash ) + getTimestamp();
            }
            if ( hasTimeMillis() )
            {
                hash = ( 37 * hash ) + TIME_MILLIS_FIELD_NUMBER;
                hash = ( 53 * hash ) + getTimeMillis();
            }
            if ( hasTimeNanos() )
            {
                hash = ( 37 * hash ) + TIME_NANOS_FIELD_NUMBER;
                hash = ( 53 * hash ) + getTimeNanos();
            }
            if ( hasType() )
            {
                hash = ( 37 * hash ) + TYPE_FIELD_NUMBER;
                hash = ( 53 * hash ) + type_;
            }
            // Extensions are hashed by the base class helper so they stay consistent with the
            // extension comparison in equals.
            hash = hashFields( hash, getExtensionFields() );
            hash = ( 29 * hash ) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Every parseFrom overload delegates to PARSER, and parsing goes through build semantics,
         * so a result missing a required field raises InvalidProtocolBufferException.
         */
        public static AdvertisementPacket parseFrom( ByteString data )
            throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom( data );
        }

        public static AdvertisementPacket parseFrom( ByteString data, ExtensionRegistryLite extensionRegistry )
            throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom( data, extensionRegistry );
        }

        public static AdvertisementPacket parseFrom( byte[] data )
            throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom( data );
        }

        public static AdvertisementPacket parseFrom( byte[] data, ExtensionRegistryLite extensionRegistry )
            throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom( data, extensionRegistry );
        }

        /**
         * Stream variants go through parseWithIOException so that an I/O failure surfaces as
         * IOException rather than wrapped.
         */
        public static AdvertisementPacket parseFrom( InputStream input )
            throws IOException
        {
            return GeneratedMessageV3.parseWithIOException( PARSER, input );
        }

        public static AdvertisementPacket parseFrom( InputStream input, ExtensionRegistryLite extensionRegistry )
            throws IOException
        {
            return GeneratedMessageV3.parseWithIOException( PARSER, input, extensionRegistry );
        }

        /**
         * Reads a varint length prefix first and then exactly that many bytes, so several packets
         * can be read back to back from one stream.
         */
        public static AdvertisementPacket parseDelimitedFrom( InputStream input )
            throws IOException
        {
            return GeneratedMessageV3.parseDelimitedWithIOException( PARSER, input );
        }

        public static AdvertisementPacket parseDelimitedFrom( InputStream input, ExtensionRegistryLite extensionRegistry )
            throws IOException
        {
            return GeneratedMessageV3.parseDelimitedWithIOException( PARSER, input, extensionRegistry );
        }

        public static AdvertisementPacket parseFrom( CodedInputStream input )
            throws IOException
        {
            return GeneratedMessageV3.parseWithIOException( PARSER, input );
        }

        public static AdvertisementPacket parseFrom( CodedInputStream input, ExtensionRegistryLite extensionRegistry )
            throws IOException
        {
            return GeneratedMessageV3.parseWithIOException( PARSER, input, extensionRegistry );
        }

        @Override
        public AdvertisementPacket.Builder newBuilderForType()
        {
            return newBuilder();
        }

        /**
         * Every new Builder starts from the default instance, which toBuilder turns into an empty
         * Builder.
         */
        public static AdvertisementPacket.Builder newBuilder()
        {
            return DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Copies only the present fields of prototype, plus its extensions and unknown fields.
         */
        public static AdvertisementPacket.Builder newBuilder( AdvertisementPacket prototype )
        {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom( prototype );
        }

        @Override
        public AdvertisementPacket.Builder toBuilder()
        {
            // The default instance has nothing to copy, so a fresh Builder is returned without the
            // merge.
            return this == DEFAULT_INSTANCE ? new AdvertisementPacket.Builder() : new AdvertisementPacket.Builder().mergeFrom( this );
        }

        @Override
        protected AdvertisementPacket.Builder newBuilderForType( GeneratedMessageV3.BuilderParent parent )
        {
            // Used when this message is nested in another builder, so edits here notify the
            // parent.
            AdvertisementPacket.Builder builder = new AdvertisementPacket.Builder( parent );
            return builder;
        }

        /**
         * Mutable counterpart of AdvertisementPacket. It keeps its own copy of each field and
         * presence bit, and setters raise onChanged so a parent builder learns of edits.
         */
        public static final class Builder extends GeneratedMessageV3.ExtendableBuilder<AdvertisementPacket, AdvertisementPacket.Builder>
            implements AdvertisementPacketOrBuilder
        {

            /**
             * Same bit layout as the message's bitField0_; buildPartial copies the set bits across
             * one by one.
             */
            private int bitField0_;

            private ByteString address_ = ByteString.EMPTY;

            private int rssi_;

            private int channel_;

            private int timestamp_;

            private int timeMillis_;

            private int timeNanos_;

            /**
             * 0 is the number getType maps back to when no type has been set.
             */
            private int type_ = 0;

            public static final Descriptors.Descriptor getDescriptor()
            {
                return AdvertisementPacketProtos.internal_static_AdvertisementPacket_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable()
            {
                return AdvertisementPacketProtos.internal_static_AdvertisementPacket_fieldAccessorTable.ensureFieldAccessorsInitialized( AdvertisementPacket.class,
                    AdvertisementPacket.Builder.class );
            }

            private Builder()
            {
                maybeForceBuilderInitialization();
            }

            private Builder( GeneratedMessageV3.BuilderParent parent )
            {
                super( parent );
                maybeForceBuilderInitialization();
            }

            /**
             * The branch is empty, so enabling alwaysUseFieldBuilders changes nothing for this
             * message.
             */
            private void maybeForceBuilderInitialization()
            {
                if ( AdvertisementPacket.alwaysUseFieldBuilders )
                {
                }
            }

            /**
             * Resets each field to its default and clears its bit, and the base clear drops
             * extensions and unknown fields.
             */
            @Override
            public AdvertisementPacket.Builder clear()
            {
                super.clear();
                address_ = ByteString.EMPTY;
                bitField0_ = ( bitField0_ & ~0x00000001 );
                rssi_ = 0;
                bitField0_ = ( bitField0_ & ~0x00000002 );
                channel_ = 0;
                bitField0_ = ( bitField0_ & ~0x00000004 );
                timestamp_ = 0;
                bitField0_ = ( bitField0_ & ~0x00000008 );
                timeMillis_ = 0;
                bitField0_ = ( bitField0_ & ~0x00000010 );
                timeNanos_ = 0;
                bitField0_ = ( bitField0_ & ~0x00000020 );
                type_ = 0;
                bitField0_ = ( bitField0_ & ~0x00000040 );
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType()
            {
                return AdvertisementPacketProtos.internal_static_AdvertisementPacket_descriptor;
            }

            @Override
            public AdvertisementPacket getDefaultInstanceForType()
            {
                return AdvertisementPacket.getDefaultInstance();
            }

            /**
             * Throws instead of returning a packet that lacks address, rssi, channel or timestamp;
             * use buildPartial to get an incomplete one.
             */
            @Override
            public AdvertisementPacket build()
            {
                AdvertisementPacket result = buildPartial();
                if ( !result.isInitialized() )
                {
                    throw newUninitializedMessageException( result );
                }
                return result;
            }

            /**
             * Never checks required fields. Every value is copied even when its bit is clear, but
             * only the set bits reach the new message.
             */
            @Override
            public AdvertisementPacket buildPartial()
            {
                AdvertisementPacket result = new AdvertisementPacket( this );
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if ( ( from_bitField0_ & 0x00000001 ) == 1 )
                {
                    to_bitField0_ |= 0x00000001;
                }
                // Copied even when not present: then it is the default EMPTY or a value left by
                // clearAddress, and hasAddress on the result stays false.
                result.address_ = address_;
                if ( ( from_bitField0_ & 0x00000002 ) == 2 )
                {
                    to_bitField0_ |= 0x00000002;
                }
                result.rssi_ = rssi_;
                if ( ( from_bitField0_ & 0x00000004 ) == 4 )
                {
                    to_bitField0_ |= 0x00000004;
                }
                result.channel_ = channel_;
                if ( ( from_bitField0_ & 0x00000008 ) == 8 )
                {
                    to_bitField0_ |= 0x00000008;
                }
                result.timestamp_ = timestamp_;
                if ( ( from_bitField0_ & 0x00000010 ) == 16 )
                {
                    to_bitField0_ |= 0x00000010;
                }
                result.timeMillis_ = timeMillis_;
                if ( ( from_bitField0_ & 0x00000020 ) == 32 )
                {
                    to_bitField0_ |= 0x00000020;
                }
                result.timeNanos_ = timeNanos_;
                if ( ( from_bitField0_ & 0x00000040 ) == 64 )
                {
                    to_bitField0_ |= 0x00000040;
                }
                result.type_ = type_;
                // The result's bit field is replaced as a whole, so any bit the constructor set is
                // overwritten here.
                result.bitField0_ = to_bitField0_;
                // Signals the base builder that a message was built from the current state.
                onBuilt();
                return result;
            }

            @Override
            public AdvertisementPacket.Builder clone()
            {
                return super.clone();
            }

            @Override
            public AdvertisementPacket.Builder setField( Descriptors.FieldDescriptor field, Object value )
            {
                return super.setField( field, value );
            }

            @Override
            public AdvertisementPacket.Builder clearField( Descriptors.FieldDescriptor field )
            {
                return super.clearField( field );
            }

            @Override
            public AdvertisementPacket.Builder clearOneof( Descriptors.OneofDescriptor oneof )
            {
                return super.clearOneof( oneof );
            }

            @Override
            public AdvertisementPacket.Builder setRepeatedField( Descriptors.FieldDescriptor field, int index,
                                                                 Object value )
            {
                return super.setRepeatedField( field, index, value );
            }

            @Override
            public AdvertisementPacket.Builder addRepeatedField( Descriptors.FieldDescriptor field, Object value )
            {
                return super.addRepeatedField( field, value );
            }

            @Override
            public <Type> AdvertisementPacket.Builder setExtension( GeneratedMessage.GeneratedExtension<AdvertisementPacket, Type> extension,
                                                                    Type value )
            {
                return super.setExtension( extension, value );
            }

            @Override
            public <Type> AdvertisementPacket.Builder setExtension( GeneratedMessage.GeneratedExtension<AdvertisementPacket, List<Type>> extension, int index,
                                                                    Type value )
            {
                return super.setExtension( extension, index, value );
            }

            @Override
            public <Type> AdvertisementPacket.Builder addExtension( GeneratedMessage.GeneratedExtension<AdvertisementPacket, List<Type>> extension,
                                                                    Type value )
            {
                return super.addExtension( extension, value );
            }

            @Override
            public <Type> AdvertisementPacket.Builder clearExtension( GeneratedMessage.GeneratedExtension<AdvertisementPacket, ?> extension )
            {
                return super.clearExtension( extension );
            }

            /**
             * Takes a typed fast path for the same message type; any other Message is merged
             * reflectively by the base class.
             */
            @Override
            public AdvertisementPacket.Builder mergeFrom( Message other )
            {
                if ( other instanceof AdvertisementPacket )
                {
                    return mergeFrom( (AdvertisementPacket) other );
                }
                else
                {
                    super.mergeFrom( other );
                    return this;
                }
            }

            /**
             * Fields present in other overwrite those here; fields absent in other leave this
             * builder unchanged.
             */
            public AdvertisementPacket.Builder mergeFrom( AdvertisementPacket other )
            {
                // The default instance has no present fields, extensions or unknown fields, so
                // merging it would change nothing.
                if ( other == AdvertisementPacket.getDefaultInstance() )
                    return this;
                if ( other.hasAddress() )
                {
                    setAddress( other.getAddress() );
                }
                if ( other.hasRssi() )
                {
                    setRssi( other.getRssi() );
                }
                if ( other.hasChannel() )
                {
                    setChannel( other.getChannel() );
                }
                if ( other.hasTimestamp() )
                {
                    setTimestamp( other.getTimestamp() );
                }
                if ( other.hasTimeMillis() )
                {
                    setTimeMillis( other.getTimeMillis() );
                }
                if ( other.hasTimeNanos() )
                {
                    setTimeNanos( other.getTimeNanos() );
                }
                if ( other.hasType() )
                {
                    // An unknown raw number in other never reaches here, since hasType is false
                    // for it, so NONE never replaces a real value by mistake.
                    setType( other.getType() );
                }
                // Extensions and unknown fields merge after the declared fields, so a repeated
                // unknown field appends to what is already here.
                this.mergeExtensionFields( other );
                this.mergeUnknownFields( other.unknownFields );
                onChanged();
                return this;
            }

            /**
             * Same required-field rule as the message's isInitialized, but not cached, because the
             * builder can still change.
             */
            public final boolean isInitialized()
            {
                if ( !hasAddress() )
                {
                    return false;
                }
                if ( !hasRssi() )
                {
                    return false;
                }
                if ( !hasChannel() )
                {
                    return false;
                }
                if ( !hasTimestamp() )
                {
                    return false;
                }
                if ( !extensionsAreInitialized() )
                {
                    return false;
                }
                return true;
            }

            /**
             * Parses with parsePartialFrom, so a missing required field is no error here; check it
             * later with build or isInitialized.
             */
            @Override
            public AdvertisementPacket.Builder mergeFrom( CodedInputStream input, ExtensionRegistryLite extensionRegistry )
                throws IOException
            {
                AdvertisementPacket parsedMessage = null;
                try
                {
                    parsedMessage = PARSER.parsePartialFrom( input, extensionRegistry );
                }
                catch ( InvalidProtocolBufferException e )
                {
                    // On a parse error the partly decoded message is recovered so the finally
                    // block can still merge it before the exception propagates.
                    parsedMessage = (AdvertisementPacket) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                }
                finally
                {
                    // parsedMessage stays null only when no message was produced at all; otherwise
                    // even partial data is merged into this builder.
                    if ( parsedMessage != null )
                    {
                        mergeFrom( parsedMessage );
                    }
                }
                return this;
            }

            public boolean hasAddress()
            {
                return ( bitField0_ & 0x00000001 ) == 1;
            }

            public ByteString getAddress()
            {
                return address_;
            }

            /**
             * Null is rejected here, so a null address can never reach writeTo or hashCode.
             */
            public AdvertisementPacket.Builder setAddress( ByteString value )
            {
                if ( value == null )
                {
                    throw new NullPointerException();
                }
                // Sets the presence bit even for ByteString.EMPTY, so an empty address still
                // counts as set and is written to the wire.
                bitField0_ |= 0x00000001;
                address_ = value;
                onChanged();
                return this;
            }

            /**
             * Clears the bit and restores the default so the required check for address fails
             * again.
             */
            public AdvertisementPacket.Builder clearAddress()
            {
                bitField0_ = ( bitField0_ & ~0x00000001 );
                // Takes the default from the default instance, which is ByteString.EMPTY.
                address_ = AdvertisementPacket.getDefaultInstance().getAddress();
                onChanged();
                return this;
            }

            public boolean hasRssi()
            {
                return ( bitField0_ & 0x00000002 ) == 2;
            }

            public int getRssi()
            {
                return rssi_;
            }

            /**
             * Any int is accepted; with the bit set, a value of 0 is still written and compared.
             */
            public AdvertisementPacket.Builder setRssi( int value )
            {
                bitField0_ |= 0x00000002;
                rssi_ = value;
                onChanged();
                return this;
            }

            public AdvertisementPacket.Builder clearRssi()
            {
                bitField0_ = ( bitField0_ & ~0x00000002 );
                rssi_ = 0;
                onChanged();
                return this;
            }

            public boolean hasChannel()
            {
                return ( bitField0_ & 0x00000004 ) == 4;
            }

            public int getChannel()
            {
                return channel_;
            }

            public AdvertisementPacket.Builder setChannel( int value )
            {
                bitField0_ |= 0x00000004;
                channel_ = value;
                onChanged();
                return this;
            }

            public AdvertisementPacket.Builder clearChannel()
            {
                bitField0_ = ( bitField0_ & ~0x00000004 );
                channel_ = 0;
                onChanged();
                return this;
            }

            public boolean hasTimestamp()
            {
                return ( bitField0_ & 0x00000008 ) == 8;
            }

            public int getTimestamp()
            {
                return timestamp_;
            }

            /**
             * No range check: 0 here still marks the required timestamp as present.
             */
            public AdvertisementPacket.Builder setTimestamp( int value )
            {
                bitField0_ |= 0x00000008;
                timestamp_ = value;
                onChanged();
                return this;
            }

            public AdvertisementPacket.Builder clearTimestamp()
            {
                bitField0_ = ( bitField0_ & ~0x00000008 );
                timestamp_ = 0;
                onChanged();
                return this;
            }

            public boolean hasTimeMillis()
            {
                return ( bitField0_ & 0x00000010 ) == 16;
            }

            public int getTimeMillis()
            {
                return timeMillis_;
            }

            public AdvertisementPacket.Builder setTimeMillis( int value )
            {
                bitField0_ |= 0x00000010;
                timeMillis_ = value;
                onChanged();
                return this;
            }

            public AdvertisementPacket.Builder clearTimeMillis()
            {
                bitField0_ = ( bitField0_ & ~0x00000010 );
                timeMillis_ = 0;
                onChanged();
                return this;
            }

            public boolean hasTimeNanos()
            {
                return ( bitField0_ & 0x00000020 ) == 32;
            }

            public int getTimeNanos()
            {
                return timeNanos_;
            }

            public AdvertisementPacket.Builder setTimeNanos( int value )
            {
                bitField0_ |= 0x00000020;
                timeNanos_ = value;
                onChanged();
                return this;
            }

            public AdvertisementPacket.Builder clearTimeNanos()
            {
                bitField0_ = ( bitField0_ & ~0x00000020 );
                timeNanos_ = 0;
                onChanged();
                return this;
            }

            public boolean hasType()
            {
                return ( bitField0_ & 0x00000040 ) == 64;
            }

            public ExtensionTypes.ExtensionType getType()
            {
                ExtensionTypes.ExtensionType result = ExtensionTypes.ExtensionType.valueOf( type_ );
                return result == null ? ExtensionTypes.ExtensionType.NONE : result;
            }

            /**
             * Stores only the enum's number; null is rejected the same way as for setAddress.
             */
            public AdvertisementPacket.Builder setType( ExtensionTypes.ExtensionType value )
            {
                if ( value == null )
                {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000040;
                // getNumber gives the value written as the varint in field 16.
                type_ = value.getNumber();
                onChanged();
                return this;
            }

            /**
             * Resets to 0 and clears the bit, so getType reports whatever constant has number 0,
             * or NONE if none does.
             */
            public AdvertisementPacket.Builder clearType()
            {
                bitField0_ = ( bitField0_ & ~0x00000040 );
                type_ = 0;
                onChanged();
                return this;
            }

            @Override
            public final AdvertisementPacket.Builder setUnknownFields( final UnknownFieldSet unknownFields )
            {
                return super.setUnknownFields( unknownFields );
            }

            @Override
            public final AdvertisementPacket.Builder mergeUnknownFields( final UnknownFieldSet unknownFields )
            {
                return super.mergeUnknownFields( unknownFields );
            }

        }

        /**
         * Built with the no-argument constructor, so every field is zero and no presence bit is
         * set.
         */
        private static final AdvertisementPacket DEFAULT_INSTANCE = new AdvertisementPacket();

        public static AdvertisementPacket getDefaultInstance()
        {
            return DEFAULT_INSTANCE;
        }

        /**
         * The parser produces messages through the parsing constructor; the public field and
         * parser() hand out the same instance.
         */
        @Deprecated
        public static final Parser<AdvertisementPacket> PARSER = new AbstractParser<AdvertisementPacket>()
        {
            // Reads one message without a required-field check; the base parser's parseFrom
            // methods add that check.
            public AdvertisementPacket parsePartialFrom( CodedInputStream input, ExtensionRegistryLite extensionRegistry )
                throws InvalidProtocolBufferException
            {
                return new AdvertisementPacket( input, extensionRegistry );
            }
        };

        /**
         * Accessor for the same shared PARSER instance.
         */
        public static Parser<AdvertisementPacket> parser()
        {
            return PARSER;
        }

        @Override
        public Parser<AdvertisementPacket> getParserForType()
        {
            return PARSER;
        }

        @Override
        public AdvertisementPacket getDefaultInstanceForType()
        {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Assigned once by the assigner in the static block; getDescriptor returns null until that
     * block has run.
     */
    private static Descriptors.FileDescriptor descriptor;

    /**
     * The message type at index 0 of the file descriptor; both getDescriptor methods and
     * getDescriptorForType return it.
     */
    private static final Descriptors.Descriptor internal_static_AdvertisementPacket_descriptor;

    /**
     * Binds each descriptor field to accessors found by name on the message and Builder classes.
     */
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_AdvertisementPacket_fieldAccessorTable;

    public static Descriptors.FileDescriptor getDescriptor()
    {
        return descriptor;
    }

    /**
     * Order matters here: the file descriptor must be assigned before the message descriptor is
     * read from it, and that must exist before the accessor table is built.
     */
    static
    {
        // Serialized descriptor of the .proto file, split into string pieces that are joined
        // before parsing.
        String[] descriptorData = { "\n\031AdvertisementPacket.proto\032\024ExtensionTypes.proto\"\273\001\n\023" +
                                        "AdvertisementPacket\022\017\n\007address\030\n \002(\014\022\f\n\004rs" +
                                        "si\030\013 \002(\005\022\017\n\007channel\030\f \002(\r\022\021\n\ttimestamp\030\r " +
                                        "\002(\r\022\026\n\013time_millis\030\016 \001(\r:\0010\022\025\n\ntime_nanos" +
                                        "\030\017 \001(\r:\0010\022\"\n\004type\030\020 \001(\0162\016.ExtensionType:" +
                                        "\004NONE*\010\010d\020\200\200\200\200\002J\004\010\001\020\nBI\n,br.com.devtecnolo" +
                                        "gia.devtrack.protocolBufferB\031AdvertisementP" +
                                        "acketProtos" };
        // Called back with the finished file descriptor; returning null means no extensions need
        // registering with it.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner()
        {
            public ExtensionRegistry assignDescriptors( Descriptors.FileDescriptor root )
            {
                descriptor = root;
                return null;
            }
        };
        // The ExtensionTypes descriptor is passed as a dependency so that the type field's enum
        // reference can be resolved.
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom( descriptorData,
                                                                   new Descriptors.FileDescriptor[] { ExtensionTypes.getDescriptor() }, assigner );
        // The file defines a single message type, so index 0 is AdvertisementPacket.
        internal_static_AdvertisementPacket_descriptor = getDescriptor().getMessageTypes().get( 0 );
        // Names must appear in field order and match the accessor names, such as getAddress and
        // setAddress; a missing or misspelled name breaks reflective access.
        internal_static_AdvertisementPacket_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable( internal_static_AdvertisementPacket_descriptor,
                                                                                                            new String[] { "Address", "Rssi", "Channel", "Timestamp", "TimeMillis", "TimeNanos", "Type", } );
        // Touches the dependency's descriptor again so that class is fully initialized along with
        // this one.
        ExtensionTypes.getDescriptor();
    }
}
