/*
 * Checks the two aggregators of TemplateUtils on small YAML texts: aggregateRes fills the << line
 * and aggregateList fills the <<a line.
 */
package com.calnelor.ultraman.git.server.typed.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TemplateUtilsTest {

    @Test
    void aggregateResPutsTheFieldsInContextAndTheFileAtTheMappingLine(@TempDir Path source) throws Exception {
        Path file = Files.writeString(source.resolve("bo-order.yaml"), "name: order\nsize: 3\n");
        Map<String, Object> context = new HashMap<>();

        // The fields replace << at its four-space indent while <<a stays as it is. The parsed
        // values land in context, with size as the number 3.
        String rendered = TemplateUtils.aggregateRes("Bo", Map.of("bo", "kind: Bo\nspec:\n    <<\n  <<a\n"), source, file, context);

        assertEquals("kind: Bo\nspec:\n    name: order\n    size: 3\n  <<a\n", rendered);
        assertEquals("order", context.get("name"));
        assertEquals(3, context.get("size"));
    }

    @Test
    void aggregateListWritesTheYamlsAsASequenceAtTheArraysLine() {
        String rendered = TemplateUtils.aggregateList("items:\n  <<a\nend: 1", List.of("a: 1\nb:\n  c: 2\n", "d: 4"));

        // Each YAML becomes a - item at the <<a indent, with its later lines indented two spaces
        // more, and the text after the marker is kept.
        assertEquals("items:\n  - a: 1\n    b:\n      c: 2\n  - d: 4\nend: 1", rendered);
    }
}
