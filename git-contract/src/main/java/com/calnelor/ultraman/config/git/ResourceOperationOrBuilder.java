/*
 * Read accessors shared by a resource-change message and its builder, which describes one
 * operation. They cover the app, operator and namespace sub-messages with has-checks, an operation
 * type, and resource type, resource name, payload and message, each as text or bytes.
 */
package com.calnelor.ultraman.config.git;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface ResourceOperationOrBuilder extends
    MessageOrBuilder {

  boolean hasApp();

  App getApp();

  AppOrBuilder getAppOrBuilder();

  /**
   * Raw number of the operation type, kept even when it matches no OperationType constant.
   */
  int getOpTypeValue();

  ResourceOperation.OperationType getOpType();

  String getResourceType();

  ByteString
      getResourceTypeBytes();

  String getResourceName();

  ByteString
      getResourceNameBytes();

  String getPayload();

  ByteString
      getPayloadBytes();

  boolean hasOperator();

  OperatorUser getOperator();

  OperatorUserOrBuilder getOperatorOrBuilder();

  boolean hasNamespace();

  Namespace getNamespace();

  NamespaceOrBuilder getNamespaceOrBuilder();

  /**
   * <pre>
   * 操作的说明
   * </pre>
   */
  String getMessage();
  /**
   * <pre>
   * 操作的说明
   * </pre>
   */
  ByteString
      getMessageBytes();
}
