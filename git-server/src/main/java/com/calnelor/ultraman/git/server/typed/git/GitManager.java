/*
 * Runs git operations for one repository as an Akka typed actor. Each command message calls the
 * shared GitEngine against the root path, and the GitOperationResult goes back to the command's
 * replyTo. Messages are handled one at a time, so within this actor file changes, staging, commits
 * and tag checkouts never interleave. A code of 1 means success and -1 means failure, and handlers
 * turn the exceptions they catch into failure replies. The engine is closed when the actor stops,
 * and a supervisor restarts the actor after an uncaught failure.
 */
package com.calnelor.ultraman.git.server.typed.git;

import akka.actor.typed.ActorRef;
import akka.actor.typed.Behavior;
import akka.actor.typed.PostStop;
import akka.actor.typed.SupervisorStrategy;
import akka.actor.typed.javadsl.AbstractBehavior;
import akka.actor.typed.javadsl.ActorContext;
import akka.actor.typed.javadsl.Behaviors;
import akka.actor.typed.javadsl.Receive;

import com.calnelor.ultraman.git.server.engine.GitEngine;
import com.calnelor.ultraman.git.server.engine.GitOperationResult;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitManager extends AbstractBehavior<GitManager.Command> {

    /**
     * Every handler goes through this engine, and onPostStop closes it. It comes from create, so a
     * restarted actor gets the same instance.
     */
    private GitEngine gitEngine;
    /**
     * Working tree root. It is passed to initLocal and handed to the Add and CheckTag operations.
     */
    private Path root;
    private boolean syncRemote;

    /**
     * Shared success reply with code 1 and no payload. CheckTag sends it once the tag was checked
     * out, the operation ran and master was checked out again.
     */
    private static GitOperationResult OK = new GitOperationResult<>(1, "Operation is OK", null);

    /**
     * Shared failure reply with code -1, sent for any Command that none of the typed handlers
     * matches.
     */
    private static GitOperationResult FAILED = new GitOperationResult<>(-1, "Operation is not OK", null);

    private Logger logger = LoggerFactory.getLogger(GitManager.class);


    /**
     * The setup lambda captures the arguments, so a restart after a failure builds a new
     * GitManager around the same engine, root and flag instead of creating a new engine.
     */
    public static Behavior<Command> create(GitEngine gitEngine, Path root, boolean syncRemote) {
        return Behaviors.supervise(
                Behaviors.setup((ActorContext<Command> context) -> new GitManager(context, gitEngine, root, syncRemote))

        ).onFailure(SupervisorStrategy.restart());
    }

    public GitManager(ActorContext<Command> context, GitEngine gitEngine, Path root, boolean syncRemote) {
        super(context);
        this.gitEngine = gitEngine;
        this.root = root;
        this.syncRemote = syncRemote;
    }


    /**
     * Fails the batch if any single result has a code other than 1. For codes [1, -1, -1] with
     * messages "a" and "b" on the failures, the outcome is code -1 with message "a\nb" and a null
     * payload. When every code is 1, the payloads are listed in input order, and an empty input
     * gives a success with an empty list.
     */
    private <T> GitOperationResult<List<T>> combineGitResult(List<GitOperationResult<T>> results) {
        List<GitOperationResult<T>> failed = results.stream().filter(x -> x.getCode() != 1).collect(Collectors.toList());
        if (failed.isEmpty()) {
            List<T> combinedResult =
                    results.stream().map(x -> x.getResult()).collect(Collectors.toList());

            return new GitOperationResult<>(1, "batch operation ok", combinedResult);
        } else {
            String exMessage =
                    failed.stream().map(x -> x.getMessage()).collect(Collectors.joining("\n"));

            return new GitOperationResult<>(-1, exMessage, null);
        }
    }

    @Override
    public Receive<Command> createReceive() {

        // Typed handlers are matched by message class, and onAnyMessage comes last, so it only
        // sees commands that none of them handled.
        return newReceiveBuilder()
                .onMessage(Init.class, x -> {
                    // do git init
                    try {
                        // Any exception is caught here, not only GitAPIException, so every failed
                        // init produces a reply.
                        GitOperationResult<Git> initResult = gitEngine.initLocal(x.groupCode, x.repoCode, root);
                        handleGitResult(initResult, x);
                    } catch (Exception ex) {
                        handleGitResult(failed(ex), x);
                    }

                    return this;
                })
                .onMessage(Add.class, x -> {
                    // do git add with message
                    // file operation first.
                    try {
                        // The file changes run first so that the add and commit below include
                        // them. Any exception, from them or from git, is replied as a failure.
                        x.operation.accept(root);

                        // The commit runs only after a successful add; the reply is the failed
                        // result, or the commit's.
                        GitOperationResult added = gitEngine.add(x.commitMessage);
                        handleGitResult(added.getCode() == 1 ? gitEngine.commit(x.commitMessage) : added, x);
                    } catch (Exception ex) {
                        handleGitResult(failed(ex), x);
                    }

                    return this;
                })
                .onMessage(Commit.class, x -> {
                    // do git commit with message
                    try {
                        // Only GitAPIException is caught. Other exceptions leave the handler and
                        // reach the supervisor, which restarts the actor without a reply being
                        // sent.
                        handleGitResult(gitEngine.commit(x.getCommitMessage()), x);
                    } catch (GitAPIException ex) {
                        handleGitResult(failed(ex), x);
                    }

                    return this;
                })
                .onMessage(Tag.class, x -> {
                    // do git tag
                    try {

                        GitOperationResult tag = gitEngine.tag(x.tagName, x.tagDesc);
                        handleGitResult(tag, x);
                    } catch (GitAPIException ex) {
                        handleGitResult(failed(ex), x);
                    }

                    return this;
                })
                .onMessage(Diff.class, x -> {
                    try {
                        // tagSpec is passed to the engine unchanged, and the payload is the
                        // engine's list of DiffEntry.
                        GitOperationResult<List<DiffEntry>> diff = gitEngine.diff(x.tagSpec);
                        handleGitResult(diff, x);
                    } catch (GitAPIException ex) {
                        // The failure carries an empty list rather than null, so a receiver
                        // reading the payload still gets a list.
                        handleGitResult(failed(ex, Collections.emptyList()), x);
                    }

                    return this;
                })
                .onMessage(Push.class, x -> {
                    try {
                        GitOperationResult push = gitEngine.push(x.withTag);
                        handleGitResult(push, x);
                    } catch (GitAPIException ex) {
                        handleGitResult(failed(ex), x);
                    }
                    return this;
                })
                .onMessage(CheckTag.class, x -> {
                    try {
                        // Builds the full ref name, for example tag "v1.0" becomes
                        // "refs/tags/v1.0".
                        String revName = "refs/tags/" + x.tagName;
                        try {
                            gitEngine.checkout(revName);
                            // The operation sees root while the tag is checked out, so it must
                            // finish its reads before returning. If the operation or the checkout
                            // throws, a failure is replied.
                            if (x.operation != null) {
                                x.operation.accept(root);
                            }
                        } finally {
                            // Returns to master, also after a failure, so that later Add and
                            // Commit messages work on master and not on the tag.
                            gitEngine.checkout("master");
                        }
                        // Reached only if the tag checkout, the operation and the master checkout
                        // all completed without throwing.
                        handleGitResult(OK, x);

                    } catch (Exception ex) {

                        handleGitResult(failed(ex), x);
                    }
                    return this;
                })
                .onMessage(UpdateTag.class, x -> {
                    try {
                        // The caller's description is forwarded as it is, whereas GitOp always
                        // passes an empty one.
                        GitOperationResult result = gitEngine.updateTag(x.tagName, x.tagDesc);
                        handleGitResult(result, x);
                    } catch (Exception ex) {
                        handleGitResult(failed(ex), x);
                    }

                    return this;
                })
                .onSignal(PostStop.class, signal -> onPostStop())
                .onAnyMessage(x -> {
                    logger.warn("unknown {}", x);
                    // Unrecognized commands still get a failure reply when they carry a replyTo,
                    // so the sender is not left waiting.
                    handleGitResult(FAILED, x);

                    return this;
                })
                .build();
    }

    /**
     * Runs on the PostStop signal and closes the engine, which releases it for the whole actor.
     */
    private Behavior<Command> onPostStop() {
        getContext().getSystem().log().info("Master Control Program stopped");

        if (gitEngine != null) {
            gitEngine.close();
        }
        return this;
    }

    /**
     * Replies with every result, success or failure. A command that does not extend
     * AbstractCommand, or has a null replyTo, gets no reply.
     */
    private void handleGitResult(GitOperationResult result, Command command) {
        // reply on success and on failed.
        if (command instanceof AbstractCommand) {
            ActorRef<GitOperationResult> replyTo = ((AbstractCommand) command).replyTo;
            if (replyTo != null) {
                replyTo.tell(result);
            }
        }

    }

    /**
     * Logs the exception and builds a -1 result whose message is the exception's message. That
     * message can be null for exceptions created without one.
     */
    private GitOperationResult failed(Exception ex) {

        logger.error("{}", ex);
        return new GitOperationResult<>(-1, ex.getMessage(), null);
    }


    /**
     * Same as failed(ex), but keeps a payload in the result. Diff uses it to return an empty list.
     */
    private <T> GitOperationResult<T> failed(Exception ex, T result) {

        logger.error("{}", ex);
        return new GitOperationResult<>(-1, ex.getMessage(), result);
    }


    /**
     * Asks for the diff described by tagSpec, and the reply's payload is the list of entries.
     */
    public static final class Diff extends AbstractCommand {
        final String tagSpec;

        public Diff(String tagSpec, ActorRef<GitOperationResult> replyTo) {
            super(replyTo);
            this.tagSpec = tagSpec;
        }
    }

    public static final class Tag extends AbstractCommand {
        final String tagName;
        final String tagDesc;

        public Tag(String tagName, String tagDesc, ActorRef<GitOperationResult> replyTo) {
            super(replyTo);
            this.tagName = tagName;
            this.tagDesc = tagDesc;
        }
    }


    /**
     * The operation may be null. If it is given, it runs against root while the tag is checked
     * out.
     */
    public static final class CheckTag extends AbstractCommand {
        final String tagName;

        final Consumer<Path> operation;

        public CheckTag(String tagName, Consumer<Path> operation, ActorRef<GitOperationResult> replyTo) {
            super(replyTo);
            this.tagName = tagName;
            this.operation = operation;
        }
    }

    public static final class Push extends AbstractCommand{
        final boolean withTag;

        public Push(boolean withTag, ActorRef<GitOperationResult> replyTo) {
            super(replyTo);
            this.withTag = withTag;
        }
    }

    public static final class UpdateTag extends AbstractCommand{
        final String tagName;
        final String tagDesc;

        public UpdateTag(String tagName, String tagDesc, ActorRef<GitOperationResult> replyTo) {
            super(replyTo);
            this.tagName = tagName;
            this.tagDesc = tagDesc;
        }
    }

    /**
     * The operation edits files under root before staging. The same commitMessage is passed to
     * both add and commit.
     */
    public static final class Add extends AbstractCommand {

        final String commitMessage;
        final Consumer<Path> operation;

        public Add(Consumer<Path> operation, String commitMessage, ActorRef<GitOperationResult> replyTo) {
            super(replyTo);
            this.commitMessage = commitMessage;
            this.operation = operation;
        }
    }

    /**
     * Carries group and repo codes for initLocal. The two-argument constructor leaves tags null.
     */
    public static final class Init extends AbstractCommand {

        final String groupCode;
        final String repoCode;
        final String[] tags;

        public Init(String groupCode, String repoCode, ActorRef<GitOperationResult> replyTo) {
            super(replyTo);
            this.groupCode = groupCode;
            this.repoCode = repoCode;
            this.tags = null; // init without tags
        }

        public Init(String groupCode, String repoCode, String[] tags, ActorRef<GitOperationResult> replyTo) {
            super(replyTo);
            this.groupCode = groupCode;
            this.repoCode = repoCode;
            this.tags = tags;
        }
    }

    public static final class Commit extends AbstractCommand {
        final String commitMessage;

        public Commit(String commitMessage, ActorRef<GitOperationResult> replyTo) {
            super(replyTo);
            this.commitMessage = commitMessage;
        }

        public String getCommitMessage() {
            return commitMessage;
        }
    }


    /**
     * Marker type for this actor's messages. Only AbstractCommand subclasses carry a replyTo that
     * handleGitResult can use.
     */
    public interface Command {

    }

    /**
     * Base for commands that want a reply. replyTo may be null, in which case results are dropped.
     */
    public abstract static class AbstractCommand implements Command{

        final ActorRef<GitOperationResult> replyTo;

        public AbstractCommand( ActorRef<GitOperationResult> replyTo) {
            this.replyTo = replyTo;
        }

        public ActorRef<GitOperationResult> getReplyTo() {
            return replyTo;
        }
    }

}
