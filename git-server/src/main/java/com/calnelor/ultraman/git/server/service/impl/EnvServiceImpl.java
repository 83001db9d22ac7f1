/*
 * Asks a Group actor to create an environment and maps its reply to an OperationResult, with code
 * 1 as success and any other code as failure. The system supplies the scheduler for the ask's
 * timeout.
 */
package com.calnelor.ultraman.git.server.service.impl;

import akka.actor.typed.ActorRef;
import akka.actor.typed.ActorSystem;
import akka.actor.typed.RecipientRef;
import akka.actor.typed.javadsl.AskPattern;

import com.calnelor.ultraman.config.git.OperationResult;
import com.calnelor.ultraman.git.server.service.EnvService;
import com.calnelor.ultraman.git.server.typed.ConfigOperationResult;
import com.calnelor.ultraman.git.server.typed.group.Group;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public class EnvServiceImpl implements EnvService {

    private ActorSystem system;

    public EnvServiceImpl(ActorSystem system) {
        this.system = system;
    }

    @Override
    public CompletionStage<OperationResult> initEnv(RecipientRef<Group.Command> ref, String envCode, String envDesc, Duration duration) {
        // The catch only sees exceptions thrown while starting the ask; a timeout arrives later as
        // an exceptionally completed stage and passes through thenApplyAsync to the caller
        // unchanged.
        try {
            CompletionStage<ConfigOperationResult> res = AskPattern.ask(
                    ref,
                    (ActorRef<ConfigOperationResult> replyTo) -> new Group.CreateEnv(envCode, envDesc, replyTo),
                    duration,
                    system.scheduler()
            );
            // Without an executor argument the mapping runs on the default async executor, not on
            // the thread completing the ask. For example, a reply with code -1 and message
            // "exists" becomes FAILED with "Env Created ERROR:exists".
            return res.thenApplyAsync((x) -> {
                if (x.getCode() == 1) {
                    return OperationResult.newBuilder().setCode(OperationResult.Code.OK).setMessage("Env Created").build();
                } else {
                    return OperationResult.newBuilder().setCode(OperationResult.Code.FAILED).setMessage("Env Created ERROR:" + x.getMessage()).build();
                }
            });
        } catch (Exception ex) {
            return CompletableFuture.completedFuture(OperationResult.newBuilder().setCode(OperationResult.Code.FAILED).setMessage("Env Created ERROR:" + ex.getMessage()).build());
        }
    }
}
