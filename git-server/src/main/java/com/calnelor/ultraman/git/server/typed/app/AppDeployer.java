/*
 * Actor that renders an application's yaml templates into the per-environment gitops repository
 * and reports the outcome to the environment entity. A DeployVersion message carries the template
 * folder, environment code, version and entity reference. onDeployVersion builds a new GitEngine
 * from GitConfig for that one message, initialises the "<envCode>-gitops" repository under the
 * configured root, rewrites the appCode folder, and then commits, tags and pushes. Only the
 * appCode, GitConfig and tag name fixed at creation persist between messages, and the actor keeps
 * the same behavior after each one.
 */
package com.calnelor.ultraman.git.server.typed.app;

import akka.actor.typed.Behavior;
import akka.actor.typed.javadsl.AbstractBehavior;
import akka.actor.typed.javadsl.ActorContext;
import akka.actor.typed.javadsl.Behaviors;
import akka.actor.typed.javadsl.Receive;
import akka.cluster.sharding.typed.javadsl.EntityRef;

import com.calnelor.ultraman.git.server.config.GitConfig;
import com.calnelor.ultraman.git.server.engine.GitEngine;
import com.calnelor.ultraman.git.server.engine.GitOperationResult;
import com.calnelor.ultraman.git.server.engine.impl.GogsGitEngine;
import com.calnelor.ultraman.git.server.typed.env.EnvEntity;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发布节点
 */
public class AppDeployer extends AbstractBehavior<AppDeployer.Command> {

    Logger logger = LoggerFactory.getLogger(AppDeployer.class);

    private GitConfig gitConfig;

    private String appCode;

    /**
     * Tag name handed to updateTag on each deploy; it never changes for the life of the actor.
     */
    private String envTag = "current";

    public static Behavior<Command> create(String appCode, GitConfig gitConfig) {
        return Behaviors.setup(ctx -> new AppDeployer(ctx, appCode, gitConfig));
    }

    public AppDeployer(ActorContext<Command> context, String appCode, GitConfig gitConfig) {
        super(context);
        this.gitConfig = gitConfig;
        this.appCode = appCode;
    }

    @Override
    public Receive<Command> createReceive() {
        // Only DeployVersion is handled; any other Command is logged as an error and dropped
        // without a reply.
        return newReceiveBuilder()
                .onMessage(DeployVersion.class, deployVersion -> onDeployVersion(deployVersion))
                .onAnyMessage(message -> {
                    logger.error("bad request");
                    return Behaviors.same();
                })
                .build();
    }

    /**
     * Writes the yaml files rendered from src into the appCode folder of the "<envCode>-gitops"
     * repository, commits them, moves the tag and pushes. The env entity gets ConfDeployed when
     * all of that succeeds, and ConfDeployFailed when the repository init or any step fails.
     */
    private Behavior<Command> onDeployVersion(DeployVersion deployVersion) {
        String envCode = deployVersion.envCode;
        String version = deployVersion.version;
        EntityRef<EnvEntity.Command> envRef = deployVersion.envRef;
        Path src = deployVersion.src;
        // 同步远程仓库
        GitEngine gitEngine = new GogsGitEngine(
                gitConfig.getAccessToken(),
                gitConfig.getUsername(),
                gitConfig.getPassword(),
                gitConfig.getDefaultGitUrl(),
                getContext().getSystem()
        );

        Path rootPath = Paths.get(gitConfig.getRoot());

        // init remote, not updateAndPush remote
        GitOperationResult<Git> initResult =
                gitEngine.initLocalFromRemote(gitConfig.getRepoDefaultGroup(), envCode + "-gitops", rootPath, false);

        // A code of 1 is the only value treated as a ready repository; every other code goes
        // straight to the else branch with no file work.
        if (initResult.getCode() == 1) {
            Git result = initResult.getResult();
            try {
                gitEngine.pull("master");
                // getDirectory gives the .git directory, so its parent is the working tree;
                // appCode myapp resolves to <worktree>/myapp.
                File rootDir = result.getRepository().getDirectory().getParentFile();
                Path envAppPath = rootDir.toPath().resolve(appCode);
                // delete appCode path
                FileUtils.deleteDirectory(envAppPath.toFile());
                envAppPath.toFile().mkdirs();
                // The suffix filter matches names ending in .yaml only, so .yml files are not
                // copied; subfolders are walked but flattened, so two files with the same name
                // write to one destination and one overwrites the other.
                FileUtils.iterateFiles(src.toFile(), new String[]{"yaml"}, true)
                        .forEachRemaining(x -> {
                            // copy
                            Map<String, Object> context = new HashMap<>();

                            // Each template sees a single variable, env, bound to envCode, so $env
                            // renders as e.g. dev.
                            context.put("env", envCode);

                            VelocityContext vcontext = new VelocityContext(context);

                            final Path destPath = envAppPath.resolve(x.toPath().getFileName());

                            try (FileWriter writer = new FileWriter(destPath.toFile());
                                 FileReader fileReader = new FileReader(x)) {
                                Velocity.evaluate(vcontext, writer, "info", fileReader);

                                writer.flush();
                            } catch (IOException e) {
                                // Wrapping lets the IOException leave the lambda; it escapes
                                // forEachRemaining, is caught by the RuntimeException branch
                                // below, and aborts before any commit.
                                throw new UncheckedIOException(e);
                            }

                        });

                gitEngine.add("");
                gitEngine.commit("update " + appCode + " to " + version);
                gitEngine.updateTag(envTag, "current");
                GitOperationResult pushed = gitEngine.push(true);
                // Only the push result is inspected; a code other than 1 becomes an IOException
                // carrying its message, so it takes the same failure path as the other steps.
                if (pushed.getCode() != 1) {
                    throw new IOException(pushed.getMessage());
                }
            } catch (GitAPIException | IOException | RuntimeException e) {
                // a file, template, commit, tag or push that failed fails the deploy
                e.printStackTrace();
                // Failure replies carry null, so the entity learns that the deploy failed but not
                // why; the stack trace goes only to standard error.
                envRef.tell(new EnvEntity.ConfDeployFailed(null));
                return Behaviors.same();
            }

            // Reached only when every step returned without an exception and the push code was 1.
            envRef.tell(new EnvEntity.ConfDeployed(null));
        } else {
            envRef.tell(new EnvEntity.ConfDeployFailed(null));
        }

        return Behaviors.same();
    }


    public interface Command {
    }

    public final static class DeployVersion implements Command {

        public final Path src;
        public final String envCode;
        public final String version;
        public final EntityRef<EnvEntity.Command> envRef;

        public DeployVersion(Path src, String envCode, String version, EntityRef<EnvEntity.Command> envRef) {
            this.src = src;
            this.envCode = envCode;
            this.version = version;
            this.envRef = envRef;
        }
    }

}
