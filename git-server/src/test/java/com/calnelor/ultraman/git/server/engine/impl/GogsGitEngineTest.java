/*
 * Starts one local Akka actor system and one GogsGitEngine before all tests, and terminates the
 * system after them. One test builds a repository with initLocal, two commits and a tag, then
 * checks the changes that diff reports. The other checks that initLocal refuses a group that
 * leaves its root. The add, commit, tag and diff calls name no repository, so they rely on the one
 * the preceding initLocal set up.
 */
package com.calnelor.ultraman.git.server.engine.impl;

import akka.actor.typed.ActorSystem;
import akka.actor.typed.javadsl.Behaviors;

import com.calnelor.ultraman.git.server.engine.GitOperationResult;
import com.typesafe.config.ConfigFactory;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.diff.DiffEntry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class GogsGitEngineTest {

    private static ActorSystem<Void> system;
    private static GogsGitEngine engine;

    @BeforeAll
    static void start() throws Exception {
        // The parsed setting takes precedence over ConfigFactory.load(), so the system stays local
        // whatever provider the loaded configuration names.
        system = ActorSystem.create(Behaviors.empty(), "engine",
                ConfigFactory.parseString("akka.actor.provider = local").withFallback(ConfigFactory.load()));
        // nothing listens at this address, so repositories are initialised locally
        try (ServerSocket socket = new ServerSocket(0)) {
            engine = new GogsGitEngine("token", "user", "password", "http://127.0.0.1:" + socket.getLocalPort(), system);
        }
    }

    @AfterAll
    static void stop() {
        system.terminate();
    }

    /**
     * Keeps each entry as its change type plus new path, such as MODIFY a.yaml, in a set, so the
     * order of entries does not matter.
     */
    private static Set<String> changes(GitOperationResult<List<DiffEntry>> diff) {
        return diff.getResult().stream().map(d -> d.getChangeType() + " " + d.getNewPath()).collect(Collectors.toSet());
    }

    @Test
    void diffComparesHeadWithATagOrTheEmptyTree(@TempDir Path root) throws Exception {
        assertEquals(1, engine.initLocal("grp", "app", root).getCode());
        Path repo = root.resolve("grp/app");
        Files.writeString(repo.resolve("a.yaml"), "x: 1\n");
        engine.add("");
        engine.commit("add a");
        engine.tag("v1", "first");
        Files.writeString(repo.resolve("a.yaml"), "x: 2\n");
        Files.writeString(repo.resolve("b.yaml"), "y: 1\n");
        engine.add("");
        engine.commit("change a, add b");

        assertEquals(Set.of("MODIFY a.yaml", "ADD b.yaml"), changes(engine.diff("v1")));
        assertEquals(Set.of("ADD a.yaml", "ADD b.yaml"), changes(engine.diff("")));
        assertEquals(-1, engine.diff("v2").getCode());
    }

    @Test
    void initLocalRefusesAPathOutsideTheRoot(@TempDir Path folder) {
        // Group .. resolves to folder/outside, one level above root. The call must give -1 and
        // create nothing there.
        assertEquals(-1, engine.initLocal("..", "outside", folder.resolve("root")).getCode());
        assertFalse(Files.exists(folder.resolve("outside")));
    }
}
