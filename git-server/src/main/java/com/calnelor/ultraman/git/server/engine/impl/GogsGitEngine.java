/*
 * Sets up repositories on a Git hosting server through its HTTP API using Akka HTTP, and manages a
 * local JGit working copy of one repository at a time. initRepo and initRemote look up the
 * organization named by prefix, create it when the lookup fails with MissingGroupException, then
 * create the repository; initRepo goes on to open or clone the local copy through
 * initLocalFromRemote. Both block on join until the HTTP stages finish. Every other Git operation
 * works on the git field that the local init methods assign.
 */
package com.calnelor.ultraman.git.server.engine.impl;

import akka.actor.typed.ActorSystem;
import akka.http.javadsl.Http;
import akka.http.javadsl.marshallers.jackson.Jackson;
import akka.http.javadsl.model.ContentTypes;
import akka.http.javadsl.model.HttpEntities;
import akka.http.javadsl.model.HttpHeader;
import akka.http.javadsl.model.HttpRequest;
import akka.http.javadsl.model.HttpResponse;
import akka.http.javadsl.model.StatusCodes;
import akka.stream.Materializer;

import com.calnelor.ultraman.git.server.engine.GitEngine;
import com.calnelor.ultraman.git.server.engine.GitOperationResult;
import com.calnelor.ultraman.git.server.engine.exception.MissingGroupException;
import com.calnelor.xplat.common.utils.JsonHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ForkJoinPool;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one Git handle, closed and replaced by every init call and used by all other operations.
 * Calling them before a successful init throws NullPointerException.
 */
public class GogsGitEngine implements GitEngine{

    /**
     * Sent as "token <accessToken>" in the Authorization header of every API request.
     */
    private String accessToken = "";
    /**
     * Admin user under whose path organizations are created, and the username for clone and push
     * credentials.
     */
    private String superUser = "";
    /**
     * Base URL that prefixes both the API paths and the clone URLs.
     */
    private String address = "";
    private ActorSystem system;

    /**
     * The first %s is address; with address A and organization team this gives A/api/v1/orgs/team.
     */
    private static final String GET_ORGS = "%s/api/v1/orgs/%s";
    /**
     * The second %s is the owner, here the prefix organization, so repositories are created under
     * it.
     */
    private static final String CREATE_REPO = "%s/api/v1/admin/users/%s/repos";
    private static final String CREATE_ORG = "%s/api/v1/admin/users/%s/orgs";

    /**
     * Gives address/prefix/repoName, e.g. A/team/app for address A, prefix team and repo app; used
     * as the clone URL.
     */
    private static final String PULL_URL = "%s/%s/%s";

    /**
     * Null until initLocal or initLocalFromRemote opens, clones or creates a repository; each such
     * call closes the previous handle first.
     */
    private Git git = null;
    private Materializer materializer;
    private CredentialsProvider provider;
    private Logger logger = LoggerFactory.getLogger(GogsGitEngine.class);
    /**
     * Its two worker threads run the organization recovery step and the response hand-off in
     * createOrg and createRepo.
     */
    private ForkJoinPool executorService = new ForkJoinPool(2,
            ForkJoinPool.defaultForkJoinWorkerThreadFactory, null, false);

    /**
     * The password is kept only inside the credentials provider used for clone, pull and push.
     */
    public GogsGitEngine(String accessToken, String superUser, String password, String address, ActorSystem system){
        this.accessToken = accessToken;
        this.superUser = superUser;
        this.address = address;
        this.materializer = Materializer.createMaterializer(system);
        this.system = system;
        provider = new UsernamePasswordCredentialsProvider(superUser, password);
    }

    /**
     * Sends a GET for the organization. A 200 body is parsed into a Map. Any other status, not
     * only not-found, discards the body and fails the future with MissingGroupException, which
     * callers see wrapped in a CompletionException.
     */
    private CompletableFuture<Map> getOrg(String groupName){
        String url = String.format(GET_ORGS, address, groupName);
        HttpHeader authorization = HttpHeader.parse("Authorization", "token " + accessToken);
        HttpRequest getOrgRequest = HttpRequest.GET(url).addHeader(authorization);
        logger.info("Try to Get Org {} with Url {}", groupName, url);
        return Http.get(system.classicSystem())
                .singleRequest(getOrgRequest)
                .toCompletableFuture()
                .thenCompose(x -> {
                    if(x.status() == StatusCodes.OK){
                        return Jackson.unmarshaller(Map.class).unmarshal(x.entity(), materializer);
                    } else {
                        x.discardEntityBytes(materializer);
                        throw new MissingGroupException();
                    }
                });
    }

    /**
     * username and full_name are both set to groupName. A non-201 status completes with an empty
     * map rather than failing; a request that fails completes exceptionally.
     */
    private CompletableFuture<Map> createOrg(String groupName, String groupDesc){
        String json = JsonHelper.$obj(
                JsonHelper.$t("username", JsonHelper.$p(groupName)),
                JsonHelper.$t("full_name", JsonHelper.$p(groupName)),
                JsonHelper.$t("description", JsonHelper.$p(groupDesc))
        ).toString();

        String url = String.format(CREATE_ORG, address, superUser);
        HttpHeader authorization = HttpHeader.parse("Authorization", "token " + accessToken);
        HttpRequest createOrgRequest = HttpRequest.POST(url).addHeader(authorization)
                .withEntity(HttpEntities.create(ContentTypes.APPLICATION_JSON, json));

        logger.info("Trying to Create Org {} with Url {}", groupName, url);

        CompletionStage<HttpResponse> createOrgResult = Http.get(system.classicSystem())
                .singleRequest(createOrgRequest);

        // This identity async stage moves the continuation from the HTTP client's thread onto
        // executorService.
        return createOrgResult.thenApplyAsync(x -> x, executorService)
                .toCompletableFuture()
                .thenCompose(x -> {
                    if(x.status() == StatusCodes.CREATED){
                        return Jackson.unmarshaller(Map.class).unmarshal(x.entity(), materializer);
                    }  else {
                        x.discardEntityBytes(materializer);
                        return CompletableFuture.completedFuture(Collections.emptyMap());
                    }
                }).exceptionally(t -> {
                    t.printStackTrace();
                    throw new CompletionException(t); });
    }

    /**
     * Sends a POST for a private repository named repoName under owner prefix. A 201 body becomes
     * the Map; any other status is logged and yields an empty map, which initRepo reads as "not
     * newly created".
     */
    private CompletableFuture<Map> createRepo(String prefix, String repoName, String repoDesc){
        String json = JsonHelper.$obj(
                JsonHelper.$t("name", JsonHelper.$p(repoName)),
                JsonHelper.$t("description", JsonHelper.$p(repoDesc)),
                JsonHelper.$t("private", JsonHelper.$p(true))
        ).toString();

        String url = String.format(CREATE_REPO, address, prefix);

        HttpHeader authorization = HttpHeader.parse("Authorization", "token " + accessToken);
        HttpRequest createRepoRequest = HttpRequest.POST(url).addHeader(authorization)
                .withEntity(HttpEntities.create(ContentTypes.APPLICATION_JSON, json));

        CompletionStage<HttpResponse> createRepoResult = Http.get(system.classicSystem())
                .singleRequest(createRepoRequest);

        return createRepoResult.thenApplyAsync(x -> x, executorService)
                .toCompletableFuture()
                .thenCompose(x -> {
                    if(x.status() == StatusCodes.CREATED){
                        return Jackson.unmarshaller(Map.class).unmarshal(x.entity(), materializer);
                    }  else {
                        logger.info("Try to create Repo failed with result {} ", x.toString());
                        x.discardEntityBytes(materializer);
                        return CompletableFuture.completedFuture(Collections.emptyMap());
                    }
                });
    }

    /**
     * Chains getOrg, organization recovery, optional createRepo and initLocalFromRemote, and
     * blocks on join for the result. Any failure along the chain becomes code -1 with the
     * exception's message instead of being thrown; a result from initLocalFromRemote is returned
     * as is.
     */
    @Override
    public GitOperationResult<Git> initRepo(String prefix, String repoName, String repoDesc, Path rootPath, boolean createRemote) {

        CompletableFuture<Map> org = getOrg(prefix);

        //if missing group, try to create group
        CompletableFuture<Map> orgResult = org.handleAsync((x, throwable) -> {
            if (null == throwable){
                return x;
            }
            // Both forms are checked because getOrg throws inside thenCompose, so the exception
            // normally arrives wrapped in a CompletionException.
            if(throwable instanceof MissingGroupException
                    || throwable.getCause() instanceof MissingGroupException){
                // The description is the prefix too. join blocks a pool thread until creation
                // finishes, and a non-201 reply still yields an empty map, so the chain carries
                // on.
                return createOrg(prefix, prefix).join();
            }

            throw new RuntimeException(throwable);
        }, executorService);

        //if missing repo, try to create repo
        return orgResult
                .thenCompose(x -> {
                    // With createRemote false, no repository is created, and the empty map makes
                    // the local step skip the first-time commit and push.
                    if(createRemote){
                        return createRepo(prefix, repoName, repoDesc);
                    } else {
                        return CompletableFuture.completedFuture(Collections.emptyMap());
                    }
        }).thenApply(x -> {
            // isFirstTime is true only when createRepo returned a 201 body, meaning the remote
            // repository was just created.
            return initLocalFromRemote(prefix, repoName, rootPath, !x.isEmpty());
        }).exceptionally(x -> new GitOperationResult<Git>(-1, x.getMessage(), null))
          .join();
    }

    /**
     * Normalizes both paths to absolute form, removing . and .. segments, then compares whole name
     * elements: /data/ab is not within /data/a, while /data/../x/r becomes /x/r and is rejected
     * for root /data.
     */
    private static boolean isWithinRoot(Path rootPath, File file) {
        Path base = rootPath.toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return target.startsWith(base);
    }

    /**
     * Resolves rootPath/prefix/repoName, rejects paths outside rootPath, closes the current
     * handle, then opens an existing directory or clones from PULL_URL. Any exception from opening
     * or cloning falls back to creating a fresh local repository there, so a failed clone still
     * ends with code 1 unless that init also fails.
     */
    @Override
    public GitOperationResult<Git> initLocal(String prefix, String repoName, Path rootPath){

        Objects.requireNonNull(rootPath, "local repository cannot be null");

        // prefix "../x" or an absolute repoName such as "/etc" resolves outside rootPath, and the
        // check below rejects it.
        File localRepoFile = rootPath.resolve(prefix).resolve(repoName).toFile();

        if (!isWithinRoot(rootPath, localRepoFile)) {
            return new GitOperationResult<>(-1, "Invalid input", null);
        }

        logger.info("Local repo {}/{} is {}",prefix, repoName, localRepoFile.getAbsolutePath());
        close();

        try {

            //get local reposFile
            if (localRepoFile.exists()) {
                logger.info("Local repo is cloned");
                // Opening a directory that is not a repository throws, which leads to the
                // local-init fallback below.
                git = Git.open(localRepoFile);
                return new GitOperationResult<>(1, "Repository is exists", git);
            }

            String gitUrl = String.format(PULL_URL, address, prefix, repoName);

            logger.info("Local repo is not ready, try to clone {}", gitUrl);

            //if local repo does not exist, clone it
            if (!StringUtils.isEmpty(gitUrl)) {
                git = Git.cloneRepository()
                        .setCredentialsProvider(provider)
                        .setURI(gitUrl)
                        .setDirectory(localRepoFile)
                        .call();
                return new GitOperationResult<>(1, "Repository is inited", git);
            }else{
                return new GitOperationResult<>(-1, "Invalid input", null);
            }

        } catch (Exception ex) {
            logger.warn("Got Exception in init {}, try init local", ex.getMessage());
            try {
                git = Git.init()
                        .setDirectory(localRepoFile)
                        .call();
                // Allowing an empty commit gives master a first commit even with no files, so HEAD
                // resolves for later diff and tag calls.
                git.commit().setAll(true).setAllowEmpty(true).setMessage("init master").call();
                return new GitOperationResult<>(1, "Repository is inited locally", git);
            } catch (GitAPIException e) {
                return new GitOperationResult<>(-1, e.getMessage(), null);
            }
        }
    }

    /**
     * Runs the same organization recovery as initRepo, then always requests repository creation
     * with an empty description; the local working copy is untouched. A non-201 creation reply
     * still returns code 1, carrying an empty map.
     */
    @Override
    public GitOperationResult<Map> initRemote(String prefix, String repoName) {
        CompletableFuture<Map> org = getOrg(prefix);
        CompletableFuture<Map> orgResult = org.handleAsync((x, throwable) -> {
            if (null == throwable){
                return x;
            }
            // Only the cause is checked, since getOrg's MissingGroupException reaches this handler
            // wrapped in a CompletionException.
            if(throwable.getCause() instanceof MissingGroupException){
                return createOrg(prefix, prefix).join();
            }
            throw new RuntimeException(throwable);
        }, executorService);

        return orgResult
                .thenCompose(x -> createRepo(prefix,repoName, ""))
                .thenApply(x -> new GitOperationResult<>(1, "ok", x))
                .exceptionally(x -> new GitOperationResult<Map>(-1, x.getMessage(), null))
                .join();
    }

    /**
     * Runs the same path check, close and open-or-clone as initLocal, but a failed open or clone
     * returns code -1 with the exception's message instead of creating a local repository.
     */
    @Override
    public GitOperationResult<Git> initLocalFromRemote(String prefix, String repoName, Path rootPath, boolean isFirstTime) {
        Objects.requireNonNull(rootPath, "local repository cannot be null");

        int code = 0;
        String message = null;

        File localRepoFile = rootPath.resolve(prefix).resolve(repoName).toFile();

        if (!isWithinRoot(rootPath, localRepoFile)) {
            return new GitOperationResult<>(-1, "Invalid input", null);
        }

        logger.info("Local repo {}/{} is {}",prefix, repoName, localRepoFile.getAbsolutePath());
        close();

        try {

            //get local repo
            if (localRepoFile.exists()) {
                logger.info("Local repo is cloned");
                git = Git.open(localRepoFile);
                code = 1;
                message = "Repository is exists";
            } else {
                String gitUrl = String.format(PULL_URL, address, prefix, repoName);

                logger.info("Local repo is not ready, try to clone {}", gitUrl);

                //if local repo does not exist, clone it
                if (!StringUtils.isEmpty(gitUrl)) {
                    git = Git.cloneRepository()
                            .setCredentialsProvider(provider)
                            .setURI(gitUrl)
                            .setDirectory(localRepoFile)
                            .call();
                    // For a remote just created by initRepo, this commits an empty "init master"
                    // and force-pushes master without tags, so the remote gets its first branch.
                    // push reports failure only through its result, which is not checked here, so
                    // code stays 1.
                    if(isFirstTime){
                        logger.info("Repo is first inited");
                        git.commit().setAll(true).setAllowEmpty(true).setMessage("init master").call();
                        push(false);
                    }
                    code = 1;
                    message = "Repository is inited";
                } else {
                    code = -1;
                    message = "Invalid input";
                }
            }
            return new GitOperationResult<>(code, message, git);
        } catch (Exception ex) {
            return new GitOperationResult<>(-1, ex.getMessage(), null);
        }
    }

    /**
     * Checks out refSpec, then pulls with the stored credentials; an unknown name or a failed pull
     * returns code -1 with the message instead of throwing.
     */
    @Override
    public GitOperationResult pull(String refSpec) throws GitAPIException {
        try {
            git.checkout().setName(refSpec).call();
            git.pull().setCredentialsProvider(provider).call();
            return new GitOperationResult<>(1, "pull ok", null);
        } catch (GitAPIException exception) {
            return new GitOperationResult<>(-1, "pull failed:" + exception.getMessage(), null);
        }
    }

    /**
     * Pushes only master to origin with force, so the remote master is overwritten even if it
     * diverged; isWithTag also pushes every local tag. A GitAPIException becomes code -1.
     */
    @Override
    public GitOperationResult push(boolean isWithTag) throws GitAPIException {
        try {
            logger.info("Push {}", git.getRepository().toString());
            PushCommand pushCommand = git.push();
            pushCommand.add("master");
            pushCommand.setCredentialsProvider(provider);
            pushCommand.setForce(true);
            pushCommand.setRemote("origin");

            if(isWithTag){
                pushCommand.setPushTags();
            }
            pushCommand.call();
            return new GitOperationResult<>(1, "push ok", null);
        } catch (GitAPIException ex) {
            return new GitOperationResult<>(-1, "push failed:" + ex.getMessage(), null);
        }
    }

    /**
     * Stages every new or changed file under the working tree root through the "." pattern, which
     * commit needs for untracked files; a GitAPIException propagates to the caller.
     */
    @Override
    public GitOperationResult add(String message) throws GitAPIException {
        logger.info("Stage file changes {}", git.getRepository().toString());
        git.add().addFilepattern(".").call();
        return new GitOperationResult<>(1, "add file success", "");
    }

    /**
     * setAll stages changes and deletions of tracked files only, so new files need add first.
     * Because empty commits are disallowed, a commit with nothing changed throws
     * EmptyCommitException, which reaches the caller.
     */
    @Override
    public GitOperationResult commit(String message) throws GitAPIException {
        logger.info("Commit file {}", git.getRepository().toString());
        git.commit().setAll(true).setAllowEmpty(false).setMessage(message).call();
        return new GitOperationResult<>(1, "commit ok","");
    }

    /**
     * Deletes the local tag, then creates an annotated tag of that name at HEAD, moving it to the
     * current commit; the change stays local until push(true).
     */
    @Override
    public GitOperationResult updateTag(String tagName, String tagDesc)throws GitAPIException {
        git.tagDelete().setTags(tagName).call();
        git.tag().setName(tagName).setMessage(tagDesc).setForceUpdate(true).call();
        return new GitOperationResult<>(1, "update Tag is ok", "");
    }

    /**
     * Compares the tree of the commit a tag points to (old side) with HEAD's tree (new side),
     * giving one DiffEntry per changed path. Only committed content is compared, not the working
     * tree. Any exception, including an unknown tag, becomes code -1 with its message.
     */
    @Override
    public GitOperationResult<List<DiffEntry>> diff(String tag)
            throws GitAPIException, IOException {
        try {
            ObjectId targetId;
            if (!StringUtils.isEmpty(tag)) {
                // Matches the full ref name, so tag v1 finds only refs/tags/v1, not refs/tags/v10.
                Ref target = git.getRepository().getRefDatabase()
                        .getRefsByPrefix(Constants.R_TAGS).stream()
                        .filter(x -> x.getName().equals("refs/tags/" + tag))
                        .findFirst()
                        .orElseThrow(() -> new RuntimeException("Source tag not exists " + tag));

                targetId = target.getObjectId();
                try (RevWalk walk = new RevWalk(git.getRepository())) {
                    // parseCommit peels an annotated tag object to the commit it tags, and that
                    // commit's tree is what the diff walks.
                    RevCommit commit = walk.parseCommit(git.getRepository().resolve(targetId.getName()));
                    targetId = commit.getTree().getId();
                }
            } else {
                // no tag given: diff against the empty tree
                targetId = git.getRepository().resolve("4b825dc642cb6eb9a060e54bf8d69288fbee4904^{tree}");
            }

            ObjectId head = git.getRepository().resolve("HEAD^{tree}");
            logger.info("Printing diff between tree: " + targetId + " and " + head);

            try (ObjectReader reader = git.getRepository().newObjectReader()) {
                CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
                oldTreeIter.reset(reader, targetId);
                CanonicalTreeParser newTreeIter = new CanonicalTreeParser();
                newTreeIter.reset(reader, head);

                List<DiffEntry> diffs = git.diff()
                        .setOldTree(oldTreeIter)
                        .setNewTree(newTreeIter)
                        .call();

                return new GitOperationResult<>(1, "ok", diffs);
            }

        } catch (Exception ex) {
            logger.error("diff error {}", ex.getMessage());
            return new GitOperationResult<>(-1, ex.getMessage(), null);
        }
    }

    /**
     * Creates an annotated tag at HEAD without forcing, so an existing name fails with a
     * GitAPIException; updateTag replaces an existing tag.
     */
    @Override
    public GitOperationResult tag(String tagName, String tagDesc) throws GitAPIException {
        git.tag().setName(tagName).setMessage(tagDesc).call();
        return new GitOperationResult<>(1, "ok", "");
    }

    /**
     * Switches the working tree to a branch, tag or commit; a tag or commit leaves HEAD detached,
     * and failures propagate.
     */
    @Override
    public GitOperationResult checkout(String rev) throws GitAPIException {
        git.checkout().setName(rev).call();
        return new GitOperationResult<>(1, "ok", null);
    }

    /**
     * Releases the current repository handle; before any init, git is null and nothing happens.
     */
    @Override
    public void close(){
        if(git != null){
            git.close();
        }
    }
}
