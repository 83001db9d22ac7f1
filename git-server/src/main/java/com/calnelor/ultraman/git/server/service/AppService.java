/*
 * Asynchronous contract that initialises an application through a Group recipient and completes
 * with an OperationResult.
 */
package com.calnelor.ultraman.git.server.service;

import akka.actor.typed.RecipientRef;

import com.calnelor.ultraman.config.git.OperationResult;
import com.calnelor.ultraman.git.server.typed.group.Group;

import java.time.Duration;
import java.util.concurrent.CompletionStage;

public interface AppService {
    CompletionStage<OperationResult> initApp(RecipientRef<Group.Command> operator,
            String appCode,
            Duration timeout);
}
