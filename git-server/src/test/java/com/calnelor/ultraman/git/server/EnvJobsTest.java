/*
 * Exercises the environment-side gRPC operations: creating an environment's gitops repository on
 * the Gogs HTTP server, failing while that server is stopped, and deploying published app versions
 * into that repository. Deploys render ${env} in resources as the environment code and commit a
 * message of the form update <app> to <version>, readable at the revision named current. The tests
 * read the bare repositories straight from the Gogs data directory and poll with TestServer.await,
 * because deploys and aggregation complete after the reply.
 */
package com.calnelor.ultraman.git.server;

import com.calnelor.ultraman.config.git.CreateEnvOperation;
import com.calnelor.ultraman.config.git.DeployOperation;
import com.calnelor.ultraman.config.git.OperationResult;
import com.calnelor.ultraman.git.server.engine.impl.GogsGitEngine;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static com.calnelor.ultraman.config.git.ResourceOperation.OperationType.add;
import static com.calnelor.ultraman.config.git.ResourceOperation.OperationType.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EnvJobsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Every environment here is created in the group named group; only the env code varies.
     */
    private static OperationResult addEnv(String envCode) {
        return TestServer.call("addEnv", CreateEnvOperation.newBuilder().setGroupCode("group").setEnvCode(envCode).build(),
                OperationResult.getDefaultInstance());
    }

    @Test
    void addEnvCreatesTheGitopsRepositoryInGogsAndAnswersOkAgain() {
        // A list appender is attached to the GogsGitEngine logback logger only around the call,
        // capturing what the engine logs while it calls the Gogs API.
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        ((Logger) LoggerFactory.getLogger(GogsGitEngine.class)).addAppender(logged);
        OperationResult created = addEnv("dev");
        ((Logger) LoggerFactory.getLogger(GogsGitEngine.class)).detachAppender(logged);
        // The engine must log the organisation API path it calls, but no message may contain the
        // ultraman-token text.
        assertTrue(logged.list.stream().anyMatch(e -> e.getFormattedMessage().contains("/api/v1/orgs/ultraman")));
        assertTrue(logged.list.stream().noneMatch(e -> e.getFormattedMessage().contains("ultraman-token")));
        assertEquals(OperationResult.Code.OK, created.getCode());
        assertEquals("Env Created", created.getMessage());
        // The Gogs data directory then holds the organisation file and a bare repository named
        // <env>-gitops.git under ultraman.
        assertTrue(Files.isRegularFile(TestServer.gogsData.resolve("ultraman/org.json")));
        assertTrue(Files.isDirectory(TestServer.gogsData.resolve("ultraman/dev-gitops.git/refs")));

        // Adding an environment that already exists still answers OK.
        assertEquals(OperationResult.Code.OK, addEnv("dev").getCode());
    }

    @Test
    void addEnvFailsWhileGogsIsDown() throws IOException {
        // The HTTP server is stopped only for this test and restarted in finally, because the
        // other environment tests rely on it.
        TestServer.stopGogs();
        try {
            OperationResult failed = addEnv("down");
            assertEquals(OperationResult.Code.FAILED, failed.getCode());
            assertTrue(failed.getMessage().startsWith("Env Created ERROR:"), failed.getMessage());
        } finally {
            TestServer.startGogs();
        }
    }

    @Test
    void deployConfPushesTheRenderedVersionTaggedCurrent() throws Exception {
        String app = "deploy-app";
        Path gitops = TestServer.gogsData.resolve("ultraman/stage-gitops.git");
        assertEquals(OperationResult.Code.OK, TestServer.createApp(app).getCode());
        // The payload holds ${env}, so a deploy to stage renders host as stage.example.
        TestServer.changeConf(TestServer.op(app, add, "svc", "web-front", "host: ${env}.example\n", "add web"));
        TestServer.await(() -> TestServer.log(TestServer.repo(app)).contains("add web"));
        // A web template is given, so web-front is rendered through it and the deployed file wraps
        // the resource text under spec.
        assertEquals(OperationResult.Code.OK, TestServer.publish(app, "v1", Map.of("web", "kind: Web\nspec:\n  <<\n")).getCode());
        // publishing answers before it aggregates
        TestServer.await(() -> Files.exists(TestServer.repo(app + "-agg").resolve("v1/web-front.yaml")));

        OperationResult deployed = deploy(app, "v1");
        assertEquals(OperationResult.Code.OK, deployed.getCode());
        assertEquals("Deployed Config", deployed.getMessage());
        TestServer.await(() -> TestServer.log(gitops).contains("update deploy-app to v1"));
        // The file sits under the app's directory in the gitops repository: the template text with
        // the resource indented under spec and ${env} replaced.
        assertEquals("kind: Web\nspec:\n  host: stage.example\n", show(gitops, "current", "deploy-app/web-front.yaml"));

        // a version whose aggregate is missing is aggregated first; the deploy goes on top of the first
        TestServer.changeConf(TestServer.op(app, update, "svc", "web-front", "host: ${env}.v2\n", "web v2"));
        TestServer.await(() -> TestServer.log(TestServer.repo(app)).contains("web v2"));
        // v2 is published with no templates, so its web-front is copied as is, and the deployed
        // file below has no kind or spec lines.
        TestServer.publish(app, "v2", Map.of());
        Path aggregated = TestServer.repo(app + "-agg").resolve("v2");
        TestServer.await(() -> Files.exists(aggregated.resolve("web-front.yaml")));
        FileUtils.deleteDirectory(aggregated.toFile());

        assertEquals(OperationResult.Code.OK, deploy(app, "v2").getCode());
        TestServer.await(() -> TestServer.log(gitops).contains("update deploy-app to v2"));
        // The gitops history holds exactly the two deploy commits, newest first, so v2 was
        // committed on top of v1 rather than replacing it.
        assertEquals(List.of("update deploy-app to v2", "update deploy-app to v1"), TestServer.log(gitops));
        assertEquals("host: stage.v2\n", show(gitops, "current", "deploy-app/web-front.yaml"));
    }

    @Test
    void deployConfThatFailsToRenderLetsTheNextDeployOfTheEnvRun() throws Exception {
        String app = "broken-app";
        Path gitops = TestServer.gogsData.resolve("ultraman/qa-gitops.git");
        // The v1 payload starts with a comment line. Its deploy is still answered OK, yet the
        // history checked below holds only the v2 commit, so the v1 render left no commit.
        TestServer.changeConf(TestServer.op(app, add, "svc", "web-front", "#end of web\nhost: a\n", "add web"));
        TestServer.publish(app, "v1", Map.of());
        TestServer.await(() -> Files.exists(TestServer.repo(app + "-agg").resolve("v1/web-front.yaml")));
        assertEquals(OperationResult.Code.OK, deploy(app, "qa", "v1").getCode());

        TestServer.changeConf(TestServer.op(app, update, "svc", "web-front", "host: ${env}\n", "web v2"));
        TestServer.publish(app, "v2", Map.of());
        TestServer.await(() -> Files.exists(TestServer.repo(app + "-agg").resolve("v2/web-front.yaml")));
        // The second deploy to qa must still run after the first one failed behind its OK reply.
        assertEquals(OperationResult.Code.OK, deploy(app, "qa", "v2").getCode());
        TestServer.await(() -> TestServer.log(gitops).contains("update broken-app to v2"));
        // There is exactly one commit: only v2 reached the qa gitops repository, and its file
        // shows ${env} rendered as qa.
        assertEquals(List.of("update broken-app to v2"), TestServer.log(gitops));
        assertEquals("host: qa\n", show(gitops, "current", "broken-app/web-front.yaml"));
    }

    /**
     * Deploys default to the stage environment.
     */
    private static OperationResult deploy(String app, String version) {
        return deploy(app, "stage", version);
    }

    private static OperationResult deploy(String app, String envCode, String version) {
        return TestServer.call("deployConf", DeployOperation.newBuilder().setApp(TestServer.app(app))
                .setEnvCode(envCode).setVersion(version).build(), OperationResult.getDefaultInstance());
    }

    /** The text of a file at a revision of a repository. */
    private static String show(Path repository, String revision, String file) throws IOException {
        // Resolves revision^{commit} so that an annotated tag peels to its commit, walks that
        // commit's tree to the file path and reads the blob bytes as UTF-8; if the path is absent,
        // forPath returns null and the read fails.
        try (Git git = Git.open(repository.toFile()); RevWalk walk = new RevWalk(git.getRepository())) {
            Repository repo = git.getRepository();
            TreeWalk tree = TreeWalk.forPath(repo, file, walk.parseCommit(repo.resolve(revision + "^{commit}")).getTree());
            return new String(repo.open(tree.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
        }
    }
}
