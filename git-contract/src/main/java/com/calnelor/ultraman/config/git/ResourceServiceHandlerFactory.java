/*
 * Turns a ResourceService implementation into an HTTP request handler that serves it over gRPC.
 * The create overloads fill in defaults and all end in partial: a prefix equal to the service
 * name, the library's default exception mapper and the actor system's materializer. The returned
 * function checks the path, then handle negotiates the gRPC encoding, decodes the body with the
 * matching serializer, calls the implementation and encodes its reply. Unknown paths get 404,
 * unsupported content types get 415, and failures become gRPC error responses through the
 * exception handler.
 */
package com.calnelor.ultraman.config.git;

import akka.actor.ActorSystem;
import akka.actor.ClassicActorSystemProvider;
import akka.annotation.ApiMayChange;
import akka.grpc.Trailers;
import akka.grpc.javadsl.GrpcExceptionHandler;
import akka.grpc.javadsl.GrpcMarshalling;
import akka.http.javadsl.model.HttpRequest;
import akka.http.javadsl.model.HttpResponse;
import akka.http.javadsl.model.StatusCodes;
import akka.japi.Function;
import akka.stream.Materializer;
import akka.stream.SystemMaterializer;

import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

@ApiMayChange
public class ResourceServiceHandlerFactory  {
    /**
     * Pre-completed responses, built once and returned for every request rejected by path or by
     * media type.
     */
    private static final CompletionStage<HttpResponse> notFound = CompletableFuture.completedFuture(HttpResponse.create().withStatus(StatusCodes.NOT_FOUND));
    private static final CompletionStage<HttpResponse> unsupportedMediaType = CompletableFuture.completedFuture(HttpResponse.create().withStatus(StatusCodes.UNSUPPORTED_MEDIA_TYPE));


    /**
     * Shortest form: uses the default exception mapper, and the next overload then fills in the
     * prefix.
     */
    public static Function<HttpRequest, CompletionStage<HttpResponse>> create(ResourceService implementation, ClassicActorSystemProvider system) {
        return create(implementation,
                GrpcExceptionHandler.defaultMapper(),
                system);
    }

    public static Function<HttpRequest, CompletionStage<HttpResponse>> create(ResourceService implementation, Function<ActorSystem, Function<Throwable, Trailers>> eHandler, ClassicActorSystemProvider system) {
        return create(implementation,
                "ResourceService",
                eHandler,
                system);
    }

    public static Function<HttpRequest, CompletionStage<HttpResponse>> create(ResourceService implementation, String prefix, ClassicActorSystemProvider system) {
        return create(implementation,
                prefix,
                GrpcExceptionHandler.defaultMapper(),
                system);
    }

    /**
     * Takes the materializer from the actor system, so a caller of create never supplies one.
     */
    public static Function<HttpRequest, CompletionStage<HttpResponse>> create(ResourceService implementation, String prefix, Function<ActorSystem, Function<Throwable, Trailers>> eHandler, ClassicActorSystemProvider system) {
        return partial(implementation, prefix, SystemMaterializer.get(system).materializer(), eHandler, system);
    }

    public static Function<HttpRequest, CompletionStage<HttpResponse>> partial(ResourceService implementation, String prefix, ClassicActorSystemProvider system) {
        return partial(implementation,
                prefix,
                SystemMaterializer.get(system).materializer(),
                GrpcExceptionHandler.defaultMapper(),
                system);
    }

    /**
     * Builds the function once; it does its work only when called for each request. The prefix
     * must match the first path segment exactly, case included, because equals is used.
     */
    public static Function<HttpRequest, CompletionStage<HttpResponse>> partial(ResourceService implementation, String prefix, Materializer mat, Function<ActorSystem, Function<Throwable, Trailers>> eHandler, ClassicActorSystemProvider system) {
        return req -> {
            // Only paths of the form /<prefix>/<method> are handled.
            Iterator<String> segments = req.getUri().pathSegments().iterator();
            // Rejects an empty path, a first segment other than the prefix, or a prefix with no
            // method after it. The short-circuit order ensures next is only called after hasNext
            // has returned true.
            if (!segments.hasNext() || !segments.next().equals(prefix) || !segments.hasNext()) {
                return notFound;
            } else {
                String methodName = segments.next();
                // A third segment, as in ResourceService/publishConf/extra, also gets 404 rather
                // than being ignored.
                if (segments.hasNext()) {
                    return notFound;
                } else {
                    return handle(req, methodName, implementation, mat, eHandler, system);
                }
            }
        };
    }

    /**
     * Instance method returning the same name as the default prefix.
     */
    public String getServiceName() {
        return "ResourceService";
    }

    /**
     * methodName is the raw second path segment, for example publishConf for
     * ResourceService/publishConf, and is matched against the cases below.
     */
    private static CompletionStage<HttpResponse> handle(HttpRequest request, String methodName, ResourceService implementation, Materializer mat, Function<ActorSystem, Function<Throwable, Trailers>> eHandler, ClassicActorSystemProvider system) {
        // negotiated picks a reader and writer from the request; when it cannot, it yields an
        // empty result and orElseGet answers 415.
        return GrpcMarshalling.negotiated(request,
                (reader, writer) -> {
                    CompletionStage<HttpResponse> response;
                    // Each unary case decodes one request message from the body, hands it to the
                    // implementation, then encodes the reply with the writer chosen during
                    // negotiation.
                    switch (methodName) {
                        case "createApp":
                          response = GrpcMarshalling.unmarshal(request.entity().getDataBytes(), ResourceService.Serializers.CreateAppOperationSerializer, mat, reader)
                            .thenCompose(e -> implementation.createApp(e))
                            .thenApply(e -> GrpcMarshalling.marshal(e, ResourceService.Serializers.OperationResultSerializer, writer, system, eHandler));
                          break;
                        case "changeConf":
                          // Unlike the other cases, unmarshalStream yields a source of messages
                          // rather than one, matching the streaming changeConf parameter.
                          response = GrpcMarshalling.unmarshalStream(request.entity().getDataBytes(), ResourceService.Serializers.ResourceOperationSerializer, mat, reader)
                            .thenCompose(e -> implementation.changeConf(e))
                            .thenApply(e -> GrpcMarshalling.marshal(e, ResourceService.Serializers.OperationResultSerializer, writer, system, eHandler));
                          break;
                        case "previewConf":
                          response = GrpcMarshalling.unmarshal(request.entity().getDataBytes(), ResourceService.Serializers.PreviewOperationSerializer, mat, reader)
                            .thenCompose(e -> implementation.previewConf(e))
                            .thenApply(e -> GrpcMarshalling.marshal(e, ResourceService.Serializers.PreviewResultSerializer, writer, system, eHandler));
                          break;
                        case "publishConf":
                          response = GrpcMarshalling.unmarshal(request.entity().getDataBytes(), ResourceService.Serializers.PublishOperationSerializer, mat, reader)
                            .thenCompose(e -> implementation.publishConf(e))
                            .thenApply(e -> GrpcMarshalling.marshal(e, ResourceService.Serializers.OperationResultSerializer, writer, system, eHandler));
                          break;
                        case "deployConf":
                          response = GrpcMarshalling.unmarshal(request.entity().getDataBytes(), ResourceService.Serializers.DeployOperationSerializer, mat, reader)
                            .thenCompose(e -> implementation.deployConf(e))
                            .thenApply(e -> GrpcMarshalling.marshal(e, ResourceService.Serializers.OperationResultSerializer, writer, system, eHandler));
                          break;
                        case "addEnv":
                          response = GrpcMarshalling.unmarshal(request.entity().getDataBytes(), ResourceService.Serializers.CreateEnvOperationSerializer, mat, reader)
                            .thenCompose(e -> implementation.addEnv(e))
                            .thenApply(e -> GrpcMarshalling.marshal(e, ResourceService.Serializers.OperationResultSerializer, writer, system, eHandler));
                          break;
                        // An unknown method name fails the stage instead of returning 404, so the
                        // caller still gets a gRPC-formatted error through the exceptionally step
                        // below.
                        default:
                            CompletableFuture<HttpResponse> result = new CompletableFuture<>();
                            result.completeExceptionally(new UnsupportedOperationException("Not implemented: " + methodName));
                            response = result;
                            break;
                    }
                    // Catches failures from decoding, from the implementation or from the default
                    // case, and builds the error response with eHandler and the negotiated writer.
                    return response.exceptionally(e -> GrpcExceptionHandler.standard(e, eHandler, writer, system));
                })
                .orElseGet(() -> unsupportedMediaType);
    }
}
