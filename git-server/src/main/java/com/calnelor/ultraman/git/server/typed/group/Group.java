/*
 * Runs as an Akka typed actor that owns one child actor per app and per environment of a group,
 * keyed by name, and routes group commands to them. A child is spawned the first time a message
 * names it; creation messages ask it to create its repository and reply, while deploy and delegate
 * messages spawn it without creating the repository and without an init reply. Each child is
 * watched, so its termination message drops it from the map and a later message spawns it again.
 * DeployApp resolves both the app and env children, then hands the app reference to the env child.
 * Messages with no handler, such as the Tcp wrappers, InitRepository and EnvResponse, are only
 * logged.
 */
package com.calnelor.ultraman.git.server.typed.group;

import akka.actor.typed.ActorRef;
import akka.actor.typed.Behavior;
import akka.actor.typed.javadsl.AbstractBehavior;
import akka.actor.typed.javadsl.ActorContext;
import akka.actor.typed.javadsl.Behaviors;
import akka.actor.typed.javadsl.Receive;
import akka.io.Tcp;

import com.calnelor.ultraman.git.server.config.GitConfig;
import com.calnelor.ultraman.git.server.typed.ConfigOperationResult;
import com.calnelor.ultraman.git.server.typed.app.AppConf;
import com.calnelor.ultraman.git.server.typed.env.EnvConf;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Group Manager Logic.
 *
 * <p>group contains a tons of app and envs config. we will do everything with these application or
 * environments at group scope.
 */
public class Group extends AbstractBehavior<Group.Command> {

  private Logger logger = LoggerFactory.getLogger(Group.class);
  /**
   * Maps app name to its child; entries are added only by initApp and removed only by
   * AppTerminated.
   */
  private Map<String, ActorRef<AppConf.Command>> apps = new HashMap<>();
  /**
   * Maps env name to its child; entries are added only by initEnv and removed only by
   * EnvTerminated.
   */
  private Map<String, ActorRef<EnvConf.Command>> envs = new HashMap<>();
  private GitConfig gitConfig;

  /**
   * Passed to every child's create call, so all children share the same group code.
   */
  private String groupCode;

  /** Group Command. */
  public interface Command {

  }

  /**
   * No handler matches this or TcpCommandWrapper, so both fall through to the catch-all logger.
   */
  public static class TcpEventWrapper implements Command {
    final Tcp.Event event;

    public TcpEventWrapper(Tcp.Event event) {
      this.event = event;
    }
  }

  public static class TcpCommandWrapper implements Command {

    final Tcp.Command command;

    public TcpCommandWrapper(Tcp.Command command) {
      this.command = command;
    }
  }

  public static class InitRepository implements Command {

  }

  public static class CreateApp implements Command {
    final String name;
    final ActorRef<ConfigOperationResult> replyTo;

    public CreateApp(String name, ActorRef<ConfigOperationResult> replyTo) {
      this.name = name;
      this.replyTo = replyTo;
    }
  }

  public static class AppTerminated implements Command {
    final String name;

    public AppTerminated(String name) {
      this.name = name;
    }
  }

  public static class AppDelegate implements Command {
    final String name;
    final AppConf.Command command;
    final ActorRef<ConfigOperationResult> replyTo;

    public AppDelegate(String name,
        AppConf.Command command,
        ActorRef<ConfigOperationResult> replyTo) {
      this.name = name;
      this.command = command;
      this.replyTo = replyTo;
    }
  }

  public static class EnvDelegate implements Command {

    final String name;
    final EnvConf.Command command;
    final ActorRef<ConfigOperationResult> replyTo;

    public EnvDelegate(String name,
        EnvConf.Command command,
        ActorRef<ConfigOperationResult> replyTo) {
      this.name = name;
      this.command = command;
      this.replyTo = replyTo;
    }
  }

  public static class EnvTerminated implements Command {
    final String name;
    public EnvTerminated(String name) {
      this.name = name;
    }
  }

  public static class EnvResponse implements Command {

  }

  public static class CreateEnv implements Command {
    final String name;
    final String envDesc;
    final ActorRef<ConfigOperationResult> replyTo;
    public CreateEnv(String name, String envDesc, ActorRef<ConfigOperationResult> replyTo) {
      this.name = name;
      this.envDesc = envDesc;
      this.replyTo = replyTo;
    }
  }

  public static class DeployApp implements Command{
    final String appName;
    final String envName;
    final String version;
    /**
     * Passed on unchanged to the env child's DeployRequest.
     */
    final Map<String, String> templateMapping;
    final ActorRef<ConfigOperationResult> replyTo;

    public DeployApp(String appName,
        String envName,
        String version,
        Map<String, String> templateMapping,
        ActorRef<ConfigOperationResult> replyTo) {
      this.appName = appName;
      this.envName = envName;
      this.version = version;
      this.templateMapping = templateMapping;
      this.replyTo = replyTo;
    }
  }

  /**
   * The group name becomes groupCode.
   */
  public static Behavior<Command> create(String groupName, GitConfig gitConfig) {
    return Behaviors.setup(context -> new Group(context, groupName, gitConfig));
  }

  public Group(ActorContext<Command> context, String groupCode, GitConfig gitConfig) {
    super(context);

    this.groupCode = groupCode;
    this.gitConfig = gitConfig;
  }

  /**
   * Init App.
   */
  private ActorRef<AppConf.Command> initApp(
      String appName, boolean createIfNotExists,
      ActorRef<ConfigOperationResult> replyTo,
      boolean needReply,
      GitConfig gitConfig) {

    // The child's actor name is "app-" and the app name, so it never meets an env child's name.
    ActorRef<AppConf.Command> app =
        getContext()
            .spawn(AppConf.create(groupCode, appName, gitConfig), "app-" + appName);
    // When the child stops, this actor receives AppTerminated(appName), which clears the map
    // entry; without the watch, the map would keep a dead reference.
    getContext().watchWith(app, new AppTerminated(appName));

    apps.put(appName, app);

    // Sent right after spawning. Akka keeps message order between one sender and one receiver, so
    // commands this actor sends the child later are queued behind this init.
    app.tell(new AppConf.InitRepository(createIfNotExists, replyTo, needReply));

    return app;
  }

  /**
   * Init Env.
   */
  private ActorRef<EnvConf.Command> initEnv(
      String envName,
      String envDesc,
      boolean createIfNotExist,
      ActorRef<ConfigOperationResult> replyTo,
      boolean needToReply,
      GitConfig gitConfig) {

    ActorRef<EnvConf.Command> env =
        getContext()
            .spawn(EnvConf.create(groupCode, envName, envDesc, gitConfig), "env-" + envName);

    getContext().watchWith(env, new EnvTerminated(envName));

    envs.put(envName, env);

    env.tell(new EnvConf.InitRepository(createIfNotExist, replyTo, needToReply));
    return env;
  }

  /**
   * Wraps the result with code 1 and "ok". A null reply target is only logged.
   */
  private void returnOk(ActorRef<ConfigOperationResult> reply, Object result) {
    if (reply != null) {
      reply.tell(new ConfigOperationResult<>(1, "ok", result));
    } else {
      logger.warn("Reply is Missing");
    }
  }

  @Override
  public Receive<Command> createReceive() {
    return newReceiveBuilder()
        .onMessage(CreateApp.class, msg -> {
          // For an app already known, the reply is sent here, with a null result, without
          // messaging the child.
          if (!apps.containsKey(msg.name)) {
            this.initApp(msg.name, true, msg.replyTo, true, gitConfig);
          } else {
            returnOk(msg.replyTo, null);
          }

          return this;
        })
        .onMessage(CreateEnv.class, msg -> {
          if (!envs.containsKey(msg.name)) {
            this.initEnv(msg.name, msg.envDesc, true, msg.replyTo, true, gitConfig);
          } else {
            // For an env already known, the child is asked for its state and answers replyTo,
            // instead of this actor sending ok.
            ActorRef<EnvConf.Command> envRef = envs.get(msg.name);
            envRef.tell(new EnvConf.StateRequest(msg.replyTo));
          }
          return this;
        })
        .onMessage(DeployApp.class, msg -> {
          ActorRef<AppConf.Command> appRef = apps.get(msg.appName);
          if (appRef == null) {
            // Spawned with createIfNotExists false and needReply false, so the init gives no reply
            // and only the deploy result answers replyTo.
            appRef = this.initApp(msg.appName, false, msg.replyTo, false, gitConfig);
          }
          ActorRef<EnvConf.Command> envRef = envs.get(msg.envName);
          if (envRef == null) {
            // A lazily spawned env gets an empty description here, unlike EnvDelegate's derived
            // one.
            envRef = this.initEnv(msg.envName, "", false, msg.replyTo, false, gitConfig);
          }

          // Carries the app reference so the env child can reach the app child directly.
          envRef.tell(new EnvConf.DeployRequest(msg.appName, appRef, msg.version, msg.templateMapping, msg.replyTo));

          return this;
        })
        .onMessage(AppDelegate.class, msg -> {
          ActorRef<AppConf.Command> ref = apps.get(msg.name);
          if (ref == null) {
            ref = this.initApp(msg.name, false, msg.replyTo, false, gitConfig);
          }
          // The command is forwarded as is; msg.replyTo is used here only for a lazy init.
          ref.tell(msg.command);

          return this;
        })
        .onMessage(EnvDelegate.class, msg -> {
          ActorRef<EnvConf.Command> ref = envs.get(msg.name);
          if (ref == null) {
            // The description is derived from the name, e.g. name "prod" gives "envprod".
            ref = this.initEnv(msg.name, "env" + msg.name, false, msg.replyTo, false, gitConfig);
          }

          ref.tell(msg.command);

          return this;
        })
        .onMessage(EnvTerminated.class, msg -> {
          // Only the map entry is removed; a later message naming this env spawns a new child.
          envs.remove(msg.name);
          logger.error("envs: {} down", msg.name);
          return this;
        })
        .onMessage(AppTerminated.class, msg -> {
          apps.remove(msg.name);
          logger.error("apps: {} down", msg.name);
          return this;
        })
        .onAnyMessage(msg -> {
          // Catches every command without its own handler above.
          logger.error("Got Message Unhandled {}", msg);
          return this;
        })
        .build();
  }
}
