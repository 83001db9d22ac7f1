/*
 * Actor that keeps one app's configuration as files in a local git working copy and drives a child
 * GitOp actor to stage, tag, diff and deploy them. It moves through three behaviors: at first only
 * InitRepository is matched, which spawns the child and asks it to initialise the repository;
 * while that ask is pending, other messages are dropped, with a failure reply when they carry a
 * reply ref; after success the ready behavior handles changes, publishes, deploys and previews.
 * For GitOp work the requester's ref and needReply flag travel inside each GitOp message, so
 * answering is left to GitOp. A failed initialisation, or the child stopping once ready, stops
 * this actor too.
 */
package com.calnelor.ultraman.git.server.typed.app;

import akka.actor.typed.ActorRef;
import akka.actor.typed.Behavior;
import akka.actor.typed.javadsl.AbstractBehavior;
import akka.actor.typed.javadsl.ActorContext;
import akka.actor.typed.javadsl.Behaviors;
import akka.actor.typed.javadsl.Receive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.calnelor.ultraman.git.server.config.GitConfig;
import com.calnelor.ultraman.git.server.engine.GitEngine;
import com.calnelor.ultraman.git.server.engine.impl.GogsGitEngine;
import com.calnelor.ultraman.git.server.file.FileOperation;
import com.calnelor.ultraman.git.server.protocol.GitCommandSerializable;
import com.calnelor.ultraman.git.server.typed.ConfigOperationResult;
import com.calnelor.ultraman.git.server.typed.git.GitOp;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppConf extends AbstractBehavior<AppConf.Command> {

    private Logger logger = LoggerFactory.getLogger(AppConf.class);
    /**
     * Created on the first InitRepository and then reused; it is handed to the GitOp child.
     */
    private GitEngine gitEngine;
    private String groupCode;
    private final String appCode;
    /**
     * Working copy of this app, <root>/<groupCode>/<appCode>; it is set in prepareGitOp, so it is
     * null before InitRepository.
     */
    private File localFile;
    /**
     * Child doing the git work; it is set once in prepareGitOp and watched, so its stop arrives
     * here as GitOpTerminate.
     */
    private ActorRef<GitOp.Command> gitOp;

    private GitConfig gitConfig;

    /**
     * Timeout for the deploy tag-check ask only; the init ask uses its own 10 seconds.
     */
    final Duration askTimeout = Duration.ofSeconds(3);

    public AppConf(ActorContext<Command> context, String groupCode, String appCode, GitConfig gitConfig) {
        super(context);
        this.appCode = appCode;
        this.groupCode = groupCode;
        this.gitConfig = gitConfig;
    }

    public static Behavior<Command> create(String groupCode, String appName, GitConfig gitConfig) {
        return Behaviors.setup(context -> new AppConf(context, groupCode, appName, gitConfig));
    }

    private void dealWithMessage(Command command, ConfigOperationResult result) {
        if (command.getReplyTo() != null && command.needReply()) {
            logger.info("sending reply to {}", command.getReplyTo());
            command.getReplyTo().tell(result);
        } else {
            logger.info("ommit message");
        }
    }

    /**
     * Runs once per actor: after InitRepository the behavior changes and a repeated InitRepository
     * is refused, so the fixed child name "gitop" is never spawned twice, which Akka rejects for a
     * live sibling of the same name.
     */
    private void prepareGitOp(Path root) {
        if (gitEngine == null) {
            gitEngine = new GogsGitEngine(gitConfig.getAccessToken(), gitConfig.getUsername(), gitConfig.getPassword(), gitConfig.getDefaultGitUrl(), getContext().getSystem());
        }
        localFile = root.resolve(groupCode).resolve(appCode).toFile();
        gitOp = getContext().spawn(GitOp.create(gitEngine, root), "gitop");
        // When the child stops, GitOpTerminate stops this actor once it is ready; during
        // initialisation the same message is only logged as unknown.
        getContext().watchWith(gitOp, new GitOpTerminate());
    }

    @Override
    public Receive<AppConf.Command> createReceive() {
        return newReceiveBuilder().onMessage(
                InitRepository.class,
                (x) -> {
                    // The root comes from gitConfig and is the same path given to GitOp, whose
                    // Init is then asked for up to 10 seconds.
                    prepareGitOp(Paths.get(gitConfig.getRoot()));
                    getContext().ask(ConfigOperationResult.class,
                            gitOp,
                            Duration.ofSeconds(10),
                            (replyTo) -> new GitOp.Init(groupCode, appCode, x.createIfNotExists, true, replyTo),
                            (resp, throwable) ->
                            {
                                // throwable is checked first because resp is null on timeout or
                                // failure. Only code -1 is a failure, so a reply with code 0 or 1
                                // counts as success.
                                if (throwable != null || resp.getCode() == -1) {
                                    return new InitGitFailed(x.getReplyTo());
                                } else {
                                    return new InitGitSuccess(x.getReplyTo());
                                }
                            });
                    // The switch happens at once; the outcome arrives later as InitGitSuccess or
                    // InitGitFailed, produced by the ask adapter above.
                    return duringInit();
                }).build();
    }

    private Behavior<AppConf.Command> duringInit() {
        return Behaviors.receive(Command.class).onMessage(
                InitGitSuccess.class,
                (x) -> {
                    // needReply of InitGitSuccess is always true, so this replies whenever the
                    // original requester gave a reply ref, whatever flag it sent with
                    // InitRepository.
                    if (x.replyTo != null && x.needReply()) {
                        x.replyTo.tell(new ConfigOperationResult<>(1, "Repo init success", null));
                    }
                    return inited();
                }
        ).onMessage(
                InitGitFailed.class,
                (
                        x -> {
                            // The failure is reported even to a requester that asked for no reply,
                            // and stopping also stops the spawned child.
                            if (x.replyTo != null) {
                                x.replyTo.tell(new ConfigOperationResult<>(-1, "Repo init failed", null));
                            }
                            return Behaviors.stopped();
                        }
                )
        )
        .onAnyMessage(
                x-> {
                    // Messages arriving before initialisation ends are not stashed: a change or
                    // deploy sent now is answered with -1 and lost, and GitOpTerminate, which has
                    // no reply ref, is only logged.
                    if (x.getReplyTo() != null) {
                        x.getReplyTo().tell(new ConfigOperationResult<>(-1, "Unhandled ", ""));
                    }
                    return handleUnknown(x);
                }
        )
        .build();
    }

    private Behavior<Command> inited() {
        return Behaviors.receive(Command.class).onMessage(
                ChangeConf.class,
                (changeConf) -> recordChange(changeConf)

        ).onMessage(
                PublishConf.class,
                (publishConf) -> publishConfiguration(publishConf)
        ).onMessage(
                DeployConf.class,
                (deployConf) -> deployConfiguration(deployConf)
        ).onMessage(
                PreviewDiff.class,
                (previewDiff) -> previewDiffChange(previewDiff)
        ).onMessage(GitOpTerminate.class,
                (gitopTerminate) -> gitOpTerminate(gitopTerminate)
        ).onMessage(
                GitOpTagCheckFinished.class,
                (tagChecked) -> gitOpTagChecked(tagChecked)
        )
        .onAnyMessage(
                x-> {
                    // This also catches a repeated InitRepository, which gets -1 here instead of
                    // spawning a second child.
                    if (x.getReplyTo() != null) {
                        x.getReplyTo().tell(new ConfigOperationResult<>(-1, "Unhandled ", ""));
                    }
                    return handleUnknown(x);
                }
        )
        .build();
    }

    /**
     * Returning the same behavior means an unknown message never changes state.
     */
    private Behavior<Command> handleUnknown(Object x) {
        logger.error("Got Unknown Message {}", x);
        return Behaviors.same();
    }

    /**
     * Target is <localFile>/<resourceType>/<resourceName>.yaml. For example, resourceType conf and
     * resourceName db give .../conf/db.yaml. A path outside the app directory, a change type
     * without a file operation and an IO error throw.
     */
    private Supplier<Void> toFileOperation(ChangeConf changeConf) {
        String resourceType = changeConf.getResourceType();
        String resourceName = changeConf.getResourceName();
        String payload = changeConf.getPayload();
        ChangeType changeType = changeConf.getChangeType();
        // For example, with base /r/g/a, type conf and name ../../x, the target normalises to
        // /r/g/x.yaml, outside base, so it is refused; Path.startsWith compares whole name
        // elements, so /r/g/ab is not treated as inside /r/g/a.
        Path base = localFile.toPath().toAbsolutePath().normalize();
        Path targetPath = base.resolve(resourceType).resolve(resourceName + ".yaml").normalize();
        // Names such as "../x" could leave the app directory. These are rejected, and the caller
        // sends no Add.
        if (!targetPath.startsWith(base)) {
            logger.error("Resource path {} is outside of {}", targetPath, base);
            throw new IllegalArgumentException("Resource path is outside of repository: " + resourceType + "/" + resourceName);
        }
        File target = targetPath.toFile();
        // A null change type makes the switch itself throw NullPointerException, which
        // recordChange catches and answers like the other refusals.
        switch (changeType) {
            case SAVE:
                // The supplier defers the disk write until get is called; the IOException is
                // wrapped so it leaves Supplier.get as a RuntimeException that recordChange
                // catches.
                return () -> {
                    try {
                        FileOperation.saveFile(target, payload);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    return null;
                };
            case DELETE:
                return () -> {
                    try {
                        FileOperation.removeFile(target);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    return null;
                };
        }
        throw new RuntimeException("Not Supported");
    }

    /**
     * This actor stops with its child, so the group drops it and starts a new one for the next
     * request, instead of telling a stopped child.
     */
    private Behavior<Command> gitOpTerminate(GitOpTerminate gitopTerminate) {
        logger.error("Gitop for {} is down", appCode);
        return Behaviors.stopped();
    }

    private Behavior<Command> gitOpTagChecked(GitOpTagCheckFinished tagChecked) {
        // Reached after every deploy ask completes, success or not; it only logs the version and
        // leaves the state unchanged.
        logger.error("Gitop is checked {}", tagChecked.tagName);
        return Behaviors.same();
    }

    private Behavior<Command> previewDiffChange(PreviewDiff previewDiff) {
        // The version, needReply flag and reply ref go to GitOp, which is left to answer; nothing
        // is sent from here.
        gitOp.tell(new GitOp.Diff(previewDiff.getVersion(), previewDiff.needReply(), previewDiff.getReplyTo()));
        return Behaviors.same();
    }

    private Behavior<Command> recordChange(ChangeConf changeConf) {
        // changes are only recorded once the local repository exists
        if (localFile.exists()) {
            try {
                // Building the supplier can already throw, for a path outside the app directory or
                // an unsupported type, before any file is touched.
                Supplier<Void> supplier = toFileOperation(changeConf);
                supplier.get();
            } catch (RuntimeException ex) {
                // a refused or failed change is answered, and no Add is sent
                if (changeConf.getReplyTo() != null) {
                    changeConf.getReplyTo().tell(new ConfigOperationResult<>(-1, ex.getMessage(), null));
                }
                return Behaviors.same();
            }
            // Add is sent only after the file step succeeded; it carries changeConf's message and
            // reply ref, so GitOp answers the requester.
            gitOp.tell(new GitOp.Add(changeConf.message, changeConf.needReply(), changeConf.getReplyTo()));
        }
        // Also reached when the working copy is missing, in which case the change is dropped
        // without any reply.
        return Behaviors.same();
    }

    private Behavior<Command> publishConfiguration(PublishConf publishConf) {
        // Tagging is left wholly to GitOp; inited() builds an equivalent ready behavior, so the
        // state is unchanged.
        gitOp.tell(new GitOp.Tag(publishConf.version, publishConf.versionDesc, publishConf.needReply(), publishConf.getReplyTo()));
        return inited();
    }

    private Behavior<AppConf.Command> deployConfiguration(DeployConf deployConf) {
        try {
            logger.info("Deploy {} into {} with version {}", appCode, deployConf.env, deployConf.version);
            String envCode = deployConf.env;
            String version = deployConf.version;

            // These three values are handed to copyRepo together with templateMapping.
            Map<String, Object> outerContext = new HashMap<>();
            outerContext.put("version", version);
            outerContext.put("appCode", appCode);
            outerContext.put("groupCode", groupCode);
            // GitOp is asked to check the version tag and is given a callback that does the copy;
            // this actor does not wait, and the outcome returns as GitOpTagCheckFinished.
            getContext()
                    .ask(ConfigOperationResult.class,
                            gitOp,
                            askTimeout,
                            (replyTo) -> new GitOp.CheckTag(version,
                                    (root)-> {
                                path:{
                                    // For group g, env prod and app a, dest is
                                    // <root>/g/prod-gitops/a and src is <root>/g/a; an env such as
                                    // ../x gives <root>/x-gitops/a, outside <root>/g, so the
                                    // requester gets "Invalid env" and the labelled break skips
                                    // the clear and copy.
                                    Path dest = root.resolve(groupCode).resolve(envCode + "-gitops").resolve(appCode);
                                    Path groupBase = root.resolve(groupCode).toAbsolutePath().normalize();
                                    if (!dest.toAbsolutePath().normalize().startsWith(groupBase)) {
                                        if (deployConf.getReplyTo() != null) {
                                            deployConf.getReplyTo().tell(new ConfigOperationResult<>(-1, "Invalid env", null));
                                        }
                                        break path;
                                    }
                                    Path src =  root.resolve(groupCode).resolve(appCode);

                                    FileOperation.clear(dest);
                                    FileOperation.copyRepo(src, dest, deployConf.templateMapping, outerContext);
                                    if (deployConf.getReplyTo() != null) {
                                        deployConf.getReplyTo().tell(new ConfigOperationResult<>(1, "ok",null));
                                    }
                                }},
                                    deployConf.needReply(), replyTo),
                            (res, throwable) -> {
                                // A failed tag check, or a timed-out ask when a success reply was
                                // asked for, is answered with the failure. GitOpTagCheckFinished
                                // is produced either way.
                                if (throwable != null) {
                                    throwable.printStackTrace();
                                }
                                // For example, res with code 1 sends nothing here, res with code
                                // -1 forwards its message, and a timeout with needReply false
                                // stays silent.
                                if (deployConf.getReplyTo() != null && (res != null ? res.getCode() != 1 : deployConf.needReply())) {
                                    deployConf.getReplyTo().tell(new ConfigOperationResult<>(-1,
                                            res != null ? res.getMessage() : throwable.getMessage(), null));
                                }
                                return new GitOpTagCheckFinished(version);
                            }
                    );

        } catch (Exception ex) {
            // This catches only what is thrown while setting up the ask on this thread; later
            // failures reach the completion handler instead.
            logger.error("{}", ex);
            if (deployConf.getReplyTo() != null) {
                deployConf.getReplyTo().tell(new ConfigOperationResult<>(-1, ex.getMessage(), null));
            }
        }
        return inited();
    }

    /**
     * Every message this actor handles; internal messages return false and null, so the catch-all
     * handlers send nothing back for them.
     */
    public interface Command extends GitCommandSerializable {
        public boolean needReply();

        public ActorRef<ConfigOperationResult> getReplyTo();
    }

    /**
     * Asks GitOp for a diff against the given version; the reply comes from GitOp.
     */
    public static final class PreviewDiff extends AbstractCommand {
        public final String version;
        public PreviewDiff(String version, ActorRef<ConfigOperationResult> respondTo, boolean needReply) {
            super(needReply, respondTo);
            this.version = version;
        }

        public String getVersion() {
            return version;
        }
    }

    /**
     * env selects the <env>-gitops directory under the group and version is the tag to check;
     * templateMapping goes to copyRepo unchanged.
     */
    public static final class DeployConf extends AbstractCommand {
        public final String env;
        public final String version;
        public final Map<String, String> templateMapping;

        @JsonCreator
        public DeployConf(String env, String version, Map<String, String> templateMapping, ActorRef<ConfigOperationResult> replyTo, boolean needReply) {
            super(needReply, replyTo);
            this.env = env;
            this.version = version;
            this.templateMapping = templateMapping;
        }
    }

    /**
     * Self-message produced when a deploy ask completes, carrying the deployed version; it has no
     * reply ref.
     */
    public static final class GitOpTagCheckFinished implements Command {
        final String tagName;
        public GitOpTagCheckFinished(String tagName) {
            this.tagName = tagName;
        }

        @Override
        public boolean needReply() {
            return false;
        }

        @Override
        public ActorRef getReplyTo() {
            return null;
        }
    }

    /**
     * Delivered by the watch set in prepareGitOp when the GitOp child stops.
     */
    public static final class GitOpTerminate implements Command {
        @Override
        public boolean needReply() {
            return  false;
        }

        @Override
        public ActorRef getReplyTo() {
            return null;
        }
    }

    /**
     * Built by the init ask adapter with the InitRepository requester's ref; needReply is fixed
     * true so the init outcome is reported.
     */
    public static final class InitGitFailed implements Command {
        final ActorRef<ConfigOperationResult> replyTo;
        public InitGitFailed(ActorRef<ConfigOperationResult> replyTo) {
            this.replyTo = replyTo;
        }

        @Override
        public boolean needReply() {
            return true;
        }

        @Override
        public ActorRef<ConfigOperationResult> getReplyTo() {
            return replyTo;
        }
    }

    /**
     * Success counterpart, built from the same requester ref.
     */
    public static final class InitGitSuccess implements Command {
        final ActorRef<ConfigOperationResult> replyTo;

        public InitGitSuccess(ActorRef<ConfigOperationResult> replyTo) {
            this.replyTo = replyTo;
        }

        @Override
        public boolean needReply() {
            return true;
        }

        @Override
        public ActorRef<ConfigOperationResult> getReplyTo() {
            return replyTo;
        }
    }

    /**
     * version and versionDesc are passed to GitOp.Tag as they are.
     */
    public static final class PublishConf extends AbstractCommand {
        public final String version;
        public final String versionDesc;

        @JsonCreator
        public PublishConf(String version, String versionDesc, ActorRef<ConfigOperationResult> replyTo, boolean needReply) {
            super(needReply, replyTo);
            this.version = version;
            this.versionDesc = versionDesc;
        }
    }

    /**
     * The message field is read directly by recordChange and forwarded in GitOp.Add.
     */
    public static final class ChangeConf extends AbstractCommand {
        private ChangeType changeType;
        private String resourceType;
        private String resourceName;
        private String payload;
        private String message;

        @JsonCreator
        public ChangeConf(ChangeType changeType,
                          String resourceType,
                          String resourceName,
                          String payload,
                          String message,
                          ActorRef<ConfigOperationResult> replyTo,
                          boolean needReply) {
            super(needReply, replyTo);
            this.changeType = changeType;
            this.resourceType = resourceType;
            this.resourceName = resourceName;
            this.payload = payload;
            this.message = message;
        }

        public ChangeType getChangeType() {
            return changeType;
        }

        public String getResourceType() {
            return resourceType;
        }

        public String getResourceName() {
            return resourceName;
        }

        public String getPayload() {
            return payload;
        }
    }

    /**
     * Only SAVE and DELETE map to a file operation; MOVE is answered with -1 and "Not Supported".
     */
    public enum ChangeType {
        SAVE, DELETE, MOVE
    }

    /**
     * createIfNotExists is forwarded to GitOp.Init; the reply flag is not read by the init
     * handlers, which decide on the reply ref alone.
     */
    public static final class InitRepository extends AbstractCommand {
        private final boolean createIfNotExists;
        @JsonCreator
        public InitRepository(boolean createIfNotExists, ActorRef<ConfigOperationResult> replyTo, boolean reply) {
            super(reply, replyTo);
            this.createIfNotExists = createIfNotExists;
        }
    }

    /**
     * Shared base for requests from outside, holding the reply ref and whether the sender wants an
     * answer; subclass constructors take them in the opposite order, ref then flag.
     */
    public static abstract class AbstractCommand implements Command {
        private final boolean needReply;

        @Override
        public boolean needReply() {
            return needReply;
        }

        @Override
        public ActorRef<ConfigOperationResult> getReplyTo() {
            return replyTo;
        }

        private final ActorRef<ConfigOperationResult> replyTo;

        public AbstractCommand(boolean needReply, ActorRef<ConfigOperationResult> replyTo) {
            this.needReply = needReply;
            this.replyTo = replyTo;
        }
    }
}
