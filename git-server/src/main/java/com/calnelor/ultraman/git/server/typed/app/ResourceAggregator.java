/*
 * Actor that exports one tagged version of a git repository into a version-named folder under a
 * fixed root. An Aggregate message names the source repository, the tag, the template mappings and
 * a template context. onAggregate checks the target path, clones only that tag into a scratch
 * directory, checks it out and hands the tree to FileOperation.copyRepo, then replies if a reply
 * address was given. The Git handle is closed in a finally block after each message.
 */
package com.calnelor.ultraman.git.server.typed.app;

import akka.actor.typed.ActorRef;
import akka.actor.typed.Behavior;
import akka.actor.typed.javadsl.AbstractBehavior;
import akka.actor.typed.javadsl.ActorContext;
import akka.actor.typed.javadsl.Behaviors;
import akka.actor.typed.javadsl.Receive;

import com.calnelor.ultraman.git.server.file.FileOperation;
import com.calnelor.ultraman.git.server.protocol.GitCommandSerializable;
import com.calnelor.ultraman.git.server.typed.ConfigOperationResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 资源聚合
 */
public class ResourceAggregator extends AbstractBehavior<ResourceAggregator.Command> {

    private Logger logger = LoggerFactory.getLogger(ResourceAggregator.class);

    /**
     * Root under which each version gets its own folder; resolveVersionPath keeps every target
     * inside it.
     */
    private Path remoteRoot;

    public ResourceAggregator(ActorContext<Command> context, Path remote) {
        super(context);
        this.remoteRoot = remote;
    }

    public static Behavior<Command> create(Path remote) {
        return Behaviors.setup(context -> new ResourceAggregator(context, remote));
    }

    @Override
    public Receive<Command> createReceive() {
        return newReceiveBuilder()
                .onMessage(Aggregate.class, aggregate -> onAggregate(aggregate))
                .build();
    }

    @SuppressWarnings("all")
    private Behavior<Command> onAggregate(Aggregate aggregate) {

        String version = aggregate.version;
        Path repoPath = aggregate.repoPath;
        Map<String, String> templateMapping = aggregate.templateMapping;
        Map<String, Object> context = aggregate.context;

        // 创建临时目录进行pull
        String tempFileName = "/temp/" + repoPath.getFileName().toString() + "-agg-temp-" + getContext().getSelf().path().name();

        File tempFile = new File(tempFileName);

        ActorRef<ConfigOperationResult> replyTo = aggregate.replyTo;

        Git temp = null;
        try {
            // Resolved before any disk work, so a rejected version fails without touching the
            // scratch directory.
            Path versionPath = resolveVersionPath(version);
            // A directory left by an earlier message is removed so the clone starts in an empty
            // location.
            if (tempFile.exists()) {
                cleanFiles(Paths.get(tempFileName));
            }
            // 初始化本地临时的仓库
            try {
                // Only refs/tags/<version> is fetched from the repository's file URI; the checkout
                // that follows switches to that tag by name.
                temp =  Git
                        .cloneRepository()
                        .setURI(repoPath.toUri().toString())
                        .setDirectory(new File(tempFileName))
                        .setBranchesToClone(Collections.singleton("refs/tags/" + version))
                        .call();
            } catch (JGitInternalException ex) {
                Throwable cause = ex.getCause();
                // A MissingObjectException cause is logged; every failed clone is answered
                // with "Failed".
                if (cause instanceof MissingObjectException) {
                    logger.error("Missing object {}", ex.getCause().getMessage());
                }
                // Rethrown so the outer catch, which lists JGitInternalException, sends the
                // failure reply.
                throw ex;
            }

            // checkout 到版本
            temp
                    .checkout()
                    .setName(version)
                    .call();

            // 拷贝文件
            FileOperation.copyRepo(Paths.get(tempFileName),
                    versionPath,
                    templateMapping,
                    context);

            // Success payload is the version string; replyTo is null when the four-argument
            // constructor was used, and then no reply is sent either way.
            if (replyTo != null) {
                replyTo.tell(new ConfigOperationResult<>(1, "OK", version));
            }

        } catch (GitAPIException | IOException | JGitInternalException e) {
            e.printStackTrace();
            if (replyTo != null) {
                // Failure payload is the exception message rather than the version.
                replyTo.tell(new ConfigOperationResult<>(-1, "Failed", e.getMessage()));
            }
        } finally {
            if (temp != null) {
                temp.close();
            }
        }

        return Behaviors.same();
    }


    /**
     * Normalizing both paths and checking the prefix rejects versions that climb out of the root:
     * with root /data/remote, "1.2" gives /data/remote/1.2, but "../etc" gives /data/etc and
     * throws, which reaches the caller as a "Failed" reply.
     */
    private Path resolveVersionPath(String version) throws IOException {
        Path base = this.remoteRoot.toAbsolutePath().normalize();
        Path target = base.resolve(version).normalize();
        if (!target.startsWith(base)) {
            throw new IOException("invalid version: " + version);
        }
        return target;
    }

    // 删除文件
    private void cleanFiles(Path path) throws IOException {
        // Entries are made writable first so read-only files do not block deleteDirectory; the
        // walk follows links and stops 10 levels down, so deeper entries keep their permissions.
        try (Stream<Path> walk = Files.walk(path, 10, FileVisitOption.FOLLOW_LINKS)) {
            walk.forEach(x -> {
                x.toFile().setWritable(true);
            });
        }
        FileUtils.deleteDirectory(path.toFile());
    }

    public interface Command extends GitCommandSerializable {
    }

    /**
     * The shorter constructor leaves replyTo null for requests that get no answer.
     */
    static class Aggregate implements  Command {

        final String version;
        final Path repoPath;
        final Map<String, String> templateMapping;
        final Map<String, Object> context;
        final ActorRef<ConfigOperationResult> replyTo;

        public Aggregate(Path repoPath, String version, Map<String, String> templateMapping, Map<String, Object> context) {
            this.repoPath = repoPath;
            this.version = version;
            this.templateMapping = templateMapping;
            this.context = context;
            this.replyTo = null;
        }

        public Aggregate(Path repoPath, String version, Map<String, String> templateMapping, Map<String, Object> context, ActorRef<ConfigOperationResult> replyTo) {
            this.repoPath = repoPath;
            this.version = version;
            this.templateMapping = templateMapping;
            this.context = context;
            this.replyTo = replyTo;
        }
    }

}
