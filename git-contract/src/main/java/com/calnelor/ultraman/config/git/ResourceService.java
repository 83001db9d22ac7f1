/*
 * Declares the asynchronous gRPC contract that the handler factory dispatches to; each method
 * takes a decoded request and completes its stage with a single reply message. Only changeConf
 * receives a stream of ResourceOperation messages, so one reply covers a whole batch of changes.
 * The nested serializers and the static name and description give the handler and the gRPC runtime
 * what they need to decode, encode and describe the service.
 */
package com.calnelor.ultraman.config.git;

import akka.NotUsed;
import akka.stream.javadsl.Source;

import java.util.concurrent.CompletionStage;

public interface ResourceService {

  /**
   * Client-streaming call: the source yields each ResourceOperation as it is decoded from the
   * request body, and the returned stage gives one OperationResult for the whole stream.
   */
  CompletionStage<com.calnelor.ultraman.config.git.OperationResult> changeConf(Source<com.calnelor.ultraman.config.git.ResourceOperation, NotUsed> in);

  CompletionStage<com.calnelor.ultraman.config.git.PreviewResult> previewConf(com.calnelor.ultraman.config.git.PreviewOperation in);

  CompletionStage<com.calnelor.ultraman.config.git.OperationResult> publishConf(com.calnelor.ultraman.config.git.PublishOperation in);

  CompletionStage<com.calnelor.ultraman.config.git.OperationResult> deployConf(com.calnelor.ultraman.config.git.DeployOperation in);

  CompletionStage<com.calnelor.ultraman.config.git.OperationResult> createApp(com.calnelor.ultraman.config.git.CreateAppOperation in);

  CompletionStage<com.calnelor.ultraman.config.git.OperationResult> addEnv(com.calnelor.ultraman.config.git.CreateEnvOperation in);

  /** 静态助手 */
  public class Serializers {

    /**
     * One protobuf serializer per message type the service reads or writes; the handler factory
     * picks the request serializer by method name and uses OperationResultSerializer or
     * PreviewResultSerializer for the reply.
     */
    public static akka.grpc.ProtobufSerializer<com.calnelor.ultraman.config.git.CreateAppOperation> CreateAppOperationSerializer =
      new akka.grpc.javadsl.GoogleProtobufSerializer<com.calnelor.ultraman.config.git.CreateAppOperation>(com.calnelor.ultraman.config.git.CreateAppOperation.class);
    public static akka.grpc.ProtobufSerializer<com.calnelor.ultraman.config.git.ResourceOperation> ResourceOperationSerializer =
      new akka.grpc.javadsl.GoogleProtobufSerializer<com.calnelor.ultraman.config.git.ResourceOperation>(com.calnelor.ultraman.config.git.ResourceOperation.class);
    public static akka.grpc.ProtobufSerializer<com.calnelor.ultraman.config.git.PreviewOperation> PreviewOperationSerializer =
      new akka.grpc.javadsl.GoogleProtobufSerializer<com.calnelor.ultraman.config.git.PreviewOperation>(com.calnelor.ultraman.config.git.PreviewOperation.class);
    public static akka.grpc.ProtobufSerializer<com.calnelor.ultraman.config.git.PublishOperation> PublishOperationSerializer =
      new akka.grpc.javadsl.GoogleProtobufSerializer<com.calnelor.ultraman.config.git.PublishOperation>(com.calnelor.ultraman.config.git.PublishOperation.class);
    public static akka.grpc.ProtobufSerializer<com.calnelor.ultraman.config.git.DeployOperation> DeployOperationSerializer =
      new akka.grpc.javadsl.GoogleProtobufSerializer<com.calnelor.ultraman.config.git.DeployOperation>(com.calnelor.ultraman.config.git.DeployOperation.class);
    public static akka.grpc.ProtobufSerializer<com.calnelor.ultraman.config.git.CreateEnvOperation> CreateEnvOperationSerializer =
      new akka.grpc.javadsl.GoogleProtobufSerializer<com.calnelor.ultraman.config.git.CreateEnvOperation>(com.calnelor.ultraman.config.git.CreateEnvOperation.class);
    public static akka.grpc.ProtobufSerializer<com.calnelor.ultraman.config.git.OperationResult> OperationResultSerializer =
      new akka.grpc.javadsl.GoogleProtobufSerializer<com.calnelor.ultraman.config.git.OperationResult>(com.calnelor.ultraman.config.git.OperationResult.class);
    public static akka.grpc.ProtobufSerializer<com.calnelor.ultraman.config.git.PreviewResult> PreviewResultSerializer =
      new akka.grpc.javadsl.GoogleProtobufSerializer<com.calnelor.ultraman.config.git.PreviewResult>(com.calnelor.ultraman.config.git.PreviewResult.class);
  }

  /**
   * Service name, the same string the handler factory uses as its default path prefix.
   */
  public static final String name = "ResourceService";
  /**
   * Pairs the name with the descriptor of the GitService proto file, which holds the service's
   * methods and message types.
   */
  public static final akka.grpc.ServiceDescription description = new akka.grpc.internal.ServiceDescriptionImpl(name, com.calnelor.ultraman.config.git.GitService.getDescriptor());
}
