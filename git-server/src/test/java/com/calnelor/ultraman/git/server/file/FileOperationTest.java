/*
 * Checks FileOperation on JUnit temporary folders. copyRepo turns a nested source tree into a flat
 * destination: it renders some files through templates, gathers others into list files named from
 * the variables, and copies the rest. The files under _draft and .git show up in no output. clear
 * empties a folder but spares its .git.
 */
package com.calnelor.ultraman.git.server.file;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileOperationTest {

    /**
     * Creates the parent folders first, so that nested paths such as entity/bo-order.yaml can be
     * written.
     */
    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    @Test
    void copyRepoRendersTemplatedFilesAggregatesListsAndCopiesTheRest(@TempDir Path source, @TempDir Path dest) throws Exception {
        write(source.resolve("entity/bo-order.yaml"), "name: order\n");
        write(source.resolve("svc/api-back.yaml"), "name: back\n");
        write(source.resolve("svc/web-front.yaml"), "port: $version\n");
        write(source.resolve("svc/readme.yaml"), "text: plain\n");
        write(source.resolve("item/plain.yaml"), "name: plain\n");
        write(source.resolve("_draft/bo-draft.yaml"), "name: draft\n");
        write(source.resolve(".git/bo-git.yaml"), "name: git\n");
        Map<String, String> templates = Map.of(
                "entityList", "group: $groupCode\nitems:\n  <<a\n",
                "itemList", "items:\n  <<a\n",
                "api", "kind: Api\nversion: $version\n<<\n");

        FileOperation.copyRepo(source, dest, templates, Map.of("version", "v1", "appCode", "app", "groupCode", "grp"));

        try (Stream<Path> files = Files.list(dest)) {
            // The output is flat and named from the variables. For example, groupCode grp, appCode
            // app, template key entityList and version v1 give grp-app-entityList-v1.yaml.
            assertEquals(Set.of("grp-app-entityList-v1.yaml", "grp-app-itemList-v1.yaml", "api-back.yaml", "web-front.yaml", "readme.yaml"),
                    files.map(f -> f.getFileName().toString()).collect(Collectors.toSet()));
        }
        // $groupCode becomes grp, and the fields of bo-order become one sequence item at the
        // indent of the <<a line.
        assertEquals("group: grp\nitems:\n  - name: order\n", Files.readString(dest.resolve("grp-app-entityList-v1.yaml")));
        assertEquals("kind: Api\nversion: v1\nname: back\n", Files.readString(dest.resolve("api-back.yaml")));
        // A file copied without a template keeps $version as written.
        assertEquals("port: $version\n", Files.readString(dest.resolve("web-front.yaml")));
        assertEquals("items:\n  - name: plain\n", Files.readString(dest.resolve("grp-app-itemList-v1.yaml")));
        assertEquals("text: plain\n", Files.readString(dest.resolve("readme.yaml")));
    }

    @Test
    void clearEmptiesTheFolderButKeepsItAndGit(@TempDir Path dest) throws Exception {
        write(dest.resolve(".git/HEAD"), "ref: refs/heads/master\n");
        write(dest.resolve("app/web-front.yaml"), "port: 80\n");

        FileOperation.clear(dest);

        assertTrue(Files.exists(dest.resolve(".git/HEAD")));
        assertFalse(Files.exists(dest.resolve("app")));
    }
}
