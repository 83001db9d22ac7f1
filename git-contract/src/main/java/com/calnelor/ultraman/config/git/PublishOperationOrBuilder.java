/*
 * Read accessors shared by a publish request message and its builder: optional app and operator
 * sub-messages with has-checks, version and version description as text or UTF-8 bytes, and an
 * indexed, counted list of AggTemplate entries.
 */
package com.calnelor.ultraman.config.git;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface PublishOperationOrBuilder extends
    MessageOrBuilder {

  boolean hasApp();

  App getApp();

  AppOrBuilder getAppOrBuilder();

  boolean hasOperator();

  OperatorUser getOperator();

  OperatorUserOrBuilder getOperatorOrBuilder();

  String getVersion();

  ByteString
      getVersionBytes();

  String getVersionDesc();

  ByteString
      getVersionDescBytes();

  List<AggTemplate> 
      getTemplatesList();

  AggTemplate getTemplates(int index);

  int getTemplatesCount();

  List<? extends AggTemplateOrBuilder> 
      getTemplatesOrBuilderList();

  AggTemplateOrBuilder getTemplatesOrBuilder(
      int index);
}
