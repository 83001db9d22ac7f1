/*
 * Shared, prebuilt result values for configuration and environment operations, plus factories for
 * failures whose message embeds an exception text. Code 1 marks success and -1 failure throughout,
 * and EnvOperationResult values also carry a string tag such as "REPO_SUCCESS" or "ENV_ERROR". The
 * constants are single shared instances with null payloads.
 */
package com.calnelor.ultraman.git.server.typed.app;

import com.calnelor.ultraman.git.server.typed.ConfigOperationResult;
import com.calnelor.ultraman.git.server.typed.EnvOperationResult;

import java.util.List;

import org.eclipse.jgit.diff.DiffEntry;

public class EntityConstants {

    /**
     * Used as the fourth argument of ALLOW_DEPLOY, so that result's tag equals this constant.
     */
    public static final String ENV_ALLOW_DEPLOY = "ALLOW_DEPLOY";

    // application
    public static final ConfigOperationResult REPO_SUCCESS = new ConfigOperationResult<>(
            1, "Repo init success", null
    );

    /**
     * Environment counterpart of REPO_SUCCESS: same code and message, plus the tag "REPO_SUCCESS".
     */
    public static final EnvOperationResult ENV_REPO_SUCCESS = new EnvOperationResult<>(
            1, "Repo init success", null, "REPO_SUCCESS"
    );

    // application, fileResult
    public static final ConfigOperationResult FILE_SUCCESS = new ConfigOperationResult<>(
            1, "File changed success", null
    );

    // application
    public static final ConfigOperationResult PUBLISH_SUCCESS = new ConfigOperationResult<>(
            1, "version publish success", null
    );

    /**
     * Shares its message with ENV_BAD_RESULT below, which differs only in type and its
     * "BAD_REQUEST" tag.
     */
    public static final ConfigOperationResult BAD_REQUEST = new ConfigOperationResult<>(
            -1, "request in wrong state", null
    );

    // env, bad result not connect with state
    public static final EnvOperationResult ENV_BAD_RESULT = new EnvOperationResult<>(
            -1, "request in wrong state", null, "BAD_REQUEST"
    );

    public static final ConfigOperationResult DEPLOY_REQUEST = new ConfigOperationResult<>(
            1, "Deploy Request ok", null
    );

    /**
     * envResult
     */
    public static final EnvOperationResult ALLOW_DEPLOY = new EnvOperationResult<>(
            1, "can do deloy", null, ENV_ALLOW_DEPLOY
    );

    /**
     * appResult
     */
    public static final ConfigOperationResult DEPLOY_OK = new ConfigOperationResult<>(
            1, "deploy is ok", null
    );

    /**
     * Builds a new failure on each call; a null exMessage yields "deploy failed: null" by string
     * concatenation.
     */
    public static final ConfigOperationResult deployFailed(String exMessage) {
        return new ConfigOperationResult<>(
                -1, "deploy failed: " + exMessage, null
        );
    }

    public static final ConfigOperationResult repoFailed(String exMessage) {
        return new ConfigOperationResult<>(
                -1, "Repo init failed: " + exMessage, null
        );
    }

    // result other -1 , input Env
    public static final EnvOperationResult envRepoFailed(String exMessage) {
        // Unlike repoFailed, this returns the environment result type and always tags it
        // "ENV_ERROR".
        return new EnvOperationResult<>(
                -1, "Repo init failed: " + exMessage, null, "ENV_ERROR"
        );
    }

    public static final ConfigOperationResult fileFailed(String exMessage) {
        return new ConfigOperationResult<>(
                -1, "File change failed: " + exMessage, null
        );
    }

    /**
     * The only success result here with a payload: the diff entries are passed as given, so an
     * empty list gives a success with no entries.
     */
    public static final ConfigOperationResult diffResult(List<DiffEntry> diff) {
        return new ConfigOperationResult<>(
                1, "diff result", diff
        );
    }
}
