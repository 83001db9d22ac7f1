/*
 * Starts the gRPC front end of the git server. It registers env and app entity types with cluster
 * sharding, builds a GitConfig from the application configuration, and serves a
 * GitResourceServiceNew over HTTP on the configured host and port. The constructor must run first,
 * because it registers the entity types that the service addresses. run then binds the handler
 * through a separate classic actor system created from the grpc configuration resource, while
 * sharding uses the typed cluster system passed in.
 */
package com.calnelor.ultraman.git.server;

import akka.actor.ActorSystem;
import akka.cluster.sharding.typed.javadsl.ClusterSharding;
import akka.cluster.sharding.typed.javadsl.Entity;
import akka.cluster.sharding.typed.javadsl.EntityTypeKey;
import akka.grpc.javadsl.ServiceHandler;
import akka.http.javadsl.ConnectHttp;
import akka.http.javadsl.Http;
import akka.http.javadsl.ServerBinding;
import akka.http.javadsl.model.HttpRequest;
import akka.http.javadsl.model.HttpResponse;
import akka.stream.Materializer;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.calnelor.ultraman.config.git.ResourceService;
import com.calnelor.ultraman.config.git.ResourceServiceHandlerFactory;
import com.calnelor.ultraman.git.server.config.GitConfig;
import com.calnelor.ultraman.git.server.proxy.ProxyServer;
import com.calnelor.ultraman.git.server.typed.app.AppEntity;
import com.calnelor.ultraman.git.server.typed.env.EnvEntity;

import java.util.concurrent.CompletionStage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gRPC server
 */
public class GitServer {

    private Logger logger = LoggerFactory.getLogger(GitServer.class);

    private int port;

    private String server;

    private ActorSystem system;

    private akka.actor.typed.ActorSystem clusterSystem;

    private ClusterSharding sharding;

    private GitConfig gitConfig;

    private EntityTypeKey<EnvEntity.Command> envTypeKey;

    private EntityTypeKey<AppEntity.Command> appTypeKey;

    public GitServer(akka.actor.typed.ActorSystem clusterSystem,
                     ClusterSharding sharding,
                     Config config) {
        // Typesafe Config throws ConfigException.Missing for an absent key, so a missing git.grpc
        // setting stops construction.
        this.port = config.getInt("git.grpc.port");
        this.server = config.getString("git.grpc.server");
        // A separate classic system named GrpcServer, loaded from the grpc resource. It hosts the
        // HTTP binding and the gRPC handler, not the sharded entities.
        this.system = ActorSystem.create("GrpcServer", ConfigFactory.load("grpc"));
        this.clusterSystem = clusterSystem;
        this.sharding = sharding;
        this.gitConfig = getGitConfig(config);
        // The names env and app identify these entity types in the cluster, so every node must
        // register them under the same names.
        this.envTypeKey = EntityTypeKey.create(EnvEntity.Command.class, "env");
        this.appTypeKey = EntityTypeKey.create(AppEntity.Command.class, "app");

        // Each entity is created with its entity id and the shared GitConfig; the service uses the
        // env code or the app code as that id.
        sharding.init(Entity.of(
                envTypeKey,
                ctx -> EnvEntity.create(ctx.getEntityId(), gitConfig)
        ));

        sharding.init(Entity.of(
                appTypeKey,
                ctx -> AppEntity.create(ctx.getEntityId(), gitConfig, 100)
        ));
    }

    /**
     * Every key is required, since Typesafe Config throws ConfigException.Missing for an absent
     * one; git.timeout is parsed as a duration, such as 5s.
     */
    private GitConfig getGitConfig(Config config) {
        GitConfig gitConfig = new GitConfig();
        gitConfig.setAccessToken(config.getString("git.auth.access-token"));
        gitConfig.setUsername(config.getString("git.auth.superuser"));
        gitConfig.setPassword(config.getString("git.auth.password"));
        gitConfig.setDefaultGitUrl(config.getString("git.auth.url"));
        gitConfig.setRoot(config.getString("git.root"));
        gitConfig.setTimeout(config.getDuration("git.timeout"));
        gitConfig.setRepoDefaultGroup(config.getString("git.repoDefaultGroup"));
        return gitConfig;
    }

    private akka.japi.Function<HttpRequest, CompletionStage<HttpResponse>> prepareServiceHandler() {
        ResourceService resourceService = new GitResourceServiceNew(this.system, this.clusterSystem, this.sharding,
                this.envTypeKey, this.appTypeKey, this.gitConfig);

        // concatOrNotFound answers any request that matches no gRPC method with 404 Not Found.
        return ServiceHandler.concatOrNotFound(
                ResourceServiceHandlerFactory.create(resourceService, this.system)
        );
    }

    /**
     * The returned stage completes once the server is bound to the configured host and port, and
     * fails if binding fails.
     */
    public CompletionStage<ServerBinding> run() {
        akka.japi.Function<HttpRequest, CompletionStage<HttpResponse>> serverHandlers = prepareServiceHandler();
        return Http.get(system).bindAndHandleAsync(serverHandlers,
                ConnectHttp.toHost(server, port),
                Materializer.matFromSystem(system)
        );
    }

    public void runProxy() {
        system.actorOf(ProxyServer.props(null));
    }

}
