package com.calnelor.ultraman.git.server.service;

import akka.actor.typed.RecipientRef;

import com.calnelor.ultraman.config.git.OperationResult;
import com.calnelor.ultraman.git.server.typed.group.Group;

import java.time.Duration;
import java.util.concurrent.CompletionStage;

public interface EnvService {

    /**
     * Initialises envCode, described by envDesc, through the given Group recipient; the result
     * arrives asynchronously.
     */
    CompletionStage<OperationResult> initEnv(
        RecipientRef<Group.Command> operator,
        String envCode, String envDesc, Duration timeout);
}
