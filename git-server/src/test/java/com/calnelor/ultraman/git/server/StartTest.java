/*
 * Checks that a started node reaches Up in its cluster, answers the management alive check on port
 * 8558 with HTTP 200, and serves the createApp gRPC call.
 */
package com.calnelor.ultraman.git.server;

import akka.cluster.MemberStatus;
import akka.cluster.typed.Cluster;

import com.calnelor.ultraman.config.git.OperationResult;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StartTest {

    @Test
    void startedNodeIsUpAndAnswersManagementAndGrpc() throws Exception {
        // start is called here directly instead of from a BeforeAll; the shared start returns at
        // once if another test class already started the server.
        TestServer.start();
        TestServer.await(() -> Cluster.get(TestServer.system).selfMember().status() == MemberStatus.up());
        HttpResponse<String> alive = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:8558/alive")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, alive.statusCode());

        OperationResult created = TestServer.createApp("start-app");
        assertEquals(OperationResult.Code.OK, created.getCode());
        assertEquals("App Created", created.getMessage());
    }
}
