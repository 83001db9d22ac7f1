/*
 * Writes and deletes single files, and builds an output directory from a source directory tree.
 * copyRepo scans the source and groups its files by folder name. For each template key ending in
 * "List", it renders every file of the matching folder and merges them into one YAML file. Files
 * in the remaining folders are copied one by one, and rendered through Velocity first when their
 * name prefix has a template. clear empties a destination but keeps .git paths, and Velocity is
 * initialised once on class load.
 */
package com.calnelor.ultraman.git.server.file;

import com.google.common.io.CharStreams;
import com.calnelor.ultraman.git.server.typed.utils.TemplateUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileOperation {
    private static Logger log  = LoggerFactory.getLogger(FileOperation.class);
    /**
     * Filled in copyRepo with groupCode, appCode, the List template key and version from
     * outerContext. For example, g, a, entityList and 1 give "g-a-entityList-1.yaml"; a missing
     * context value prints as "null".
     */
    private static String fileNameTemplate = "%s-%s-%s-%s.yaml";

    static {
        // Runs once when the class loads, so the engine is ready before any Velocity.evaluate call
        // in copyRepo.
        Velocity.init();
    }

    /**
     * Writes payload to file in the platform default charset, creating missing parent folders
     * first. Copy failures are printed and not rethrown, so callers get no IOException from them.
     */
    public static void saveFile(File file, String payload) throws IOException {
        StringReader reader = new StringReader(payload);
        InputStream targetStream = new ByteArrayInputStream(CharStreams.toString(reader).getBytes(Charset.defaultCharset()));
        Path newFile = file.toPath().resolve("");
        try {
            File targetFile = newFile.toFile();
            if (targetFile.exists()) {
                // REPLACE_EXISTING is required because Files.copy without it fails when the target
                // exists.
                Files.copy(targetStream, newFile, StandardCopyOption.REPLACE_EXISTING);
            } else {
                targetFile.getParentFile().mkdirs();
                Files.copy(targetStream, newFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes file if present; a missing file does nothing.
     */
    public static void removeFile(File file) throws IOException {
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Item templates are looked up by the lowercased file name prefix, and keys ending in "List"
     * are list templates. outerContext supplies the Velocity variables, including groupCode,
     * appCode and version for aggregate file names. An IOException on one file is logged and only
     * that file is skipped.
     */
    public static void copyRepo(Path source, Path dest, Map<String, String> templateMapping, Map<String, Object> outerContext) {
        // Depth 2 reaches files directly in source and one folder below. A path is dropped if any
        // name element is exactly ".git", if it is not a regular file, or if its parent folder
        // name contains "_".
        try (Stream<Path> found = Files
                .find(source, 2, (x, y) -> {
                    for (Path t: x) {
                        if (t.endsWith(".git"))
                            return false;
                    }

                    if (x.toFile().isFile()) {
                        String parents = x.getName(x.getNameCount() - 2).toString();
                        return !parents.contains("_");
                    }
                    return false;
                })) {
            // Groups files by lowercased parent folder name, so source/Entity/bo-order.yaml lands
            // under "entity".
            Map<String, List<Path>> mapping = found.collect(Collectors.groupingBy(x -> {
                    Path p = x.getParent();
                    return p.getName(p.getNameCount() - 1).toString().toLowerCase();
                }));

            // First pass: a key such as "entityList" selects the group "entity". Its files are
            // rendered one by one and merged by the list template into a single output file.
            templateMapping.entrySet().stream().filter(x -> x.getKey().endsWith("List")).forEach(x -> {
                String key = x.getKey();
                log.info("find List aggregate template {}", key);
                String listTemplate = x.getValue();
                List<Path> files = mapping.getOrDefault(key.substring(0, key.indexOf("List")).toLowerCase(), Collections.emptyList());
                List<String> yamls = files.stream().map(t -> {
                    try {
                        if (!t.toFile().isFile()) {
                            return null;
                        }

                        String name = t.getName(t.getNameCount() - 1).toString();
                        // Text before the first dot, split on "-": "bo-order.yaml" gives ["bo",
                        // "order"], and "order.yaml" gives ["order"].
                        String filename = name.split("\\.")[0];
                        String[] split = filename.split("-");
                        log.info("COPY {}", filename);
                        // Only the part before the first "-" selects an item template, so
                        // "bo-order.yaml" looks up "bo".
                        String template = templateMapping.get(split[0].toLowerCase());
                        if (StringUtils.isNoneEmpty(template)) {
                            log.info("NEED AGGREGATE {}", filename);
                            Map<String, Object> context = new HashMap<>();
                            // outerContext is added after aggregateRes has had the map, so on
                            // equal keys outerContext's value wins.
                            String fileContent = TemplateUtils.aggregateRes(split[0], templateMapping, source, t, context);
                            context.putAll(outerContext);
                            VelocityContext vcontext = new VelocityContext(context);
                            StringWriter writer = new StringWriter();
                            // "info" is only the log tag Velocity attaches to errors from this
                            // template.
                            Velocity.evaluate(vcontext, writer, "info", fileContent);
                            return writer.toString();
                        } else {
                            FileInputStream inputStream = new FileInputStream(t.toFile());
                            String templateString = TemplateUtils.fileInputStreamToString(inputStream);
                            inputStream.close();
                            return templateString;
                        }
                    } catch (IOException e1) {
                        log.error("{}", e1);
                        return null;
                    }
                }).filter(Objects::nonNull).collect(Collectors.toList());
                try {
                    // The merged list text is itself a Velocity template, rendered with
                    // outerContext alone.
                    String listResource = TemplateUtils.aggregateList(listTemplate, yamls);

                    VelocityContext vcontext = new VelocityContext(outerContext);
                    StringWriter writer = new StringWriter();
                    Velocity.evaluate(vcontext, writer, "info", listResource);

                    String fileName = String.format(fileNameTemplate, outerContext.get("groupCode"), outerContext.get("appCode"), key, outerContext.get("version")).trim();
                    FileUtils.copyToFile(new ByteArrayInputStream(writer.toString().getBytes("UTF-8")), dest.resolve(fileName).toFile());
                } catch (IOException e1) {
                    log.error("aggregate error {}", e1);
                }
            });

            mapping.entrySet().stream().filter(x -> {
                String key = x.getKey();
                // Skips groups already written as aggregates, whose template key prefix is
                // lowercased as above, e.g. "entityList" or "EntityList".
                return templateMapping.keySet().stream().noneMatch(k -> k.endsWith("List")
                        && k.substring(0, k.indexOf("List")).toLowerCase().equals(key));
            }).forEach(x -> {
                // Second pass: a file whose prefix has a template is rendered into dest under its
                // own name; any other file is copied into dest unchanged. dest is flat, so when
                // files in different folders share a name, the last one written wins.
                x.getValue().forEach(t -> {
                    try {
                        if (t.toFile().isFile()) {
                            String name = t.getName(t.getNameCount() - 1).toString();
                            String filename = name.split("\\.")[0];
                            String[] split = filename.split("-");
                            log.info("COPY {}", filename);
                            String template = templateMapping.get(split[0].toLowerCase());
                            if (StringUtils.isNoneEmpty(template)) {
                                log.info("NEED AGGREGATE {}", filename);
                                Map<String, Object> context = new HashMap<>();
                                String fileContent = TemplateUtils.aggregateRes(split[0], templateMapping, source, t, context);
                                context.putAll(outerContext);
                                VelocityContext vcontext = new VelocityContext(context);
                                StringWriter writer = new StringWriter();
                                Velocity.evaluate(vcontext, writer, "info", fileContent);
                                FileUtils.copyToFile(new ByteArrayInputStream(writer.toString().getBytes("UTF-8")), dest.resolve(t.getFileName()).toFile());
                            } else {
                                FileUtils.copyFileToDirectory(t.toFile(), dest.toFile());
                            }
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                });
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes everything up to three levels below dest except the kept paths. deleteQuietly
     * removes a directory with all its contents and ignores failures.
     */
    public static void clear(Path dest) {
        try (Stream<Path> walk = Files.walk(dest, 3)) {
            walk.filter(x -> {
                // dest itself is kept. Substring test on the whole path string: entries such as
                // ".gitignore" are kept too. So is everything, when dest's own path contains ".git".
                return !x.equals(dest) && !x.toString().contains(".git");
            }).forEach(x -> {
                FileUtils.deleteQuietly(x.toFile());
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
