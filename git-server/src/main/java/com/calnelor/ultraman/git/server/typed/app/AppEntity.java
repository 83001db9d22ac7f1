/*
 * Serves one application's configuration repository as an Akka typed actor with three stages.
 * Before init it handles only InitRepository and stashes the rest. During init it waits for two
 * child GitManager actors, the app repo and its "-agg" repo, to report. After both succeed it
 * unstashes and serves requests. File edits, diff previews and tag publishing are asked of the app
 * repo child, and each reply comes back as a command whose handler answers the caller. Publishing
 * and deploying use a ResourceAggregator pool; deploying then asks the environment entity and
 * passes the aggregated folder to an AppDeployer pool.
 */
package com.calnelor.ultraman.git.server.typed.app;

import akka.actor.typed.ActorRef;
import akka.actor.typed.Behavior;
import akka.actor.typed.SupervisorStrategy;
import akka.actor.typed.javadsl.AbstractBehavior;
import akka.actor.typed.javadsl.ActorContext;
import akka.actor.typed.javadsl.Behaviors;
import akka.actor.typed.javadsl.PoolRouter;
import akka.actor.typed.javadsl.Receive;
import akka.actor.typed.javadsl.Routers;
import akka.actor.typed.javadsl.StashBuffer;
import akka.cluster.sharding.typed.javadsl.EntityRef;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.calnelor.ultraman.git.server.config.GitConfig;
import com.calnelor.ultraman.git.server.engine.GitEngine;
import com.calnelor.ultraman.git.server.engine.GitOperationResult;
import com.calnelor.ultraman.git.server.engine.impl.GogsGitEngine;
import com.calnelor.ultraman.git.server.file.FileOperation;
import com.calnelor.ultraman.git.server.protocol.GitCommandSerializable;
import com.calnelor.ultraman.git.server.typed.ConfigOperationResult;
import com.calnelor.ultraman.git.server.typed.EnvOperationResult;
import com.calnelor.ultraman.git.server.typed.env.EnvEntity;
import com.calnelor.ultraman.git.server.typed.git.GitManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.diff.DiffEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-app state across the three stages; Akka runs one message at a time per actor, so these
 * mutable fields are read and written only from inside the handlers below.
 */
public class AppEntity extends AbstractBehavior<AppEntity.Command> {

    private Logger logger = LoggerFactory.getLogger(AppEntity.class);

    /**
     * appCode is the entity id passed to create, and names both the app repo folder and, with
     * "-agg" appended, the aggregate repo folder.
     */
    private String appCode;
    private GitConfig gitConfig;
    /**
     * Set from the first InitRepository only; it is the folder between the git root and the repo
     * folders, and is passed to aggregators as groupCode.
     */
    private String repoPrefix;

    /**
     * 用于处理操作当前分支的操作
     */
    private ActorRef<GitManager.Command> localRepo;

    /**
     * 本地仓库的文件位置
     */
    private Path localRepoPath;

    /**
     * 用于处理聚合分支的操作
     */
    private ActorRef<GitManager.Command> localAggRepo;

    /**
     * 本地聚合仓库的文件位置
     */
    private Path localRepoAggPath;

    /**
     * 初始化时候需要等待的仓库，初始化时候代表需要初始化到本地的仓库数量，初始化后0
     */
    private Integer waitToInit = 0;

    /**
     * Holds each command that arrives before init completes, bounded by the capacity given to
     * create; Akka's stash throws once that capacity is full.
     */
    private final StashBuffer<Command> buffer;

    /**
     * Created only when both repos finish init, so only handlers in inited() may use it; each
     * routee is built with localRepoAggPath.
     */
    private ActorRef<ResourceAggregator.Command> router;

    /**
     * Also created only at the end of init, alongside router, and used only by onDoDeploy.
     */
    private ActorRef<AppDeployer.Command> deployerRouter;

    /**
     * Adapters turn replies sent to them into WrappedGitOperationResult and
     * WrappedEnvOperationResult commands, which then pass through this actor's own receive.
     */
    private final ActorRef<GitOperationResult> gitResponseAdapter;

    private final ActorRef<EnvOperationResult> envResponseAdapter;

    /**
     * Shared by every ask below; when an ask times out, its mapping function gets a throwable,
     * which each handler turns into a code -1 result or a failure command.
     */
    private Duration askTimeout = Duration.ofSeconds(30);

    /**
     * Only stores state and registers the two reply adapters; the repo children and both pools are
     * created later, by onInitRepo and when init completes.
     */
    public AppEntity(ActorContext<AppEntity.Command> context, String appCode, GitConfig gitConfig, StashBuffer<Command> buffer) {
        super(context);
        this.buffer = buffer;
        this.appCode = appCode;
        this.gitConfig = gitConfig;
        this.gitResponseAdapter = context.messageAdapter(GitOperationResult.class, WrappedGitOperationResult::new);
        this.envResponseAdapter = context.messageAdapter(EnvOperationResult.class, WrappedEnvOperationResult::new);
    }

    /**
     * withStash wraps setup so one StashBuffer lives for the whole entity, and entityId becomes
     * appCode; a capacity of 100, for example, lets up to 100 commands wait for init.
     */
    public static Behavior<Command> create(String entityId, GitConfig gitConfig, int capacity) {
        return Behaviors
                .withStash(capacity, stash ->
                        Behaviors.setup(
                                context ->
                                        new AppEntity(context, entityId, gitConfig, stash)
                        )
                );
    }

    @Override
    public Receive<Command> createReceive() {
        // First stage: InitRepository starts init, and any other command, such as a ChangeConf
        // sent too early, is stashed so it is replayed in arrival order once the repos are ready.
        return newReceiveBuilder()
                .onMessage(InitRepository.class, this::onInitRepo)
                .onAnyMessage(message -> {
                    buffer.stash(message);
                    return Behaviors.same();
                })
                .build();
    }

    /**
     * Second stage, entered with waitToInit at 2. The first success lowers it to 1 and stays here;
     * the second lowers it to 0, replies, builds both pools and replays the stash into inited().
     * Any failure stops the entity, even if the other repo already succeeded.
     */
    private Behavior<Command> duringInit() {
        return Behaviors.receive(Command.class)
                .onMessage(InitGitSuccess.class, success -> {
                    logger.info("Repo inited {}", success);
                    waitToInit--;
                    if (waitToInit == 0) {
                        logger.info("init finished");
                        // Both success messages carry the same replyTo from InitRepository, so
                        // answering only at zero gives the caller a single REPO_SUCCESS.
                        if (success.replyTo() != null) {
                            success.replyTo().tell(EntityConstants.REPO_SUCCESS);
                        }
                        // The pools are built before unstashAll because replayed commands may
                        // reach handlers that tell router or deployerRouter straight away.
                        initAggregateRouter();
                        initDeployerRouter();
                        return buffer.unstashAll(inited());
                    }
                    return Behaviors.same();
                })
                .onMessage(InitGitFailed.class, failed -> {
                    logger.info("Repo init Failed {}", failed.errorMessage);
                    if (failed.replyTo() != null) {
                        failed.replyTo().tell(EntityConstants.repoFailed(failed.errorMessage));
                    }
                    // Once stopped, the commands still held in the stash are never handled.
                    return Behaviors.stopped();
                })
                .onAnyMessage(message -> {
                    this.buffer.stash(message);
                    return Behaviors.same();
                }).build();
    }

    // 拥有了仓库可以响应其他消息
    private Behavior<Command> inited() {
        // Third stage; a message with no matching case here, such as WrappedGitOperationResult,
        // falls through to handleUnknown and is only logged.
        return Behaviors.receive(Command.class)
                .onMessage(ChangeConf.class, this::onRecordChange)
                .onMessage(FileChangedResult.class, this::onFileChangedResult)
                .onMessage(PreviewDiff.class, this::onPreviewDiff)
                .onMessage(GotPreviewResult.class, this::onGotPreviewResult)
                .onMessage(PublishConf.class, this::onPublishConf)
                .onMessage(VersionPublished.class, this::onVersionPublished)
                .onMessage(VersionAggregated.class, this::onVersionAggregated)
                .onMessage(VersionAggregateFailed.class, this::onVersionAggregateFailed)
                .onMessage(DeployConf.class, this::onDeployConf)
                .onMessage(DoDeploy.class, this::onDoDeploy)
                .onMessage(GitOpTerminate.class, this::onGitOpTerminate)
                .onMessage(InitRepository.class, this::onInitWhenInited)
                .onMessage(WrappedEnvOperationResult.class, this::onEnvResult)
                .onAnyMessage(this::handleUnknown)
                .build();
    }

    /**
     * Spawns both children first because the asks below need their refs. Paths are
     * root/repoPrefix/appCode and root/repoPrefix/appCode-agg; with root /data, prefix g1 and app
     * shop they are /data/g1/shop and /data/g1/shop-agg. Both asks run at once and return later as
     * InitGitSuccess or InitGitFailed.
     */
    private Behavior<Command> onInitRepo(InitRepository initRepository) {
        this.setupLocalGitOp();
        this.setupLocalAggGitOp();
        // Must equal the number of Init asks sent below, since duringInit counts down from it to
        // zero.
        waitToInit = 2;
        repoPrefix = initRepository.repoPrefix;
        // 初始化
        //  1. 本地需要存在一个git仓库
        localRepoPath = Paths.get(gitConfig.getRoot()).resolve(repoPrefix).resolve(appCode);
        getContext().ask(
                GitOperationResult.class,
                localRepo,
                askTimeout,
                repoRef -> new GitManager.Init(repoPrefix, appCode, repoRef),
                (resp, throwable) -> {
                    // A timeout or other ask failure fails init, and only code 1 counts as
                    // success; any other code fails init with the engine's message.
                    if (throwable != null) {
                        return new InitGitFailed(initRepository.replyTo(), throwable.getMessage());
                    } else {
                        if (resp.getCode() == 1) {
                            return new InitGitSuccess(appCode, initRepository.replyTo());
                        } else {
                            return new InitGitFailed(initRepository.replyTo(), resp.getMessage());
                        }
                    }
                });

        // The aggregate repo is named after the app code plus "-agg" and is initialised by its own
        // child, so the two repos sit side by side under repoPrefix.
        String aggRepo = appCode + "-agg";
        localRepoAggPath = Paths.get(gitConfig.getRoot()).resolve(repoPrefix).resolve(aggRepo);
        getContext().ask(
                GitOperationResult.class,
                localAggRepo,
                askTimeout,
                ref -> new GitManager.Init(repoPrefix, aggRepo, ref),
                (resp, throwable) -> {
                    if (throwable != null) {
                        return new InitGitFailed(initRepository.replyTo(), throwable.getMessage());
                    } else {
                        if (resp.getCode() == 1) {
                            return new InitGitSuccess(appCode, initRepository.replyTo());
                        } else {
                            return new InitGitFailed(initRepository.replyTo(), resp.getMessage());
                        }
                    }
                });

        return duringInit();
    }

    /**
     * The child gets its own GogsGitEngine built from the credentials and URL in gitConfig, plus
     * the git root; which repo it manages comes only from the Init message. The child name is
     * fixed, so this may run once per entity, which holds because only the first stage calls it.
     */
    private void setupLocalGitOp() {
        GitEngine gitEngine = new GogsGitEngine(gitConfig.getAccessToken(),
                gitConfig.getUsername(),
                gitConfig.getPassword(),
                gitConfig.getDefaultGitUrl(),
                getContext().getSystem());
        String localName = "localRepo";
        Path root = Paths.get(gitConfig.getRoot());
        localRepo = getContext().spawn(GitManager.create(gitEngine, root, true), localName);
        // watchWith makes Akka deliver GitOpTerminate when this child stops.
        getContext().watchWith(localRepo, new GitOpTerminate(localName));
    }

    /**
     * Same as setupLocalGitOp, but for the aggregate repo child under the name localAggRepo.
     */
    private void setupLocalAggGitOp() {
        GitEngine gitEngine = new GogsGitEngine(gitConfig.getAccessToken(),
                gitConfig.getUsername(),
                gitConfig.getPassword(),
                gitConfig.getDefaultGitUrl(),
                getContext().getSystem());
        String localName = "localAggRepo";
        Path root = Paths.get(gitConfig.getRoot());
        localAggRepo = getContext().spawn(GitManager.create(gitEngine, root, true), localName);
        getContext().watchWith(localAggRepo, new GitOpTerminate(localName));
    }

    /**
     * Builds the file edit first, then asks the app repo child to apply it with changeConf's
     * message; the outcome returns as FileChangedResult. The consumer is not run here but later,
     * with a root path from which resolveResourceFile builds the target.
     */
    private Behavior<Command> onRecordChange(ChangeConf changeConf) {
        Consumer<Path> operation;
        try {
            // MOVE, or a null change type (a switch on null throws NullPointerException), lands in
            // the catch, so the caller gets the same fileFailed reply as for any other failure.
            operation = toFileOperation(changeConf);
        } catch (RuntimeException ex) {
            // a change type without a file operation is refused, and the entity keeps running
            getContext().getSelf().tell(new FileChangedResult(changeConf.replyTo(), new GitOperationResult(-1, ex.getMessage(), null)));
            return Behaviors.same();
        }
        // A failed ask is folded into a code -1 GitOperationResult, so onFileChangedResult sees
        // one shape for every outcome.
        getContext().ask(GitOperationResult.class,
                localRepo,
                askTimeout,
                ref -> new GitManager.Add(operation, changeConf.message, ref),
                (resp, throwable) -> new FileChangedResult(changeConf.replyTo(),
                        throwable != null ? new GitOperationResult(-1, throwable.getMessage(), null) : resp));
        return Behaviors.same();
    }

    /**
     * Code 1 replies FILE_SUCCESS and any other code replies fileFailed with the result message;
     * nothing is sent when replyTo or result is null.
     */
    private Behavior<Command> onFileChangedResult(FileChangedResult changedResult) {
        ActorRef<ConfigOperationResult> replyTo = changedResult.replyTo();
        if (replyTo != null && changedResult.result != null) {
            GitOperationResult result = changedResult.result;
            if (result.getCode() == 1) {
                replyTo.tell(EntityConstants.FILE_SUCCESS);
            } else {
                replyTo.tell(EntityConstants.fileFailed(result.getMessage()));
            }
        }
        return Behaviors.same();
    }

    /**
     * Asks the app repo child for the diff of the given version; a timeout becomes code -1 and the
     * answer returns as GotPreviewResult. After a timeout, the info log prints resp as null.
     */
    private Behavior<Command> onPreviewDiff(PreviewDiff previewDiff) {
        getContext().ask(GitOperationResult.class,
                localRepo,
                askTimeout,
                ref -> new GitManager.Diff(
                        previewDiff.getVersion(),
                        ref
                ),
                (resp, throwable) -> {
                    GitOperationResult result = resp;
                    if (throwable != null) {
                        logger.error("Got exception {}, maybe timeout", throwable);
                        result = new GitOperationResult(-1, throwable.getMessage(), null);
                    }
                    logger.info("Transform gitOperationResult to AppEntity.Command {}", resp);
                    return new GotPreviewResult(previewDiff.replyTo(), result);
                });
        return Behaviors.same();
    }

    /**
     * On code 1 the DiffEntry list in the result is sent back through EntityConstants.diffResult;
     * failures reuse fileFailed, as file changes do.
     */
    private Behavior<Command> onGotPreviewResult(GotPreviewResult previewResult) {
        ActorRef<ConfigOperationResult> replyTo = previewResult.replyTo();
        if (replyTo != null && previewResult.result != null) {
            GitOperationResult<List<DiffEntry>> result = previewResult.result;
            if (result.getCode() == 1) {
                replyTo.tell(EntityConstants.diffResult(result.getResult()));
            } else {
                replyTo.tell(EntityConstants.fileFailed(result.getMessage()));
            }
        }
        return Behaviors.same();
    }

    /**
     * Asks the app repo child to update the tag for the version with its description, and carries
     * version and templateMapping into VersionPublished so aggregation can start once the tag
     * succeeds.
     */
    private Behavior<Command> onPublishConf(PublishConf publishConf) {
        // send to local repo updateTag
        getContext().ask(GitOperationResult.class,
                localRepo,
                askTimeout,
                ref -> new GitManager.UpdateTag(publishConf.version, publishConf.versionDesc, ref),
                (resp, throwable) -> {
                    GitOperationResult result = resp;
                    if (throwable != null) {
                        logger.error("Got exception {}, maybe timeout", throwable);
                        result = new GitOperationResult(-1, throwable.getMessage(), null);
                    }
                    logger.info("Transform gitOperationResult to AppEntity.Command {}", resp);
                    return new VersionPublished(publishConf.version, publishConf.replyTo(), result, publishConf.templateMapping);
                });
        return Behaviors.same();
    }

    /**
     * On success the caller gets PUBLISH_SUCCESS before aggregation starts. The Aggregate sent to
     * the pool carries no reply ref, so the caller hears nothing about aggregation. The outer
     * context gives templates version, appCode and groupCode (repoPrefix). A null result sends
     * nothing at all.
     */
    private Behavior<Command> onVersionPublished(VersionPublished versionPublished) {
        ActorRef<ConfigOperationResult> replyTo = versionPublished.replyTo();
        GitOperationResult result = versionPublished.result;
        if (versionPublished.result != null) {
            if (result.getCode() == 1) {
                if (replyTo != null) {
                    replyTo.tell(EntityConstants.PUBLISH_SUCCESS);
                }
                String version = versionPublished.version;
                Map<String, String> templateMapping = versionPublished.templateMapping;
                // 聚合 templateNamespace -> templateMapping
                Map<String, Object> outerContext = new HashMap<>();
                outerContext.put("version", version);
                outerContext.put("appCode", appCode);
                outerContext.put("groupCode", repoPrefix);
                router.tell(new ResourceAggregator.Aggregate(localRepoPath, version, templateMapping, outerContext));
            } else if (replyTo != null) {
                replyTo.tell(EntityConstants.fileFailed(result.getMessage()));
            }
        }
        return Behaviors.same();
    }

    /**
     * Only logs; the stopped child is not spawned again, and its field keeps the old ref.
     */
    private Behavior<Command> onGitOpTerminate(GitOpTerminate gitopTerminate) {
        logger.error("Gitop{} for {} is down", gitopTerminate.name, appCode);
        return Behaviors.same();
    }

    /**
     * Answers DEPLOY_REQUEST once aggregation is either found or requested, before any deployment
     * runs; the rest goes through VersionAggregated and DoDeploy. An existing folder for this
     * version under the aggregate repo is reused; otherwise the pool is asked to build it. Any
     * exception here answers code -1 instead of DEPLOY_REQUEST.
     */
    private Behavior<Command> onDeployConf(DeployConf deployConf) {
        try {
            Map<String, String> templateMapping = deployConf.templateMapping;
            logger.info("Deploy {} into {} with version {}", appCode, deployConf.env, deployConf.version);
            String envCode = deployConf.env;
            String version = deployConf.version;
            EntityRef<EnvEntity.Command> envRef = deployConf.envRef;
            Map<String, Object> outerContext = new HashMap<>();
            outerContext.put("version", version);
            outerContext.put("appCode", appCode);
            outerContext.put("groupCode", repoPrefix);
            // Normalizing before the startsWith check rejects versions that climb out: with
            // aggregate path /data/g1/shop-agg, "v1" gives /data/g1/shop-agg/v1 and passes, while
            // "../shop" gives /data/g1/shop and throws.
            Path versionPath = localRepoAggPath.resolve(version).normalize();
            if (!versionPath.startsWith(localRepoAggPath.normalize())) {
                throw new IOException("invalid version: " + version);
            }
            // 检查是否已经存在聚合版本
            boolean hasVersion = versionPath.toFile().exists();
            // Existence alone counts as aggregated; the folder's contents are only logged, and
            // try-with-resources closes the Files.list stream. If the path is a plain file,
            // Files.list throws and the caller gets code -1.
            if (hasVersion) {
                try (Stream<Path> files = Files.list(versionPath)) {
                    logger.info("show current aggregated files {}", files.collect(Collectors.toList()));
                }
                // Sent to self rather than handled inline, so both branches continue through
                // onVersionAggregated.
                getContext().getSelf().tell(new VersionAggregated(version, versionPath, envCode, envRef, deployConf.replyTo()));

            } else {
                // Unlike the Aggregate in onVersionPublished, this one carries a reply ref,
                // because the deploy branches on whether aggregation succeeded.
                getContext()
                        .ask(
                                ConfigOperationResult.class,
                                router,
                                askTimeout,
                                ref -> new ResourceAggregator.Aggregate(localRepoPath, version, templateMapping, outerContext, ref),
                                (operationResult, throwable) -> {
                                    ConfigOperationResult result = operationResult;
                                    if (throwable != null) {
                                        logger.error("Got exception {}, maybe timeout", throwable);
                                        result = new ConfigOperationResult(-1, throwable.getMessage(), null);
                                    }
                                    // A failed ask becomes code -1 and so VersionAggregateFailed;
                                    // code 1 continues with the folder
                                    // localRepoAggPath.resolve(version).
                                    if (result.getCode() == 1) {
                                        return new VersionAggregated(version, localRepoAggPath.resolve(version), envCode, envRef, deployConf.replyTo());
                                    } else {
                                        return new VersionAggregateFailed(version, result.getMessage(), deployConf.replyTo());
                                    }
                                });
            }
            ActorRef<ConfigOperationResult> reply = deployConf.replyTo();
            if (reply != null) {
                reply.tell(EntityConstants.DEPLOY_REQUEST);
            }

        } catch (Exception ex) {
            logger.error("{}", ex);
            ActorRef<ConfigOperationResult> reply = deployConf.replyTo();
            if (reply != null) {
                reply.tell(new ConfigOperationResult(-1, ex.getMessage(), null));
            }
        }
        // Returns a fresh inited() behavior, which handles the same commands as staying in the
        // current one.
        return this.inited();
    }

    /**
     * Last step of a deploy: hands the aggregated folder, env code, version and env entity ref to
     * one routee of the deployer pool without waiting for an answer.
     */
    private Behavior<Command> onDoDeploy(DoDeploy doDeploy) {
        final VersionAggregated versionAggregated = doDeploy.versionAggregated;
        Path src = versionAggregated.src;
        String env = versionAggregated.env;
        String version = versionAggregated.version;
        EntityRef<EnvEntity.Command> envRef = versionAggregated.envRef;
        deployerRouter.tell(new AppDeployer.DeployVersion(src, env, version, envRef));
        return Behaviors.same();
    }

    /**
     * Asks the environment's entity with DeployRequest before deploying. Any reply, whatever its
     * content, produces DoDeploy; a failed ask produces AskEnvException, which inited() has no
     * case for, so handleUnknown only logs it.
     */
    private Behavior<Command> onVersionAggregated(VersionAggregated versionAggregated) {
        EntityRef<EnvEntity.Command> envRef = versionAggregated.envRef;
        getContext().ask(
                EnvOperationResult.class,
                envRef,
                askTimeout,
                replyRef -> new EnvEntity.DeployRequest(replyRef),
                (response, throwable) -> {
                    if (throwable != null) {
                        logger.error("Got exception {}, maybe timeout", throwable);
                        return new AskEnvException();
                    } else {
                        logger.info("Transform gitOperationResult to AppEntity.Command {}", response);
                        return new DoDeploy(versionAggregated, versionAggregated.replyTo());
                    }
                }
        );
        return Behaviors.same();
    }

    /**
     * In the ask branch of onDeployConf the caller has already had DEPLOY_REQUEST, so a deploy
     * caller can get two answers: DEPLOY_REQUEST first, then this code -1 message.
     */
    private Behavior<Command> onVersionAggregateFailed(VersionAggregateFailed versionAggregateFailed) {
        logger.error("{} Aggregate {} failed", appCode, versionAggregateFailed.version);
        if (versionAggregateFailed.replyTo() != null) {
            versionAggregateFailed.replyTo().tell(new ConfigOperationResult(-1, "aggregate failed:" + versionAggregateFailed.exMessage, null));
        }
        return Behaviors.same();
    }

    private Behavior<Command> handleUnknown(Object message) {
        logger.error("Got Unknown Message {}", message);
        return Behaviors.same();
    }

    /**
     * Returns a consumer that does the edit when given a root path, capturing the ChangeConf
     * fields now. SAVE writes the payload to the resolved .yaml file, DELETE removes it, and MOVE
     * throws "Not Supported" at once. Checked IOExceptions, including a path that leaves the app
     * folder, are rethrown as UncheckedIOException because Consumer cannot throw them.
     */
    private Consumer<Path> toFileOperation(ChangeConf changeConf) {
        String resourceType = changeConf.getResourceType();
        String resourceName = changeConf.getResourceName();
        String payload = changeConf.getPayload();
        ChangeType changeType = changeConf.getChangeType();
        Consumer<Path> operationConsumer;
        switch (changeType) {
            case SAVE:
                operationConsumer = rootPath -> {
                    try {
                        File target = resolveResourceFile(rootPath, resourceType, resourceName);
                        FileOperation.saveFile(target, payload);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                };
                break;
            case DELETE:
                operationConsumer = rootPath -> {
                    try {
                        File target = resolveResourceFile(rootPath, resourceType, resourceName);
                        FileOperation.removeFile(target);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                };
                break;
            default:
                throw new RuntimeException("Not Supported");
        }
        return operationConsumer;
    }

    /**
     * Target is root/repoPrefix/appCode/resourceType/resourceName.yaml, normalized, and must stay
     * under the app folder. With root /data, prefix g1 and app shop, type "app" with name "db"
     * gives /data/g1/shop/app/db.yaml, while name "../../x" gives /data/g1/x.yaml and throws.
     */
    private File resolveResourceFile(Path rootPath, String resourceType, String resourceName) throws IOException {
        Path base = rootPath.resolve(repoPrefix).resolve(appCode).normalize();
        Path target = base.resolve(resourceType).resolve(resourceName + ".yaml").normalize();
        if (!target.startsWith(base)) {
            throw new IOException("Resource path is outside of repository: " + resourceType + "/" + resourceName);
        }
        return target.toFile();
    }

    /**
     * Five routees share one localRepoAggPath, and each is restarted when it fails. The child name
     * is fixed, so this runs only once, when duringInit reaches zero.
     */
    private void initAggregateRouter() {
        PoolRouter<ResourceAggregator.Command> pool = Routers.pool(
                5, // number of routees
                // make sure the workers are restarted if they fail
                Behaviors.supervise(ResourceAggregator.create(localRepoAggPath)).onFailure(SupervisorStrategy.restart()));
        router = getContext().spawn(pool, "aggregate-pool");
    }

    /**
     * Same pool shape for AppDeployer, each routee built from appCode and gitConfig.
     */
    private void initDeployerRouter() {
        PoolRouter<AppDeployer.Command> pool = Routers.pool(
                5, // number of routees
                // make sure the workers are restarted if they fail
                Behaviors.supervise(AppDeployer.create(appCode, gitConfig)).onFailure(SupervisorStrategy.restart()));
        deployerRouter = getContext().spawn(pool, "deployer-pool");
    }


    /**
     * A repeated InitRepository after init is answered with REPO_SUCCESS without touching the
     * repos; its repoPrefix is ignored, so the prefix from the first init stays.
     */
    private Behavior<Command> onInitWhenInited(InitRepository initRepo) {
        ActorRef<ConfigOperationResult> configOperationResultActorRef = initRepo.replyTo();
        if (configOperationResultActorRef != null) {
            configOperationResultActorRef.tell(EntityConstants.REPO_SUCCESS);
        }
        return Behaviors.same();
    }

    private Behavior<Command> onEnvResult(WrappedEnvOperationResult result) {
        logger.info("{}", result);
        return Behaviors.same();
    }


    /**
     * Root type of every message this entity receives, including those its own ask mappings and
     * adapters produce.
     */
    public interface Command extends GitCommandSerializable {
    }

    public static final class WrappedEnvOperationResult implements Command {

        public final EnvOperationResult envOperationResult;

        public WrappedEnvOperationResult(EnvOperationResult envOperationResult) {
            this.envOperationResult = envOperationResult;
        }
    }

    public static final class WrappedGitOperationResult implements Command {

        public final GitOperationResult gitOperationResult;

        public WrappedGitOperationResult(GitOperationResult gitOperationResult) {
            this.gitOperationResult = gitOperationResult;
        }
    }

    public static final class AskEnvException implements Command {
    }

    /**
     * Carries the whole VersionAggregated, so onDoDeploy reads src, env, version and envRef from
     * it.
     */
    public static final class DoDeploy extends AbstractCommand {
        public final VersionAggregated versionAggregated;

        public DoDeploy(VersionAggregated versionAggregated, ActorRef<ConfigOperationResult> replyTo) {
            super(replyTo);
            this.versionAggregated = versionAggregated;
        }
    }

    public static final class VersionAggregateFailed extends AbstractCommand {

        public final String version;

        public final String exMessage;

        public VersionAggregateFailed(String version, String exMessage, ActorRef<ConfigOperationResult> replyTo) {
            super(replyTo);
            this.exMessage = exMessage;
            this.version = version;
        }
    }

    /**
     * Built either from an existing aggregate folder or after the pool reports success; src is
     * that folder and envRef is the environment entity to ask before deploying.
     */
    public static final class VersionAggregated extends AbstractCommand {
        public final String version;

        public final String env;

        public final Path src;

        public EntityRef<EnvEntity.Command> envRef;

        public VersionAggregated(String version, Path src, String env, EntityRef<EnvEntity.Command> envRef, ActorRef<ConfigOperationResult> replyTo) {
            super(replyTo);
            this.version = version;
            this.src = src;
            this.env = env;
            this.envRef = envRef;
        }
    }

    public static final class DeployConf extends AbstractCommand {

        public final String env;

        public final String version;

        public final Map<String, String> templateMapping;

        public final EntityRef<EnvEntity.Command> envRef;

        @JsonCreator
        public DeployConf(String env, String version, Map<String, String> templateMapping, ActorRef<ConfigOperationResult> replyTo, EntityRef<EnvEntity.Command> envRef) {
            super(replyTo);
            this.env = env;
            this.version = version;
            this.templateMapping = templateMapping;
            this.envRef = envRef;
        }

    }

    /**
     * result is the tag update outcome; version and templateMapping ride along for the aggregation
     * that follows a success.
     */
    public static final class VersionPublished extends AbstractCommand {

        public String version;
        public final GitOperationResult result;

        public Map<String, String> templateMapping;


        public VersionPublished(String version,
                                ActorRef<ConfigOperationResult> replyTo,
                                GitOperationResult result, Map<String, String> templateMapping) {
            super(replyTo);
            this.version = version;
            this.result = result;
            this.templateMapping = templateMapping;
        }
    }

    /**
     * Holds the diff entries returned by the app repo child, or a code -1 result after a failed
     * ask.
     */
    public static final class GotPreviewResult extends AbstractCommand {
        public final GitOperationResult<List<DiffEntry>> result;

        public GotPreviewResult(ActorRef<ConfigOperationResult> replyTo, GitOperationResult<List<DiffEntry>> result) {
            super(replyTo);
            this.result = result;
        }
    }

    public static final class PreviewDiff extends AbstractCommand {

        public final String version;

        public PreviewDiff(String version, ActorRef<ConfigOperationResult> replyTo) {
            super(replyTo);
            this.version = version;
        }

        public String getVersion() {
            return version;
        }

    }

    /**
     * Sent by the ask mapping in onRecordChange, and also directly by that method when a change
     * type is refused.
     */
    public static final class FileChangedResult extends AbstractCommand implements Command {

        public final GitOperationResult result;

        public FileChangedResult(ActorRef<ConfigOperationResult> replyTo, GitOperationResult result) {
            super(replyTo);
            this.result = result;
        }
    }

    /**
     * repoCode is appCode for both repos, so the two successes look the same; only their count
     * matters to duringInit.
     */
    public static final class InitGitSuccess extends AbstractCommand {
        final String repoCode;

        public InitGitSuccess(String repoCode, ActorRef<ConfigOperationResult> replyTo) {
            super(replyTo);
            this.repoCode = repoCode;
        }
    }

    /**
     * errorMessage is either the failed ask's message or the engine's message for a code other
     * than 1.
     */
    public static final class InitGitFailed extends AbstractCommand {
        final String errorMessage;

        public InitGitFailed(ActorRef<ConfigOperationResult> replyTo, String errorMessage) {
            super(replyTo);
            this.errorMessage = errorMessage;
        }
    }

    /**
     * name is the stopped child's actor name, localRepo or localAggRepo, used only for logging.
     */
    public static final class GitOpTerminate implements Command {
        final String name;

        public GitOpTerminate(String name) {
            this.name = name;
        }
    }

    /**
     * versionDesc goes to the tag update; templateMapping is kept for the aggregation started
     * after the tag succeeds.
     */
    public static final class PublishConf extends AbstractCommand {

        public final String version;

        public final String versionDesc;

        public final Map<String, String> templateMapping;

        @JsonCreator
        public PublishConf(String version, String versionDesc, Map<String, String> templateMapping, ActorRef<ConfigOperationResult> replyTo) {
            super(replyTo);
            this.version = version;
            this.versionDesc = versionDesc;
            this.templateMapping = templateMapping;
        }

    }

    /**
     * Describes one file edit: resourceType is the sub-folder, resourceName the file name without
     * .yaml, payload the content for SAVE, and message the text passed to GitManager.Add.
     */
    public static final class ChangeConf extends AbstractCommand {

        private ChangeType changeType;

        private String resourceType;

        private String resourceName;

        private String payload;

        private String message;

        @JsonCreator
        public ChangeConf(ChangeType changeType, String resourceType, String resourceName, String payload, String message, ActorRef<ConfigOperationResult> replyTo) {
            super(replyTo);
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
     * MOVE is declared, but toFileOperation rejects it with "Not Supported".
     */
    public enum ChangeType {
        SAVE,
        DELETE,
        MOVE,
    }

    /**
     * repoPrefix becomes the folder between the git root and the repo folders, and groupCode in
     * template contexts.
     */
    public static final class InitRepository extends AbstractCommand {

        final String repoPrefix;

        @JsonCreator
        public InitRepository(String repoPrefix, ActorRef<ConfigOperationResult> replyTo) {
            super(replyTo);
            this.repoPrefix = repoPrefix;
        }
    }

    /**
     * replyTo may be null; each handler that answers checks it first, so a message without one
     * still does its work but gets no reply.
     */
    public static abstract class AbstractCommand implements Command {

        private final ActorRef<ConfigOperationResult> replyTo;

        public ActorRef<ConfigOperationResult> replyTo() {
            return replyTo;
        }

        public AbstractCommand(ActorRef<ConfigOperationResult> replyTo) {
            this.replyTo = replyTo;
        }
    }
}
