/*
 * Actor that binds a TCP listener on localhost port 9001, with a backlog of 100, when it starts.
 * It registers itself as the handler for each accepted connection. Events are only printed, and a
 * failed command stops the actor.
 */
package com.calnelor.ultraman.git.server.proxy;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.actor.Props;
import akka.cluster.sharding.typed.javadsl.ClusterSharding;
import akka.cluster.sharding.typed.javadsl.EntityTypeKey;
import akka.io.Tcp;
import akka.io.TcpMessage;

import com.calnelor.ultraman.git.server.typed.group.Group;

import java.net.InetSocketAddress;

public class ProxyServer extends AbstractActor {
    private ClusterSharding sharding;
    private EntityTypeKey<Group.Command> typeKey;


    static public Props props(ActorRef manager) {
        return Props.create(ProxyServer.class);
    }

    @Override
    public void preStart() throws Exception {
        final ActorRef tcp = Tcp.get(getContext().getSystem()).manager();
        // The Bound or CommandFailed reply goes to getSelf(), where the handlers below receive it.
        tcp.tell(TcpMessage.bind(getSelf(), new InetSocketAddress("localhost", 9001), 100), getSelf());
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder().match(Tcp.Bound.class, msg -> {
            System.out.println(msg);
        }).match(Tcp.CommandFailed.class, msg -> {
            System.out.println(msg);
            // Stopping here means that after a failed bind nothing listens on port 9001.
            getContext().stop(getSelf());
        }).match(Tcp.Connected.class, conn -> {
            System.out.println(conn);
            // This actor handles the connection, so its Received events come here.
            getSender().tell(TcpMessage.register(getSelf()), getSelf());
        }).match(Tcp.Received.class, conn -> {
            System.out.println("what");
            System.out.println(conn);
        }).matchAny(x -> {
            System.out.println(x);
        }).build();
    }
}
