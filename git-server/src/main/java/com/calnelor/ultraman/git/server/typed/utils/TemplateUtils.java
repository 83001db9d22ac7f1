package com.calnelor.ultraman.git.server.typed.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.yaml.snakeyaml.Yaml;

/**
 * Template helpers of FileOperation.copyRepo. A template line whose trimmed text starts with
 * TemplateKeys.MAPPING takes a resource file's text; one that starts with TemplateKeys.ARRAYS
 * takes a list of rendered resources as a YAML sequence. Either is indented like the line it
 * replaces.
 */
public class TemplateUtils {

    public static String fileInputStreamToString(InputStream inputStream) throws IOException {
        return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
    }

    /**
     * Puts the top-level fields of the resource file into context and returns the template of
     * its kind with the MAPPING line replaced by the file's text.
     */
    public static String aggregateRes(String kind, Map<String, String> templateMapping, Path source, Path file,
                                      Map<String, Object> context) throws IOException {
        String resource = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        Object fields = new Yaml().load(resource);
        if (fields instanceof Map) {
            ((Map<?, ?>) fields).forEach((key, value) -> context.put(String.valueOf(key), value));
        }
        StringBuilder result = new StringBuilder();
        for (String line : templateMapping.get(kind.toLowerCase()).split("\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.startsWith(TemplateKeys.MAPPING.getKeyStr()) && !trimmed.startsWith(TemplateKeys.ARRAYS.getKeyStr())) {
                appendIndented(result, indentOf(line), resource, "");
            } else {
                result.append(line).append('\n');
            }
        }
        return result.substring(0, result.length() - 1);
    }

    /**
     * Returns listTemplate with each ARRAYS line replaced by the yamls as a YAML sequence, one
     * item each.
     */
    public static String aggregateList(String listTemplate, List<String> yamls) {
        StringBuilder result = new StringBuilder();
        for (String line : listTemplate.split("\n", -1)) {
            if (line.trim().startsWith(TemplateKeys.ARRAYS.getKeyStr())) {
                for (String yaml : yamls) {
                    appendIndented(result, indentOf(line), yaml, "- ");
                }
            } else {
                result.append(line).append('\n');
            }
        }
        return result.substring(0, result.length() - 1);
    }

    private static String indentOf(String line) {
        return line.substring(0, line.length() - line.stripLeading().length());
    }

    /**
     * Appends text line by line after indent: the first line after firstPrefix, the others after
     * as many spaces.
     */
    private static void appendIndented(StringBuilder result, String indent, String text, String firstPrefix) {
        String others = " ".repeat(firstPrefix.length());
        boolean first = true;
        for (String line : text.split("\\r?\\n")) {
            result.append(indent).append(first ? firstPrefix : others).append(line).append('\n');
            first = false;
        }
    }
}
