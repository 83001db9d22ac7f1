/*
 * Serves the configuration gRPC operations by routing each request to a sharded group entity
 * chosen by the request's group code. Environment and application creation go to EnvService and
 * AppService, which receive that entity and the configured timeout. The other operations ask the
 * entity directly: app-level commands are wrapped in Group.AppDelegate with the app code, and
 * deployments are sent as Group.DeployApp. Each typed reply is turned into a protobuf result. The
 * change stream reuses the fold in GitResourceServiceNew.changeResult, so both services report
 * change batches the same way.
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
import com.calnelor.ultraman.git.server.service.AppService;
import com.calnelor.ultraman.git.server.service.EnvService;
import com.calnelor.ultraman.git.server.typed.ConfigOperationResult;
import com.calnelor.ultraman.git.server.typed.app.AppConf;
import com.calnelor.ultraman.git.server.typed.group.Group;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import org.eclipse.jgit.diff.DiffEntry;

import scala.concurrent.ExecutionContextExecutor;

/**
 * Every field is set once in the constructor and only read by the operations afterwards.
 */
public class GitResourceService implements ResourceService {

    private ClusterSharding sharding;

    private ActorSystem system;

    private ExecutionContextExecutor dispatcher;

    private Materializer materializer;

    private GitConfig gitConfig;

    /**
     * Entity type key for Group commands. Every operation combines it with a group code, so all
     * apps that share a group code are served by one group entity.
     */
    private EntityTypeKey<Group.Command> typeKey;

    private AppService appService;

    private EnvService envService;

    /**
     * Takes both kinds of actor system. The classic one is used only to build the materializer
     * that runs changeConf's stream. The typed one supplies the scheduler for every ask timeout
     * and the dispatcher lookup.
     */
    public GitResourceService(akka.actor.ActorSystem system,
                              ActorSystem actorSystem,
                              ClusterSharding sharding,
                              EntityTypeKey<Group.Command> typeKey,
                              GitConfig gitConfig,
                              AppService appService,
                              EnvService envService) {
        this.system = actorSystem;
        this.sharding = sharding;
        this.materializer = Materializer.createMaterializer(system);
        this.dispatcher = actorSystem.dispatchers().lookup(DispatcherSelector.fromConfig("git-dispatcher"));
        this.gitConfig = gitConfig;
        this.typeKey = typeKey;
        this.appService = appService;
        this.envService = envService;
    }

    @Override
    public CompletionStage<OperationResult> addEnv(CreateEnvOperation in) {
        // The entity is chosen by group code, not env code, so every environment of a group goes
        // through the same group entity. EnvService gets that reference, the env code, its
        // description and the configured timeout, and produces the whole result.
        EntityRef<Group.Command> group = this.sharding.entityRefFor(this.typeKey, in.getGroupCode());

        return this.envService.initEnv(group, in.getEnvCode(), in.getEnvDesc(), this.gitConfig.getTimeout());
    }

    @Override
    public CompletionStage<OperationResult> createApp(CreateAppOperation in) {
        // Only the group code and app code of the app are read here; no other app field is passed
        // to AppService.
        EntityRef<Group.Command> group = this.sharding.entityRefFor(this.typeKey, in.getApp().getGroupCode());

        return this.appService.initApp(group, in.getApp().getAppCode(), this.gitConfig.getTimeout());
    }

    @Override
    public CompletionStage<OperationResult> changeConf(Source<ResourceOperation, NotUsed> in) {
        // The operations are asked one after the other. The answer, once the stream ends, is OK
        // when every change was applied, else FAILED with the first failure.
        return GitResourceServiceNew.changeResult(in.mapAsync(1, operation -> {
            // Each operation addresses the entity of its own app's group, so one stream may touch
            // several groups. mapAsync(1) still waits for each reply before it sends the next
            // operation.
            EntityRef<Group.Command> app = sharding.entityRefFor(typeKey, operation.getApp().getGroupCode());

            AppConf.ChangeType changeType = null;
            // add and update both map to SAVE, so the entity cannot tell which of the two was
            // requested. Any other op type falls through with changeType still null.
            switch (operation.getOpType()) {
                case add:
                case update:
                    changeType = AppConf.ChangeType.SAVE;
                    break;
                case delete:
                    changeType = AppConf.ChangeType.DELETE;
                    break;
                case move:
                    changeType = AppConf.ChangeType.MOVE;
                    break;
                default:
                    break;
            }

            // Copied into an effectively final local so that the ask lambda can capture it.
            AppConf.ChangeType type = changeType;
            // The reply address is passed both inside ChangeConf and to AppDelegate; unsafeUpcast
            // only changes its static type to the one those messages declare. If no reply arrives
            // within the configured timeout, the ask fails and changeResult reports it as a stream
            // failure.
            return AskPattern.ask(app, (ActorRef<ConfigOperationResult<Void>> ref) ->
                    new Group.AppDelegate(operation.getApp().getAppCode(), new AppConf.ChangeConf(type,
                    operation.getResourceType(),
                    operation.getResourceName(),
                    operation.getPayload(),
                    operation.getMessage(),
                    ref.unsafeUpcast(),
                    true), ref.unsafeUpcast()),
                    gitConfig.getTimeout(), system.scheduler());
        }), materializer);
    }

    @Override
    public CompletionStage<PreviewResult> previewConf(PreviewOperation in) {
        // Preview goes to the same group entity as the other app operations, with the app code
        // carried inside the delegate.
        EntityRef<Group.Command> app = sharding.entityRefFor(typeKey, in.getApp().getGroupCode());

        return AskPattern.ask(app,
                (ActorRef<ConfigOperationResult<List<DiffEntry>>> ref) ->
                    new Group.AppDelegate(in.getApp().getAppCode(),
                            new AppConf.PreviewDiff(in.getVersion(), ref.unsafeUpcast(), true), ref.unsafeUpcast()),
                gitConfig.getTimeout(),
                system.scheduler()).thenApplyAsync(x -> {
                    // A result code of 1 is the only success. Any other code yields FAILED with
                    // the entity's message and an empty diff list.
                    if (x.getCode() == 1) {
                        OperationResult opResult = OperationResult.newBuilder()
                                .setCode(OperationResult.Code.OK)
                                .setMessage("receive diff")
                                .build();
                        // Each JGit DiffEntry becomes a GitDiff holding its change type name (ADD,
                        // MODIFY, DELETE, RENAME or COPY) and both paths. For an added or deleted
                        // file, JGit gives /dev/null as the missing side.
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
        EntityRef<Group.Command> app = sharding.entityRefFor(typeKey, in.getApp().getGroupCode());

        // Publishing is addressed to the group entity and delegated to the app; the version and
        // its description are passed on as given.
        return AskPattern.ask(app, (ActorRef<ConfigOperationResult<Void>> ref) ->
                new Group.AppDelegate(
                        in.getApp().getAppCode(),
                        new AppConf.PublishConf(in.getVersion(), in.getVersionDesc(), ref.unsafeUpcast(), true),
                        ref.unsafeUpcast()
                ),
                gitConfig.getTimeout(),
                system.scheduler()
        ).thenApplyAsync(x -> {
            // Code 1 maps to OK with a fixed message. Any other code appends the entity's message
            // to a fixed failure prefix.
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
        EntityRef<Group.Command> group = sharding.entityRefFor(typeKey, in.getApp().getGroupCode());

        // A deploy goes to the group entity itself as DeployApp, not through AppDelegate.
        return AskPattern.ask(group, (ActorRef<ConfigOperationResult<Void>> ref) ->
                new Group.DeployApp(in.getApp().getAppCode(),
                        in.getEnvCode(),
                        in.getVersion(),
                        in.getTemplatesList().stream().collect(Collectors.toMap(AggTemplate::getKind, AggTemplate::getTemplate)),
                        ref.unsafeUpcast()),
                gitConfig.getTimeout(),
                system.scheduler()
        ).thenApplyAsync(x -> {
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
