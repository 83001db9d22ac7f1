/*
 * Brings up, once per JVM, a Gogs HTTP server on one free port and the git server on another, both
 * with temporary data directories, and gives the tests gRPC helpers to call the server. start
 * records the shared state in static fields, and every other helper needs start to have run first,
 * because only start sets the channel, the root and the ports. Requests go through method
 * descriptors built by hand for ResourceService, so no generated stub is needed. log and await let
 * tests inspect repositories and wait for work that completes after the reply.
 */
package com.calnelor.ultraman.git.server;

import com.calnelor.ultraman.config.git.AggTemplate;
import com.calnelor.ultraman.config.git.App;
import com.calnelor.ultraman.config.git.CreateAppOperation;
import com.calnelor.ultraman.config.git.OperationResult;
import com.calnelor.ultraman.config.git.PublishOperation;
import com.calnelor.ultraman.config.git.ResourceOperation;
import com.calnelor.ultraman.stubs.GogsStandIn;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpServer;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import akka.actor.typed.ActorSystem;
import akka.cluster.sharding.typed.javadsl.ClusterSharding;
import akka.management.javadsl.AkkaManagement;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.MethodDescriptor;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.eclipse.jgit.api.Git;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts, once for all tests, the Gogs stand-in on a free port and the server as
 * GitServerApplication wires it, on a temporary git.root, and calls it over gRPC.
 */
final class TestServer {

    static Path root;
    static Path gogsData;
    static int gogsPort;
    static ActorSystem<Void> system;
    static GitServer server;
    private static HttpServer gogs;
    private static ManagedChannel channel;

    static synchronized void start() throws Exception {
        // channel is set last, so a start that failed part way leaves it null, and the next call
        // tries again with new directories and ports.
        if (channel != null) {
            return;
        }
        root = Files.createTempDirectory("git-root");
        gogsData = Files.createTempDirectory("gogs-data");
        // The Gogs port is kept in a field, so stopGogs and startGogs can restart the server on
        // the same port.
        gogsPort = freePort();
        startGogs();
        int grpcPort = freePort();
        // These three keys override the grpc config resource, so repositories land in the
        // temporary root and the server talks to the local Gogs port; every other setting comes
        // from grpc.
        Config config = ConfigFactory.parseMap(Map.of(
                "git.root", root.toString(),
                "git.auth.url", "http://127.0.0.1:" + gogsPort,
                "git.grpc.port", grpcPort)).withFallback(ConfigFactory.load("grpc"));
        // wired as GitServerApplication.main wires it
        system = ActorSystem.create(Main.create(), "GitServer");
        // Management runs on the classic view of the system; StartTest reaches it over HTTP on
        // port 8558.
        AkkaManagement.get(system.classicSystem()).start();
        server = new GitServer(system, ClusterSharding.get(system), config);
        // start blocks on the completion stage of run for at most 60 seconds, so no test calls
        // before it finishes, and a timeout makes start throw.
        server.run().toCompletableFuture().get(60, TimeUnit.SECONDS);
        // The channel uses plaintext, without TLS.
        channel = ManagedChannelBuilder.forAddress("127.0.0.1", grpcPort).usePlaintext().build();
    }

    static void startGogs() throws IOException {
        // Reuses gogsPort and gogsData, so a restart after stopGogs serves the same repositories
        // at the same address.
        gogs = GogsStandIn.start(gogsPort, gogsData);
    }

    static void stopGogs() {
        // A delay of zero stops at once, without waiting for open exchanges to finish.
        gogs.stop(0);
    }

    static App app(String appCode) {
        // Every app in the tests belongs to the group named group.
        return App.newBuilder().setGroupCode("group").setAppCode(appCode).build();
    }

    static OperationResult createApp(String appCode) {
        return call("createApp", CreateAppOperation.newBuilder().setApp(app(appCode)).build(), OperationResult.getDefaultInstance());
    }

    static ResourceOperation op(String appCode, ResourceOperation.OperationType type, String resourceType, String resourceName,
                                String payload, String message) {
        return ResourceOperation.newBuilder().setApp(app(appCode)).setOpType(type).setResourceType(resourceType)
                .setResourceName(resourceName).setPayload(payload).setMessage(message).build();
    }

    static OperationResult publish(String appCode, String version, Map<String, String> templates) {
        PublishOperation.Builder publish = PublishOperation.newBuilder().setApp(app(appCode)).setVersion(version).setVersionDesc("desc " + version);
        templates.forEach((kind, template) -> publish.addTemplates(AggTemplate.newBuilder().setKind(kind).setTemplate(template)));
        return call("publishConf", publish.build(), OperationResult.getDefaultInstance());
    }

    /** The app's working copy under git.root. */
    static Path repo(String name) {
        // Any name resolves under the ultraman directory of root, so this also serves the -agg
        // siblings of app repositories.
        return root.resolve("ultraman").resolve(name);
    }

    /** Commit messages from HEAD back, newest first; empty while the repository is not there. */
    static List<String> log(Path repository) {
        // Any failure, including a missing repository or one without commits whose HEAD cannot be
        // resolved, yields an empty list, so await can poll this before the first commit exists.
        try (Git git = Git.open(repository.toFile())) {
            List<String> messages = new ArrayList<>();
            git.log().call().forEach(commit -> messages.add(commit.getFullMessage()));
            return messages;
        } catch (Exception ex) {
            return List.of();
        }
    }

    static <Q extends Message, R extends Message> R call(String method, Q request, R answerType) {
        // A unary call that blocks for up to 60 seconds; answerType only supplies the response
        // parser, so a default instance is enough.
        return ClientCalls.blockingUnaryCall(channel, descriptor(method, MethodDescriptor.MethodType.UNARY, request, answerType),
                CallOptions.DEFAULT.withDeadlineAfter(60, TimeUnit.SECONDS), request);
    }

    static OperationResult changeConf(ResourceOperation... operations) throws Exception {
        CompletableFuture<OperationResult> answer = new CompletableFuture<>();
        // A client-streaming call: its single reply arrives through the observer, which completes
        // the future on the first value or on an error; onCompleted has nothing left to do.
        StreamObserver<ResourceOperation> requests = ClientCalls.asyncClientStreamingCall(
                channel.newCall(descriptor("changeConf", MethodDescriptor.MethodType.CLIENT_STREAMING,
                        ResourceOperation.getDefaultInstance(), OperationResult.getDefaultInstance()), CallOptions.DEFAULT),
                new StreamObserver<OperationResult>() {
                    public void onNext(OperationResult value) {
                        answer.complete(value);
                    }

                    public void onError(Throwable t) {
                        answer.completeExceptionally(t);
                    }

                    public void onCompleted() {
                    }
                });
        // All operations are sent on one stream before it is half-closed, so the server sees them
        // as one changeConf call and answers once.
        for (ResourceOperation operation : operations) {
            requests.onNext(operation);
        }
        requests.onCompleted();
        // Waits at most 60 seconds; a gRPC error surfaces here as an ExecutionException.
        return answer.get(60, TimeUnit.SECONDS);
    }

    private static <Q extends Message, R extends Message> MethodDescriptor<Q, R> descriptor(
            String method, MethodDescriptor.MethodType type, Q request, R answerType) {
        // The full name is ResourceService/<method>, built from the bare service name without a
        // proto package.
        return MethodDescriptor.<Q, R>newBuilder()
                .setType(type)
                .setFullMethodName(MethodDescriptor.generateFullMethodName("ResourceService", method))
                .setRequestMarshaller(ProtoUtils.marshaller(request))
                .setResponseMarshaller(ProtoUtils.marshaller(answerType))
                .build();
    }

    /** Polls the condition for at most 60 seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 200 milliseconds and returns at once, without sleeping, if the condition
        // already holds; the assert fails the test once 60 seconds pass without the condition
        // holding.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in time");
            Thread.sleep(200);
        }
    }

    static int freePort() throws IOException {
        // Port 0 lets the OS choose an unused port, and the socket is closed on return so the
        // caller can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
