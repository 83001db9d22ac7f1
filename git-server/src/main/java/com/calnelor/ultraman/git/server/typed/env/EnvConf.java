/*
 * Runs one environment's configuration as a typed Akka actor that moves through stashing phases
 * before reaching a settled one. An InitRepository message spawns a GitOp child and asks it to
 * open or create the environment's "-gitops" repository. While that answer is pending, duringInit
 * holds other commands in the shared stash, then replays them into inited or stops the actor. In
 * inited, a DeployRequest is forwarded to an AppConf actor, and inStash holds everything until the
 * matching DeployDone arrives. A successful deploy is then turned into an add, a "current" tag
 * update and a push, sent to GitOp in that order.
 */
package com.calnelor.ultraman.git.server.typed.env;

import akka.actor.typed.ActorRef;
import akka.actor.typed.Behavior;
import akka.actor.typed.javadsl.AbstractBehavior;
import akka.actor.typed.javadsl.ActorContext;
import akka.actor.typed.javadsl.Behaviors;
import akka.actor.typed.javadsl.Receive;
import akka.actor.typed.javadsl.StashBuffer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.calnelor.ultraman.git.server.config.GitConfig;
import com.calnelor.ultraman.git.server.engine.GitEngine;
import com.calnelor.ultraman.git.server.engine.impl.GogsGitEngine;
import com.calnelor.ultraman.git.server.typed.ConfigOperationResult;
import com.calnelor.ultraman.git.server.typed.app.AppConf;
import com.calnelor.ultraman.git.server.typed.git.GitOp;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvConf extends AbstractBehavior<EnvConf.Command> {

    private Logger logger = LoggerFactory.getLogger(EnvConf.class);

    private String groupCode;
    private String envCode;
    private String envDesc;
    /**
     * Created on first use in prepareGitOp from the gitConfig credentials and default URL, then
     * kept; it is handed to the GitOp child.
     */
    private GitEngine gitEngine;

    /**
     * One stash shared by createReceive, duringInit and inStash. It holds at most 100 messages
     * (set in create), and Akka throws StashOverflowException when a message is stashed into a
     * full buffer.
     */
    private final StashBuffer<Command> buffer;
    /**
     * Null until the first InitRepository is handled; appDeployed sends to it, and that is
     * reachable only after a successful init has moved the actor into inited.
     */
    private ActorRef<GitOp.Command> gitOp;

    private GitConfig gitConfig;

    private File localFile;

    public interface Command {}

    public EnvConf(ActorContext<Command> context, StashBuffer<Command> buffer, String groupCode, String envCode, String envDesc, GitConfig gitConfig) {
        super(context);
        this.buffer = buffer;
        this.groupCode = groupCode;
        this.envCode = envCode;
        this.envDesc = envDesc;
        this.gitConfig = gitConfig;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public static Behavior<Command> create(String group, String envCode, String envDesc, GitConfig config) {
        // Each instance gets its own stash of capacity 100, wrapped around setup so the
        // constructor receives both the context and the buffer.
        return Behaviors.withStash(100,
                stash -> Behaviors.setup(ctx -> new EnvConf(ctx, stash, group, envCode, envDesc, config))
        );
    }

    private final static String APP_DEPLOYED = "Application %s with version %s deployed";

    private Behavior<Command> appDeployed(DeployDone deployDone){
        if (deployDone.failure != null) {
            // a deploy that AppConf failed is neither committed nor pushed
            deployDone.replyTo.tell(deployDone.failure);
            return inited();
        }
        logger.info(String.format(APP_DEPLOYED, deployDone.appCode, deployDone.version));
        // With appCode "web" and version "1.2", the commit message is "Application web with
        // version 1.2 deployed". Add, UpdateTag and Push go to the same GitOp mailbox in this
        // order, and each one carries the caller's replyTo.
        gitOp.tell(new GitOp.Add(String.format(APP_DEPLOYED, deployDone.appCode, deployDone.version), false, deployDone.replyTo));
        gitOp.tell(new GitOp.UpdateTag("current", false, deployDone.replyTo));
        gitOp.tell(new GitOp.Push(true, false, deployDone.replyTo));

        // This reply is sent right after the three tells and does not wait for GitOp to carry them
        // out.
        deployDone.replyTo.tell(new ConfigOperationResult(1, "deployed", null));
        return inited();
    }

    private void prepareGitOp(Path root){
        if (gitEngine == null) {
            gitEngine = new GogsGitEngine(gitConfig.getAccessToken(), gitConfig.getUsername(), gitConfig.getPassword(), gitConfig.getDefaultGitUrl(), getContext().getSystem());
        }

        // Resolves to root/groupCode/envCode-gitops; for groupCode "g" and envCode "dev" that is
        // root/g/dev-gitops.
        localFile = root.resolve(groupCode).resolve(envCode + "-gitops").toFile();

        // The child name "gitop" is fixed, and Akka throws on a second spawn with the same name.
        // This runs only for the first InitRepository, because createReceive is left right after
        // it.
        gitOp = getContext().spawn(GitOp.create(gitEngine, root), "gitop");
        // When the child stops, Akka delivers GitOpTerminate to this actor; inited logs it, while
        // duringInit and inStash stash it.
        getContext().watchWith(gitOp, new GitOpTerminate());
    }

    private Behavior<Command> replyState(StateRequest stateRequest, int code, String state){
        if (stateRequest.replyTo != null) {
            // The state string is passed as both the second and the third argument.
            stateRequest.replyTo.tell(new ConfigOperationResult(code, state, state));
        }
        return Behaviors.same();
    }

    private Behavior<Command> gitOpTerminate(GitOpTerminate gitOpTerminate){
        logger.error("Gitop for {} is down", envCode);
        return Behaviors.same();
    }

    @Override
    public Receive<Command> createReceive() {
        return newReceiveBuilder()
                .onMessage(InitRepository.class, init -> {
                    prepareGitOp(Paths.get(gitConfig.getRoot()));
                    // The ask turns the GitOp reply, or a 10-second timeout, into InitGitSuccess
                    // or InitGitFailed, which arrives later as an ordinary message in duringInit.
                    getContext().ask(
                            ConfigOperationResult.class,
                            gitOp,
                            Duration.ofSeconds(10),
                            ref -> new GitOp.Init(groupCode, envCode + "-gitops", init.createIfNotExist, true, ref, new String[]{ "current" } ),
                            (resp, throwable) -> {
                                logger.info("{}", resp);
                                logger.info("{}", throwable);
                                // Only a throwable (such as the timeout) or a reply with code
                                // exactly -1 counts as failure; a reply with code 0 or 1, or a
                                // null reply, becomes InitGitSuccess.
                                if (throwable == null && (resp == null || resp.getCode() != -1)) {
                                    return new InitGitSuccess(init.getReplyTo());
                                } else {
                                    return new InitGitFailed(init.getReplyTo());
                                }
                            });
                    // Switches to duringInit at once; everything stashed so far is replayed there,
                    // and all but StateRequest is stashed again until the ask result arrives.
                    return buffer.unstashAll(duringInit());
                })
                .onAnyMessage(x -> {
                    // Before initialisation every message other than InitRepository waits here,
                    // StateRequest included.
                    buffer.stash(x);
                    return Behaviors.same();
                }).build();
    }

    /**
     * Settled behavior. InitRepository, DeployDone and the InitGit results are not matched here
     * and fall to handleUnknown, which only logs them.
     */
    private Behavior<Command> inited(){
        return Behaviors.receive(Command.class)
                .onMessage(DeployRequest.class, deployRequest -> appDeploy(deployRequest))
                .onMessage(GitOpTerminate.class, x -> gitOpTerminate(x))
                .onMessage(StateRequest.class, stateRequest -> replyState(stateRequest, 1, "inited"))
                .onAnyMessage(x -> handleUnknown(x)).build();
    }

    private Behavior<Command> inStash(){
        return Behaviors.receive(Command.class)
                .onMessage(DeployDone.class, x -> {
                    // The Behavior returned by appDeployed is not used; unstashing into inited is
                    // what leaves inStash, replaying requests queued during the deploy in arrival
                    // order.
                    appDeployed(x);
                    return buffer.unstashAll(inited());
                })
                .onAnyMessage(x -> {
                    // A second DeployRequest arriving now waits here, so at most one AppConf
                    // deploy from this actor is outstanding.
                    buffer.stash(x);
                    return Behaviors.same();
                }).build();
    }

    /**
     * On success the stashed messages are replayed into inited. On failure the actor stops, and
     * whatever is still stashed is never processed.
     */
    private Behavior<Command> duringInit(){
        return Behaviors.receive(Command.class)
                .onMessage(InitGitSuccess.class, x -> {
                    logger.info("Got success {}", x);
                    if (x.replyTo != null) {
                        x.replyTo.tell(new ConfigOperationResult(1, "Repo init success", null));
                    }
                    return buffer.unstashAll(inited());
                })
                .onMessage(InitGitFailed.class, x -> {
                    logger.info("Got Failed {}", x);
                    if (x.replyTo != null) {
                        x.replyTo.tell(new ConfigOperationResult(-1, "Repo init failed", null));
                    }
                    return Behaviors.stopped();
                })
                .onMessage(StateRequest.class, x -> replyState(x, 0, "duringInit"))
                .onAnyMessage(x -> {
                    buffer.stash(x);
                    return Behaviors.same();
                })
                .build();
    }

    private Behavior<Command> handleUnknown(Object x){
        logger.error("Got Unknown Message {}", x);
        return Behaviors.same();
    }

    private Behavior<Command> appDeploy(DeployRequest deployRequest){
        ActorRef<AppConf.Command> appConfRef = deployRequest.appConfRef;
        String version = deployRequest.version;

        // Akka keeps one messageAdapter per message class, so this replaces any earlier one, and
        // the lambda captures this deployRequest. Because inStash stashes further DeployRequests,
        // the live adapter belongs to the deploy in flight.
        ActorRef<ConfigOperationResult> adapter =
                getContext().messageAdapter(ConfigOperationResult.class,
                        (result) -> {
                            logger.info("Transform gitOperationResult to EnvConf.Command");
                            // Both branches produce DeployDone, so any AppConf reply ends inStash.
                            // Without a reply the actor stays there. A failed one carries its result.
                            if (result.getCode() == 1) {
                                return new DeployDone(deployRequest.appCode, version, deployRequest.replyTo, null);
                            } else {
                                logger.error("AppConf failed");
                                return new DeployDone(deployRequest.appCode, version, deployRequest.replyTo, result);
                            }
                        });

        // AppConf replies to the adapter rather than to this actor's own ref; the actor then waits
        // in inStash for the adapted DeployDone.
        appConfRef.tell(new AppConf.DeployConf(envCode, version, deployRequest.templateMapping, adapter, true));
        return inStash();
    }

    public final static class InitGitSuccess implements Command {
        /**
         * Set by the ask callback in createReceive from the InitRepository sender; it may be null,
         * in which case the outcome is only logged.
         */
        final ActorRef<ConfigOperationResult> replyTo;

        public InitGitSuccess(ActorRef<ConfigOperationResult> replyTo){
            this.replyTo = replyTo;
        }
    }

    public final static class GitOpTerminate implements Command {}

    public final static class InitGitFailed implements Command {
        final ActorRef<ConfigOperationResult> replyTo;

        public InitGitFailed(ActorRef<ConfigOperationResult> replyTo){
            this.replyTo = replyTo;
        }

        @Override
        public String toString() {
            return "InitGitFailed{" + "replyTo=" + replyTo + '}';
        }
    }

    public final static class DeployDone implements Command {
        final String appCode;
        final String version;
        final ActorRef<ConfigOperationResult> replyTo;

        /**
         * Null for a successful deploy; otherwise the AppConf result, which appDeployed forwards
         * to replyTo as it is.
         */
        final ConfigOperationResult failure;

        public DeployDone(String appCode, String version, ActorRef<ConfigOperationResult> replyTo, ConfigOperationResult failure){
            this.appCode = appCode;
            this.version = version;
            this.replyTo = replyTo;
            this.failure = failure;
        }
    }

    public final static class DeployRequest implements Command {
        final String appCode;
        final ActorRef<AppConf.Command> appConfRef;
        final String version;
        final ActorRef<ConfigOperationResult> replyTo;
        final Map<String, String> templateMapping;

        public DeployRequest(
                String appCode,
                ActorRef<AppConf.Command> appConfRef,
                String version,
                Map<String, String> templateMapping,
                ActorRef<ConfigOperationResult > replyTo){
            this.appCode = appCode;
            this.appConfRef = appConfRef;
            this.version = version;
            this.replyTo = replyTo;
            this.templateMapping = templateMapping;
        }
    }

    public final static class StateRequest implements Command {
        final ActorRef<ConfigOperationResult> replyTo;

        public StateRequest(ActorRef<ConfigOperationResult> replyTo){
            this.replyTo = replyTo;
        }
    }

    public final static class InitRepository implements Command {

        /**
         * Forwarded unchanged to GitOp.Init as its create flag.
         */
        final boolean createIfNotExist;
        final ActorRef<ConfigOperationResult> replyTo;
        final boolean needToReply;

        @JsonCreator
        public InitRepository(boolean createIfNotExist, ActorRef<ConfigOperationResult> replyTo, boolean needToReply) {
            this.createIfNotExist = createIfNotExist;
            this.replyTo = replyTo;
            this.needToReply = needToReply;
        }

        public ActorRef<ConfigOperationResult> getReplyTo() {
            return replyTo;
        }

    }
}
