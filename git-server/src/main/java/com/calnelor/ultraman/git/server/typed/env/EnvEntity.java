/*
 * Tracks one environment as a typed Akka actor that lets one deploy through at a time. The first
 * InitRepository creates the remote "-gitops" repository through a Gogs engine. Other messages are
 * stashed until then, replayed on success, and dropped with the actor on failure. Once inited, a
 * DeployRequest is granted and moves the actor into inDeploy, where further requests are stashed
 * until ConfDeployed or ConfDeployFailed releases it. InitRepository is answered with success
 * whenever the repository is already set up.
 */
package com.calnelor.ultraman.git.server.typed.env;

import akka.actor.typed.ActorRef;
import akka.actor.typed.Behavior;
import akka.actor.typed.javadsl.AbstractBehavior;
import akka.actor.typed.javadsl.ActorContext;
import akka.actor.typed.javadsl.Behaviors;
import akka.actor.typed.javadsl.Receive;
import akka.actor.typed.javadsl.StashBuffer;

import com.calnelor.ultraman.git.server.config.GitConfig;
import com.calnelor.ultraman.git.server.engine.GitEngine;
import com.calnelor.ultraman.git.server.engine.GitOperationResult;
import com.calnelor.ultraman.git.server.engine.impl.GogsGitEngine;
import com.calnelor.ultraman.git.server.protocol.GitCommandSerializable;
import com.calnelor.ultraman.git.server.typed.EnvOperationResult;
import com.calnelor.ultraman.git.server.typed.app.EntityConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Actor protocol 抽象
 * 内部保留了env 的一些认知属性:
 * 1. 仓库
 * 2. env 信息
 */
public class EnvEntity extends AbstractBehavior<EnvEntity.Command>  {

    private Logger logger = LoggerFactory.getLogger(EnvEntity.class);

    /**
     * Stash of capacity 100 (see create) shared by createReceive and inDeploy; Akka throws when a
     * message is stashed into a full buffer.
     */
    private final StashBuffer<Command> buffer;

    /**
     * Set from the envCode given to create; it names the remote repository and appears in the
     * logs.
     */
    private String envIdentifier;

    private GitConfig gitConfig;

    public static Behavior<Command> create(String envCode, GitConfig gitConfig) {
        return Behaviors.withStash(100,
                stash -> Behaviors.setup(ctx -> new EnvEntity(ctx, stash, envCode, gitConfig))
        );
    }

    private Behavior<Command> inited(){
        return this.newReceiveBuilder()
                .onMessage(DeployRequest.class, deployRequest -> {
                    return onDeployRequest(deployRequest);
                })
                .onMessage(InitRepository.class, x -> {
                    return onInitedWhenInited(x);
                })
                .onAnyMessage(x -> {
                    // The four command classes here all extend AbstractCommand, so any sender that
                    // supplied a replyTo gets ENV_BAD_RESULT. A ConfDeployed or ConfDeployFailed
                    // arriving outside inDeploy also ends up here.
                    if (x instanceof AbstractCommand) {
                        ActorRef<EnvOperationResult> replyTo = ((AbstractCommand) x).replyTo();
                        if (replyTo != null) {
                            replyTo.tell(EntityConstants.ENV_BAD_RESULT); }
                    }
                    logger.error("Got Unknown request");
                    return Behaviors.same();
                })
                .build();
    }

    private Behavior<Command> inDeploy(){
        return this.newReceiveBuilder()
                .onMessage(InitRepository.class, x -> {
                    return onInitedWhenInited(x);
                })
                .onMessage(ConfDeployed.class, x -> {
                    return onConfDeployed(x);
                })
                .onMessage(ConfDeployFailed.class, x -> {
                    return onConfDeployFailed(x);
                })
                .onAnyMessage(x -> {
                    // A second DeployRequest waits here and is replayed only after the current
                    // deploy is reported finished or failed.
                    buffer.stash(x);
                    return Behaviors.same();
                })
                .build();
    }

    public EnvEntity(ActorContext<Command> context, StashBuffer<Command> buffer, String envIdentifier, GitConfig gitConfig) {
        super(context);
        this.buffer = buffer;
        this.envIdentifier = envIdentifier;
        this.gitConfig = gitConfig;
    }

    @Override
    public Receive<Command> createReceive() {
        return this.newReceiveBuilder()
           .onMessage(InitRepository.class, x -> {
               return onInitRepository(x);
           })
           .onAnyMessage(x -> {
               buffer.stash(x);
               return Behaviors.same();
           }).build();
    }

    private Behavior<Command> onInitRepository(InitRepository init){
        // A new engine is built for each init, and initRemote is called synchronously, so the
        // actor handles no other message until it returns.
        GitEngine gitEngine = new GogsGitEngine(gitConfig.getAccessToken(), gitConfig.getUsername(), gitConfig.getPassword(), gitConfig.getDefaultGitUrl(), getContext().getSystem());
        // For envIdentifier "dev", the repository is "dev-gitops" in the configured default group.
        GitOperationResult result = gitEngine.initRemote(gitConfig.getRepoDefaultGroup(), this.envIdentifier + "-gitops");

        ActorRef<EnvOperationResult> replyTo = init.replyTo();

        // Only code 1 counts as success; any other code replies with the engine's message and
        // stops the actor, so stashed messages are never processed.
        if (result.getCode() == 1){
            logger.info("Repo inited {}", envIdentifier);
            if (replyTo != null) {
                replyTo.tell(EntityConstants.ENV_REPO_SUCCESS);
            }
            return buffer.unstashAll(inited());
        } else {
            if (replyTo != null) {
                replyTo.tell(EntityConstants.envRepoFailed(result.getMessage()));
            }
            return Behaviors.stopped();
        }
    }

    private Behavior<Command> onDeployRequest(DeployRequest deployRequest){
        logger.info("Env {} got deploy request", this.envIdentifier);
        //reply
        if (deployRequest.replyTo() != null) {
            // The deploy is granted before any work is tracked here; only ConfDeployed or
            // ConfDeployFailed takes the actor back out of inDeploy.
            deployRequest.replyTo().tell(EntityConstants.ALLOW_DEPLOY);
        }
        return inDeploy();
    }

    private Behavior<Command> onConfDeployed(ConfDeployed confDeployed){
        logger.info("Env {} got deploy finished", this.envIdentifier);
        return buffer.unstashAll(inited());
    }

    /**
     * Success and failure both release the actor in the same way; the outcome only differs in the
     * log line.
     */
    private Behavior<Command> onConfDeployFailed(ConfDeployFailed confDeployFailed){
        logger.info("Env {} got deploy failed", this.envIdentifier);
        return buffer.unstashAll(inited());
    }

    /**
     * Used in both inited and inDeploy: a repeated init does not contact the remote and just
     * reports success.
     */
    private Behavior<Command> onInitedWhenInited(InitRepository repository){
        ActorRef<EnvOperationResult> replyTo = repository.replyTo();
        if (replyTo != null) {
            replyTo.tell(EntityConstants.ENV_REPO_SUCCESS);
        }
        return Behaviors.same();
    }

    public static final class ConfDeployFailed extends EnvEntity.AbstractCommand {
        public ConfDeployFailed(ActorRef<EnvOperationResult> replyTo) {
            super(replyTo);
        }
    }

    public static final class ConfDeployed extends EnvEntity.AbstractCommand {
        public ConfDeployed(ActorRef<EnvOperationResult> replyTo) {
            super(replyTo);
        }
    }

    public static final class DeployRequest extends EnvEntity.AbstractCommand {
        public DeployRequest(ActorRef<EnvOperationResult> replyTo) {
            super(replyTo);
        }
    }

    public static final class InitRepository extends EnvEntity.AbstractCommand {
        public InitRepository(ActorRef<EnvOperationResult> replyTo) {
            super(replyTo);
        }
    }


    public interface Command extends GitCommandSerializable {

    }

    public static abstract class AbstractCommand implements EnvEntity.Command {
        /**
         * May be null; every handler that replies checks it first.
         */
        private final ActorRef<EnvOperationResult> replyTo;

        public ActorRef<EnvOperationResult> replyTo() {
            return replyTo;
        }

        public AbstractCommand(ActorRef<EnvOperationResult> replyTo) {
            this.replyTo = replyTo;
        }
    }
}
