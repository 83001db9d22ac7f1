/*
 * Actor that relays TCP traffic between a connection and a cluster-sharded Group entity. Incoming
 * data is decoded as UTF-8, and its first line is parsed as an HTTP request line whose URI is
 * printed. The raw Received event is then wrapped and sent to the Group entity with id
 * "localhost". Tcp.Write messages sent to this actor go out through serverConn.
 */
package com.calnelor.ultraman.git.server.proxy;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.cluster.sharding.typed.javadsl.ClusterSharding;
import akka.cluster.sharding.typed.javadsl.EntityRef;
import akka.cluster.sharding.typed.javadsl.EntityTypeKey;
import akka.io.Tcp;

import com.calnelor.ultraman.git.server.typed.group.Group;

import org.apache.http.RequestLine;
import org.apache.http.message.BasicLineParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

public class Channel extends AbstractActor {
    private ActorRef serverConn;
    private ClusterSharding sharding;
    private EntityTypeKey<Group.Command> typeKey;
    /**
     * Reassigned on every Received message, always to the same entity because the id is fixed.
     */
    private EntityRef<Group.Command> client;

    public Channel(ActorRef serverConn, akka.actor.typed.ActorRef<Group.Command> typedGroup,
                   ClusterSharding sharding, EntityTypeKey<Group.Command> typeKey) {
        this.serverConn = serverConn;
        this.sharding = sharding;
        this.typeKey = typeKey;
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder().match(Tcp.Received.class, x -> {
            try {
                String value = x.data().utf8String();

                System.out.println(x.data().utf8String());
                String[] lines = value.split("\\r?\\n");
                CharArrayBuffer buffer = new CharArrayBuffer(lines[0].length());
                buffer.append(lines[0]);
                // Throws when the first line is not a valid request line; the catch then prints
                // the error, and that message is not forwarded.
                RequestLine requestLine = BasicLineParser.INSTANCE.parseRequestLine(buffer, new ParserCursor(0, buffer.length()));
                System.out.println(requestLine.getUri());

                String groupId = "localhost";
                client = sharding.entityRefFor(typeKey, groupId);
                client.tell(new Group.TcpEventWrapper(x));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).match(Tcp.Write.class, x -> {
            // This actor is the sender, so the connection's Ack or CommandFailed reply returns
            // here, where matchAny drops it.
            serverConn.tell(x, this.getSelf());
        }).matchAny(x -> {

        }).build();
    }
}
