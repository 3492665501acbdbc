package com.huawei.ock.launch.cluster;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.yarn.api.ApplicationConstants;
import org.apache.hadoop.yarn.api.protocolrecords.RegisterApplicationMasterResponse;
import org.apache.hadoop.yarn.api.records.Container;
import org.apache.hadoop.yarn.api.records.ContainerExitStatus;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.ContainerRetryContext;
import org.apache.hadoop.yarn.api.records.ContainerRetryPolicy;
import org.apache.hadoop.yarn.api.records.ContainerState;
import org.apache.hadoop.yarn.api.records.ContainerStatus;
import org.apache.hadoop.yarn.api.records.ExecutionType;
import org.apache.hadoop.yarn.api.records.ExecutionTypeRequest;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.LocalResource;
import org.apache.hadoop.yarn.api.records.NodeReport;
import org.apache.hadoop.yarn.api.records.NodeState;
import org.apache.hadoop.yarn.api.records.Priority;
import org.apache.hadoop.yarn.api.records.RejectedSchedulingRequest;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.SchedulingRequest;
import org.apache.hadoop.yarn.api.records.UpdatedContainer;
import org.apache.hadoop.yarn.client.api.AMRMClient;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.client.api.async.AMRMClientAsync;
import org.apache.hadoop.yarn.client.api.async.NMClientAsync;
import org.apache.hadoop.yarn.client.api.async.impl.NMClientAsyncImpl;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.exceptions.YarnRuntimeException;
import org.apache.hadoop.yarn.security.AMRMTokenIdentifier;
import org.apache.hadoop.yarn.util.resource.ResourceUtils;

/**
 * YARN application master that launches ock containers on the listed nodes
 */
public class OckRunMaster {
    /**
     * desc: console logger
     */
    private static final Logger LOG = Logger.getLogger(OckRunMaster.class.getName());
    
    /**
     * memory and cpu used in each container.
     */
    private static final long DEFAULT_MEMORY = 4096;
    /**
     * Also substituted in buildOckResource when memory or vcores is -1, so a request never carries
     * -1.
     */
    private static final int DEFAULT_VCORES = 4;

    /**
     * class to communicate with yarn resource manager
     */
    private AMRMClientAsync<AMRMClient.ContainerRequest> amrmClient;

    /**
     * credentials passed to launched containers
     */
    private ByteBuffer tokens;

    /**
     * Handle to communicate with the Node Manager
     */
    private NMClientAsync nmClient;

    /**
     * Listen to process the response from the NodeManager
     */
    private NodeManagerCallbackHandler callbackHandler;

    /**
     * execution conf
     */
    private final Configuration conf;

    /**
     * containers launched by this master
     */
    private final Set<ContainerId> launchedContainers = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * container running total number
     */
    private final AtomicInteger runningContainers = new AtomicInteger();

    /**
     * executor that launches containers
     */
    private final ExecutorService executor;

    /**
     * container future map
     */
    private final Map<String, Future<?>> containerFutures = new HashMap<>();

    /**
     * retry policy in container state change
     */
    private final ContainerRetryPolicy retryPolicy = ContainerRetryPolicy.RETRY_ON_ALL_ERRORS;

    /**
     * exit codes passed to the container retry context
     */
    private final Set<Integer> retryErrorCodes = new HashSet<>();

    /**
     * completed ock number
     */
    private final AtomicInteger numCompletedOcks = new AtomicInteger();

    /**
     * remaining retries for rejected scheduling requests
     */
    private final AtomicInteger totalOckRetries = new AtomicInteger(10);

    /**
     * failed used to judge unregisterMaster status
     */
    private final AtomicInteger numFailedOcks = new AtomicInteger();

    /**
     * ock current seq, start from 1
     */
    private int nextOckId = 1;

    /**
     * container memory and vcores, may be set from command line
     */
    private long ockMemory = DEFAULT_MEMORY;
    /**
     * Both fields are lowered to the cluster maximum at registration, and rewritten from -1 to the
     * defaults on the first request.
     */
    private int ockVcores = DEFAULT_VCORES;

    /**
     * total ock number
     */
    private int numTotalOcks = 0;

    /**
     * max retry number when ockd exits abnormal
     */
    private int maxRetries = 0;

    /**
     * zero value
     */
    private final int unusedCount = 0;

    /**
     * unset value
     */
    private final long unsetValue = -1;

    /**
     * master should stop waiting for containers
     */
    private volatile boolean finished;

    /**
     * Ock run shell path filepath
     */
    private String shellPath = null;

    /**
     * path of the file listing the hostnames to run ock on
     */
    private String nodesListPath = null;

    /**
     * host to retry count map
     */
    private final Map<String, AtomicInteger> hostRetryCounts = Collections.synchronizedMap(new HashMap<>());

    /**
     * lines of the nodes list, the hosts that ock may run on
     */
    private final Set<String> listedHosts = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * record master has been recovered
     */
    private boolean recoveredFromPreviousAttempts = false;
    /**
     * Holds completions of unknown containers that arrive before recovery. It is created in
     * setConf, before any client starts.
     */
    private List<ContainerStatus> previousContainerStatuses;

    /**
     * Set once the nodes list has been read; until then getProgress reports 0.
     */
    private boolean nodeListLoaded = false;

    /**
     * yarn rpc client
     */
    private YarnClient yarnClient;
    
    private OckRunMaster() {
        this.conf = new YarnConfiguration();
        // Shared static pool. finishMaster shuts it down for the whole process, so only one master
        // can use it.
        this.executor = ThreadPoolHolder.getBackgroundExecutor();

        /**
         * desc: add log formatter
         */
        LOG.setUseParentHandlers(false);
        ConsoleHandler handler = new ConsoleHandler();
        handler.setFormatter(new LogFormatter());
        LOG.addHandler(handler);
    }

    /**
     * set ock shell params from command line input
     *
     * @param args args
     * @return false if the nodes list path is missing or empty
     * @throws ParseException input params can't parse correct
     */
    public boolean setConf(String[] args) throws ParseException {
        Options opts = new Options();
        opts.addOption("ock_memory", true, "ock memory");
        opts.addOption("ock_cores", true, "ock core number");
        opts.addOption("ock_num", true, "ock instances number");
        opts.addOption("ock_shell_path", true, "ock run shell path");
        opts.addOption("ock_nodes_list", true, "ock run node list");
        opts.addOption("ock_max_retries", true, "ock max retries");

        // A non-numeric value for a numeric option makes Integer.parseInt throw
        // NumberFormatException. That exception is not among those main catches.
        CommandLine cliParser = new GnuParser().parse(opts, args);

        if (cliParser.hasOption("ock_memory")) {
            ockMemory = Integer.parseInt(cliParser.getOptionValue("ock_memory", "4096"));
        }
        if (cliParser.hasOption("ock_cores")) {
            ockVcores = Integer.parseInt(cliParser.getOptionValue("ock_cores", "1"));
        }
        if (cliParser.hasOption("ock_num")) {
            numTotalOcks = Integer.parseInt(cliParser.getOptionValue("ock_num", "0"));
        }
        if (cliParser.hasOption("ock_shell_path")) {
            this.shellPath = cliParser.getOptionValue("ock_shell_path", "");
        }
        if (cliParser.hasOption("ock_nodes_list")) {
            this.nodesListPath = cliParser.getOptionValue("ock_nodes_list", "");
        }
        // A missing or empty nodes list path stops here, before ock_max_retries is read and before
        // previousContainerStatuses is created. main then exits without registering.
        if (nodesListPath == null) {
            return false;
        }

        if (nodesListPath.length() == unusedCount) {
            return false;
        }

        if (cliParser.hasOption("ock_max_retries")) {
            maxRetries = Integer.parseInt(cliParser.getOptionValue("ock_max_retries", "0"));
        }
        // A value of 0, whether given explicitly or left unset, means no limit.
        if (maxRetries == 0) {
            maxRetries = Integer.MAX_VALUE;
        }

        // Must exist before initialize starts the AMRM client, since completion callbacks may add
        // to it before recovery runs.
        this.previousContainerStatuses = new LinkedList<>();
        return true;
    }

    /**
     * new node manager callback handler
     *
     * @return node manager callback handler
     */
    NodeManagerCallbackHandler newCallbackHandler() {
        return new NodeManagerCallbackHandler(this);
    }

    /**
     * Resource in container contains memory mb and vcores
     *
     * @return Resource Resource describe
     */
    private Resource buildOckResource() throws YarnRuntimeException {
        // -1 means unset and is replaced by the default below. 0 and values under -1 are rejected.
        // Positive values pass unchanged, e.g. 8192 MB stays 8192.
        if (ockMemory < unsetValue || ockMemory == 0) {
            throw new YarnRuntimeException("Value of AM memory '" +
                    ockMemory + "' has to be greater than 0");
        }
        if (ockVcores < unsetValue || ockVcores == 0) {
            throw new YarnRuntimeException("Value of AM vcores '" +
                    ockVcores + "' has to be greater than 0");
        }

        Resource capability = Resource.newInstance(ockMemory, ockVcores);
        // Writing back to the fields makes later calls see the default, e.g. -1 memory becomes
        // 4096 MB.
        ockMemory = ockMemory == unsetValue ? DEFAULT_MEMORY : ockMemory;
        ockVcores = ockVcores == unsetValue ? DEFAULT_VCORES : ockVcores;
        capability.setMemorySize(ockMemory);
        capability.setVirtualCores(ockVcores);
        return capability;
    }

    /**
     * Setup the tokens passed to the launched containers.
     *
     * @throws IOException if tokens can't get from current user
     */
    private void setupTokens() throws IOException {
        Credentials credentials = UserGroupInformation.getCurrentUser().getCredentials();
        DataOutputBuffer tokenBuffer = new DataOutputBuffer();
        Iterator<Token<?>> iterator = credentials.getAllTokens().iterator();

        /**
         * Remove the AM->RM token
         */
        while (iterator.hasNext()) {
            Token<?> token = iterator.next();
            if (AMRMTokenIdentifier.KIND_NAME.equals(token.getKind())) {
                iterator.remove();
            }
        }
        credentials.writeTokenStorageToStream(tokenBuffer);
        // Each launch passes tokens.duplicate(), so launches share the bytes but each gets its own
        // buffer position.
        this.tokens = ByteBuffer.wrap(tokenBuffer.getData(), 0, tokenBuffer.getLength());
        UserGroupInformation user = UserGroupInformation.createRemoteUser(
                System.getenv(ApplicationConstants.Environment.USER.name()));
        user.addCredentials(credentials);
    }

    private void startAmrmClient() {
        // Heartbeat interval to the ResourceManager, in milliseconds.
        this.amrmClient = AMRMClientAsync.createAMRMClientAsync(
                1000,
                new ResourceManagerCallbackHandler());
        this.amrmClient.init(conf);
        this.amrmClient.start();
    }

    /**
     * Start Node Manager to launch container on node machine
     */
    private void startNmClient() {
        callbackHandler = newCallbackHandler();
        // Start results arrive at callbackHandler, the same handler that ContainerLauncher tracks
        // containers in.
        nmClient = new NMClientAsyncImpl(this.callbackHandler);
        nmClient.init(conf);
        nmClient.start();
    }

    private void startYarnClient() {
        this.yarnClient = YarnClient.createYarnClient();
        this.yarnClient.init(conf);
        this.yarnClient.start();
    }

    /**
     * register master
     *
     * @return result
     */
    private RegisterApplicationMasterResponse registerAm() throws IOException, YarnException {
        // Register self with ResourceManager.
        String appMasterHostname = NetUtils.getHostname();
        // Port -1 and an empty tracking URL: the master exposes no RPC endpoint and no tracking
        // page.
        return this.amrmClient.registerApplicationMaster(appMasterHostname, -1, "", null);
    }

    /**
     * clamp to Max Resources
     *
     * @param response registration response with the cluster's maximum capability
     */
    private void clampToMaxResources(RegisterApplicationMasterResponse response) {
        // Load the resource types known to the cluster
        ResourceUtils.reinitializeResources(response.getResourceTypes());
        // -1 (unset) is below any maximum, so it is left for buildOckResource to replace. Example:
        // 16384 MB requested against an 8192 MB maximum becomes 8192.
        long maxMem = response.getMaximumResourceCapability().getMemorySize();
        int maxVCores = response.getMaximumResourceCapability().getVirtualCores();
        if (ockMemory > maxMem) {
            ockMemory = maxMem;
        }

        if (ockVcores > maxVCores) {
            ockVcores = maxVCores;
        }
    }

    /**
     * record containers kept from previous attempts and their hosts
     *
     * @param response registration response
     */
    private void recoverPreviousContainers(RegisterApplicationMasterResponse response) {
        // Kept containers are marked as launched so their completions go through
        // handleCompletedContainer. Their hosts start at one used attempt. Hosts whose containers
        // already completed before this point are dropped again, and the remainder counts as
        // running. Example: 3 kept containers on 3 hosts with 1 already completed adds 2. Two
        // containers on one host count once.
        for (Container container : response.getContainersFromPreviousAttempts()) {
            launchedContainers.add(container.getId());
            hostRetryCounts.put(container.getNodeId().getHost(), new AtomicInteger(1));
        }
        recoveredFromPreviousAttempts = true;
        for (ContainerStatus status : previousContainerStatuses) {
            hostRetryCounts.remove(status.getHost());
        }
        runningContainers.addAndGet(hostRetryCounts.size());
    }

    /**
     * create container request on the given hosts
     *
     * @param hosts params
     * @return ContainerRequest
     */
    private AMRMClient.ContainerRequest createContainerRequest(String[] hosts) {
        // relaxLocality false keeps the container on the named host only. Every request uses
        // priority 0 and allocation request id 0. buildOckResource runs on every call, so its
        // checks repeat each time.
        Priority priority = Priority.newInstance(0);
        return new AMRMClient.ContainerRequest(buildOckResource(), hosts, null, priority, 0, false, null,
                ExecutionTypeRequest.newInstance(ExecutionType.GUARANTEED), "");
    }

    private void requestContainerOnHost(String hostname) {
        this.amrmClient.addContainerRequest(createContainerRequest(new String[] {hostname}));
    }

    /**
     * hosts of the nodes in running state
     *
     * @return active nodes set
     */
    private Set<String> getActiveNodeHosts() {
        // Only RUNNING nodes are listed. RPC failures are rethrown as the unchecked
        // ClusterException.
        Set<String> activeHosts = new HashSet<>();
        try {
            List<NodeReport> nodeReports = yarnClient.getNodeReports(NodeState.RUNNING);
            for (NodeReport report : nodeReports) {
                activeHosts.add(report.getNodeId().getHost());
            }
        } catch (YarnException e) {
            LOG.warning("YarnException: " + e.getMessage());
            throw new ClusterException(e.getMessage());
        } catch (IOException e) {
            LOG.warning("IOException: " + e.getMessage());
            throw new ClusterException(e.getMessage());
        }
        return activeHosts;
    }

    private void loadNodeList() {
        File file = new File(nodesListPath);
        Set<String> activeHosts = getActiveNodeHosts();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            /**
             * read one node line
             */
            String line;
            // Each non-empty line is taken as a host name exactly as written, without trimming. A
            // line is skipped if that host is already tracked (recovered or a duplicate line) or
            // is not a running node. Each accepted host starts at 0 attempts and gets one request.
            while ((line = br.readLine()) != null) {
                listedHosts.add(line);
                if (line.length() != unusedCount &&
                        !hostRetryCounts.containsKey(line) &&
                        activeHosts.contains(line)) {
                    hostRetryCounts.put(line, new AtomicInteger());
                    requestContainerOnHost(line);
                }
            }
        } catch (IOException e) {
            // On a read error, the hosts accepted so far stay requested and counted.
            LOG.warning("read node list file error");
        }
        // Replaces any ock_num value: the total is the number of tracked hosts, recovered ones
        // included. Example: 1 recovered host plus 2 new lines gives 3.
        this.numTotalOcks = hostRetryCounts.size();
        LOG.warning("numTotalOcks is : " + this.numTotalOcks);
        nodeListLoaded = true;
    }

    /**
     * Order matters. Tokens must exist before any launch, and clients must be started before
     * registering. The registration response feeds clamping and recovery. Recovery must precede
     * loadNodeList so that recovered hosts are not requested again.
     */
    private void initialize() throws YarnException, IOException {
        setupTokens();
        startAmrmClient();
        startNmClient();
        startYarnClient();
        RegisterApplicationMasterResponse response = registerAm();
        clampToMaxResources(response);
        recoverPreviousContainers(response);
        loadNodeList();
    }

    /**
     * entry point to kick off Master.
     *
     * @param args Command line args
     */
    public static void main(String[] args) {
        // Exceptions are only logged. finishMaster's result is not used.
        try {
            OckRunMaster appMaster = new OckRunMaster();

            if (!appMaster.setConf(args)) {
                LOG.warning("illegal ock nodes list path");
                return;
            }
            appMaster.initialize();

            appMaster.finishMaster();
        } catch (ParseException | IOException | YarnException e) {
            LOG.warning("Catch Exception:" + e);
        }
    }

    private void waitForCompletion()
    {
        // Polls every 200 ms until a callback sets finished or the completed count equals the
        // total. A total of 0 returns at once. An interrupt is logged and the loop continues.
        while (!this.finished && (this.numCompletedOcks.get() != this.numTotalOcks)) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                LOG.warning("Catch Exception:" + e.getMessage());
            }
        }

        LOG.warning("OckRun completed: ");
    }

    /**
     * Each future covers only the launcher task that submits startContainerAsync, not the
     * container's lifetime. Each wait is capped at 10 s, and failures or timeouts are logged and
     * skipped.
     */
    private void joinContainerThreads() {
        for (Map.Entry<String, Future<?>> entry : containerFutures.entrySet()) {
            try {
                entry.getValue().get(10L, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                LOG.warning("Thread Exception:" + e.getMessage());
            }
        }
    }

    private void stopNmClient() {
        this.nmClient.stop();
    }

    private boolean unregisterMaster() {
        boolean success = true;
        FinalApplicationStatus appStatus;
        // Example: total 3, completed 3, failed 1 gives 2 < 3, so the status is FAILED.
        if (numCompletedOcks.get() - numFailedOcks.get() >= numTotalOcks) {
            appStatus = FinalApplicationStatus.SUCCEEDED;
        } else {
            appStatus = FinalApplicationStatus.FAILED;
            success = false;
        }

        try {
            this.amrmClient.unregisterApplicationMaster(appStatus, null, null);
        } catch (YarnException | IOException e) {
            LOG.warning("Catch Exception:" + e);
        }
        // Runs whether or not unregistering succeeded.
        this.amrmClient.stop();
        return success;
    }

    /**
     * finish master
     *
     * @return boolean
     */
    private boolean finishMaster() {
        // Order: wait, let launch tasks finish, stop the NM client, unregister, then shut down the
        // shared pool.
        waitForCompletion();
        joinContainerThreads();
        stopNmClient();
        boolean success = unregisterMaster();
        ThreadPoolHolder.shutdown();
        return success;
    }

    /**
     * Thread to connect to the {@link ContainerManagementProtocol} and launch the container
     * that will execute the shell command.
     */
    private class ContainerLauncher implements Runnable {
        /**
         * Allocated container, container and ock d info
         */
        private final Container container;
        NodeManagerCallbackHandler callbackHandler;

        private final String ockId;

        ContainerLauncher(
                Container container, NodeManagerCallbackHandler containerListener,
                String ockId) {
            this.container = container;
            this.callbackHandler = containerListener;
            this.ockId = ockId;
        }

        /**
         * @return formatted ock start cmd from shells
         */
        private List<String> buildCommands() {
            // Produces one string, "bash <shellPath> 1><LOG_DIR>/stdout 2><LOG_DIR>/stderr " with
            // a trailing space. The NodeManager replaces <LOG_DIR> with the container log
            // directory and runs the string through a shell, so the redirects apply.
            Vector<CharSequence> vargs = new Vector<>(5);
            /**
             * Set executable command
             */
            vargs.add("bash");
            /**
             * Set shell script path
             */
            vargs.add(shellPath);

            /**
             * Add log redirect params
             * Redirect Stdout and Stderr to yarn log files
             */
            vargs.add("1><LOG_DIR>/stdout");

            vargs.add("2><LOG_DIR>/stderr");

            /**
             * Get final commands
             */
            StringBuilder command = new StringBuilder();
            for (CharSequence str : vargs) {
                command.append(str).append(" ");
            }
            List<String> commands = new ArrayList<>();
            commands.add(command.toString());
            return commands;
        }

        /**
         * container carry another 4 info: ockId, ockMem, envs and ockCmd
         */
        @Override
        /**
         * Connects to CM, sets up container launch context
         * for shell command and eventually dispatches the container
         * start request to the CM.
         */
        public void run() {

            /**
             * Set container local resources.
             */
            Map<String, LocalResource> localResources = new HashMap<>();

            /**
             * Prepare commands to execute for  container
             */
            List<String> commands = buildCommands();

            /**
             * Set ock env  exe command
             */
            Map<String, String> envs = new HashMap<>();

            // The ock id is unique per launch; YARN_OCK_MEM is the allocated memory in MB, which
            // can differ from the amount requested.
            envs.put("YARN_OCK_ID", this.ockId);
            envs.put("YARN_OCK_MEM", String.valueOf(this.container.getResource().getMemorySize()));

            // The NodeManager relaunches the process on any exit code, up to maxRetries times,
            // with a 0 ms interval. -1 leaves the failure validity interval unset. retryErrorCodes
            // is never filled in this class.
            ContainerRetryContext containerRetryContext = ContainerRetryContext.newInstance(
                    OckRunMaster.this.retryPolicy, OckRunMaster.this.retryErrorCodes,
                    OckRunMaster.this.maxRetries, unusedCount, unsetValue);

            /**
             * Set up the container launch context for the ockd
             * container specification
             */
            ContainerLaunchContext ctx = ContainerLaunchContext.newInstance(
                    localResources, envs, commands, null, OckRunMaster.this.tokens.duplicate(), null,
                    containerRetryContext);

            // Tracked before starting, so NodeManager callbacks for this id find the entry.
            callbackHandler.trackContainer(container.getId(), container);
            OckRunMaster.this.nmClient.startContainerAsync(container, ctx);
        }
    }

    class ResourceManagerCallbackHandler extends AMRMClientAsync.AbstractCallbackHandler {
        /**
         * @param containerStatus status of a completed container
         */
        private void handleCompletedContainer(ContainerStatus containerStatus) {
            /**
             * desc: handle completed container status
             */
            String message = "Got container status for containerID=" +
                    containerStatus.getContainerId() + ", state=" +
                    containerStatus.getState() + ", exitStatus=" +
                    containerStatus.getExitStatus() + ", host=" +
                    containerStatus.getHost() + ", diagnostics=" +
                    containerStatus.getDiagnostics();

            /**
             * desc: non complete state, just return
             */
            LOG.warning(message);
            // Only COMPLETE statuses affect counts or trigger retries.
            if (containerStatus.getState() != ContainerState.COMPLETE) {
                return;
            }

            // These cases are never re-requested. Handling a null or untracked host here also keeps
            // it from reaching the hostRetryCounts lookup below.
            int exitStatus = containerStatus.getExitStatus();
            /**
             * desc: command not found, normal exit or unknown host: count as completed and failed
             */
            if (exitStatus == 127 || exitStatus == ContainerExitStatus.SUCCESS
                    || containerStatus.getHost() == null
                    || !hostRetryCounts.containsKey(containerStatus.getHost())) {
                LOG.warning("container exits : exit status is " + exitStatus + " host is "
                        + containerStatus.getHost());
                numCompletedOcks.incrementAndGet();
                numFailedOcks.incrementAndGet();
                return;
            }

            // Below the limit, the host gets a new request and its count rises. Example with
            // maxRetries 2: counts 0 and 1 retry, count 2 ends as completed and failed, so the
            // host gets 3 launches in all.
            if (hostRetryCounts.get(containerStatus.getHost()).get() < maxRetries) {
                runningContainers.decrementAndGet();
                requestContainerOnHost(containerStatus.getHost());
                hostRetryCounts.get(containerStatus.getHost()).incrementAndGet();
            } else {
                LOG.warning("container exits : ockMaxRetries times has been tried ");
                numCompletedOcks.incrementAndGet();
                numFailedOcks.incrementAndGet();
            }
        }

        @Override
        public void onContainersCompleted(List<ContainerStatus> statuses) {
            LOG.warning("There have " + statuses.size() + " container(1)  have been completed.");

            // Ids unknown before recovery are buffered for recoverPreviousContainers; after
            // recovery they are ignored.
            for (ContainerStatus containerStatus : statuses) {
                /**
                 * containers not launched by this master are recorded
                 * until previous attempts have been recovered
                 */
                if (!launchedContainers.contains(containerStatus.getContainerId())) {
                    if (!recoveredFromPreviousAttempts) {
                        previousContainerStatuses.add(containerStatus);
                    }
                } else {
                    handleCompletedContainer(containerStatus);
                }
            }

            /**
             * container completed in all servers break out
             */
            if (numCompletedOcks.get() > 0 &&
                    numCompletedOcks.get() >= numTotalOcks) {
                // Reached only after at least one completion, so a total of 0 never sets finished
                // here.
                LOG.warning("Master finish: The number of completed containers exceeds total numbers");
                LOG.warning("numCompletedOcks : " + numCompletedOcks.get() + " numTotalOcks: " + numTotalOcks);
                finished = true;
            }
        }

        /**
         * The future is keyed by container id for joinContainerThreads. Adding the id to
         * launchedContainers routes its completion to handleCompletedContainer.
         */
        private void launchContainer(Container allocatedContainer, String ockId) {
            ContainerLauncher runnableLaunchContainer =
                    new ContainerLauncher(allocatedContainer, callbackHandler, ockId);

            Future<?> launchFuture = executor.submit(runnableLaunchContainer);
            containerFutures.put(allocatedContainer.getId().toString(), launchFuture);
            launchedContainers.add(allocatedContainer.getId());
        }

        /**
         * start container in allocated callback method
         *
         * @param allocatedContainers allocated containers
         */
        @Override
        public void onContainersAllocated(List<Container> allocatedContainers) {
            for (Container allocatedContainer : allocatedContainers) {
                if (runningContainers.get() == numTotalOcks) {
                    // Once the running count equals the total, extra allocations are handed back
                    // instead of launched.
                    amrmClient.releaseAssignedContainer(allocatedContainer.getId());
                    continue;
                }

                /**
                 * desc: assign the next ock id
                 */
                String ockId = Integer.toString(nextOckId);

                // Ids go 1, 2, 3 and are never reused; a retry gets a new id. Example: 3 hosts
                // with one retry use ids 1 to 4.
                runningContainers.incrementAndGet();
                nextOckId++;

                /**
                 * Launch and start the container on a separate thread to keep
                 * the main thread unblocked
                 * as all containers may not be allocated at one go.
                 */
                launchContainer(allocatedContainer, ockId);

                /**
                 * Find match request from request list
                 */
                Collection<AMRMClient.ContainerRequest> requestCollection =
                        amrmClient.getMatchingRequests(allocatedContainer.getAllocationRequestId());

                /**
                 * Remove the matched request for the allocated container
                 * from AMRMClientAsync
                 */
                for (AMRMClient.ContainerRequest containerReq : requestCollection) {
                    // All requests carry allocation request id 0, so the matching collection holds
                    // every outstanding request. Removing the one for this container's host stops
                    // the client from asking for that container again.
                    if (containerReq.getNodes().contains(allocatedContainer.getNodeId().getHost())) {
                        amrmClient.removeContainerRequest(containerReq);
                        break;
                    }
                }
            }
        }

        @Override
        public void onContainersUpdated(List<UpdatedContainer> containers) {
            for (UpdatedContainer container : containers) {
                nmClient.updateContainerResourceAsync(container.getContainer());
            }
        }

        @Override
        public void onRequestsRejected(List<RejectedSchedulingRequest> rejectedSchedulingRequests) {
            // Rejections draw on one pool of 10 for the whole run, one per rejected request.
            // Example: 4 then 6 rejections reach 0 and set finished instead of resubmitting.
            List<SchedulingRequest> reqsToResubmit = new ArrayList<>();
            for (RejectedSchedulingRequest request : rejectedSchedulingRequests) {
                reqsToResubmit.add(request.getRequest());
            }

            /**
             * resubmit until the remaining retries are used up
             */
            totalOckRetries.addAndGet(-1 * reqsToResubmit.size());
            if (totalOckRetries.get() <= 0) {
                LOG.warning("Master Finished : totalOckRetries < 0");
                finished = true;
            } else {
                amrmClient.addSchedulingRequests(reqsToResubmit);
            }
        }

        /**
         * A shutdown request is ignored; the master ends only through finished or the completion
         * counts.
         */
        @Override
        public void onShutdownRequest() {
        }

        @Override
        public void onNodesUpdated(List<NodeReport> updatedNodes) {
            for (NodeReport nodeReport : updatedNodes) {
                String nodeHost = nodeReport.getNodeId().getHost();
                LOG.warning("NodeUpdate: " + nodeHost + " state: " + nodeReport.getNodeState());
                // A SHUTDOWN node is dropped from tracking and from the running count. A RUNNING
                // report for an untracked host of the nodes list adds it back at 0 attempts and
                // requests a container there. numTotalOcks is not changed either way.
                if (nodeReport.getNodeState() == NodeState.SHUTDOWN) {
                    runningContainers.decrementAndGet();
                    hostRetryCounts.remove(nodeHost);
                } else if (nodeReport.getNodeState() == NodeState.RUNNING &&
                        !hostRetryCounts.containsKey(nodeHost) && listedHosts.contains(nodeHost)) {
                    LOG.warning("Host " + nodeHost + " restarted. Launch ockd on this node again");
                    hostRetryCounts.put(nodeHost, new AtomicInteger());
                    requestContainerOnHost(nodeHost);
                }
            }
        }

        @Override
        public float getProgress() {
            // Returns 0 before the list is loaded or when the total is 0; otherwise the completed
            // fraction, e.g. 2 of 4 gives 0.5.
            if (!nodeListLoaded) {
                return 0;
            }

            if (numTotalOcks != 0) {
                return (float) numCompletedOcks.get() / numTotalOcks;
            }
            return 0;
        }

        @Override
        public void onError(Throwable e) {
            LOG.warning("Master finished: " + e.getMessage());
            // Any async client error ends the wait loop in waitForCompletion.
            finished = true;
        }
    }

    /**
     * Handle calls from NodeManager.
     */
    class NodeManagerCallbackHandler extends NMClientAsync.AbstractCallbackHandler {
        /**
         * container map running for system
         */
        private final ConcurrentMap<ContainerId, Container> runningContainers = new ConcurrentHashMap<>();
        /**
         * master is the enclosing instance. The map above shadows the outer runningContainers
         * counter and holds only id-to-container entries.
         */
        private final OckRunMaster master;

        NodeManagerCallbackHandler(final OckRunMaster master) {
            this.master = master;
        }

        /**
         * @param containerId source container id
         * @param container   update runningContainers map
         */
        public void trackContainer(ContainerId containerId, Container container) {
            // The first registration for an id is kept.
            runningContainers.putIfAbsent(containerId, container);
        }

        @Override
        public void onContainerStarted(
                ContainerId containerId, Map<String, ByteBuffer> allServiceResponse) {
            LOG.warning("Container : " + containerId.toString() + " started" + " " + "numCompletedOcks is " +
                    numCompletedOcks.get());
        }

        @Override
        public void onContainerStatusReceived(
                ContainerId containerId, ContainerStatus containerStatus) {
        }

        @Override
        public void onContainerStopped(ContainerId containerId) {
            LOG.warning("Container " + containerId.toString() + " stopped");
            this.runningContainers.remove(containerId);
        }

        @Override
        public void onStartContainerError(ContainerId containerId, Throwable t) {
            LOG.warning("Contariner starts, container id is  " + containerId.toString());
            this.runningContainers.remove(containerId);
            // A failed start counts as completed and failed, and no new request is made for its
            // host.
            master.numCompletedOcks.incrementAndGet();
            master.numFailedOcks.incrementAndGet();
        }

        @Override
        public void onGetContainerStatusError(
                ContainerId containerId, Throwable t) {
        }

        @Override
        public void onStopContainerError(ContainerId containerId, Throwable t) {
            this.runningContainers.remove(containerId);
        }

        @Override
        public void onContainerResourceIncreased(
                ContainerId containerId, Resource resource) {
        }

        @Override
        public void onContainerResourceUpdated(ContainerId containerId,
                                               Resource resource) {
        }

        @Override
        public void onUpdateContainerResourceError(
                ContainerId containerId, Throwable t) {
        }

        @Override
        public void onIncreaseContainerResourceError(
                ContainerId containerId, Throwable t) {
        }
    }
}
