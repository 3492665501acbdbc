package com.huawei.ock.launch.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs run as their users run them: the client and the master each in a JVM of its own, against
 * the YARN and KDC stand-in of stubs/, started once as its own process.
 */
class OckRunJobsTest {
    private static final Map<String, String> STAND_IN = new HashMap<>();
    private static String classpath;
    private static String host;
    private static Process standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        classpath = Files.readString(Path.of("target/stubs.classpath")).trim();
        host = Files.readString(Path.of("/proc/sys/kernel/hostname")).trim();
        Path log = Path.of("target/standin-test.log");
        standIn = new ProcessBuilder("java", "-cp", classpath, "stubs/YarnStandIn.java", "target/standin-test")
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Among Hadoop's log lines, the stand-in prints "name: value" lines, then its ready line.
        for (int i = 0; i < 240 && standIn.isAlive() && !Files.readString(log).contains("stand-in ready"); i++) {
            Thread.sleep(500);
        }
        for (String line : Files.readAllLines(log)) {
            String[] fact = line.split(": ", 2);
            STAND_IN.put(fact[0], fact.length > 1 ? fact[1] : "");
        }
        assertTrue(STAND_IN.containsKey("NodeManager log folders"), "stand-in did not start");
    }

    @AfterAll
    static void stopStandIn() throws InterruptedException {
        standIn.destroy();
        standIn.waitFor(1, TimeUnit.MINUTES);
    }

    @Test
    void submitRunsTheScriptOnceOnEachListedRunningHost(@TempDir Path dir) throws Exception {
        // The container gets the master's tokens, but not the master's own AM-RM token.
        submit(dir, "grep -c YARN_AM_RM_TOKEN \"$HADOOP_TOKEN_FILE_LOCATION\" >> " + dir.resolve("runs") + "; exit 0");
        assertEquals(List.of("1 8192", "0"), Files.readAllLines(dir.resolve("runs")));
        assertFinishedFailed(dir);
    }

    @Test
    void kerberosLoginFromTheKeytabSubmitsAndAWrongPrincipalSubmitsNothing(@TempDir Path dir) throws Exception {
        String log = submit(dir, "exit 0", kerberos("nobody@EXAMPLE.COM"));
        assertTrue(log.contains("kerberos certification fail"), log);
        assertFalse(Files.exists(dir.resolve("appId")));

        submit(dir, "exit 0", kerberos(STAND_IN.get("client principal")));
        assertEquals(List.of("1 8192"), Files.readAllLines(dir.resolve("runs")));
        assertFinishedFailed(dir);
    }

    @Test
    void aFailedScriptIsRelaunchedThenRequestedAgainUpToTheRetries(@TempDir Path dir) throws Exception {
        // Past one container-monitor interval, so that the NodeManager reports the host.
        submit(dir, "sleep 3; exit 1", "--ock_max_retries", "1");
        assertEquals(List.of("1 8192", "1 8192", "2 8192", "2 8192"), Files.readAllLines(dir.resolve("runs")));
        assertFinishedFailed(dir);
    }

    @Test
    void wrongArgumentsSubmitNothingAndTheMasterNeedsANodesList(@TempDir Path dir) throws Exception {
        String log = runJava(dir, OckRunClient.class.getName(), "--ock_run_shell_path", "ock.sh",
                "--ock_nodes_list_path", "nodes", "--appId_path", dir.resolve("appId").toString());
        assertTrue(log.contains("invalidated argument values"), log);
        assertFalse(Files.exists(dir.resolve("appId")));

        log = runJava(dir, OckRunClient.class.getName(), "--ock_run_shell_path", "ock.sh", "--ock_jar_path", "ock.jar",
                "--ock_nodes_list_path", "nodes", "--appId_path", dir.resolve("missing/appId").toString());
        assertTrue(log.contains("invalidated argument values"), log);

        log = runJava(dir, OckRunMaster.class.getName());
        assertTrue(log.contains("illegal ock nodes list path"), log);
    }

    private static String[] kerberos(String user) {
        return new String[] {"--need_kerberos", "true", "--kerberos_conf", STAND_IN.get("krb5.conf"),
            "--kerberos_user", user, "--kerberos_keyTable", STAND_IN.get("keytab")};
    }

    /**
     * Submits an ock script that adds "YARN_OCK_ID YARN_OCK_MEM" to dir/runs at each start, with a nodes
     * list of this host twice, an empty line and a host that is no node. The appId file is given by its
     * bare name, in dir.
     */
    private static String submit(Path dir, String scriptEnd, String... options) throws Exception {
        Path script = Files.writeString(dir.resolve("ock.sh"),
                "echo \"$YARN_OCK_ID $YARN_OCK_MEM\" >> " + dir.resolve("runs") + "\n" + scriptEnd + "\n");
        Path nodes = Files.write(dir.resolve("nodes"), List.of(host, host, "", "no-such-node"));
        List<String> args = new ArrayList<>(List.of("--ock_run_shell_path", script.toString(),
                "--ock_jar_path", new File("target/classes").getAbsolutePath(),
                "--ock_nodes_list_path", nodes.toString(), "--appId_path", "appId"));
        args.addAll(List.of(options));
        return runJava(dir, OckRunClient.class.getName(), args.toArray(new String[0]));
    }

    private static void assertFinishedFailed(Path dir) throws IOException {
        URL app = new URL(STAND_IN.get("ResourceManager web") + "/ws/v1/cluster/apps/"
                + Files.readString(dir.resolve("appId")));
        try (InputStream in = app.openStream()) {
            String report = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(report.contains("\"state\":\"FINISHED\",\"finalStatus\":\"FAILED\""), report);
        }
    }

    /**
     * Runs a main class of the project in a JVM of its own in dir, with the stand-in's conf folder first
     * on the class path, and returns what it logged.
     */
    private static String runJava(Path dir, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("java", "-cp", String.join(File.pathSeparator,
                STAND_IN.get("conf folder"), new File("target/classes").getAbsolutePath(), classpath), mainClass));
        command.addAll(List.of(args));
        File log = File.createTempFile("ock", ".log", new File("target"));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(log).start();
        if (!process.waitFor(3, TimeUnit.MINUTES)) {
            process.destroyForcibly();
        }
        String output = Files.readString(log.toPath());
        assertFalse(output.contains("Exception in thread"), output);
        return output;
    }
}
