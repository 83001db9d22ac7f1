/*
 * Holds the git server's settings as plain mutable properties, each with one getter and one
 * setter; nothing is validated or defaulted, so any property that was never set reads as null.
 */
package com.calnelor.ultraman.git.server.config;

import java.time.Duration;

/**
 * Git server settings read from the "git" section of the grpc config by GitServer.
 */
public class GitConfig {

    private String accessToken;

    private String username;

    private String password;

    private String defaultGitUrl;

    private String root;

    /**
     * A java.time.Duration that stays null when unset, so any reader has to handle a missing
     * timeout.
     */
    private Duration timeout;

    private String repoDefaultGroup;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDefaultGitUrl() {
        return defaultGitUrl;
    }

    public void setDefaultGitUrl(String defaultGitUrl) {
        this.defaultGitUrl = defaultGitUrl;
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public Duration getTimeout() {
        return timeout;
    }

    public void setTimeout(Duration timeout) {
        this.timeout = timeout;
    }

    public String getRepoDefaultGroup() {
        return repoDefaultGroup;
    }

    public void setRepoDefaultGroup(String repoDefaultGroup) {
        this.repoDefaultGroup = repoDefaultGroup;
    }
}
