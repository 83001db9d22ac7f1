/*
 * Contract for managing one hosted Git repository: the init methods set up the remote organization
 * and repository and the local working copy, and the rest act on that copy. Results come back as
 * GitOperationResult with a code and message. In GogsGitEngine, pull, push and diff turn their Git
 * failures into code -1 rather than throwing.
 */
package com.calnelor.ultraman.git.server.engine;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;

public interface GitEngine {
    GitOperationResult initRepo(String prefix, String repoName, String repoDesc, Path rootPath, boolean createIfNotExists);
    GitOperationResult<Git> initLocal(String prefix, String repoName, Path rootPath);
    GitOperationResult<Map> initRemote(String prefix, String repoName);
    GitOperationResult<Git> initLocalFromRemote(String prefix, String repoName, Path rootPath, boolean isFirstTime);
    GitOperationResult pull(String localRev) throws GitAPIException;
    GitOperationResult push(boolean needPushTag) throws GitAPIException;
    GitOperationResult add(String message) throws GitAPIException;
    GitOperationResult commit(String message) throws GitAPIException;
    GitOperationResult updateTag(String tag, String message) throws GitAPIException;
    GitOperationResult<List<DiffEntry>> diff(String tag) throws GitAPIException, IOException;
    GitOperationResult tag(String tag, String message) throws GitAPIException;
    GitOperationResult checkout(String tag) throws GitAPIException;
    /**
     * Releases the local repository handle.
     */
    void close();
}
