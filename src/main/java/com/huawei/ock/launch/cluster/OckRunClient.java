/*
 * Command-line launcher that submits an application to YARN whose master container runs
 * OckRunMaster, then blocks until that application ends. The constructor builds the YARN client
 * and the option set. run then parses and validates the arguments into fields, optionally logs in
 * from a Kerberos keytab, and calls submitApplication. submitApplication starts the client, writes
 * the new application id to a file, and clamps the master's memory and vcores to the cluster
 * maximum. It then builds the container's classpath, java command and delegation tokens, submits,
 * and polls until a terminal state. Parse and login failures are logged and end the launch without
 * an exception escaping main.
 */
package com.huawei.ock.launch.cluster;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.yarn.api.ApplicationConstants;
import org.apache.hadoop.yarn.api.protocolrecords.GetNewApplicationResponse;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.LocalResource;
import org.apache.hadoop.yarn.api.records.Priority;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.ResourceRequest;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.client.api.YarnClientApplication;
import org.apache.hadoop.yarn.client.util.YarnClientUtils;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.util.resource.Resources;

/**
 * OckRunClient is responsible for running OckMaster.
 */
public class OckRunClient {
    private static final Logger logger = Logger.getLogger(OckRunClient.class.getName());
    /**
     * Master memory is in megabytes because buildCommand writes it as -Xmx<value>m, so 10 * 1024
     * gives -Xmx10240m.
     */
    private static final int DEFAULT_OCK_MEMORY = 10 * 1024;
    private static final int DEFAULT_MASTER_VCORE = 4;
    private static final int DEFAULT_MASTER_MEMORY = 10 * 1024;
    private static final int DEFAULT_OCK_VCORE = 10;
    private static final String MASTER_MAIN_CLASS = "com.huawei.ock.launch.cluster.OckRunMaster";
    private static final String DEFAULT_APP_NAME = "OckRun";
    private YarnClient yarnClient;
    private Configuration conf;
    private String queue = "";
    private String appName = DEFAULT_APP_NAME;
    private String nodeLabel = null;
    private boolean needKerberos;
    private String krb5ConfPath = "";
    private String kerberosUser = "";
    private String keytabPath = "";
    private String runStrategy = "";
    private String shellPath = null;
    private String appIdPath = null;
    /**
     * Kept as text and passed to the master unchanged; parseArgs defaults it to "0", so
     * buildCommand always adds it.
     */
    private String maxRetries = null;
    private long ockMemory = DEFAULT_OCK_MEMORY;
    private long ockVcores = DEFAULT_OCK_VCORE;
    private long masterMemory = DEFAULT_MASTER_MEMORY;
    private int masterVcores = DEFAULT_MASTER_VCORE;
    private Options options;
    private String nodesListPath;
    private String jarPath;

    /**
     * OckRunClient constructor
     */
    public OckRunClient() {
        // Output goes only through this console handler with LogFormatter. Only the first client
        // adds it to the shared static logger.
        logger.setUseParentHandlers(false);
        if (logger.getHandlers().length == 0) {
            logger.addHandler(new ConsoleHandler() {
                {
                    this.setFormatter(new LogFormatter());
                }
            });
        }
        this.conf = new YarnConfiguration();
        // Makes the client load resource type definitions from the ResourceManager instead of
        // relying only on local configuration.
        conf.setBoolean("yarn.client.load.resource-types.from-server", true);
        // The client is only initialised here; submitApplication starts it before any call to the
        // ResourceManager.
        yarnClient = YarnClient.createYarnClient();
        yarnClient.init(conf);
        options = new Options();
        // Every option takes a value; preprocessArgs drops any option that is not followed by one.
        options.addOption("app_name", true, "Master Name. Default value - "
                + DEFAULT_APP_NAME);
        options.addOption("ock_memory", true, "The memory size of ock");
        options.addOption("ock_vcore", true, "The number of cores occupied by ock");
        options.addOption("master_memory", true, "The memory size of ock master");
        options.addOption("master_vcore", true, "The number of cores occupied by ock master");
        options.addOption("queue", true, "Master submitting queue");
        options.addOption("ock_master_partition_label", true, "Master submitting partition label");
        options.addOption("ock_run_shell_path", true, "Ock run shell path");
        options.addOption("need_kerberos", true, "Does client need kerberos"
                + " certification? true or false");
        options.addOption("kerberos_conf", true, "The path of krb5.conf");
        options.addOption("kerberos_user", true, "Kerberos certification user");
        options.addOption("kerberos_keyTable", true, "The path of keytab file");
        options.addOption("ock_nodes_list_path", true, "The path of node list file");
        options.addOption("ock_jar_path", true, "The path of ock jar");
        options.addOption("appId_path", true, "The path of yarn application id file");
        options.addOption("ock_max_retries", true, "ock max retries");
    }

    /**
     * @param args args
     */
    public static void main(String[] args) {
        // Exceptions from submission are only logged, and the success flag from monitoring is
        // discarded, so the process exit does not reflect the application's outcome.
        try {
            run(args);
        } catch (IOException | YarnException e) {
            logger.warning("Catch Exception:" + e);
        }
    }

    private static void run(String[] args) throws IOException, YarnException {
        final OckRunClient client = new OckRunClient();
        try {
            // IllegalArgumentException also covers NumberFormatException from the numeric options,
            // so bad numbers stop the launch here.
            client.parseArgs(args);
        } catch (ParseException | IllegalArgumentException e) {
            logger.warning("invalidated argument values:" + e);
            return;
        }

        try {
            // Login has to come before submission so that the YARN and file system calls run as
            // the keytab user.
            client.loginKerberos();
        } catch (IOException e) {
            logger.warning("kerberos certification fail");
            return;
        }
        client.submitApplication();
    }

    private boolean parseArgs(String[] args) throws ParseException {
        // Options without values are removed before parsing so the parser does not fail on them.
        String[] commandArgs = preprocessArgs(args).toArray(new String[0]);
        CommandLine cliParser = new GnuParser().parse(options, commandArgs);
        appName = cliParser.getOptionValue("app_name", DEFAULT_APP_NAME);
        // Values are parsed as int although the fields are long, so anything outside int range
        // fails as a number error.
        ockMemory = Integer.parseInt(cliParser.getOptionValue("ock_memory", String.valueOf(DEFAULT_OCK_MEMORY)));
        ockVcores = Integer.parseInt(cliParser.getOptionValue("ock_vcore", String.valueOf(DEFAULT_OCK_VCORE)));
        masterMemory = Integer.parseInt(cliParser.getOptionValue("master_memory",
                String.valueOf(DEFAULT_MASTER_MEMORY)));
        masterVcores = Integer.parseInt(cliParser.getOptionValue("master_vcore",
                String.valueOf(DEFAULT_MASTER_VCORE)));
        // The queue falls back to "default", not to the field's empty initial value.
        queue = cliParser.getOptionValue("queue", "default");
        nodeLabel = cliParser.getOptionValue("ock_master_partition_label", null);
        shellPath = cliParser.getOptionValue("ock_run_shell_path", null);
        needKerberos = Boolean.parseBoolean(cliParser.getOptionValue("need_kerberos", "false"));
        krb5ConfPath = cliParser.getOptionValue("kerberos_conf", "");
        kerberosUser = cliParser.getOptionValue("kerberos_user", "");
        keytabPath = cliParser.getOptionValue("kerberos_keyTable", "");
        nodesListPath = cliParser.getOptionValue("ock_nodes_list_path", null);
        jarPath = cliParser.getOptionValue("ock_jar_path", null);
        appIdPath = cliParser.getOptionValue("appId_path", null);
        maxRetries = cliParser.getOptionValue("ock_max_retries", "0");
        // Required paths are checked only after every option is read; the first missing one ends
        // parsing with its name in the message.
        if (shellPath == null) {
            throw new MissingArgumentException("empty ock_run_shell_path");
        }
        if (jarPath == null) {
            throw new MissingArgumentException("empty ock_jar_path");
        }
        if (nodesListPath == null) {
            throw new MissingArgumentException("empty ock_nodes_list_path");
        }
        if (appIdPath == null) {
            throw new MissingArgumentException("empty appId_path");
        }
        // getAbsoluteFile resolves a relative path against the working directory, so a bare name
        // such as appid.txt still has a parent, which is that directory.
        String appIdParentDir = new File(appIdPath).getAbsoluteFile().getParent();
        if (!new File(appIdParentDir).exists()) {
            throw new IllegalArgumentException("appId_path parent directory does not exist");
        }
        // Returns true or throws; there is no false result.
        return true;
    }

    /**
     * Keeps each token that does not start with "-", and each option together with the token that
     * follows it. An option followed by another option, or last in the array, is dropped. Example:
     * [-queue, q1, -need_kerberos, -app_name, x] becomes [-queue, q1, -app_name, x]. A value
     * beginning with "-" counts as an option, so the option before it is dropped.
     */
    private List<String> preprocessArgs(String[] args) {
        List<String> resList = new ArrayList<>(args.length);
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (!arg.startsWith("-")) {
                resList.add(arg);
                continue;
            }
            if (i == args.length - 1) {
                break;
            }
            String nextArg = args[i + 1];
            if (!nextArg.startsWith("-")) {
                resList.add(arg);
                resList.add(nextArg);
                i++;
            }
        }
        return resList;
    }

    /**
     * Does nothing unless need_kerberos was true. Otherwise it uses the parsed paths and user as
     * given, including their empty defaults.
     */
    private void loginKerberos() throws IOException {
        if (!needKerberos) {
            return;
        }
        // These system properties apply to the whole process and must be set before the login
        // reads them.
        System.setProperty("java.security.krb5.conf", krb5ConfPath);
        System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
        conf.set("hadoop.security.authentication", "kerberos");
        // Must run before the keytab login so that UserGroupInformation sees kerberos
        // authentication.
        UserGroupInformation.setConfiguration(conf);
        UserGroupInformation.loginUserFromKeytab(kerberosUser, keytabPath);
    }

    /**
     * When the context has no master container request, this creates one wildcard request with
     * priority 0 and count 1. It then overwrites the first request's capability with masterMemory
     * and masterVcores.
     */
    private void setAmResource(ApplicationSubmissionContext appContext) throws IllegalArgumentException {
        Resource resource = Resource.newInstance(0, 0);
        if (appContext.getAMContainerResourceRequests() == null) {
            List<ResourceRequest> amResourceRequests = new ArrayList<>();
            amResourceRequests.add(ResourceRequest
                    .newInstance(Priority.newInstance(0), "*", Resources.clone(Resources.none()), 1));
            appContext.setAMContainerResourceRequests(amResourceRequests);
        }

        resource.setMemorySize(masterMemory);
        resource.setVirtualCores(masterVcores);
        appContext.getAMContainerResourceRequests().get(0).setCapability(resource);
    }

    private boolean submitApplication() throws IOException, YarnException {
        // The client must be started before createApplication.
        yarnClient.start();
        // Create application via yarnClient
        YarnClientApplication app = yarnClient.createApplication();
        GetNewApplicationResponse appResponse = app.getNewApplicationResponse();
        // The id is written before submission; a write failure is only logged and the launch
        // continues.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(appIdPath))) {
            writer.write(appResponse.getApplicationId().toString());
        } catch (IOException e) {
            logger.warning("Write appId file error");
        }
        // Get the max memory
        long maxMem = appResponse.getMaximumResourceCapability().getMemorySize();
        // Clamping happens before setAmResource and buildCommand read these fields. Example: a
        // request of 10240 against a cluster maximum of 8192 becomes 8192, and the JVM gets
        // -Xmx8192m.
        if (maxMem < this.masterMemory) {
            this.masterMemory = maxMem;
        }
        // Get the max vcore
        int maxVCore = appResponse.getMaximumResourceCapability().getVirtualCores();
        if (masterVcores > maxVCore) {
            masterVcores = maxVCore;
        }

        ApplicationSubmissionContext appContext = app.getApplicationSubmissionContext();
        setAmResource(appContext);

        // Containers kept across attempts are not released when a master attempt restarts.
        appContext.setKeepContainersAcrossApplicationAttempts(true);
        appContext.setApplicationName(appName);

        Map<String, String> env = new HashMap<>();
        String classPathEnv = buildClasspath();
        env.put("CLASSPATH", classPathEnv);
        // The label goes on every master request; setAmResource has already made sure at least one
        // exists.
        if (nodeLabel != null) {
            for (ResourceRequest amResourceRequest : appContext.getAMContainerResourceRequests()) {
                amResourceRequest.setNodeLabelExpression(nodeLabel);
            }
        }
        List<String> commands = new ArrayList<>();
        String localCmd = buildCommand();
        commands.add(localCmd);
        // No files are localised, so the jar path in the command must already be reachable on the
        // node that runs the master.
        Map<String, LocalResource> localResources = new HashMap<>();
        FileSystem fs = FileSystem.get(conf);
        ContainerLaunchContext amContainer = ContainerLaunchContext
                .newInstance(localResources, env, commands, null, null, null);
        addDelegationTokens(fs, amContainer);
        appContext.setAMContainerSpec(amContainer);
        appContext.setPriority(Priority.newInstance(0));
        appContext.setQueue(queue);

        // Submit application to ResourceManager
        yarnClient.submitApplication(appContext);
        // Blocks until the application reaches a terminal state.
        return monitorApplication(appContext.getApplicationId());
    }

    /**
     * Tokens are fetched only when Hadoop security is enabled, with the ResourceManager principal
     * as renewer. If that principal is missing, an IOException propagates from submitApplication
     * to main. The credentials are serialised, and only the written length of the buffer is
     * wrapped, because its backing array can be longer.
     */
    private void addDelegationTokens(FileSystem fs, ContainerLaunchContext amContainer) throws IOException {
        Credentials credentials = null;
        if (UserGroupInformation.isSecurityEnabled()) {
            credentials = new Credentials();
            String tokenRenewer = YarnClientUtils.getRmPrincipal(conf);
            if (tokenRenewer == null || tokenRenewer.length() == 0) {
                throw new IOException("Can't get Master Kerberos principal for the RM to use as renewer");
            }
            fs.addDelegationTokens(tokenRenewer, credentials);
        }
        if (credentials != null) {
            DataOutputBuffer dob = new DataOutputBuffer();
            credentials.writeTokenStorageToStream(dob);
            ByteBuffer securityTokens = ByteBuffer
                    .wrap(dob.getData(), 0, dob.getLength());
            amContainer.setTokens(securityTokens);
        }
    }

    /**
     * The {{...}} markers and the separator constant are expanded by the node that launches the
     * container, which lets the client build the classpath for that node's platform. Order: the
     * inherited CLASSPATH, every file in the working directory, the configured or default YARN
     * application classpath with each entry trimmed, then log4j.properties.
     */
    private String buildClasspath() {
        StringBuilder classPathEnv = new StringBuilder("{{" + ApplicationConstants.Environment.CLASSPATH.toString()
                + "}}");
        String cpsep = ApplicationConstants.CLASS_PATH_SEPARATOR;
        classPathEnv.append(cpsep).append(".").append(File.separator).append("*");
        String[] yarnClasspaths = conf.getStrings(
                YarnConfiguration.YARN_APPLICATION_CLASSPATH, YarnConfiguration.DEFAULT_YARN_CROSS_PLATFORM_APPLICATION_CLASSPATH);
        if (yarnClasspaths != null) {
            for (String c : yarnClasspaths) {
                classPathEnv.append(cpsep).append(c.trim());
            }
        }
        classPathEnv.append(cpsep).append(".")
                .append(File.separator).append("log4j.properties");
        return classPathEnv.toString();
    }

    /**
     * Joins the parts with spaces and leaves a trailing space. With defaults it gives
     * {{JAVA_HOME}}/bin/java -Xmx10240m -cp $CLASSPATH:<jar> followed by the main class,
     * --ock_memory 10240, --ock_cores 10, the shell path, the node list path and --ock_max_retries
     * 0. A memory or core value of zero or below omits that flag.
     */
    private String buildCommand() {
        Vector<CharSequence> vargs = new Vector<>(30);

        vargs.add("{{" + ApplicationConstants.Environment.JAVA_HOME.toString() + "}}" + "/bin/java");
        vargs.add("-Xmx" + masterMemory + "m");
        vargs.add("-cp $CLASSPATH" + ":" + jarPath);
        vargs.add(MASTER_MAIN_CLASS);
        if (ockMemory > 0) {
            vargs.add("--ock_memory " + ockMemory);
        }
        if (ockVcores > 0) {
            vargs.add("--ock_cores " + ockVcores);
        }
        if (this.runStrategy != null && this.runStrategy.length() > 0) {
            String strategyBase64 = Base64.getEncoder().encodeToString(runStrategy.getBytes(StandardCharsets.UTF_8));
            vargs.add("--runStrategy " + strategyBase64);
        }
        if (shellPath != null) {
            vargs.add("--ock_shell_path " + shellPath);
        }
        if (nodesListPath != null) {
            vargs.add("--ock_nodes_list " + nodesListPath);
        }
        if (maxRetries != null) {
            vargs.add("--ock_max_retries " + maxRetries);
        }
        StringBuilder command = new StringBuilder();
        for (CharSequence str : vargs) {
            command.append(str).append(" ");
        }
        return command.toString();
    }

    /**
     * Sleeps one second before each report, so the first check comes a second after submission. An
     * interrupt only cuts that wait short and polling goes on.
     */
    private boolean monitorApplication(ApplicationId appId) throws YarnException, IOException {
        YarnApplicationState appState;
        do {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.warning("MonitorOckMaster has been interrupted.");
            }
            // Get application report for the appId we are interested in
            ApplicationReport report = yarnClient.getApplicationReport(appId);
            appState = report.getYarnApplicationState();
            FinalApplicationStatus finalStatus = report.getFinalApplicationStatus();
            // FINISHED counts as success only when the final status is SUCCEEDED; any other status
            // returns false.
            if (Objects.equals(appState, YarnApplicationState.FINISHED)) {
                return finalStatus == FinalApplicationStatus.SUCCEEDED;
            }
        } while (!Objects.equals(appState, YarnApplicationState.KILLED)
                && !Objects.equals(appState, YarnApplicationState.FAILED));

        // Reached only when the state is KILLED or FAILED.
        return false;
    }
}
