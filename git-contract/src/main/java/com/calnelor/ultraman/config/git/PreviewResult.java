/*
 * PreviewResult is an immutable protocol buffers message that carries an optional OperationResult
 * as field 1 and an ordered list of GitDiff entries as field 2. Data comes in two ways: through
 * PARSER, whose parsePartialFrom runs the stream constructor tag by tag, or through the nested
 * Builder, whose buildPartial copies its plain values or sub-builder output into a new instance.
 * writeTo and getSerializedSize send data back out, visiting the fields in field-number order and
 * then appending any unknown fields that were kept. The Builder holds each field either as a plain
 * value or list or as a lazily created field builder, and its accessors check which form is live.
 * One DEFAULT_INSTANCE acts as the empty message and as the seed for newBuilder.
 */
package com.calnelor.ultraman.config.git;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PreviewResult extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:PreviewResult)
    PreviewResultOrBuilder {
  private static final long serialVersionUID = 0L;

  // Use PreviewResult.newBuilder() to construct.
  private PreviewResult(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }

  /**
   * Sets diffs_ to the shared empty list so that size, get and iteration never meet null.
   * operationResult_ stays null, which means the field is unset. DEFAULT_INSTANCE and newInstance
   * use this constructor, and the stream constructor runs it first.
   */
  private PreviewResult() {
    diffs_ = Collections.emptyList();
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // Returns an empty message of this type. The parameter is ignored.
    return new PreviewResult();
  }

  @Override
  public final UnknownFieldSet getUnknownFields() {
    return this.unknownFields;
  }

  /**
   * Reads tags until readTag returns 0 at end of input, or until parseUnknownField returns false
   * on an end-group tag. Each tag is (fieldNumber << 3) | wireType, with wire type 2 for
   * length-delimited data. So field 1 gives (1 << 3) | 2 = 10, and field 2 gives (2 << 3) | 2 =
   * 18. A null registry is rejected up front with NullPointerException.
   */
  private PreviewResult(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    // Bit 0 records whether diffs_ has already been replaced by a fresh ArrayList. The list set by
    // this() is the immutable empty list, so the first diff read must allocate a new list before
    // it can add.
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          case 10: {
            OperationResult.Builder subBuilder = null;
            // When field 1 appears more than once in the stream, the later occurrence is merged
            // into the earlier one instead of replacing it. That is protobuf's rule for singular
            // message fields: set subfields of the later copy win, and repeated subfields are
            // appended.
            if (operationResult_ != null) {
              subBuilder = operationResult_.toBuilder();
            }
            operationResult_ = input.readMessage(OperationResult.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(operationResult_);
              operationResult_ = subBuilder.buildPartial();
            }

            break;
          }
          case 18: {
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              diffs_ = new ArrayList<GitDiff>();
              mutable_bitField0_ |= 0x00000001;
            }
            // Each occurrence of tag 18 appends exactly one GitDiff, so list order follows stream
            // order.
            diffs_.add(
                input.readMessage(GitDiff.parser(), extensionRegistry));
            break;
          }
          default: {
            // Tags this message does not define are kept in unknownFields rather than dropped, so
            // writing the message out again preserves them.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached to the exception so that Builder.mergeFrom can still
      // merge whatever was read before the failure. Plain IOExceptions are wrapped so that callers
      // see a single exception type.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // This runs on both success and failure. It freezes the list, builds the unknown fields, and
      // makes extensions immutable, so even the unfinished message attached to an exception is in
      // a consistent read-only state.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        diffs_ = Collections.unmodifiableList(diffs_);
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return com.calnelor.ultraman.config.git.GitService.internal_static_PreviewResult_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table maps descriptor fields to this class's getters and to the Builder's
    // setters. Reflective calls such as setField and getField go through it, and it is filled
    // lazily on first use.
    return com.calnelor.ultraman.config.git.GitService.internal_static_PreviewResult_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            com.calnelor.ultraman.config.git.PreviewResult.class, com.calnelor.ultraman.config.git.PreviewResult.Builder.class);
  }

  public static final int OPERATIONRESULT_FIELD_NUMBER = 1;
  /**
   * Null means the field is unset. An OperationResult equal to the default instance, by contrast,
   * counts as set.
   */
  private OperationResult operationResult_;
  /**
   * <code>.OperationResult operationResult = 1;</code>
   * @return Whether the operationResult field is set.
   */
  @Override
  public boolean hasOperationResult() {
    // This is the only way to tell an absent operationResult from one that is present but empty,
    // because the getter never returns null.
    return operationResult_ != null;
  }
  /**
   * <code>.OperationResult operationResult = 1;</code>
   * @return The operationResult.
   */
  @Override
  public OperationResult getOperationResult() {
    // Falls back to the shared default instance when the field is unset, so callers can chain
    // getters without null checks.
    return operationResult_ == null ? OperationResult.getDefaultInstance() : operationResult_;
  }
  /**
   * <code>.OperationResult operationResult = 1;</code>
   */
  @Override
  public OperationResultOrBuilder getOperationResultOrBuilder() {
    return getOperationResult();
  }

  public static final int DIFFS_FIELD_NUMBER = 2;
  /**
   * On the parse path this list is wrapped as unmodifiable, or it is the shared empty list.
   * Callers should treat it as read-only and change diffs through a Builder.
   */
  private List<GitDiff> diffs_;
  /**
   * <code>repeated .GitDiff diffs = 2;</code>
   */
  @Override
  public List<GitDiff> getDiffsList() {
    return diffs_;
  }
  /**
   * <code>repeated .GitDiff diffs = 2;</code>
   */
  @Override
  public List<? extends GitDiffOrBuilder>
      getDiffsOrBuilderList() {
    return diffs_;
  }
  /**
   * <code>repeated .GitDiff diffs = 2;</code>
   */
  @Override
  public int getDiffsCount() {
    return diffs_.size();
  }
  /**
   * <code>repeated .GitDiff diffs = 2;</code>
   */
  @Override
  public GitDiff getDiffs(int index) {
    // Throws IndexOutOfBoundsException from List.get unless 0 <= index < getDiffsCount().
    return diffs_.get(index);
  }
  /**
   * <code>repeated .GitDiff diffs = 2;</code>
   */
  @Override
  public GitDiffOrBuilder getDiffsOrBuilder(
      int index) {
    return diffs_.get(index);
  }

  /**
   * Three-state cache: -1 means not yet checked, 0 means false, and 1 means true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // The message has no required fields, so the first check always stores 1 and every later call
    // returns true from the cache.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Field 1 is written only when it is present. An unset field costs no bytes on the wire.
    if (operationResult_ != null) {
      output.writeMessage(1, getOperationResult());
    }
    // Each diff is written as its own tag-2 record with a length prefix, in list order. An empty
    // list writes nothing.
    for (int i = 0; i < diffs_.size(); i++) {
      output.writeMessage(2, diffs_.get(i));
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // memoizedSize is -1 until the first call. Caching the size is sound because the message
    // cannot change once it is built.
    if (size != -1) return size;

    size = 0;
    if (operationResult_ != null) {
      // computeMessageSize counts the tag, the varint length and the body. For example, a 5-byte
      // body costs 1 + 1 + 5 = 7 bytes.
      size += CodedOutputStream
        .computeMessageSize(1, getOperationResult());
    }
    for (int i = 0; i < diffs_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(2, diffs_.get(i));
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof com.calnelor.ultraman.config.git.PreviewResult)) {
      // An object that is not a PreviewResult goes to the superclass, which compares by descriptor
      // and field values.
      return super.equals(obj);
    }
    com.calnelor.ultraman.config.git.PreviewResult other = (com.calnelor.ultraman.config.git.PreviewResult) obj;

    // Presence is compared first, so an unset operationResult never equals one that is explicitly
    // set to the default.
    if (hasOperationResult() != other.hasOperationResult()) return false;
    if (hasOperationResult()) {
      if (!getOperationResult()
          .equals(other.getOperationResult())) return false;
    }
    // List equality depends on order, so the same diffs in a different order make the messages
    // unequal.
    if (!getDiffsList()
        .equals(other.getDiffsList())) return false;
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero means not yet computed. A hash that really works out to 0 is therefore recomputed on
    // every call, though the result is still correct.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasOperationResult()) {
      // The field number is mixed in before the value, so equal contents stored under different
      // fields hash differently. An empty diff list adds nothing, which stays consistent with
      // equals.
      hash = (37 * hash) + OPERATIONRESULT_FIELD_NUMBER;
      hash = (53 * hash) + getOperationResult().hashCode();
    }
    if (getDiffsCount() > 0) {
      hash = (37 * hash) + DIFFS_FIELD_NUMBER;
      hash = (53 * hash) + getDiffsList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static com.calnelor.ultraman.config.git.PreviewResult parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Every parseFrom overload hands off to PARSER. The array, ByteString and ByteBuffer forms
    // throw InvalidProtocolBufferException, while the stream forms may also throw a plain
    // IOException.
    return PARSER.parseFrom(data);
  }
  public static com.calnelor.ultraman.config.git.PreviewResult parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.calnelor.ultraman.config.git.PreviewResult parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.calnelor.ultraman.config.git.PreviewResult parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.calnelor.ultraman.config.git.PreviewResult parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static com.calnelor.ultraman.config.git.PreviewResult parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static com.calnelor.ultraman.config.git.PreviewResult parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.calnelor.ultraman.config.git.PreviewResult parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.calnelor.ultraman.config.git.PreviewResult parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then exactly that many bytes, so several messages can
    // follow one another on one stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static com.calnelor.ultraman.config.git.PreviewResult parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static com.calnelor.ultraman.config.git.PreviewResult parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static com.calnelor.ultraman.config.git.PreviewResult parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Starting from the default instance gives an empty Builder. toBuilder takes its shortcut here
    // and skips any merge.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(com.calnelor.ultraman.config.git.PreviewResult prototype) {
    // The prototype's fields are merged into a fresh builder. Its diff list is adopted as is and
    // only copied once the builder changes it.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // A builder made with a parent reports its changes upward, which is how a nested builder keeps
    // an enclosing message's builder up to date.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code PreviewResult}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:PreviewResult)
      com.calnelor.ultraman.config.git.PreviewResultOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return com.calnelor.ultraman.config.git.GitService.internal_static_PreviewResult_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.calnelor.ultraman.config.git.GitService.internal_static_PreviewResult_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.calnelor.ultraman.config.git.PreviewResult.class, com.calnelor.ultraman.config.git.PreviewResult.Builder.class);
    }

    // Construct using com.calnelor.ultraman.config.git.PreviewResult.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the runtime flag is on, diffs switches to field-builder form at once instead of on
      // first use.
      if (com.calnelor.ultraman.config.git.PreviewResult.alwaysUseFieldBuilders) {
        getDiffsFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      // The operationResult field builder is thrown away, so builders handed out earlier stop
      // affecting this builder.
      if (operationResultBuilder_ == null) {
        operationResult_ = null;
      } else {
        operationResult_ = null;
        operationResultBuilder_ = null;
      }
      // In plain form the builder returns to the shared empty list without allocating. In builder
      // form the field builder is emptied in place and stays the live form.
      if (diffsBuilder_ == null) {
        diffs_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
      } else {
        diffsBuilder_.clear();
      }
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return com.calnelor.ultraman.config.git.GitService.internal_static_PreviewResult_descriptor;
    }

    @Override
    public com.calnelor.ultraman.config.git.PreviewResult getDefaultInstanceForType() {
      return com.calnelor.ultraman.config.git.PreviewResult.getDefaultInstance();
    }

    @Override
    public com.calnelor.ultraman.config.git.PreviewResult build() {
      com.calnelor.ultraman.config.git.PreviewResult result = buildPartial();
      // isInitialized is always true for this type, so build never throws for missing fields and
      // behaves like buildPartial.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public com.calnelor.ultraman.config.git.PreviewResult buildPartial() {
      com.calnelor.ultraman.config.git.PreviewResult result = new com.calnelor.ultraman.config.git.PreviewResult(this);
      int from_bitField0_ = bitField0_;
      if (operationResultBuilder_ == null) {
        result.operationResult_ = operationResult_;
      } else {
        result.operationResult_ = operationResultBuilder_.build();
      }
      if (diffsBuilder_ == null) {
        // Freezing the list and clearing bit 0 lets the message and the builder share one
        // read-only list. The next change to the builder copies it. For example, add two diffs,
        // build, then add a third: the builder now holds a new 3-element list, and the message
        // still has 2.
        if (((bitField0_ & 0x00000001) != 0)) {
          diffs_ = Collections.unmodifiableList(diffs_);
          bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.diffs_ = diffs_;
      } else {
        result.diffs_ = diffsBuilder_.build();
      }
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      // A message of the same type takes the typed, field-by-field merge. Any other message goes
      // through the reflective merge in the superclass.
      if (other instanceof com.calnelor.ultraman.config.git.PreviewResult) {
        return mergeFrom((com.calnelor.ultraman.config.git.PreviewResult)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(com.calnelor.ultraman.config.git.PreviewResult other) {
      // Merging the default instance can change nothing, so the method returns early without
      // calling onChanged.
      if (other == com.calnelor.ultraman.config.git.PreviewResult.getDefaultInstance()) return this;
      if (other.hasOperationResult()) {
        // operationResult is merged recursively, not replaced, so subfields that are already set
        // survive unless other sets them too.
        mergeOperationResult(other.getOperationResult());
      }
      if (diffsBuilder_ == null) {
        if (!other.diffs_.isEmpty()) {
          // An empty builder list simply adopts other's list with bit 0 cleared, which is
          // copy-on-write. Otherwise the entries are appended: [a] merged with [b, c] gives [a, b,
          // c].
          if (diffs_.isEmpty()) {
            diffs_ = other.diffs_;
            bitField0_ = (bitField0_ & ~0x00000001);
          } else {
            ensureDiffsIsMutable();
            diffs_.addAll(other.diffs_);
          }
          onChanged();
        }
      } else {
        if (!other.diffs_.isEmpty()) {
          // An empty field builder is disposed and replaced by other's list. It is rebuilt only
          // when the runtime flag demands field builders.
          if (diffsBuilder_.isEmpty()) {
            diffsBuilder_.dispose();
            diffsBuilder_ = null;
            diffs_ = other.diffs_;
            bitField0_ = (bitField0_ & ~0x00000001);
            diffsBuilder_ =
              com.calnelor.ultraman.config.git.PreviewResult.alwaysUseFieldBuilders ?
                 getDiffsFieldBuilder() : null;
          } else {
            diffsBuilder_.addAllMessages(other.diffs_);
          }
        }
      }
      mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      com.calnelor.ultraman.config.git.PreviewResult parsedMessage = null;
      try {
        // Parses into a separate message and merges it afterwards. If parsing fails, the finally
        // block still merges the unfinished message before the error is rethrown, so this builder
        // keeps every field read before the error.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (com.calnelor.ultraman.config.git.PreviewResult) e.getUnfinishedMessage();
        // Rethrows the underlying IOException when the failure came from I/O rather than from
        // malformed data.
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Bit 0 set means diffs_ is an ArrayList owned by this builder that may be changed in place.
     * Clear means diffs_ may be shared, as the empty singleton, another message's list or a built
     * message's list, and must be copied before any change.
     */
    private int bitField0_;

    /**
     * At most one of operationResult_ and operationResultBuilder_ is in use. Once the field
     * builder exists, operationResult_ is null and all access goes through the builder.
     */
    private OperationResult operationResult_;
    private SingleFieldBuilderV3<
        OperationResult, OperationResult.Builder, OperationResultOrBuilder> operationResultBuilder_;
    /**
     * <code>.OperationResult operationResult = 1;</code>
     * @return Whether the operationResult field is set.
     */
    public boolean hasOperationResult() {
      // Returns true whenever a field builder exists, even one holding only defaults. Just calling
      // getOperationResultBuilder therefore marks the field as present.
      return operationResultBuilder_ != null || operationResult_ != null;
    }
    /**
     * <code>.OperationResult operationResult = 1;</code>
     * @return The operationResult.
     */
    public OperationResult getOperationResult() {
      if (operationResultBuilder_ == null) {
        return operationResult_ == null ? OperationResult.getDefaultInstance() : operationResult_;
      } else {
        return operationResultBuilder_.getMessage();
      }
    }
    /**
     * <code>.OperationResult operationResult = 1;</code>
     */
    public Builder setOperationResult(OperationResult value) {
      if (operationResultBuilder_ == null) {
        // In plain form a null value is rejected with NullPointerException.
        if (value == null) {
          throw new NullPointerException();
        }
        operationResult_ = value;
        onChanged();
      } else {
        operationResultBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <code>.OperationResult operationResult = 1;</code>
     */
    public Builder setOperationResult(
        OperationResult.Builder builderForValue) {
      if (operationResultBuilder_ == null) {
        // The passed builder is built at this moment, so later changes to it do not reach this
        // field.
        operationResult_ = builderForValue.build();
        onChanged();
      } else {
        operationResultBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <code>.OperationResult operationResult = 1;</code>
     */
    public Builder mergeOperationResult(OperationResult value) {
      if (operationResultBuilder_ == null) {
        // When a value is already set, value's fields are merged into a copy of it. When nothing
        // is set, value is taken as is.
        if (operationResult_ != null) {
          operationResult_ =
            OperationResult.newBuilder(operationResult_).mergeFrom(value).buildPartial();
        } else {
          operationResult_ = value;
        }
        onChanged();
      } else {
        operationResultBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <code>.OperationResult operationResult = 1;</code>
     */
    public Builder clearOperationResult() {
      if (operationResultBuilder_ == null) {
        // In plain form, clearing leaves hasOperationResult false and the getter returns the
        // default instance.
        operationResult_ = null;
        onChanged();
      } else {
        operationResult_ = null;
        // The field builder is discarded, so builders handed out earlier are cut loose from this
        // message.
        operationResultBuilder_ = null;
      }

      return this;
    }
    /**
     * <code>.OperationResult operationResult = 1;</code>
     */
    public OperationResult.Builder getOperationResultBuilder() {
      
      // Switches the field to builder form and marks it as present, even if nothing is ever set on
      // the returned builder.
      onChanged();
      return getOperationResultFieldBuilder().getBuilder();
    }
    /**
     * <code>.OperationResult operationResult = 1;</code>
     */
    public OperationResultOrBuilder getOperationResultOrBuilder() {
      if (operationResultBuilder_ != null) {
        return operationResultBuilder_.getMessageOrBuilder();
      } else {
        return operationResult_ == null ?
            OperationResult.getDefaultInstance() : operationResult_;
      }
    }
    /**
     * <code>.OperationResult operationResult = 1;</code>
     */
    private SingleFieldBuilderV3<
        OperationResult, OperationResult.Builder, OperationResultOrBuilder>
        getOperationResultFieldBuilder() {
      if (operationResultBuilder_ == null) {
        // The field builder starts from the current value, or from the default when unset, and
        // reports nested changes to this builder's parent. operationResult_ is then nulled so that
        // the field builder is the only source of truth.
        operationResultBuilder_ = new SingleFieldBuilderV3<
            OperationResult, OperationResult.Builder, OperationResultOrBuilder>(
                getOperationResult(),
                getParentForChildren(),
                isClean());
        operationResult_ = null;
      }
      return operationResultBuilder_;
    }

    private List<GitDiff> diffs_ = Collections.emptyList();
    private void ensureDiffsIsMutable() {
      // Copy-on-write: a list that may be shared is copied into a new ArrayList and then marked as
      // owned, so later changes never reach a built message or another message's list.
      if (!((bitField0_ & 0x00000001) != 0)) {
        diffs_ = new ArrayList<GitDiff>(diffs_);
        bitField0_ |= 0x00000001;
      }
    }

    private RepeatedFieldBuilderV3<
        GitDiff, GitDiff.Builder, GitDiffOrBuilder> diffsBuilder_;

    /**
     * <code>repeated .GitDiff diffs = 2;</code>
     */
    public List<GitDiff> getDiffsList() {
      if (diffsBuilder_ == null) {
        // In plain form this returns a read-only view. Diffs are changed through add, set, remove
        // and clear.
        return Collections.unmodifiableList(diffs_);
      } else {
        return diffsBuilder_.getMessageList();
      }
    }
    /**
     * <code>repeated .GitDiff diffs = 2;</code>
     */
    public int getDiffsCount() {
      if (diffsBuilder_ == null) {
        return diffs_.size();
      } else {
        return diffsBuilder_.getCount();
      }
    }
    /**
     * <code>repeated .GitDiff diffs = 2;</code>
     */
    public GitDiff getDiffs(int index) {
      if (diffsBuilder_ == null) {
        return diffs_.get(index);
      } else {
        return diffsBuilder_.getMessage(index);
      }
    }
    /**
     * <code>repeated .GitDiff diffs = 2;</code>
     */
    public Builder setDiffs(
        int index, GitDiff value) {
      // index must satisfy 0 <= index < getDiffsCount(), or List.set throws
      // IndexOutOfBoundsException.
      if (diffsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDiffsIsMutable();
        diffs_.set(index, value);
        onChanged();
      } else {
        diffsBuilder_.setMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .GitDiff diffs = 2;</code>
     */
    public Builder setDiffs(
        int index, GitDiff.Builder builderForValue) {
      if (diffsBuilder_ == null) {
        ensureDiffsIsMutable();
        diffs_.set(index, builderForValue.build());
        onChanged();
      } else {
        diffsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .GitDiff diffs = 2;</code>
     */
    public Builder addDiffs(GitDiff value) {
      if (diffsBuilder_ == null) {
        // In plain form a null value is rejected before anything is copied or changed.
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDiffsIsMutable();
        diffs_.add(value);
        onChanged();
      } else {
        diffsBuilder_.addMessage(value);
      }
      return this;
    }
    /**
     * <code>repeated .GitDiff diffs = 2;</code>
     */
    public Builder addDiffs(
        int index, GitDiff value) {
      // index may range from 0 to getDiffsCount() inclusive. Later entries shift one place to the
      // right.
      if (diffsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureDiffsIsMutable();
        diffs_.add(index, value);
        onChanged();
      } else {
        diffsBuilder_.addMessage(index, value);
      }
      return this;
    }
    /**
     * <code>repeated .GitDiff diffs = 2;</code>
     */
    public Builder addDiffs(
        GitDiff.Builder builderForValue) {
      if (diffsBuilder_ == null) {
        ensureDiffsIsMutable();
        // The builder is built once here, so later edits to it are not reflected in the list.
        diffs_.add(builderForValue.build());
        onChanged();
      } else {
        diffsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .GitDiff diffs = 2;</code>
     */
    public Builder addDiffs(
        int index, GitDiff.Builder builderForValue) {
      if (diffsBuilder_ == null) {
        ensureDiffsIsMutable();
        diffs_.add(index, builderForValue.build());
        onChanged();
      } else {
        diffsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * <code>repeated .GitDiff diffs = 2;</code>
     */
    public Builder addAllDiffs(
        Iterable<? extends GitDiff> values) {
      if (diffsBuilder_ == null) {
        ensureDiffsIsMutable();
        // AbstractMessageLite.Builder.addAll appends in iteration order and rejects null elements
        // with NullPointerException.
        AbstractMessageLite.Builder.addAll(
            values, diffs_);
        onChanged();
      } else {
        diffsBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * <code>repeated .GitDiff diffs = 2;</code>
     */
    public Builder clearDiffs() {
      if (diffsBuilder_ == null) {
        // In plain form this drops back to the shared empty list and clears bit 0, so nothing is
        // allocated until the next add.
        diffs_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
      } else {
        diffsBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>repeated .GitDiff diffs = 2;</code>
     */
    public Builder removeDiffs(int index) {
      if (diffsBuilder_ == null) {
        // Copies first when the list is shared, then removes the entry and shifts later ones to
        // the left. An index out of range throws IndexOutOfBoundsException.
        ensureDiffsIsMutable();
        diffs_.remove(index);
        onChanged();
      } else {
        diffsBuilder_.remove(index);
      }
      return this;
    }
    /**
     * <code>repeated .GitDiff diffs = 2;</code>
     */
    public GitDiff.Builder getDiffsBuilder(
        int index) {
      // Forces the diffs field into builder form. Edits made to the returned builder show up in
      // the list in place.
      return getDiffsFieldBuilder().getBuilder(index);
    }
    /**
     * <code>repeated .GitDiff diffs = 2;</code>
     */
    public GitDiffOrBuilder getDiffsOrBuilder(
        int index) {
      if (diffsBuilder_ == null) {
        return diffs_.get(index);  } else {
        return diffsBuilder_.getMessageOrBuilder(index);
      }
    }
    /**
     * <code>repeated .GitDiff diffs = 2;</code>
     */
    public List<? extends GitDiffOrBuilder>
         getDiffsOrBuilderList() {
      if (diffsBuilder_ != null) {
        return diffsBuilder_.getMessageOrBuilderList();
      } else {
        return Collections.unmodifiableList(diffs_);
      }
    }
    /**
     * <code>repeated .GitDiff diffs = 2;</code>
     */
    public GitDiff.Builder addDiffsBuilder() {
      // Appends a default GitDiff and returns its builder, so the new entry counts toward
      // getDiffsCount right away.
      return getDiffsFieldBuilder().addBuilder(
          GitDiff.getDefaultInstance());
    }
    /**
     * <code>repeated .GitDiff diffs = 2;</code>
     */
    public GitDiff.Builder addDiffsBuilder(
        int index) {
      return getDiffsFieldBuilder().addBuilder(
          index, GitDiff.getDefaultInstance());
    }
    /**
     * <code>repeated .GitDiff diffs = 2;</code>
     */
    public List<GitDiff.Builder>
         getDiffsBuilderList() {
      return getDiffsFieldBuilder().getBuilderList();
    }
    private RepeatedFieldBuilderV3<
        GitDiff, GitDiff.Builder, GitDiffOrBuilder>
        getDiffsFieldBuilder() {
      if (diffsBuilder_ == null) {
        // The field builder receives the current list and a flag saying whether this builder owns
        // that list, which tells it whether it may change the list in place or must copy it first.
        // diffs_ is then nulled, so every plain-form branch above has to check diffsBuilder_
        // first.
        diffsBuilder_ = new RepeatedFieldBuilderV3<
            GitDiff, GitDiff.Builder, GitDiffOrBuilder>(
                diffs_,
                ((bitField0_ & 0x00000001) != 0),
                getParentForChildren(),
                isClean());
        diffs_ = null;
      }
      return diffsBuilder_;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:PreviewResult)
  }

  // @@protoc_insertion_point(class_scope:PreviewResult)
  private static final com.calnelor.ultraman.config.git.PreviewResult DEFAULT_INSTANCE;
  static {
    // The shared empty message has operationResult unset and an empty diff list. newBuilder and
    // toBuilder compare against it by identity.
    DEFAULT_INSTANCE = new com.calnelor.ultraman.config.git.PreviewResult();
  }

  public static com.calnelor.ultraman.config.git.PreviewResult getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<PreviewResult>
      PARSER = new AbstractParser<PreviewResult>() {
    @Override
    public PreviewResult parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Every parse enters through the stream constructor. With no required fields, a partial
      // parse is also a complete one.
      return new PreviewResult(input, extensionRegistry);
    }
  };

  public static Parser<PreviewResult> parser() {
    return PARSER;
  }

  @Override
  public Parser<PreviewResult> getParserForType() {
    return PARSER;
  }

  @Override
  public com.calnelor.ultraman.config.git.PreviewResult getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
