/*
 * Holds the protobuf runtime metadata for the messages of git.proto. The static initializer first
 * parses the embedded serialized descriptor into a FileDescriptor, then looks up each message type
 * by its position and pairs it with a FieldAccessorTable naming that message's fields. The
 * descriptor and table fields are package-private static finals, so classes in the same package
 * can reach them, and the Java language guarantees they are all set once the class has been
 * initialized. Assignment order matters: the file descriptor must exist before any message lookup.
 * The extension registration methods do nothing, because no extensions are added.
 */
package com.calnelor.ultraman.config.git;

/**
 * git.proto 的外部类,持有文件描述符以及各消息的描述符和字段访问表
 */
public  final class GitService {

    /**
     * Each descriptor field below is assigned exactly once, in the static block, from the file
     * descriptor's message list. Its paired table, declared right after it, maps that message's
     * fields to accessor names.
     */
    static final com.google.protobuf.Descriptors.Descriptor
      internal_static_App_descriptor;
    /**
     * A FieldAccessorTable lets reflection-based generic access, such as field get and set by
     * descriptor, reach the generated message class's accessors.
     */
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_App_fieldAccessorTable;
    
    static final com.google.protobuf.Descriptors.Descriptor
      internal_static_OperatorUser_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_OperatorUser_fieldAccessorTable;
    
    static final com.google.protobuf.Descriptors.Descriptor
      internal_static_CreateEnvOperation_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_CreateEnvOperation_fieldAccessorTable;
    
    static final com.google.protobuf.Descriptors.Descriptor
      internal_static_PreviewOperation_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_PreviewOperation_fieldAccessorTable;
    
    static final com.google.protobuf.Descriptors.Descriptor
      internal_static_CreateAppOperation_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_CreateAppOperation_fieldAccessorTable;
    
    static final com.google.protobuf.Descriptors.Descriptor
      internal_static_ResourceOperation_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_ResourceOperation_fieldAccessorTable;
    
    static final com.google.protobuf.Descriptors.Descriptor
      internal_static_Namespace_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_Namespace_fieldAccessorTable;
    
    static final com.google.protobuf.Descriptors.Descriptor
      internal_static_PublishOperation_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_PublishOperation_fieldAccessorTable;
    
    static final com.google.protobuf.Descriptors.Descriptor
      internal_static_DeployOperation_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_DeployOperation_fieldAccessorTable;
    
    static final com.google.protobuf.Descriptors.Descriptor
      internal_static_AggTemplate_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_AggTemplate_fieldAccessorTable;
    
    /**
     * The OperationResult pair is also used inside PreviewResult, which nests an OperationResult
     * as its first field.
     */
    static final com.google.protobuf.Descriptors.Descriptor
      internal_static_OperationResult_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_OperationResult_fieldAccessorTable;
    
    static final com.google.protobuf.Descriptors.Descriptor
      internal_static_GitDiff_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_GitDiff_fieldAccessorTable;
    
    /**
     * PreviewResult is the last of the thirteen message pairs. Its lookup index is 12, the
     * highest.
     */
    static final com.google.protobuf.Descriptors.Descriptor
      internal_static_PreviewResult_descriptor;
    static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_PreviewResult_fieldAccessorTable;

  /**
   * The static initializer calls this method itself, so the descriptor assignment must come before
   * the first message lookup. Otherwise getMessageTypes would be called on null.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * This field is not final, but the static block sets it only once and nothing else in this class
   * writes it.
   */
  private static com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // This is the serialized descriptor of git.proto, split over concatenated literals. The
    // escapes are raw bytes, so changing, adding or removing a single character can shift lengths
    // and make the data unparseable. It should be regenerated, not hand-edited.
    java.lang.String[] descriptorData = {
      "\n\tgit.proto\"_\n\003App\022\021\n\tgroupCode\030\001 \001(\t\022\r\n" +
      "\005appId\030\002 \001(\003\022\017\n\007appName\030\003 \001(\t\022\017\n\007appCode" +
      "\030\004 \001(\t\022\024\n\014shardingCode\030\005 \001(\t\" \n\014Operator" +
      "User\022\020\n\010username\030\001 \001(\t\"I\n\022CreateEnvOper" +
      "ation\022\021\n\tgroupCode\030\001 \001(\t\022\017\n\007envCode\030\002 \001(" +
      "\t\022\017\n\007envDesc\030\003 \001(\t\"W\n\020PreviewOperation\022\021" +
      "\n\003app\030\001 \001(\0132\004.App\022\037\n\010operator\030\002 \001(\0132\r.Op" +
      "eratorUser\022\017\n\007version\030\003 \001(\t\"H\n\022CreateApp" +
      "Operation\022\021\n\003app\030\001 \001(\0132\004.App\022\037\n\010operator" +
      "\030\002 \001(\0132\r.OperatorUser\"\242\002\n\021ResourceOperat" +
      "ion\022\021\n\003app\030\001 \001(\0132\004.App\0220\n\006opType\030\002 \001(\0162 " +
      ".ResourceOperation.OperationType\022\024\n\014reso" +
      "urceType\030\003 \001(\t\022\024\n\014resourceName\030\004 \001(\t\022\017\n\007" +
      "payload\030\005 \001(\t\022\037\n\010operator\030\006 \001(\0132\r.Operat" +
      "orUser\022\035\n\tnamespace\030\007 \001(\0132\n.Namespace\022\017\n" +
      "\007message\030\010 \001(\t\":\n\rOperationType\022\007\n\003add\020\000\022\n" +
      "\n\006update\020\001\022\n\n\006delete\020\002\022\010\n\004move\020\003\"\031\n\tName" +
      "space\022\014\n\004code\030\001 \001(\t\"\215\001\n\020PublishOperation" +
      "\022\021\n\003app\030\001 \001(\0132\004.App\022\037\n\010operator\030\002 \001(\0132\r.O" +
      "peratorUser\022\017\n\007version\030\003 \001(\t\022\023\n\013versionD" +
      "esc\030\004 \001(\t\022\037\n\ttemplates\030\005 \003(\0132\014.AggTemplat" +
      "e\"\210\001\n\017DeployOperation\022\021\n\003app\030\001 \001(\0132\004.App" +
      "\022\037\n\010operator\030\002 \001(\0132\r.OperatorUser\022\017\n\007ver" +
      "sion\030\003 \001(\t\022\017\n\007envCode\030\004 \001(\t\022\037\n\ttemplates" +
      "\030\005 \003(\0132\014.AggTemplate\"-\n\013AggTemplate\022\014\n\004ki" +
      "nd\030\001 \001(\t\022\020\n\010template\030\002 \001(\t\"\237\001\n\017Operation" +
      "Result\022#\n\004code\030\001 \001(\0162\025.OperationResult.Co" +
      "de\022\017\n\007message\030\002 \001(\t\022\017\n\007payload\030\003 \001(\t\"E\n\004C" +
      "ode\022\006\n\002OK\020\000\022\n\n\006FAILED\020\001\022\r\n\tEXCEPTION\020\002\022\017\n" +
      "\013NETWORK_ERR\020\003\022\t\n\005OTHER\020\004\"?\n\007GitDiff\022\017\n\007" +
      "oldPath\030\001 \001(\t\022\017\n\007newPath\030\002 \001(\t\022\022\n\nchange" +
      "Type\030\003 \001(\t\"S\n\rPreviewResult\022)\n\017operation" +
      "Result\030\001 \001(\0132\020.OperationResult\022\027\n\005diffs\030" +
      "\002 \003(\0132\010.GitDiff2\304\002\n\017ResourceService\0222\n\tcr" +
      "eateApp\022\023.CreateAppOperation\032\020.OperationR" +
      "esult\0224\n\nchangeConf\022\022.ResourceOperation\032\020" +
      ".OperationResult(\001\0220\n\013previewConf\022\021.Previ" +
      "ewOperation\032\016.PreviewResult\0222\n\013publishCon" +
      "f\022\021.PublishOperation\032\020.OperationResult\0220\n" +
      "\ndeployConf\022\020.DeployOperation\032\020.Operatio" +
      "nResult\022/\n\006addEnv\022\023.CreateEnvOperation\032\020." +
      "OperationResultB0\n com.calnelor.ultrama" +
      "n.config.gitB\nGitServiceP\001b\006proto3"
    };
    // The data is parsed into a FileDescriptor. The empty array means the file is built with no
    // dependency files. If parsing fails, the exception escapes the static initializer and class
    // initialization fails, so every later use of GitService fails too.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
        });
    // The indexes follow the order in which the messages appear in the serialized data, starting
    // at 0. Each get(n) must match that order, or a table would pair one message's descriptor with
    // another message's field names.
    internal_static_App_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names are the CamelCase forms of App's five fields, in field-number order. Protobuf uses
    // them to find the accessor methods by name, so their count and order must match the
    // descriptor's fields.
    internal_static_App_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_App_descriptor,
        new java.lang.String[] { "GroupCode", "AppId", "AppName", "AppCode", "ShardingCode", });
    // OperatorUser is at position 1 and has a single field, so its table has one name.
    internal_static_OperatorUser_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_OperatorUser_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_OperatorUser_descriptor,
        new java.lang.String[] { "Username", });
    // CreateEnvOperation is at position 2. Its three names line up with its three fields.
    internal_static_CreateEnvOperation_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_CreateEnvOperation_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_CreateEnvOperation_descriptor,
        new java.lang.String[] { "GroupCode", "EnvCode", "EnvDesc", });
    // PreviewOperation is at position 3. App and Operator are message-typed fields, and Version is
    // a plain one.
    internal_static_PreviewOperation_descriptor =
      getDescriptor().getMessageTypes().get(3);
    internal_static_PreviewOperation_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_PreviewOperation_descriptor,
        new java.lang.String[] { "App", "Operator", "Version", });
    // CreateAppOperation is at position 4 and carries only App and Operator.
    internal_static_CreateAppOperation_descriptor =
      getDescriptor().getMessageTypes().get(4);
    internal_static_CreateAppOperation_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_CreateAppOperation_descriptor,
        new java.lang.String[] { "App", "Operator", });
    // ResourceOperation is at position 5 and has eight names. Only fields are listed: its nested
    // enum type adds no entry, while the field OpType that uses it does.
    internal_static_ResourceOperation_descriptor =
      getDescriptor().getMessageTypes().get(5);
    internal_static_ResourceOperation_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_ResourceOperation_descriptor,
        new java.lang.String[] { "App", "OpType", "ResourceType", "ResourceName", "Payload", "Operator", "Namespace", "Message", });
    // Namespace is at position 6 and has one field, Code.
    internal_static_Namespace_descriptor =
      getDescriptor().getMessageTypes().get(6);
    internal_static_Namespace_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_Namespace_descriptor,
        new java.lang.String[] { "Code", });
    // PublishOperation is at position 7. Templates is a repeated field but still gets a single
    // base name in the table, like any other field.
    internal_static_PublishOperation_descriptor =
      getDescriptor().getMessageTypes().get(7);
    internal_static_PublishOperation_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_PublishOperation_descriptor,
        new java.lang.String[] { "App", "Operator", "Version", "VersionDesc", "Templates", });
    // DeployOperation is at position 8. It has the same five-slot shape as PublishOperation,
    // except that EnvCode takes the place of VersionDesc.
    internal_static_DeployOperation_descriptor =
      getDescriptor().getMessageTypes().get(8);
    internal_static_DeployOperation_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_DeployOperation_descriptor,
        new java.lang.String[] { "App", "Operator", "Version", "EnvCode", "Templates", });
    // AggTemplate is at position 9. Its two names are the element fields of the Templates lists
    // above.
    internal_static_AggTemplate_descriptor =
      getDescriptor().getMessageTypes().get(9);
    internal_static_AggTemplate_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_AggTemplate_descriptor,
        new java.lang.String[] { "Kind", "Template", });
    // OperationResult is at position 10. Code is an enum field, listed like any scalar.
    internal_static_OperationResult_descriptor =
      getDescriptor().getMessageTypes().get(10);
    internal_static_OperationResult_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_OperationResult_descriptor,
        new java.lang.String[] { "Code", "Message", "Payload", });
    // GitDiff is at position 11 and has three names.
    internal_static_GitDiff_descriptor =
      getDescriptor().getMessageTypes().get(11);
    internal_static_GitDiff_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_GitDiff_descriptor,
        new java.lang.String[] { "OldPath", "NewPath", "ChangeType", });
    // PreviewResult is at position 12. Diffs is a repeated field.
    internal_static_PreviewResult_descriptor =
      getDescriptor().getMessageTypes().get(12);
    internal_static_PreviewResult_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_PreviewResult_descriptor,
        new java.lang.String[] { "OperationResult", "Diffs", });
  }

  /**
   * The private constructor blocks instantiation, since the class serves only as a holder of
   * static members.
   */
  private GitService () {}
  /**
   * The body is empty because nothing here declares an extension.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * ExtensionRegistry extends ExtensionRegistryLite, so the full registry can be passed on to the
   * lite overload.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast is an upcast that selects the lite overload at compile time. Without it, this call
    // would resolve to this same method and recurse until the stack overflows.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
}
