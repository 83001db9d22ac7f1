/*
 * Boots the server: creates the typed actor system "GitServer" with Main's guardian, starts Akka
 * Management on it, gets cluster sharding, and hands both plus the "grpc" config to GitServer,
 * whose run() result is printed once it completes.
 */
package com.calnelor.ultraman.git.server;

import akka.actor.typed.ActorSystem;
import akka.cluster.sharding.typed.javadsl.ClusterSharding;
import akka.management.javadsl.AkkaManagement;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

public class GitServerApplication {
    public static void main(String[] args) {

        // Loads the grpc resource, layered over the default reference configuration.
        Config config = ConfigFactory.load("grpc");
        ActorSystem<Void> actorSystem = ActorSystem.create(Main.create(), "GitServer");
        AkkaManagement.get(actorSystem.classicSystem()).start();
        ClusterSharding sharding = ClusterSharding.get(actorSystem);

        GitServer gitServer = new GitServer(actorSystem, sharding, config);
        // A failed bind, such as a port in use, is printed and ends the process.
        gitServer.run().whenComplete((b, t) ->{
            if (t != null) {
                t.printStackTrace();
                System.exit(1);
            }
            System.out.println(b);
        });
    }
}
