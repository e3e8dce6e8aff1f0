package com.evtavan.headunitrevived.aap.protocol.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class MediaPlayback {
    private static Descriptors.FileDescriptor descriptor;
    private static final Descriptors.Descriptor internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaPlaybackStatus_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaPlaybackStatus_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaMetaData_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaMetaData_fieldAccessorTable;

    public enum MsgType implements ProtocolMessageEnum {
        MSG_PLAYBACK_METADATA(32769),
        MSG_PLAYBACK_STARTRESPONSE(32770),
        MSG_PLAYBACK_METADATASTART(32771);
        
        public static final int MSG_PLAYBACK_METADATASTART_VALUE = 32771;
        public static final int MSG_PLAYBACK_METADATA_VALUE = 32769;
        public static final int MSG_PLAYBACK_STARTRESPONSE_VALUE = 32770;
        private static final MsgType[] VALUES = values();
        private static final Internal.EnumLiteMap<MsgType> internalValueMap = new Internal.EnumLiteMap<MsgType>() {
            public MsgType findValueByNumber(int number) {
                return MsgType.forNumber(number);
            }
        };
        private final int value;

        public final int getNumber() {
            return this.value;
        }

        @Deprecated
        public static MsgType valueOf(int value) {
            return forNumber(value);
        }

        public static MsgType forNumber(int value) {
            switch (value) {
                case 32769:
                    return MSG_PLAYBACK_METADATA;
                case 32770:
                    return MSG_PLAYBACK_STARTRESPONSE;
                case 32771:
                    return MSG_PLAYBACK_METADATASTART;
                default:
                    return null;
            }
        }

        public static Internal.EnumLiteMap<MsgType> internalGetValueMap() {
            return internalValueMap;
        }

        public final Descriptors.EnumValueDescriptor getValueDescriptor() {
            return getDescriptor().getValues().get(ordinal());
        }

        public final Descriptors.EnumDescriptor getDescriptorForType() {
            return getDescriptor();
        }

        public static final Descriptors.EnumDescriptor getDescriptor() {
            return MediaPlayback.getDescriptor().getEnumTypes().get(0);
        }

        public static MsgType valueOf(Descriptors.EnumValueDescriptor desc) {
            if (desc.getType() == getDescriptor()) {
                return VALUES[desc.getIndex()];
            }
            throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
        }

        private MsgType(int value) {
            this.value = value;
        }
    }

    public interface MediaPlaybackStatusOrBuilder extends MessageOrBuilder {
        boolean getRepeat();

        boolean getRepeatOne();

        boolean getShuffle();

        MediaPlaybackStatus.State getState();

        String getMediaSource();

        ByteString getMediaSourceBytes();

        int getPlaybackSeconds();

        boolean hasRepeat();

        boolean hasRepeatOne();

        boolean hasShuffle();

        boolean hasState();

        boolean hasMediaSource();

        boolean hasPlaybackSeconds();
    }

    private MediaPlayback() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static final class MediaPlaybackStatus extends GeneratedMessageV3 implements MediaPlaybackStatusOrBuilder {
        public static final int MEDIA_SOURCE_FIELD_NUMBER = 2;
        public static final int PLAYBACK_SECONDS_FIELD_NUMBER = 3;
        public static final int REPEAT_FIELD_NUMBER = 5;
        public static final int REPEAT_ONE_FIELD_NUMBER = 6;
        public static final int SHUFFLE_FIELD_NUMBER = 4;
        public static final int STATE_FIELD_NUMBER = 1;
        private static final MediaPlaybackStatus DEFAULT_INSTANCE = new MediaPlaybackStatus();
        @Deprecated
        public static final Parser<MediaPlaybackStatus> PARSER = new AbstractParser<MediaPlaybackStatus>() {
            public MediaPlaybackStatus parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                Builder builder = MediaPlaybackStatus.newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                    return builder.buildPartial();
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
                }
            }
        };
        private static final long serialVersionUID = 0;
        private int bitField0_;
        private boolean repeatOne_;
        private boolean repeat_;
        private boolean shuffle_;
        private volatile Object mediaSource_ = "";
        private int playbackSeconds_;
        private byte memoizedIsInitialized;
        private int state_ = 1;

        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements MediaPlaybackStatusOrBuilder {
            private int bitField0_;
            private int playbackSeconds_;
            private boolean repeatOne_;
            private boolean repeat_;
            private boolean shuffle_;
            private int state_ = 1;
            private Object mediaSource_ = "";

            public static final Descriptors.Descriptor getDescriptor() {
                return MediaPlayback.internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaPlaybackStatus_descriptor;
            }

            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return MediaPlayback.internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaPlaybackStatus_fieldAccessorTable.ensureFieldAccessorsInitialized(MediaPlaybackStatus.class, Builder.class);
            }

            private Builder() {
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
            }

            public Builder clear() {
                super.clear();
                this.bitField0_ = 0;
                this.state_ = 1;
                this.mediaSource_ = "";
                this.playbackSeconds_ = 0;
                this.shuffle_ = false;
                this.repeat_ = false;
                this.repeatOne_ = false;
                return this;
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return MediaPlayback.internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaPlaybackStatus_descriptor;
            }

            public MediaPlaybackStatus getDefaultInstanceForType() {
                return MediaPlaybackStatus.getDefaultInstance();
            }

            public MediaPlaybackStatus build() {
                MediaPlaybackStatus result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            public MediaPlaybackStatus buildPartial() {
                MediaPlaybackStatus result = new MediaPlaybackStatus(this);
                if (this.bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            private void buildPartial0(MediaPlaybackStatus result) {
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 1) != 0) {
                    result.state_ = this.state_;
                    to_bitField0_ |= 1;
                }
                if ((from_bitField0_ & 2) != 0) {
                    result.mediaSource_ = this.mediaSource_;
                    to_bitField0_ |= 2;
                }
                if ((from_bitField0_ & 4) != 0) {
                    result.playbackSeconds_ = this.playbackSeconds_;
                    to_bitField0_ |= 4;
                }
                if ((from_bitField0_ & 8) != 0) {
                    result.shuffle_ = this.shuffle_;
                    to_bitField0_ |= 8;
                }
                if ((from_bitField0_ & 16) != 0) {
                    result.repeat_ = this.repeat_;
                    to_bitField0_ |= 16;
                }
                if ((from_bitField0_ & 32) != 0) {
                    result.repeatOne_ = this.repeatOne_;
                    to_bitField0_ |= 32;
                }
                result.bitField0_ |= to_bitField0_;
            }

            public Builder clone() {
                return super.clone();
            }

            public Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return super.setField(field, value);
            }

            public Builder clearField(Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return super.addRepeatedField(field, value);
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof MediaPlaybackStatus) {
                    return mergeFrom((MediaPlaybackStatus) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(MediaPlaybackStatus other) {
                if (other == MediaPlaybackStatus.getDefaultInstance()) {
                    return this;
                }
                if (other.hasState()) {
                    setState(other.getState());
                }
                if (other.hasMediaSource()) {
                    this.mediaSource_ = other.mediaSource_;
                    this.bitField0_ |= 2;
                    onChanged();
                }
                if (other.hasPlaybackSeconds()) {
                    setPlaybackSeconds(other.getPlaybackSeconds());
                }
                if (other.hasShuffle()) {
                    setShuffle(other.getShuffle());
                }
                if (other.hasRepeat()) {
                    setRepeat(other.getRepeat());
                }
                if (other.hasRepeatOne()) {
                    setRepeatOne(other.getRepeatOne());
                }
                mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                boolean done = false;
                while (!done) {
                    try {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 8:
                                    int tmpRaw = input.readEnum();
                                    if (MediaPlaybackStatus.State.forNumber(tmpRaw) != null) {
                                        this.state_ = tmpRaw;
                                        this.bitField0_ |= 1;
                                        break;
                                    } else {
                                        mergeUnknownVarintField(1, tmpRaw);
                                        break;
                                    }
                                case 18:
                                    this.mediaSource_ = input.readBytes();
                                    this.bitField0_ |= 2;
                                    break;
                                case 24:
                                    this.playbackSeconds_ = input.readUInt32();
                                    this.bitField0_ |= 4;
                                    break;
                                case 32:
                                    this.shuffle_ = input.readBool();
                                    this.bitField0_ |= 8;
                                    break;
                                case 40:
                                    this.repeat_ = input.readBool();
                                    this.bitField0_ |= 16;
                                    break;
                                case 48:
                                    this.repeatOne_ = input.readBool();
                                    this.bitField0_ |= 32;
                                    break;
                                default:
                                    if (super.parseUnknownField(input, extensionRegistry, tag)) {
                                        break;
                                    } else {
                                        done = true;
                                        break;
                                    }
                            }
                        } catch (InvalidProtocolBufferException e) {
                            throw e.unwrapIOException();
                        }
                    } catch (Throwable th) {
                        onChanged();
                        throw th;
                    }
                }
                onChanged();
                return this;
            }

            public boolean hasState() {
                return (this.bitField0_ & 1) != 0;
            }

            public State getState() {
                State result = State.forNumber(this.state_);
                return result == null ? State.STOPPED : result;
            }

            public Builder setState(State value) {
                if (value != null) {
                    this.bitField0_ |= 1;
                    this.state_ = value.getNumber();
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public Builder clearState() {
                this.bitField0_ &= -2;
                this.state_ = 1;
                onChanged();
                return this;
            }

            public boolean hasMediaSource() {
                return (this.bitField0_ & 2) != 0;
            }

            public String getMediaSource() {
                Object ref = this.mediaSource_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.mediaSource_ = s;
                }
                return s;
            }

            public ByteString getMediaSourceBytes() {
                Object ref = this.mediaSource_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.mediaSource_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setMediaSource(String value) {
                if (value != null) {
                    this.mediaSource_ = value;
                    this.bitField0_ |= 2;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public Builder clearMediaSource() {
                this.mediaSource_ = MediaPlaybackStatus.getDefaultInstance().getMediaSource();
                this.bitField0_ &= -3;
                onChanged();
                return this;
            }

            public Builder setMediaSourceBytes(ByteString value) {
                if (value != null) {
                    this.mediaSource_ = value;
                    this.bitField0_ |= 2;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public boolean hasPlaybackSeconds() {
                return (this.bitField0_ & 4) != 0;
            }

            public int getPlaybackSeconds() {
                return this.playbackSeconds_;
            }

            public Builder setPlaybackSeconds(int value) {
                this.playbackSeconds_ = value;
                this.bitField0_ |= 4;
                onChanged();
                return this;
            }

            public Builder clearPlaybackSeconds() {
                this.bitField0_ &= -5;
                this.playbackSeconds_ = 0;
                onChanged();
                return this;
            }

            public boolean hasShuffle() {
                return (this.bitField0_ & 8) != 0;
            }

            public boolean getShuffle() {
                return this.shuffle_;
            }

            public Builder setShuffle(boolean value) {
                this.shuffle_ = value;
                this.bitField0_ |= 8;
                onChanged();
                return this;
            }

            public Builder clearShuffle() {
                this.bitField0_ &= -9;
                this.shuffle_ = false;
                onChanged();
                return this;
            }

            public boolean hasRepeat() {
                return (this.bitField0_ & 16) != 0;
            }

            public boolean getRepeat() {
                return this.repeat_;
            }

            public Builder setRepeat(boolean value) {
                this.repeat_ = value;
                this.bitField0_ |= 16;
                onChanged();
                return this;
            }

            public Builder clearRepeat() {
                this.bitField0_ &= -17;
                this.repeat_ = false;
                onChanged();
                return this;
            }

            public boolean hasRepeatOne() {
                return (this.bitField0_ & 32) != 0;
            }

            public boolean getRepeatOne() {
                return this.repeatOne_;
            }

            public Builder setRepeatOne(boolean value) {
                this.repeatOne_ = value;
                this.bitField0_ |= 32;
                onChanged();
                return this;
            }

            public Builder clearRepeatOne() {
                this.bitField0_ &= -33;
                this.repeatOne_ = false;
                onChanged();
                return this;
            }

            public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }

        private MediaPlaybackStatus(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = (byte) -1;
        }

        private MediaPlaybackStatus() {
            this.memoizedIsInitialized = (byte) -1;
            this.state_ = 1;
            this.mediaSource_ = "";
        }

        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new MediaPlaybackStatus();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return MediaPlayback.internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaPlaybackStatus_descriptor;
        }

        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return MediaPlayback.internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaPlaybackStatus_fieldAccessorTable.ensureFieldAccessorsInitialized(MediaPlaybackStatus.class, Builder.class);
        }

        public enum State implements ProtocolMessageEnum {
            STOPPED(1),
            PLAYING(2),
            PAUSED(3);
            
            public static final int PAUSED_VALUE = 3;
            public static final int PLAYING_VALUE = 2;
            public static final int STOPPED_VALUE = 1;
            private static final State[] VALUES = values();
            private static final Internal.EnumLiteMap<State> internalValueMap = new Internal.EnumLiteMap<State>() {
                public State findValueByNumber(int number) {
                    return State.forNumber(number);
                }
            };
            private final int value;

            public final int getNumber() {
                return this.value;
            }

            @Deprecated
            public static State valueOf(int value) {
                return forNumber(value);
            }

            public static State forNumber(int value) {
                if (value == 1) {
                    return STOPPED;
                }
                if (value == 2) {
                    return PLAYING;
                }
                if (value != 3) {
                    return null;
                }
                return PAUSED;
            }

            public static Internal.EnumLiteMap<State> internalGetValueMap() {
                return internalValueMap;
            }

            public final Descriptors.EnumValueDescriptor getValueDescriptor() {
                return getDescriptor().getValues().get(ordinal());
            }

            public final Descriptors.EnumDescriptor getDescriptorForType() {
                return getDescriptor();
            }

            public static final Descriptors.EnumDescriptor getDescriptor() {
                return MediaPlaybackStatus.getDescriptor().getEnumTypes().get(0);
            }

            public static State valueOf(Descriptors.EnumValueDescriptor desc) {
                if (desc.getType() == getDescriptor()) {
                    return VALUES[desc.getIndex()];
                }
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            }

            private State(int value) {
                this.value = value;
            }
        }

        public boolean hasState() {
            return (this.bitField0_ & 1) != 0;
        }

        public State getState() {
            State result = State.forNumber(this.state_);
            return result == null ? State.STOPPED : result;
        }

        public boolean hasMediaSource() {
            return (this.bitField0_ & 2) != 0;
        }

        public String getMediaSource() {
            Object ref = this.mediaSource_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.mediaSource_ = s;
            }
            return s;
        }

        public ByteString getMediaSourceBytes() {
            Object ref = this.mediaSource_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.mediaSource_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasPlaybackSeconds() {
            return (this.bitField0_ & 4) != 0;
        }

        public int getPlaybackSeconds() {
            return this.playbackSeconds_;
        }

        public boolean hasShuffle() {
            return (this.bitField0_ & 8) != 0;
        }

        public boolean getShuffle() {
            return this.shuffle_;
        }

        public boolean hasRepeat() {
            return (this.bitField0_ & 16) != 0;
        }

        public boolean getRepeat() {
            return this.repeat_;
        }

        public boolean hasRepeatOne() {
            return (this.bitField0_ & 32) != 0;
        }

        public boolean getRepeatOne() {
            return this.repeatOne_;
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            if ((this.bitField0_ & 1) != 0) {
                output.writeEnum(1, this.state_);
            }
            if ((this.bitField0_ & 2) != 0) {
                GeneratedMessageV3.writeString(output, 2, this.mediaSource_);
            }
            if ((this.bitField0_ & 4) != 0) {
                output.writeUInt32(3, this.playbackSeconds_);
            }
            if ((this.bitField0_ & 8) != 0) {
                output.writeBool(4, this.shuffle_);
            }
            if ((this.bitField0_ & 16) != 0) {
                output.writeBool(5, this.repeat_);
            }
            if ((this.bitField0_ & 32) != 0) {
                output.writeBool(6, this.repeatOne_);
            }
            getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            }
            int size2 = 0;
            if ((this.bitField0_ & 1) != 0) {
                size2 = 0 + CodedOutputStream.computeEnumSize(1, this.state_);
            }
            if ((this.bitField0_ & 2) != 0) {
                size2 += GeneratedMessageV3.computeStringSize(2, this.mediaSource_);
            }
            if ((this.bitField0_ & 4) != 0) {
                size2 += CodedOutputStream.computeUInt32Size(3, this.playbackSeconds_);
            }
            if ((this.bitField0_ & 8) != 0) {
                size2 += CodedOutputStream.computeBoolSize(4, this.shuffle_);
            }
            if ((this.bitField0_ & 16) != 0) {
                size2 += CodedOutputStream.computeBoolSize(5, this.repeat_);
            }
            if ((this.bitField0_ & 32) != 0) {
                size2 += CodedOutputStream.computeBoolSize(6, this.repeatOne_);
            }
            int size3 = size2 + getUnknownFields().getSerializedSize();
            this.memoizedSize = size3;
            return size3;
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof MediaPlaybackStatus)) {
                return super.equals(obj);
            }
            MediaPlaybackStatus other = (MediaPlaybackStatus) obj;
            if (hasState() != other.hasState()) {
                return false;
            }
            if (hasState() && this.state_ != other.state_) {
                return false;
            }
            if (hasMediaSource() != other.hasMediaSource()) {
                return false;
            }
            if (hasMediaSource() && !getMediaSource().equals(other.getMediaSource())) {
                return false;
            }
            if (hasPlaybackSeconds() != other.hasPlaybackSeconds()) {
                return false;
            }
            if (hasPlaybackSeconds() && getPlaybackSeconds() != other.getPlaybackSeconds()) {
                return false;
            }
            if (hasShuffle() != other.hasShuffle()) {
                return false;
            }
            if (hasShuffle() && getShuffle() != other.getShuffle()) {
                return false;
            }
            if (hasRepeat() != other.hasRepeat()) {
                return false;
            }
            if (hasRepeat() && getRepeat() != other.getRepeat()) {
                return false;
            }
            if (hasRepeatOne() != other.hasRepeatOne()) {
                return false;
            }
            if ((!hasRepeatOne() || getRepeatOne() == other.getRepeatOne()) && getUnknownFields().equals(other.getUnknownFields())) {
                return true;
            }
            return false;
        }

        public int hashCode() {
            int i = this.memoizedHashCode;
            if (i != 0) {
                return i;
            }
            int hash2 = (41 * 19) + getDescriptor().hashCode();
            if (hasState()) {
                hash2 = (((hash2 * 37) + 1) * 53) + this.state_;
            }
            if (hasMediaSource()) {
                hash2 = (((hash2 * 37) + 2) * 53) + getMediaSource().hashCode();
            }
            if (hasPlaybackSeconds()) {
                hash2 = (((hash2 * 37) + 3) * 53) + getPlaybackSeconds();
            }
            if (hasShuffle()) {
                hash2 = (((hash2 * 37) + 4) * 53) + Internal.hashBoolean(getShuffle());
            }
            if (hasRepeat()) {
                hash2 = (((hash2 * 37) + 5) * 53) + Internal.hashBoolean(getRepeat());
            }
            if (hasRepeatOne()) {
                hash2 = (((hash2 * 37) + 6) * 53) + Internal.hashBoolean(getRepeatOne());
            }
            int hash3 = (hash2 * 29) + getUnknownFields().hashCode();
            this.memoizedHashCode = hash3;
            return hash3;
        }

        public static MediaPlaybackStatus parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static MediaPlaybackStatus parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static MediaPlaybackStatus parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static MediaPlaybackStatus parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static MediaPlaybackStatus parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static MediaPlaybackStatus parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static MediaPlaybackStatus parseFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static MediaPlaybackStatus parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static MediaPlaybackStatus parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static MediaPlaybackStatus parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static MediaPlaybackStatus parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static MediaPlaybackStatus parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(MediaPlaybackStatus prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return new Builder(parent);
        }

        public static MediaPlaybackStatus getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<MediaPlaybackStatus> parser() {
            return PARSER;
        }

        public Parser<MediaPlaybackStatus> getParserForType() {
            return PARSER;
        }

        public MediaPlaybackStatus getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
    }

    public interface MediaMetaDataOrBuilder extends MessageOrBuilder {
        String getAlbum();

        ByteString getAlbumArt();

        ByteString getAlbumBytes();

        String getArtist();

        ByteString getArtistBytes();

        int getDurationSeconds();

        String getPlaylist();

        ByteString getPlaylistBytes();

        int getRating();

        String getSong();

        ByteString getSongBytes();

        boolean hasAlbum();

        boolean hasAlbumArt();

        boolean hasArtist();

        boolean hasDurationSeconds();

        boolean hasPlaylist();

        boolean hasRating();

        boolean hasSong();
    }

    public static final class MediaMetaData extends GeneratedMessageV3 implements MediaMetaDataOrBuilder {
        public static final int ALBUM_ART_FIELD_NUMBER = 4;
        public static final int ALBUM_FIELD_NUMBER = 3;
        public static final int ARTIST_FIELD_NUMBER = 2;
        public static final int DURATION_SECONDS_FIELD_NUMBER = 6;
        public static final int PLAYLIST_FIELD_NUMBER = 5;
        public static final int RATING_FIELD_NUMBER = 7;
        public static final int SONG_FIELD_NUMBER = 1;
        private static final MediaMetaData DEFAULT_INSTANCE = new MediaMetaData();
        @Deprecated
        public static final Parser<MediaMetaData> PARSER = new AbstractParser<MediaMetaData>() {
            public MediaMetaData parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                Builder builder = MediaMetaData.newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                    return builder.buildPartial();
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
                }
            }
        };
        private static final long serialVersionUID = 0;
        private ByteString albumArt_ = ByteString.EMPTY;
        private volatile Object album_ = "";
        private volatile Object artist_ = "";
        private int bitField0_;
        private int durationSeconds_;
        private byte memoizedIsInitialized;
        private volatile Object playlist_ = "";
        private int rating_;
        private volatile Object song_ = "";

        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements MediaMetaDataOrBuilder {
            private ByteString albumArt_;
            private Object album_;
            private Object artist_;
            private int bitField0_;
            private int durationSeconds_;
            private Object playlist_;
            private int rating_;
            private Object song_;

            public static final Descriptors.Descriptor getDescriptor() {
                return MediaPlayback.internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaMetaData_descriptor;
            }

            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return MediaPlayback.internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaMetaData_fieldAccessorTable.ensureFieldAccessorsInitialized(MediaMetaData.class, Builder.class);
            }

            private Builder() {
                this.song_ = "";
                this.artist_ = "";
                this.album_ = "";
                this.albumArt_ = ByteString.EMPTY;
                this.playlist_ = "";
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                this.song_ = "";
                this.artist_ = "";
                this.album_ = "";
                this.albumArt_ = ByteString.EMPTY;
                this.playlist_ = "";
            }

            public Builder clear() {
                super.clear();
                this.bitField0_ = 0;
                this.song_ = "";
                this.artist_ = "";
                this.album_ = "";
                this.albumArt_ = ByteString.EMPTY;
                this.playlist_ = "";
                this.durationSeconds_ = 0;
                this.rating_ = 0;
                return this;
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return MediaPlayback.internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaMetaData_descriptor;
            }

            public MediaMetaData getDefaultInstanceForType() {
                return MediaMetaData.getDefaultInstance();
            }

            public MediaMetaData build() {
                MediaMetaData result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            public MediaMetaData buildPartial() {
                MediaMetaData result = new MediaMetaData(this);
                if (this.bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            private void buildPartial0(MediaMetaData result) {
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 1) != 0) {
                    result.song_ = this.song_;
                    to_bitField0_ |= 1;
                }
                if ((from_bitField0_ & 2) != 0) {
                    result.artist_ = this.artist_;
                    to_bitField0_ |= 2;
                }
                if ((from_bitField0_ & 4) != 0) {
                    result.album_ = this.album_;
                    to_bitField0_ |= 4;
                }
                if ((from_bitField0_ & 8) != 0) {
                    result.albumArt_ = this.albumArt_;
                    to_bitField0_ |= 8;
                }
                if ((from_bitField0_ & 16) != 0) {
                    result.playlist_ = this.playlist_;
                    to_bitField0_ |= 16;
                }
                if ((from_bitField0_ & 32) != 0) {
                    result.durationSeconds_ = this.durationSeconds_;
                    to_bitField0_ |= 32;
                }
                if ((from_bitField0_ & 64) != 0) {
                    result.rating_ = this.rating_;
                    to_bitField0_ |= 64;
                }
                result.bitField0_ |= to_bitField0_;
            }

            public Builder clone() {
                return super.clone();
            }

            public Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return super.setField(field, value);
            }

            public Builder clearField(Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return super.addRepeatedField(field, value);
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof MediaMetaData) {
                    return mergeFrom((MediaMetaData) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(MediaMetaData other) {
                if (other == MediaMetaData.getDefaultInstance()) {
                    return this;
                }
                if (other.hasSong()) {
                    this.song_ = other.song_;
                    this.bitField0_ |= 1;
                    onChanged();
                }
                if (other.hasArtist()) {
                    this.artist_ = other.artist_;
                    this.bitField0_ |= 2;
                    onChanged();
                }
                if (other.hasAlbum()) {
                    this.album_ = other.album_;
                    this.bitField0_ |= 4;
                    onChanged();
                }
                if (other.hasAlbumArt()) {
                    setAlbumArt(other.getAlbumArt());
                }
                if (other.hasPlaylist()) {
                    this.playlist_ = other.playlist_;
                    this.bitField0_ |= 16;
                    onChanged();
                }
                if (other.hasDurationSeconds()) {
                    setDurationSeconds(other.getDurationSeconds());
                }
                if (other.hasRating()) {
                    setRating(other.getRating());
                }
                mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                boolean done = false;
                while (!done) {
                    try {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 10:
                                    this.song_ = input.readBytes();
                                    this.bitField0_ |= 1;
                                    break;
                                case 18:
                                    this.artist_ = input.readBytes();
                                    this.bitField0_ |= 2;
                                    break;
                                case 26:
                                    this.album_ = input.readBytes();
                                    this.bitField0_ |= 4;
                                    break;
                                case 34:
                                    this.albumArt_ = input.readBytes();
                                    this.bitField0_ |= 8;
                                    break;
                                case 42:
                                    this.playlist_ = input.readBytes();
                                    this.bitField0_ |= 16;
                                    break;
                                case 48:
                                    this.durationSeconds_ = input.readUInt32();
                                    this.bitField0_ |= 32;
                                    break;
                                case 56:
                                    this.rating_ = input.readInt32();
                                    this.bitField0_ |= 64;
                                    break;
                                default:
                                    if (super.parseUnknownField(input, extensionRegistry, tag)) {
                                        break;
                                    } else {
                                        done = true;
                                        break;
                                    }
                            }
                        } catch (InvalidProtocolBufferException e) {
                            throw e.unwrapIOException();
                        }
                    } catch (Throwable th) {
                        onChanged();
                        throw th;
                    }
                }
                onChanged();
                return this;
            }

            public boolean hasSong() {
                return (this.bitField0_ & 1) != 0;
            }

            public String getSong() {
                Object ref = this.song_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.song_ = s;
                }
                return s;
            }

            public ByteString getSongBytes() {
                Object ref = this.song_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.song_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setSong(String value) {
                if (value != null) {
                    this.song_ = value;
                    this.bitField0_ |= 1;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public Builder clearSong() {
                this.song_ = MediaMetaData.getDefaultInstance().getSong();
                this.bitField0_ &= -2;
                onChanged();
                return this;
            }

            public Builder setSongBytes(ByteString value) {
                if (value != null) {
                    this.song_ = value;
                    this.bitField0_ |= 1;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public boolean hasArtist() {
                return (this.bitField0_ & 2) != 0;
            }

            public String getArtist() {
                Object ref = this.artist_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.artist_ = s;
                }
                return s;
            }

            public ByteString getArtistBytes() {
                Object ref = this.artist_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.artist_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setArtist(String value) {
                if (value != null) {
                    this.artist_ = value;
                    this.bitField0_ |= 2;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public Builder clearArtist() {
                this.artist_ = MediaMetaData.getDefaultInstance().getArtist();
                this.bitField0_ &= -3;
                onChanged();
                return this;
            }

            public Builder setArtistBytes(ByteString value) {
                if (value != null) {
                    this.artist_ = value;
                    this.bitField0_ |= 2;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public boolean hasAlbum() {
                return (this.bitField0_ & 4) != 0;
            }

            public String getAlbum() {
                Object ref = this.album_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.album_ = s;
                }
                return s;
            }

            public ByteString getAlbumBytes() {
                Object ref = this.album_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.album_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setAlbum(String value) {
                if (value != null) {
                    this.album_ = value;
                    this.bitField0_ |= 4;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public Builder clearAlbum() {
                this.album_ = MediaMetaData.getDefaultInstance().getAlbum();
                this.bitField0_ &= -5;
                onChanged();
                return this;
            }

            public Builder setAlbumBytes(ByteString value) {
                if (value != null) {
                    this.album_ = value;
                    this.bitField0_ |= 4;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public boolean hasAlbumArt() {
                return (this.bitField0_ & 8) != 0;
            }

            public ByteString getAlbumArt() {
                return this.albumArt_;
            }

            public Builder setAlbumArt(ByteString value) {
                if (value != null) {
                    this.albumArt_ = value;
                    this.bitField0_ |= 8;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public Builder clearAlbumArt() {
                this.bitField0_ &= -9;
                this.albumArt_ = MediaMetaData.getDefaultInstance().getAlbumArt();
                onChanged();
                return this;
            }

            public boolean hasPlaylist() {
                return (this.bitField0_ & 16) != 0;
            }

            public String getPlaylist() {
                Object ref = this.playlist_;
                if (ref instanceof String) {
                    return (String) ref;
                }
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.playlist_ = s;
                }
                return s;
            }

            public ByteString getPlaylistBytes() {
                Object ref = this.playlist_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.playlist_ = b;
                    return b;
                }
                return (ByteString) ref;
            }

            public Builder setPlaylist(String value) {
                if (value != null) {
                    this.playlist_ = value;
                    this.bitField0_ |= 16;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public Builder clearPlaylist() {
                this.playlist_ = MediaMetaData.getDefaultInstance().getPlaylist();
                this.bitField0_ &= -17;
                onChanged();
                return this;
            }

            public Builder setPlaylistBytes(ByteString value) {
                if (value != null) {
                    this.playlist_ = value;
                    this.bitField0_ |= 16;
                    onChanged();
                    return this;
                }
                throw new NullPointerException();
            }

            public boolean hasDurationSeconds() {
                return (this.bitField0_ & 32) != 0;
            }

            public int getDurationSeconds() {
                return this.durationSeconds_;
            }

            public Builder setDurationSeconds(int value) {
                this.durationSeconds_ = value;
                this.bitField0_ |= 32;
                onChanged();
                return this;
            }

            public Builder clearDurationSeconds() {
                this.bitField0_ &= -33;
                this.durationSeconds_ = 0;
                onChanged();
                return this;
            }

            public boolean hasRating() {
                return (this.bitField0_ & 64) != 0;
            }

            public int getRating() {
                return this.rating_;
            }

            public Builder setRating(int value) {
                this.rating_ = value;
                this.bitField0_ |= 64;
                onChanged();
                return this;
            }

            public Builder clearRating() {
                this.bitField0_ &= -65;
                this.rating_ = 0;
                onChanged();
                return this;
            }

            public final Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            public final Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }

        private MediaMetaData(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
            this.memoizedIsInitialized = (byte) -1;
        }

        private MediaMetaData() {
            this.memoizedIsInitialized = (byte) -1;
            this.song_ = "";
            this.artist_ = "";
            this.album_ = "";
            this.albumArt_ = ByteString.EMPTY;
            this.playlist_ = "";
        }

        protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new MediaMetaData();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return MediaPlayback.internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaMetaData_descriptor;
        }

        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return MediaPlayback.internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaMetaData_fieldAccessorTable.ensureFieldAccessorsInitialized(MediaMetaData.class, Builder.class);
        }

        public boolean hasSong() {
            return (this.bitField0_ & 1) != 0;
        }

        public String getSong() {
            Object ref = this.song_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.song_ = s;
            }
            return s;
        }

        public ByteString getSongBytes() {
            Object ref = this.song_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.song_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasArtist() {
            return (this.bitField0_ & 2) != 0;
        }

        public String getArtist() {
            Object ref = this.artist_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.artist_ = s;
            }
            return s;
        }

        public ByteString getArtistBytes() {
            Object ref = this.artist_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.artist_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasAlbum() {
            return (this.bitField0_ & 4) != 0;
        }

        public String getAlbum() {
            Object ref = this.album_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.album_ = s;
            }
            return s;
        }

        public ByteString getAlbumBytes() {
            Object ref = this.album_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.album_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasAlbumArt() {
            return (this.bitField0_ & 8) != 0;
        }

        public ByteString getAlbumArt() {
            return this.albumArt_;
        }

        public boolean hasPlaylist() {
            return (this.bitField0_ & 16) != 0;
        }

        public String getPlaylist() {
            Object ref = this.playlist_;
            if (ref instanceof String) {
                return (String) ref;
            }
            ByteString bs = (ByteString) ref;
            String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
                this.playlist_ = s;
            }
            return s;
        }

        public ByteString getPlaylistBytes() {
            Object ref = this.playlist_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.playlist_ = b;
                return b;
            }
            return (ByteString) ref;
        }

        public boolean hasDurationSeconds() {
            return (this.bitField0_ & 32) != 0;
        }

        public int getDurationSeconds() {
            return this.durationSeconds_;
        }

        public boolean hasRating() {
            return (this.bitField0_ & 64) != 0;
        }

        public int getRating() {
            return this.rating_;
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            if ((this.bitField0_ & 1) != 0) {
                GeneratedMessageV3.writeString(output, 1, this.song_);
            }
            if ((this.bitField0_ & 2) != 0) {
                GeneratedMessageV3.writeString(output, 2, this.artist_);
            }
            if ((this.bitField0_ & 4) != 0) {
                GeneratedMessageV3.writeString(output, 3, this.album_);
            }
            if ((this.bitField0_ & 8) != 0) {
                output.writeBytes(4, this.albumArt_);
            }
            if ((this.bitField0_ & 16) != 0) {
                GeneratedMessageV3.writeString(output, 5, this.playlist_);
            }
            if ((this.bitField0_ & 32) != 0) {
                output.writeUInt32(6, this.durationSeconds_);
            }
            if ((this.bitField0_ & 64) != 0) {
                output.writeInt32(7, this.rating_);
            }
            getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            }
            int size2 = 0;
            if ((this.bitField0_ & 1) != 0) {
                size2 = 0 + GeneratedMessageV3.computeStringSize(1, this.song_);
            }
            if ((this.bitField0_ & 2) != 0) {
                size2 += GeneratedMessageV3.computeStringSize(2, this.artist_);
            }
            if ((this.bitField0_ & 4) != 0) {
                size2 += GeneratedMessageV3.computeStringSize(3, this.album_);
            }
            if ((this.bitField0_ & 8) != 0) {
                size2 += CodedOutputStream.computeBytesSize(4, this.albumArt_);
            }
            if ((this.bitField0_ & 16) != 0) {
                size2 += GeneratedMessageV3.computeStringSize(5, this.playlist_);
            }
            if ((this.bitField0_ & 32) != 0) {
                size2 += CodedOutputStream.computeUInt32Size(6, this.durationSeconds_);
            }
            if ((this.bitField0_ & 64) != 0) {
                size2 += CodedOutputStream.computeInt32Size(7, this.rating_);
            }
            int size3 = size2 + getUnknownFields().getSerializedSize();
            this.memoizedSize = size3;
            return size3;
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof MediaMetaData)) {
                return super.equals(obj);
            }
            MediaMetaData other = (MediaMetaData) obj;
            if (hasSong() != other.hasSong()) {
                return false;
            }
            if (hasSong() && !getSong().equals(other.getSong())) {
                return false;
            }
            if (hasArtist() != other.hasArtist()) {
                return false;
            }
            if (hasArtist() && !getArtist().equals(other.getArtist())) {
                return false;
            }
            if (hasAlbum() != other.hasAlbum()) {
                return false;
            }
            if (hasAlbum() && !getAlbum().equals(other.getAlbum())) {
                return false;
            }
            if (hasAlbumArt() != other.hasAlbumArt()) {
                return false;
            }
            if (hasAlbumArt() && !getAlbumArt().equals(other.getAlbumArt())) {
                return false;
            }
            if (hasPlaylist() != other.hasPlaylist()) {
                return false;
            }
            if (hasPlaylist() && !getPlaylist().equals(other.getPlaylist())) {
                return false;
            }
            if (hasDurationSeconds() != other.hasDurationSeconds()) {
                return false;
            }
            if (hasDurationSeconds() && getDurationSeconds() != other.getDurationSeconds()) {
                return false;
            }
            if (hasRating() != other.hasRating()) {
                return false;
            }
            if ((!hasRating() || getRating() == other.getRating()) && getUnknownFields().equals(other.getUnknownFields())) {
                return true;
            }
            return false;
        }

        public int hashCode() {
            int i = this.memoizedHashCode;
            if (i != 0) {
                return i;
            }
            int hash2 = (41 * 19) + getDescriptor().hashCode();
            if (hasSong()) {
                hash2 = (((hash2 * 37) + 1) * 53) + getSong().hashCode();
            }
            if (hasArtist()) {
                hash2 = (((hash2 * 37) + 2) * 53) + getArtist().hashCode();
            }
            if (hasAlbum()) {
                hash2 = (((hash2 * 37) + 3) * 53) + getAlbum().hashCode();
            }
            if (hasAlbumArt()) {
                hash2 = (((hash2 * 37) + 4) * 53) + getAlbumArt().hashCode();
            }
            if (hasPlaylist()) {
                hash2 = (((hash2 * 37) + 5) * 53) + getPlaylist().hashCode();
            }
            if (hasDurationSeconds()) {
                hash2 = (((hash2 * 37) + 6) * 53) + getDurationSeconds();
            }
            if (hasRating()) {
                hash2 = (((hash2 * 37) + 7) * 53) + getRating();
            }
            int hash3 = (hash2 * 29) + getUnknownFields().hashCode();
            this.memoizedHashCode = hash3;
            return hash3;
        }

        public static MediaMetaData parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static MediaMetaData parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static MediaMetaData parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static MediaMetaData parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static MediaMetaData parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static MediaMetaData parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static MediaMetaData parseFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static MediaMetaData parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static MediaMetaData parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static MediaMetaData parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static MediaMetaData parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static MediaMetaData parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(MediaMetaData prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
        }

        protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return new Builder(parent);
        }

        public static MediaMetaData getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<MediaMetaData> parser() {
            return PARSER;
        }

        public Parser<MediaMetaData> getParserForType() {
            return PARSER;
        }

        public MediaMetaData getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    static {
        String[] data = {"\n\u000eplayback.proto\u00121com.andrerinas.headunitrevived.aap.protocol.proto\"\u0086\u0002\n\u0013MediaPlaybackStatus\u0012[\n\u0005state\u0018\u0001 \u0001(\u000e2L.com.andrerinas.headunitrevived.aap.protocol.proto.MediaPlaybackStatus.State\u0012\u0014\n\fmedia_source\u0018\u0002 \u0001(\t\u0012\u0018\n\u0010playback_seconds\u0018\u0003 \u0001(\r\u0012\u000f\n\u0007shuffle\u0018\u0004 \u0001(\b\u0012\u000e\n\u0006repeat\u0018\u0005 \u0001(\b\u0012\u0012\n\nrepeat_one\u0018\u0006 \u0001(\b\"-\n\u0005State\u0012\u000b\n\u0007STOPPED\u0010\u0001\u0012\u000b\n\u0007PLAYING\u0010\u0002\u0012\n\n\u0006PAUSED\u0010\u0003\"\u008b\u0001\n\rMediaMetaData\u0012\f\n\u0004song\u0018\u0001 \u0001(\t\u0012\u000e\n\u0006artist\u0018\u0002 \u0001(\t\u0012\r\n\u0005album\u0018\u0003 \u0001(\t\u0012\u0011\n\talbum_art\u0018\u0004 \u0001(\f\u0012\u0010\n\bplaylist\u0018\u0005 \u0001(\t\u0012\u0018\n\u0010duration_seconds\u0018\u0006 \u0001(\r\u0012\u000e\n\u0006rating\u0018\u0007 \u0001(\u0005*j\n\u0007MsgType\u0012\u001b\n\u0015MSG_PLAYBACK_METADATA\u0010\u0081\u0080\u0002\u0012 \n\u001aMSG_PLAYBACK_STARTRESPONSE\u0010\u0082\u0080\u0002\u0012 \n\u001aMSG_PLAYBACK_METADATASTART\u0010\u0083\u0080\u0002B\u000fB\rMediaPlayback"};
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(data, new Descriptors.FileDescriptor[0]);
        internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaPlaybackStatus_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaPlaybackStatus_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaPlaybackStatus_descriptor, new String[]{"State", "MediaSource", "PlaybackSeconds", "Shuffle", "Repeat", "RepeatOne"});
        internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaMetaData_descriptor = getDescriptor().getMessageTypes().get(1);
        internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaMetaData_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_com_evtavan_headunitrevived_aap_protocol_proto_MediaMetaData_descriptor, new String[]{"Song", "Artist", "Album", "AlbumArt", "Playlist", "DurationSeconds", "Rating"});
    }
}
