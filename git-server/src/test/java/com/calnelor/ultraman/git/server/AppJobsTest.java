/*
 * Exercises the app-side gRPC operations of the running server from the outside: creating app
 * repositories, streaming configuration changes, previewing diffs since a tag, publishing and
 * aggregating a version, and the TCP proxy. All tests share the one server that TestServer starts,
 * so each test uses its own app code to keep its repositories apart. Where a result may land after
 * the reply, the tests poll with TestServer.await before checking files or commit logs.
 */
package com.calnelor.ultraman.git.server;

import com.calnelor.ultraman.config.git.OperationResult;
import com.calnelor.ultraman.config.git.PreviewOperation;
import com.calnelor.ultraman.config.git.PreviewResult;
import com.calnelor.ultraman.config.git.ResourceOperation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.output.TeeOutputStream;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.calnelor.ultraman.config.git.ResourceOperation.OperationType.add;
import static com.calnelor.ultraman.config.git.ResourceOperation.OperationType.delete;
import static com.calnelor.ultraman.config.git.ResourceOperation.OperationType.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppJobsTest {

    /**
     * Starting is idempotent, so every test class can call it and only the first call pays for the
     * startup.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void createAppMakesTheAppAndAggRepositoriesAndAnswersOkAgain() {
        // Creating an app makes both its repository and a sibling repository with the -agg suffix,
        // and the app history starts with a single init master commit.
        OperationResult created = TestServer.createApp("created-app");
        assertEquals(OperationResult.Code.OK, created.getCode());
        assertEquals("App Created", created.getMessage());
        assertTrue(Files.isDirectory(TestServer.repo("created-app").resolve(".git")));
        assertTrue(Files.isDirectory(TestServer.repo("created-app-agg").resolve(".git")));
        assertEquals(List.of("init master"), TestServer.log(TestServer.repo("created-app")));

        // A second create of the same app must still answer OK rather than fail on the
        // repositories that already exist.
        assertEquals(OperationResult.Code.OK, TestServer.createApp("created-app").getCode());
    }

    @Test
    void changeConfCommitsEachOperationInsideTheAppOnly() throws Exception {
        String app = "change-app";
        Path repo = TestServer.repo(app);
        // Four operations stream in one call and each becomes its own commit, so the log, read
        // newest first, is the reverse of the send order and ends with the init commit.
        OperationResult received = TestServer.changeConf(
                TestServer.op(app, add, "svc", "a", "x: 1\n", "add a"),
                TestServer.op(app, update, "svc", "a", "x: 2\n", "update a"),
                TestServer.op(app, add, "svc", "b", "y: 1\n", "add b"),
                TestServer.op(app, delete, "svc", "b", "", "delete b"));
        assertEquals(OperationResult.Code.OK, received.getCode());
        assertEquals("Received change", received.getMessage());
        assertEquals(List.of("delete b", "add b", "update a", "add a", "init master"), TestServer.log(repo));
        // A resource lives at <resourceType>/<resourceName>.yaml in the app repository and holds
        // the payload verbatim; the update replaced x: 1 with x: 2, and the delete removed b.
        assertEquals("x: 2\n", Files.readString(repo.resolve("svc/a.yaml")));
        assertFalse(Files.exists(repo.resolve("svc/b.yaml")));

        // a refused change fails the call, and the changes around it are still committed
        OperationResult escape = TestServer.changeConf(TestServer.op(app, add, "..", "escape", "x: 1\n", "escape"),
                TestServer.op(app, add, "svc", "c", "z: 1\n", "add c"));
        // Resource type .. would put the file beside the repository, so the call fails with an
        // outside of repository message and no file appears there.
        assertEquals(OperationResult.Code.FAILED, escape.getCode());
        assertTrue(escape.getMessage().contains("outside of repository"), escape.getMessage());
        assertFalse(Files.exists(repo.resolveSibling("escape.yaml")));
        // The move type is answered with Not Supported and fails the call, yet add d, sent after
        // it, is still committed.
        OperationResult move = TestServer.changeConf(TestServer.op(app, ResourceOperation.OperationType.move, "svc", "c", "", "move c"),
                TestServer.op(app, add, "svc", "d", "z: 2\n", "add d"));
        assertEquals(OperationResult.Code.FAILED, move.getCode());
        assertTrue(move.getMessage().contains("Not Supported"), move.getMessage());
        // The top three commits are add d, add c, delete b: neither refused operation left a
        // commit, while the good operation of each call did.
        assertEquals(List.of("add d", "add c", "delete b"), TestServer.log(repo).subList(0, 3));
    }

    @Test
    void previewConfListsTheChangesSinceAVersion() throws Exception {
        String app = "preview-app";
        TestServer.changeConf(TestServer.op(app, add, "svc", "x-a", "x: 1\n", "add a"),
                TestServer.op(app, add, "svc", "x-b", "x: 1\n", "add b"));
        // Waits until both adds are in the history, so the v1 tag covers x-a and x-b.
        TestServer.await(() -> TestServer.log(TestServer.repo(app)).contains("add b"));
        assertEquals(OperationResult.Code.OK, TestServer.publish(app, "v1", Map.of()).getCode());
        TestServer.changeConf(TestServer.op(app, update, "svc", "x-a", "x: 2\n", "update a"),
                TestServer.op(app, delete, "svc", "x-b", "", "delete b"),
                TestServer.op(app, add, "svc", "x-c", "x: 1\n", "add c"));
        TestServer.await(() -> TestServer.log(TestServer.repo(app)).contains("add c"));

        // Preview compares the v1 tag with the current head and reports each changed path as
        // change type, old path and new path; an added file has /dev/null as its old path, and a
        // deleted file has it as its new path.
        PreviewResult sinceV1 = preview(app, "v1");
        assertEquals(OperationResult.Code.OK, sinceV1.getOperationResult().getCode());
        assertEquals("receive diff", sinceV1.getOperationResult().getMessage());
        assertEquals(Set.of("MODIFY svc/x-a.yaml svc/x-a.yaml", "DELETE svc/x-b.yaml /dev/null", "ADD /dev/null svc/x-c.yaml"), diffs(sinceV1));
        // An empty version compares against nothing, so every file at the head shows as ADD: x-a
        // and x-c, while x-b is already gone.
        assertEquals(Set.of("ADD /dev/null svc/x-a.yaml", "ADD /dev/null svc/x-c.yaml"), diffs(preview(app, "")));

        // An unknown tag fails the preview with a message that names the missing tag.
        PreviewResult unknown = preview(app, "v9");
        assertEquals(OperationResult.Code.FAILED, unknown.getOperationResult().getCode());
        assertTrue(unknown.getOperationResult().getMessage().contains("Source tag not exists v9"));
    }

    private static PreviewResult preview(String app, String version) {
        return TestServer.call("previewConf", PreviewOperation.newBuilder().setApp(TestServer.app(app)).setVersion(version).build(),
                PreviewResult.getDefaultInstance());
    }

    private static Set<String> diffs(PreviewResult result) {
        // Each diff is flattened to one string and collected into a set, so the asserts do not
        // depend on the order in which the server lists the diffs.
        return result.getDiffsList().stream().map(d -> d.getChangeType() + " " + d.getOldPath() + " " + d.getNewPath())
                .collect(Collectors.toSet());
    }

    @Test
    void publishConfTagsTheVersionAndRendersItIntoTheAggRepository() throws Exception {
        String app = "publish-app";
        Path repo = TestServer.repo(app);
        TestServer.changeConf(TestServer.op(app, add, "entity", "bo-order", "name: order\n", "add order"),
                TestServer.op(app, add, "entity", "bo-item", "name: item\n", "add item"),
                TestServer.op(app, add, "svc", "web-front", "port: 80\n", "add web"));
        TestServer.await(() -> TestServer.log(repo).contains("add web"));
        // Templates are keyed by kind. The expected output below shows $name filled from the
        // resource's name field, $appCode from the app code and $version from the published
        // version, with the bo- resources gathered into the entityList template.
        Map<String, String> templates = Map.of(
                "entityList", "kind: List\nversion: $version\nitems:\n  <<a\n",
                "bo", "kind: Bo\nname: $name\napp: $appCode\nspec:\n  <<\n");

        OperationResult published = TestServer.publish(app, "v1", templates);
        assertEquals(OperationResult.Code.OK, published.getCode());
        assertEquals("Publish Config", published.getMessage());
        assertEquals("desc v1", tag(repo, "v1").getFullMessage());

        Path aggregated = TestServer.repo(app + "-agg").resolve("v1");
        // The rendered bo resources are gathered into one list file named
        // ultraman-<app>-entityList-<version>.yaml, while web-front comes out with its text
        // unchanged.
        Path list = aggregated.resolve("ultraman-publish-app-entityList-v1.yaml");
        TestServer.await(() -> Files.exists(aggregated.resolve("web-front.yaml")) && Files.exists(list));
        String listText = Files.readString(list);
        assertTrue(listText.startsWith("kind: List\nversion: v1\nitems:\n  - kind: Bo\n"), listText);
        // Worked example: the list line '  <<a' at indent two becomes '  - kind: Bo', with the
        // item's other lines four spaces in. The bo template's '  <<' line puts the resource text
        // one level deeper, so name: order sits six spaces in, under spec.
        assertTrue(listText.contains("  - kind: Bo\n    name: order\n    app: publish-app\n    spec:\n      name: order\n"), listText);
        assertTrue(listText.contains("  - kind: Bo\n    name: item\n"), listText);
        assertEquals("port: 80\n", Files.readString(aggregated.resolve("web-front.yaml")));

        // publishing the version again moves its tag to the new head
        TestServer.changeConf(TestServer.op(app, update, "svc", "web-front", "port: 81\n", "web 81"));
        TestServer.await(() -> TestServer.log(repo).contains("web 81"));
        TestServer.publish(app, "v1", templates);
        try (Git git = Git.open(repo.toFile())) {
            // The tag object's target is compared with the commit id of HEAD, because the ref of
            // an annotated tag names the tag object rather than the commit.
            assertEquals(git.getRepository().resolve("HEAD"), tag(repo, "v1").getObject().getId());
        }
    }

    /**
     * Reads the annotated tag object behind refs/tags/<name>; parseTag throws if the ref names a
     * commit directly, so callers also implicitly check that the tag is annotated.
     */
    private static RevTag tag(Path repo, String name) throws IOException {
        try (Git git = Git.open(repo.toFile()); RevWalk walk = new RevWalk(git.getRepository())) {
            Repository repository = git.getRepository();
            Ref ref = repository.exactRef("refs/tags/" + name);
            return walk.parseTag(ref.getObjectId());
        }
    }

    @Test
    void runProxyAcceptsConnectionsOnPort9001AndPrintsThem() throws Exception {
        // System.out is teed into a buffer, so the proxy's printouts can be checked while still
        // reaching the console; the finally block restores the original for later tests.
        PrintStream original = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new TeeOutputStream(original, printed), true));
        try {
            TestServer.server.runProxy();
            // runProxy may return before port 9001 is bound, so connect attempts are retried until
            // one succeeds.
            TestServer.await(() -> {
                try (Socket ignored = new Socket("localhost", 9001)) {
                    return true;
                } catch (IOException ex) {
                    return false;
                }
            });
            try (Socket client = new Socket("localhost", 9001)) {
                client.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                // A plain HTTP request line is written so the proxy receives bytes, and the test
                // waits for the Received( line before the socket closes.
                TestServer.await(() -> printed.toString(StandardCharsets.UTF_8).contains("Received("));
            }
            // By the time data was received, the connection and bind events must also have been
            // printed.
            assertTrue(printed.toString(StandardCharsets.UTF_8).contains("Connected("));
            assertTrue(printed.toString(StandardCharsets.UTF_8).contains("Bound("));
        } finally {
            System.setOut(original);
        }
    }
}
