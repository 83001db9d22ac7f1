/*
 * Turns an app-creation request into an ask of a Group actor and maps its ConfigOperationResult
 * reply to an OperationResult. The actor system is kept only for its scheduler, which the ask
 * needs to time out.
 */
package com.calnelor.ultraman.git.server.service.impl;

import akka.actor.typed.ActorRef;
import akka.actor.typed.ActorSystem;
import akka.actor.typed.RecipientRef;
import akka.actor.typed.javadsl.AskPattern;

import com.calnelor.ultraman.config.git.OperationResult;
import com.calnelor.ultraman.git.server.service.AppService;
import com.calnelor.ultraman.git.server.typed.ConfigOperationResult;
import com.calnelor.ultraman.git.server.typed.group.Group;

import java.time.Duration;
import java.util.concurrent.CompletionStage;

public class AppServiceImpl implements AppService {

    private ActorSystem system;

    private static String INIT_APP_OK = "APP REPO CREATED";

    public AppServiceImpl(ActorSystem system) {
        this.system = system;
    }

    @Override
    public CompletionStage<OperationResult> initApp(RecipientRef<Group.Command> ref, String appCode, Duration askTimeout) {
        // If the ask times out, the returned stage completes exceptionally and toOperation is
        // skipped, so the caller sees the exception rather than a FAILED result.
        return AskPattern.<Group.Command, ConfigOperationResult>ask(
                ref,
                (ActorRef<ConfigOperationResult> replyTo) -> new Group.CreateApp(appCode, replyTo),
                askTimeout
                ,system.scheduler()
        ).thenApply(x -> toOperation(x, INIT_APP_OK));
    }

    /**
     * Only code 1 counts as success and gets the fixed message; any other code, such as -1,
     * becomes FAILED carrying the actor's own message.
     */
    private OperationResult toOperation(ConfigOperationResult result, String successMsg) {
        if (result.getCode() == 1) {
            return OperationResult.newBuilder().setCode(OperationResult.Code.OK).setMessage(successMsg).build();
        } else {
            return OperationResult.newBuilder().setCode(OperationResult.Code.FAILED).setMessage(result.getMessage()).build();
        }
    }
}
