/*
 * Defines the actor system's guardian behavior: at setup it spawns the cluster listener as a
 * child, then takes no messages and stops itself on a Terminated signal.
 */
package com.calnelor.ultraman.git.server;

import akka.actor.typed.Behavior;
import akka.actor.typed.Terminated;
import akka.actor.typed.javadsl.ActorContext;
import akka.actor.typed.javadsl.Behaviors;

import com.calnelor.ultraman.git.server.cluster.ClusterListenerActor;

public class Main {
    static Behavior<Void> create() {
        return Behaviors.setup(context -> {
            bootstrap(context);
            return Behaviors.receive(Void.class)
                    .onSignal(
                            Terminated.class,
                            sig -> Behaviors.stopped()
                    ).build();
        });
    }

    private static void bootstrap(ActorContext<Void> context) {
        // The child name must be unique under this guardian.
        context.spawn(ClusterListenerActor.create(), "clusterListener");
    }
}
