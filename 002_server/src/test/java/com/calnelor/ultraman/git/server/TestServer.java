package com.calnelor.ultraman.git.server;

import com.calnelor.ultraman.config.git.App;
import com.calnelor.ultraman.config.git.CreateAppOperation;
import com.calnelor.ultraman.config.git.OperationResult;
import com.calnelor.ultraman.config.git.ResourceOperation;
import com.calnelor.ultraman.stubs.GogsStandIn;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpServer;
import com.typesafe.config.ConfigFactory;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.MethodDescriptor;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts, once for all tests, the Gogs stand-in on a free port and the server through
 * GitServerApplication.main, on a temporary git.root, and calls it over gRPC.
 */
final class TestServer {

    static Path root;
    static Path gogsData;
    static int gogsPort;
    private static HttpServer gogs;
    private static ManagedChannel channel;

    static synchronized void start() throws Exception {
        if (channel != null) {
            return;
        }
        root = Files.createTempDirectory("git-root");
        gogsData = Files.createTempDirectory("gogs-data");
        gogsPort = freePort();
        startGogs();
        int grpcPort = freePort();
        System.setProperty("git.root", root.toString());
        System.setProperty("git.auth.url", "http://127.0.0.1:" + gogsPort);
        System.setProperty("git.grpc.port", String.valueOf(grpcPort));
        ConfigFactory.invalidateCaches();
        GitServerApplication.main(new String[0]);
        await(() -> {
            try (Socket ignored = new Socket("127.0.0.1", grpcPort)) {
                return true;
            } catch (IOException ex) {
                return false;
            }
        });
        channel = ManagedChannelBuilder.forAddress("127.0.0.1", grpcPort).usePlaintext().build();
    }

    static void startGogs() throws IOException {
        gogs = GogsStandIn.start(gogsPort, gogsData);
    }

    static void stopGogs() {
        gogs.stop(0);
    }

    static App app(String appCode) {
        return App.newBuilder().setGroupCode("group").setAppCode(appCode).build();
    }

    static OperationResult createApp(String appCode) {
        return call("createApp", CreateAppOperation.newBuilder().setApp(app(appCode)).build(), OperationResult.getDefaultInstance());
    }

    static <Q extends Message, R extends Message> R call(String method, Q request, R answerType) {
        return ClientCalls.blockingUnaryCall(channel, descriptor(method, MethodDescriptor.MethodType.UNARY, request, answerType),
                CallOptions.DEFAULT.withDeadlineAfter(60, TimeUnit.SECONDS), request);
    }

    static OperationResult changeConf(ResourceOperation... operations) throws Exception {
        CompletableFuture<OperationResult> answer = new CompletableFuture<>();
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
        for (ResourceOperation operation : operations) {
            requests.onNext(operation);
        }
        requests.onCompleted();
        return answer.get(60, TimeUnit.SECONDS);
    }

    private static <Q extends Message, R extends Message> MethodDescriptor<Q, R> descriptor(
            String method, MethodDescriptor.MethodType type, Q request, R answerType) {
        return MethodDescriptor.<Q, R>newBuilder()
                .setType(type)
                .setFullMethodName(MethodDescriptor.generateFullMethodName("ResourceService", method))
                .setRequestMarshaller(ProtoUtils.marshaller(request))
                .setResponseMarshaller(ProtoUtils.marshaller(answerType))
                .build();
    }

    /** Polls the condition for at most 60 seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in time");
            Thread.sleep(200);
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
