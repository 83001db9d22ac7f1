/*
 * Shard allocation strategy for the cluster sharding coordinator, which calls allocateShard when a
 * shard needs a home region and rebalance to pick shards to move.
 */
package com.calnelor.ultraman.git.server.cluster.sharding;

import akka.actor.ActorRef;
import akka.cluster.sharding.ShardCoordinator;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.immutable.IndexedSeq;
import scala.concurrent.Future;

public class GitShardAllocationStrategy
        extends ShardCoordinator
        .AbstractShardAllocationStrategy {

    private Logger logger = LoggerFactory.getLogger(GitShardAllocationStrategy.class);

    public GitShardAllocationStrategy(){
    }

    @Override
    public Future<ActorRef> allocateShard(ActorRef requester, String shardId, Map<ActorRef, IndexedSeq<String>> currentShardAllocations) {
        // Logs each allocation request with the requesting region and the current map from each
        // region to its shard ids.
        logger.info("allocateShard [{}] [{}] [{}]", shardId, requester, currentShardAllocations);
        return null;
    }

    @Override
    public Future<Set<String>> rebalance(Map<ActorRef, IndexedSeq<String>> currentShardAllocations, Set<String> rebalanceInProgress) {
        return null;
    }
}
