/*
 * Serves the same configuration gRPC operations as GitResourceService, but against two separate
 * sharded entity types: environment entities keyed by env code and application entities keyed by
 * app code. Before a preview, publish, change or deploy, it tells the app entity to initialise its
 * repository; for a deploy it also tells the env entity. These tells carry no reply address and
 * are not awaited, and the real operation is then asked. Each typed ConfigOperationResult reply
 * becomes a protobuf OperationResult or PreviewResult, with code 1 as the only success. The static
 * changeResult fold is shared with GitResourceService.
 */
package com.calnelor.ultraman.git.server;

import akka.NotUsed;
import akka.actor.typed.ActorRef;
import akka.actor.typed.ActorSystem;
import akka.actor.typed.DispatcherSelector;
import akka.actor.typed.javadsl.AskPattern;
import akka.cluster.sharding.typed.javadsl.ClusterSharding;
import akka.cluster.sharding.typed.javadsl.EntityRef;
import akka.cluster.sharding.typed.javadsl.EntityTypeKey;
import akka.stream.Materializer;
import akka.stream.javadsl.Source;

import com.calnelor.ultraman.config.git.AggTemplate;
import com.calnelor.ultraman.config.git.CreateAppOperation;
import com.calnelor.ultraman.config.git.CreateEnvOperation;
import com.calnelor.ultraman.config.git.DeployOperation;
import com.calnelor.ultraman.config.git.GitDiff;
import com.calnelor.ultraman.config.git.OperationResult;
import com.calnelor.ultraman.config.git.PreviewOperation;
import com.calnelor.ultraman.config.git.PreviewResult;
import com.calnelor.ultraman.config.git.PublishOperation;
import com.calnelor.ultraman.config.git.ResourceOperation;
import com.calnelor.ultraman.config.git.ResourceService;
import com.calnelor.ultraman.git.server.config.GitConfig;
import com.calnelor.ultraman.git.server.typed.ConfigOperationResult;
import com.calnelor.ultraman.git.server.typed.app.AppEntity;
import com.calnelor.ultraman.git.server.typed.env.EnvEntity;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import org.eclipse.jgit.diff.DiffEntry;

import scala.concurrent.ExecutionContextExecutor;

/**
 * GitServer builds this class as the ResourceService behind its gRPC handler.
 */
public class GitResourceServiceNew implements ResourceService {

    private ClusterSharding sharding;

    private ActorSystem system;

    private ExecutionContextExecutor dispatcher;

    private Materializer materializer;

    private GitConfig gitConfig;

    private EntityTypeKey<EnvEntity.Command> envTypeKey;

    /**
     * Key for app entities. App commands are routed by app code alone, so the same app code in two
     * groups reaches one entity.
     */
    private EntityTypeKey<AppEntity.Command> appTypeKey;

    /**
     * Fixed ten-second ask timeout, used only by addEnv and createApp; every other ask uses the
     * timeout from GitConfig.
     */
    private Duration duration = Duration.ofSeconds(10);

    /**
     * The classic system only feeds the materializer for the change stream. The typed system
     * supplies the scheduler for ask timeouts.
     */
    public GitResourceServiceNew(akka.actor.ActorSystem system,
                                 ActorSystem actorSystem,
                                 ClusterSharding sharding,
                                 EntityTypeKey<EnvEntity.Command> envTypeKey,
                                 EntityTypeKey<AppEntity.Command> appTypeKey,
                                 GitConfig gitConfig) {
        this.system = actorSystem;
        this.sharding = sharding;
        this.materializer = Materializer.createMaterializer(system);
        this.dispatcher = actorSystem.dispatchers().lookup(DispatcherSelector.fromConfig("git-dispatcher"));
        this.gitConfig = gitConfig;
        this.envTypeKey = envTypeKey;
        this.appTypeKey = appTypeKey;
    }

    @Override
    public CompletionStage<OperationResult> addEnv(CreateEnvOperation in) {
        // Env entities are addressed by env code alone; neither the request's group code nor the
        // env description is read here.
        EntityRef<EnvEntity.Command> envRef = this.sharding.entityRefFor(this.envTypeKey, in.getEnvCode());

        // The try only covers exceptions thrown while the ask is being set up. A reply timeout
        // fails the returned stage instead of reaching the catch.
        try {
            // InitRepository::new serves as the message factory, so its constructor receives the
            // temporary reply address that ask creates.
            return AskPattern.ask(envRef, EnvEntity.InitRepository::new, duration, system.scheduler())
                    .thenApplyAsync(x -> {
                        // Code 1 is the only success. Any other code is reported as FAILED, with
                        // the entity's message after a fixed prefix.
                        if (x.getCode() == 1) {
                            return OperationResult.newBuilder()
                                    .setCode(OperationResult.Code.OK)
                                    .setMessage("Env Created")
                                    .build();
                        } else {
                            return OperationResult.newBuilder()
                                    .setCode(OperationResult.Code.FAILED)
                                    .setMessage("Env Created ERROR:" + x.getMessage())
                                    .build();
                        }
                    });
        } catch (Exception ex) {
            // Turns an exception from setting up the ask into an already completed FAILED result,
            // so the caller still gets a stage rather than an exception.
            return CompletableFuture.completedFuture(OperationResult.newBuilder()
                    .setCode(OperationResult.Code.FAILED)
                    .setMessage("Env Created ERROR:" + ex.getMessage())
                    .build());
        }
    }

    @Override
    public CompletionStage<OperationResult> createApp(CreateAppOperation in) {
        EntityRef<AppEntity.Command> appRef = this.sharding.entityRefFor(this.appTypeKey, in.getApp().getAppCode());

        // The default repository group from configuration is passed to the app entity as its
        // prefix; the request's group code is not read here.
        String prefix = this.gitConfig.getRepoDefaultGroup();
        try {
            return AskPattern.ask(appRef,
                    (ActorRef<ConfigOperationResult<Void>> ref) -> new AppEntity.InitRepository(prefix, ref.unsafeUpcast()),
                    duration, system.scheduler())
                    .thenApplyAsync(x -> {
                        if (x.getCode() == 1) {
                            return OperationResult.newBuilder()
                                    .setCode(OperationResult.Code.OK)
                                    .setMessage("App Created")
                                    .build();
                        } else {
                            return OperationResult.newBuilder()
                                    .setCode(OperationResult.Code.FAILED)
                                    .setMessage("App Created ERROR:" + x.getMessage())
                                    .build();
                        }
                    });
        } catch (Exception ex) {
            return CompletableFuture.completedFuture(OperationResult.newBuilder()
                    .setCode(OperationResult.Code.FAILED)
                    .setMessage("App Created ERROR:" + ex.getMessage())
                    .build());
        }
    }

    @Override
    public CompletionStage<OperationResult> changeConf(Source<ResourceOperation, NotUsed> in) {
        // The operations are asked one after the other. The answer, once the stream ends, is OK
        // when every change was applied, else FAILED with the first failure.
        return changeResult(in.mapAsync(1, operation -> {
            // Each operation addresses the entity of its own app code, so one stream may touch
            // several apps. mapAsync(1) sends the next operation only after the previous reply.
            EntityRef<AppEntity.Command> app = this.sharding.entityRefFor(this.appTypeKey, operation.getApp().getAppCode());
            // Sent with a null reply address, and the change below does not wait for any answer to
            // it.
            app.tell(new AppEntity.InitRepository(this.gitConfig.getRepoDefaultGroup(), null));
            AppEntity.ChangeType changeType = null;
            // add and update both become SAVE, so the entity does not see which of the two was
            // requested.
            switch (operation.getOpType()) {
                case add:
                case update:
                    changeType = AppEntity.ChangeType.SAVE;
                    break;
                case delete:
                    changeType = AppEntity.ChangeType.DELETE;
                    break;
                case move:
                    changeType = AppEntity.ChangeType.MOVE;
                    break;
                default:
                    break;
            }

            // Other op types leave changeType null here, and the entity refuses them.
            AppEntity.ChangeType type = changeType;
            // The ask fails if no reply arrives within the configured timeout, and changeResult
            // then reports the stream failure.
            return AskPattern.ask(app, (ActorRef<ConfigOperationResult<Void>> ref) -> new AppEntity.ChangeConf(type,
                    operation.getResourceType(),
                    operation.getResourceName(),
                    operation.getPayload(),
                    operation.getMessage(),
                    ref.unsafeUpcast()),
                    gitConfig.getTimeout(), system.scheduler());
        }), materializer);
    }

    /**
     * The answer to a change stream once it ends: OK when every change was applied, else FAILED
     * with the first failure, or with the failure of the stream itself.
     */
    static CompletionStage<OperationResult> changeResult(Source<? extends ConfigOperationResult<?>, NotUsed> results,
                                                         Materializer materializer) {
        // Folds over the replies starting from OK, and switches to FAILED only while the result is
        // still OK, so a later failure never overwrites the first. For example, with reply codes
        // 1, 0, 2 the result stays OK after the first reply, becomes FAILED with the second
        // reply's message, and keeps that. An empty stream ends as OK with "Received change". A
        // failed ask or a failed input stream completes runFold exceptionally, and exceptionally
        // turns that into FAILED with the throwable's message.
        return results.runFold(OperationResult.newBuilder()
                .setCode(OperationResult.Code.OK)
                .setMessage("Received change")
                .build(), (result, x) -> result.getCode() == OperationResult.Code.OK && x.getCode() != 1
                ? OperationResult.newBuilder()
                        .setCode(OperationResult.Code.FAILED)
                        .setMessage("Received change failed " + x.getMessage())
                        .build()
                : result, materializer)
                .exceptionally(t -> OperationResult.newBuilder()
                        .setCode(OperationResult.Code.FAILED)
                        .setMessage("Received change failed " + t.getMessage())
                        .build());
    }

    @Override
    public CompletionStage<PreviewResult> previewConf(PreviewOperation in) {
        // Preview is routed by app code and is preceded by the same unawaited InitRepository tell
        // as the other app operations.
        EntityRef<AppEntity.Command> app = this.sharding.entityRefFor(this.appTypeKey, in.getApp().getAppCode());
        app.tell(new AppEntity.InitRepository(this.gitConfig.getRepoDefaultGroup(), null));

        return AskPattern.ask(app,
                (ActorRef<ConfigOperationResult<List<DiffEntry>>> ref) -> new AppEntity.PreviewDiff(in.getVersion(), ref.unsafeUpcast()),
                gitConfig.getTimeout(),
                system.scheduler()).thenApplyAsync(x -> {
            // On success, each JGit DiffEntry becomes a GitDiff holding its change type name and
            // both paths; JGit gives /dev/null as the missing side of an added or deleted file.
            // Any other code returns FAILED with an empty diff list.
            if (x.getCode() == 1) {
                OperationResult opResult = OperationResult.newBuilder()
                        .setCode(OperationResult.Code.OK)
                        .setMessage("receive diff")
                        .build();
                System.out.println("diff result:" + x);
                List<GitDiff> diffs = x.getResult().stream().map(diff ->
                        GitDiff.newBuilder()
                                .setChangeType(diff.getChangeType().name())
                                .setOldPath(diff.getOldPath())
                                .setNewPath(diff.getNewPath())
                                .build()
                ).collect(Collectors.toList());

                return PreviewResult.newBuilder()
                        .setOperationResult(opResult)
                        .addAllDiffs(diffs)
                        .build();
            } else {
                OperationResult opResult = OperationResult.newBuilder()
                        .setCode(OperationResult.Code.FAILED)
                        .setMessage(x.getMessage())
                        .build();
                return PreviewResult.newBuilder()
                        .setOperationResult(opResult)
                        .addAllDiffs(Collections.emptyList())
                        .build();
            }
        });
    }

    @Override
    public CompletionStage<OperationResult> publishConf(PublishOperation in) {
        EntityRef<AppEntity.Command> app = this.sharding.entityRefFor(this.appTypeKey, in.getApp().getAppCode());
        app.tell(new AppEntity.InitRepository(this.gitConfig.getRepoDefaultGroup(), null));

        // Templates are collected into a map keyed by kind before the ask. Collectors.toMap throws
        // IllegalStateException if two templates share a kind, and because this runs outside the
        // returned stage, that exception reaches the caller directly.
        Map<String, String> templateList = in.getTemplatesList().stream()
                .collect(Collectors.toMap(AggTemplate::getKind, AggTemplate::getTemplate));

        // The publish carries the version, its description and the template map to the app entity.
        return AskPattern.ask(app, (ActorRef<ConfigOperationResult<Void>> ref) ->
                        new AppEntity.PublishConf(in.getVersion(), in.getVersionDesc(), templateList, ref.unsafeUpcast()),
                gitConfig.getTimeout(),
                system.scheduler()
        ).thenApplyAsync(x -> {
            if (x.getCode() == 1) {
                return OperationResult.newBuilder()
                        .setCode(OperationResult.Code.OK)
                        .setMessage("Publish Config")
                        .build();
            } else {
                return OperationResult.newBuilder()
                        .setCode(OperationResult.Code.FAILED)
                        .setMessage("Publish Config failed " + x.getMessage())
                        .build();
            }
        });
    }



    @Override
    public CompletionStage<OperationResult> deployConf(DeployOperation in) {
        // A deploy needs both entities: the env entity keyed by the target env code, and the app
        // entity keyed by app code.
        EntityRef<EnvEntity.Command> envRef = this.sharding.entityRefFor(this.envTypeKey, in.getEnvCode());
        EntityRef<AppEntity.Command> appRef = this.sharding.entityRefFor(this.appTypeKey, in.getApp().getAppCode());
        // Both entities are told to initialise their repositories first, without a reply address
        // and without waiting for either.
        envRef.tell(new EnvEntity.InitRepository(null));
        appRef.tell(new AppEntity.InitRepository(this.gitConfig.getRepoDefaultGroup(), null));
        // Only the app entity is asked. The env entity's reference travels inside DeployConf, and
        // the single reply, bounded by the configured timeout, decides the outcome.
        return AskPattern.ask(appRef, (ActorRef<ConfigOperationResult<Void>> ref) ->
                new AppEntity.DeployConf(in.getEnvCode(),
                        in.getVersion(),
                        in.getTemplatesList().stream().collect(Collectors.toMap(AggTemplate::getKind, AggTemplate::getTemplate)),
                        ref.unsafeUpcast(), envRef),
                gitConfig.getTimeout(),
                system.scheduler()
        ).thenApplyAsync(x -> {
            // Code 1 maps to OK. Any other code puts the entity's message after a fixed failure
            // prefix.
            if (x.getCode() == 1) {
                return OperationResult.newBuilder()
                        .setCode(OperationResult.Code.OK)
                        .setMessage("Deployed Config")
                        .build();
            } else {
                return OperationResult.newBuilder()
                        .setCode(OperationResult.Code.FAILED)
                        .setMessage("Deployed Config failed " + x.getMessage())
                        .build();
            }
        });
    }
}
