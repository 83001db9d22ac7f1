/*
 * Runs git operations on a repository under root as an Akka typed actor, like GitManager, but
 * replies with ConfigOperationResult and lets each command decide whether a success is reported.
 * Every handler calls the shared GitEngine, turns caught exceptions into -1 results, and passes
 * the outcome to handleGitResult, which converts and filters it. Init can also set and push a list
 * of tags once the repository is set up. A supervisor restarts the actor on uncaught failures,
 * reusing the engine and root captured in create.
 */
package com.calnelor.ultraman.git.server.typed.git;

import akka.actor.typed.ActorRef;
import akka.actor.typed.Behavior;
import akka.actor.typed.SupervisorStrategy;
import akka.actor.typed.javadsl.AbstractBehavior;
import akka.actor.typed.javadsl.ActorContext;
import akka.actor.typed.javadsl.Behaviors;
import akka.actor.typed.javadsl.Receive;

import com.calnelor.ultraman.git.server.engine.GitEngine;
import com.calnelor.ultraman.git.server.engine.GitOperationResult;
import com.calnelor.ultraman.git.server.typed.ConfigOperationResult;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitOp extends AbstractBehavior<GitOp.Command> {

    /**
     * Shared with the caller of create. Every handler goes through it.
     */
    private GitEngine gitEngine;
    private Path root;

    /**
     * Success constant with code 1. Init compares against its code, and CheckTag sends it after a
     * clean checkout round trip.
     */
    private static GitOperationResult OK = new GitOperationResult<>(1, "Operation is OK", null);

    /**
     * Failure constant with code -1, sent for commands none of the typed handlers matches.
     */
    private static GitOperationResult FAILED = new GitOperationResult<>(-1, "Operation is not OK", null);

    private Logger logger = LoggerFactory.getLogger(GitOp.class);

    public GitOp(ActorContext<Command> context, GitEngine gitEngine, Path root) {
        super(context);
        this.gitEngine = gitEngine;
        this.root = root;
    }

    /**
     * The setup lambda captures the engine and root, so a restart rebuilds GitOp around the same
     * instances.
     */
    public static Behavior<Command> create(GitEngine gitEngine, Path root) {
        return Behaviors.supervise(
                Behaviors.setup((ActorContext<Command> context) -> new GitOp(context, gitEngine, root))

        ).onFailure(SupervisorStrategy.restart());
    }

    /**
     * Decides whether a reply is sent. For example, code 1 with replyOnSuccess false sends
     * nothing, code 1 with true replies, and code -1 replies either way. A null replyTo suppresses
     * every reply.
     */
    private void handleGitResult(GitOperationResult result, Command command){
        // reply on failure, and on success only when requested.
        ActorRef<ConfigOperationResult> replyTo = command.getReplyTo();

        boolean replyOnSuccess = command.isReplyOnSuccess();

        // result is read here before toConfig runs, so its null branch is never reached through
        // this method.
        if(replyTo != null && (result.getCode() != 1 || replyOnSuccess)) {
            replyTo.tell(toConfig(result));
        }

    }

    /**
     * Copies code, message and payload into a ConfigOperationResult. A null result becomes a -1
     * "Result is missing" reply.
     */
    private ConfigOperationResult toConfig(GitOperationResult result){
        return result == null ? new ConfigOperationResult<>(-1, "Result is missing", null) :
                new ConfigOperationResult<>(result.getCode(), result.getMessage(), result.getResult());
    }


    /**
     * Logs the exception and builds a -1 result carrying the exception's message, which may be
     * null.
     */
    private GitOperationResult failed(Exception ex){

        logger.error("{}", ex);
        return new GitOperationResult<>(-1, ex.getMessage(), null);
    }


    /**
     * Like failed(ex), but keeps a payload. Diff uses it so a failure still carries an empty list.
     */
    private <T> GitOperationResult<T> failed(Exception ex, T result){

        logger.error("{}", ex);
        return new GitOperationResult<>(-1, ex.getMessage(), result);
    }

    @Override
    public Receive<Command> createReceive() {

        return newReceiveBuilder()
                .onMessage(Init.class, x -> {
                    // do git init
                    try {
                        // The description is derived from repoCode. For example, "cfg" gives "cfg
                        // conf repository". createIfNotExists is passed through unchanged.
                        GitOperationResult gitOperationResult = gitEngine.initRepo(x.groupCode, x.repoCode, x.repoCode + " conf repository", root, x.createIfNotExists);
                        // Tags are applied only when init returned code 1 and tags is non-null. An
                        // empty array does nothing.
                        if(gitOperationResult.getCode() == OK.getCode() && x.tags != null){
                            // Each tag is set with an empty description and then pushed together
                            // with tags. A tag that fails to update or push fails the init.
                            Stream.of(x.tags).forEach(tag -> {
                                // Each tag runs an update followed by a push with tags. Three tags
                                // therefore cause three pushes.
                                try {
                                    gitEngine.updateTag(tag, "");
                                    GitOperationResult pushed = gitEngine.push(true);
                                    if (pushed.getCode() != 1) {
                                        // Thrown out of the lambda, this stops the remaining tags.
                                        // The outer catch turns it into a failure reply with the
                                        // push's message.
                                        throw new IllegalStateException(pushed.getMessage());
                                    }
                                } catch (GitAPIException e) {
                                    // Wrapping sets the message to the cause's toString, so the
                                    // failure reply names the GitAPIException class as well as its
                                    // text.
                                    throw new IllegalStateException(e);
                                }
                            });
                        }
                        // On success the reply is the init result itself. Tag and push results
                        // only matter when they fail.
                        handleGitResult(gitOperationResult, x);
                    } catch (Exception ex){
                        handleGitResult(failed(ex), x);
                    }

                    return this;
                })
                .onMessage(Add.class, x -> {
                    // do git add with message
                    try {

                        // Unlike GitManager, there is no file operation here. This stages and
                        // commits whatever is already in the working tree; the reply is the
                        // failed add, or the commit's result.
                        GitOperationResult added = gitEngine.add(x.commitMessage);
                        handleGitResult(added.getCode() == 1 ? gitEngine.commit(x.commitMessage) : added, x);
                    } catch (GitAPIException ex){
                        handleGitResult(failed(ex), x);
                    }

                    return this;
                })
                .onMessage(Commit.class, x -> {
                    // do git commit with message
                    try {
                        // Only GitAPIException is caught. Other exceptions go to the supervisor,
                        // which restarts the actor.
                        handleGitResult(gitEngine.commit(x.getCommitMessage()), x);
                    } catch (GitAPIException ex){
                        handleGitResult(failed(ex), x);
                    }

                    return this;
                })
                .onMessage(Tag.class, x -> {
                    // do git tag
                    try {

                        GitOperationResult tag = gitEngine.tag(x.tagName, x.tagDesc);
                        handleGitResult(tag, x);
                    } catch (GitAPIException ex){
                        handleGitResult(failed(ex), x);
                    }

                    return this;
                })
                .onMessage(Diff.class, x -> {
                    try {
                        // tagSpec goes to the engine unchanged, and the payload is its list of
                        // DiffEntry.
                        GitOperationResult<List<DiffEntry>> diff = gitEngine.diff(x.tagSpec);
                        handleGitResult(diff, x);
                    } catch (GitAPIException ex) {
                        // An empty list rather than null keeps the failure payload iterable for
                        // the receiver.
                        handleGitResult(failed(ex, Collections.emptyList()), x);
                    }

                    return this;
                })
                .onMessage(Push.class, x->{
                    try {
                        GitOperationResult push = gitEngine.push(x.withTag);
                        handleGitResult(push, x);
                    } catch(GitAPIException ex){
                        handleGitResult(failed(ex), x);
                    }
                    return this;
                })
                .onMessage(CheckTag.class, x ->{
                    try {
                        // For example, tag "v1.0" is checked out as "refs/tags/v1.0".
                        String revName = "refs/tags/" + x.tagName;
                        try {
                            gitEngine.checkout(revName);
                            // If the operation or the checkout throws, the failure is always
                            // replied.
                            if(x.operation != null){
                                x.operation.accept(root);
                            }
                        } finally {
                            // Returns to master, also after a failure, so that later commits land
                            // on master.
                            gitEngine.checkout("master");
                        }
                        // Reached only if both checkouts and the operation finished without
                        // throwing. It is still reported only when replyOnSuccess is set.
                        handleGitResult(OK, x);

                    } catch (Exception ex){

                        handleGitResult(failed(ex), x);
                    }
                    return this;
                })
                .onMessage(UpdateTag.class, x -> {
                    try {
                        // The description is always empty because UpdateTag carries none. Any
                        // exception becomes a failure reply.
                        GitOperationResult result = gitEngine.updateTag(x.tagName,"");
                        handleGitResult(result, x);
                    } catch (Exception ex){
                        handleGitResult(failed(ex), x);
                    }

                    return this;
                })
                .onAnyMessage(x -> {

                    logger.warn("unknown {}", x);
                    // Unmatched commands are treated as failures, so they are replied whenever a
                    // replyTo is present, whatever replyOnSuccess says.
                    handleGitResult(FAILED, x);

                    return this;
                })
                .build();
    }

    public static final class Diff extends AbstractCommand {
        final String tagSpec;

        /**
         * replyOnSuccess decides whether a successful diff list is sent back at all.
         */
        public Diff(String tagSpec, boolean replyOnSuccess, ActorRef<ConfigOperationResult> replyTo) {
            super(replyOnSuccess, replyTo);
            this.tagSpec = tagSpec;
        }
    }

    public static final class Tag extends AbstractCommand {
        final String tagName;
        final String tagDesc;

        public Tag(String tagName, String tagDesc, boolean replyOnSuccess, ActorRef<ConfigOperationResult> replyTo) {
            super(replyOnSuccess, replyTo);
            this.tagName = tagName;
            this.tagDesc = tagDesc;
        }
    }


    /**
     * The operation may be null. If it is given, it runs on root while the tag is checked out.
     */
    public static final class CheckTag extends AbstractCommand {
        final String tagName;

        final Consumer<Path> operation;
        public CheckTag(String tagName, Consumer<Path> operation,
                        boolean replyOnSuccess,
                        ActorRef<ConfigOperationResult> replyTo) {
            super(replyOnSuccess, replyTo);
            this.tagName = tagName;
            this.operation = operation;
        }
    }

    public static final class Push extends AbstractCommand{
        final boolean withTag;

        public Push(boolean withTag, boolean replyOnSuccess, ActorRef<ConfigOperationResult> replyTo) {
            super(replyOnSuccess, replyTo);
            this.withTag = withTag;
        }
    }

    public static final class UpdateTag extends AbstractCommand{
        final String tagName;

        /**
         * Only the tag name is kept. The handler supplies the empty description.
         */
        public UpdateTag(String tagName, boolean replyOnSuccess, ActorRef<ConfigOperationResult> replyTo) {
            super(replyOnSuccess, replyTo);
            this.tagName = tagName;
        }
    }

    public static final class Add extends AbstractCommand {

        final String commitMessage;

        /**
         * The message is used for both the add and the commit of whatever the working tree already
         * holds.
         */
        public Add( String commitMessage, boolean replyOnSuccess, ActorRef<ConfigOperationResult> replyTo) {
            super(replyOnSuccess, replyTo);
            this.commitMessage = commitMessage;
        }
    }

    public static final class Init extends AbstractCommand {

        final String groupCode;
        final String repoCode;
        final boolean createIfNotExists;
        final String[] tags;
        /**
         * Leaves tags null, so only the repository is set up.
         */
        public Init(String groupCode, String repoCode, boolean createIfNotExists, boolean replyOnSuccess, ActorRef<ConfigOperationResult> replyTo) {
            super(replyOnSuccess, replyTo);
            this.groupCode = groupCode;
            this.repoCode = repoCode;
            this.createIfNotExists = createIfNotExists;
            this.tags = null; // init without tags
        }

        /**
         * Same as the other constructor, but tags come last. Each one is set and pushed after a
         * successful init.
         */
        public Init(String groupCode, String repoCode, boolean createIfNotExists, boolean replyOnSuccess, ActorRef<ConfigOperationResult> replyTo, String[] tags) {
            super(replyOnSuccess, replyTo);
            this.groupCode = groupCode;
            this.repoCode = repoCode;
            this.createIfNotExists = createIfNotExists;
            this.tags = tags;
        }
    }

    public static final class Commit extends AbstractCommand {
        final String commitMessage;

        public Commit(String commitMessage, boolean replyOnSuccess, ActorRef<ConfigOperationResult> replyTo) {
            super(replyOnSuccess, replyTo);
            this.commitMessage = commitMessage;
        }

        public String getCommitMessage() {
            return commitMessage;
        }
    }


    /**
     * Both accessors are on the interface so handleGitResult can read the reply target and flag
     * from any command, including ones that reach onAnyMessage.
     */
    public interface Command {

        boolean isReplyOnSuccess();
        ActorRef<ConfigOperationResult> getReplyTo();
    }

    /**
     * Stores the reply settings for every concrete command. replyTo may be null, which turns off
     * all replies.
     */
    public abstract static class AbstractCommand implements Command{

        final boolean replyOnSuccess;

        final ActorRef<ConfigOperationResult> replyTo;

        public AbstractCommand(boolean replyOnSuccess, ActorRef<ConfigOperationResult> replyTo) {
            this.replyTo = replyTo;
            this.replyOnSuccess = replyOnSuccess;
        }

        @Override
        public boolean isReplyOnSuccess() {
            return replyOnSuccess;
        }

        @Override
        public ActorRef<ConfigOperationResult> getReplyTo() {
            return replyTo;
        }
    }
}
