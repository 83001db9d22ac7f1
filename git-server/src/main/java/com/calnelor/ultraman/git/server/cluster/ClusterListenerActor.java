/*
 * Builds an actor behavior that subscribes itself to cluster membership events during setup and
 * logs each one it receives, keeping the same behavior afterwards.
 */
package com.calnelor.ultraman.git.server.cluster;

import akka.actor.typed.Behavior;
import akka.actor.typed.javadsl.Behaviors;
import akka.cluster.ClusterEvent;
import akka.cluster.typed.Cluster;
import akka.cluster.typed.Subscribe;

/**
 * Subscribes to the cluster's membership events and logs each of them.
 */
public class ClusterListenerActor {

    public static Behavior<ClusterEvent.MemberEvent> create() {
        return Behaviors.setup(context -> {
            // The subscription is sent from setup, so events start arriving only once the actor is
            // spawned; without it neither handler below would ever run.
            Cluster.get(context.getSystem()).subscriptions()
                    .tell(Subscribe.create(context.getSelf(), ClusterEvent.MemberEvent.class));
            return Behaviors.receive(ClusterEvent.MemberEvent.class)
                    .onMessage(ClusterEvent.MemberUp.class, up -> {
                        context.getLog().info("Member is Up: {}", up.member());
                        return Behaviors.same();
                    })
                    .onMessage(ClusterEvent.MemberEvent.class, event -> {
                        context.getLog().info("Member event: {}", event);
                        return Behaviors.same();
                    })
                    .build();
        });
    }
}
