/*
 * Stand-in for a YARN cluster and its KDC, for running OckRunClient and OckRunMaster on one machine.
 * It is not part of the product: it starts Hadoop's own MiniYARNCluster (one ResourceManager and one
 * NodeManager that launches real containers with bash) and MiniKdc, writes the conf folder that a
 * YARN client reads, and stays up until stopped.
 *
 * Run with the Java source launcher and the class path that the build writes:
 *   java -cp "$(cat target/stubs.classpath)" stubs/YarnStandIn.java <work folder>
 */

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;

public class YarnStandIn {
    public static void main(String[] args) throws Exception {
        // The NodeManager is named by the reverse lookup of 127.0.0.1 and containers report the
        // machine's host name: this hosts file makes both the same. It must be set before any name
        // lookup in this JVM.
        Path work = Path.of(args.length > 0 ? args[0] : "target/standin").toAbsolutePath();
        File confDir = Files.createDirectories(work.resolve("conf")).toFile();
        String host = Files.readString(Path.of("/proc/sys/kernel/hostname")).trim();
        Path hosts = Files.writeString(work.resolve("hosts"), "127.0.0.1 " + host + " localhost\n");
        System.setProperty("jdk.net.hosts.file", hosts.toString());

        MiniKdc kdc = new MiniKdc(MiniKdc.createConf(), work.resolve("kdc").toFile());
        kdc.start();
        File keytab = work.resolve("ock.keytab").toFile();
        String rmPrincipal = "rm/" + host;
        kdc.createPrincipal(keytab, "ock", rmPrincipal);

        YarnConfiguration conf = new YarnConfiguration();
        // The client's defaults ask for 10240 MB for the master and for each ock, clamped to 8192.
        conf.setInt("yarn.minicluster.yarn.nodemanager.resource.memory-mb", 20480);
        // The container monitor reports a container's host; the memory checks stay off.
        conf.setBoolean("yarn.minicluster.control-resource-monitoring", true);
        conf.setBoolean(YarnConfiguration.NM_PMEM_CHECK_ENABLED, false);
        conf.setBoolean(YarnConfiguration.NM_VMEM_CHECK_ENABLED, false);
        conf.setLong(YarnConfiguration.NM_CONTAINER_MON_INTERVAL_MS, 1000);
        MiniYARNCluster cluster = new MiniYARNCluster("ock-standin", 1, 1, 1);
        cluster.init(conf);
        cluster.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            cluster.stop();
            kdc.stop();
        }));

        // The master runs from yarn.application.classpath: this JVM's own jars and the conf folder.
        StringJoiner classpath = new StringJoiner(",");
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classpath.add(new File(entry).getAbsolutePath());
        }
        classpath.add(confDir.getPath());
        Configuration site = new Configuration(false);
        for (String key : new String[] {YarnConfiguration.RM_ADDRESS, YarnConfiguration.RM_SCHEDULER_ADDRESS,
                YarnConfiguration.RM_WEBAPP_ADDRESS}) {
            site.set(key, cluster.getConfig().get(key));
        }
        site.set(YarnConfiguration.YARN_APPLICATION_CLASSPATH, classpath.toString());
        site.set(YarnConfiguration.RM_PRINCIPAL, rmPrincipal + "@" + kdc.getRealm());
        // This ResourceManager itself is not secured.
        site.setBoolean("ipc.client.fallback-to-simple-auth-allowed", true);
        try (OutputStream out = new FileOutputStream(new File(confDir, "yarn-site.xml"))) {
            site.writeXml(out);
        }

        System.out.println("conf folder: " + confDir);
        System.out.println("krb5.conf: " + kdc.getKrb5conf().getAbsolutePath());
        System.out.println("keytab: " + keytab);
        System.out.println("client principal: ock@" + kdc.getRealm());
        System.out.println("ResourceManager web: http://" + site.get(YarnConfiguration.RM_WEBAPP_ADDRESS));
        System.out.println("NodeManager log folders: "
                + cluster.getNodeManager(0).getConfig().get(YarnConfiguration.NM_LOG_DIRS));
        System.out.println("stand-in ready; stop it with Ctrl-C");
        Thread.currentThread().join();
    }
}
