// Stand-in for the app's REST backend: the entry point. Serves http://HOST:PORT/api/ and /health from in-memory
// state seeded from seed.json, and an MQTT 5 broker (mosquitto) for the terminals.
//
//   java -jar stubs/backend/target/stub-backend-3.0.6.jar [--port 18080] [--seed stubs/backend/seed.json]
//        [--host 127.0.0.1] [--mqtt-port 18883 | --mqtt-url tcp://host:port | --mqtt-port 0 (no MQTT)] [--mosquitto PATH]
// Each option may also be given as a system property: -Dstub.port=..., -Dstub.seed=..., -Dstub.host=..., -Dstub.mqttPort=...,
// -Dstub.mqttUrl=..., -Dstub.mosquitto=...
package me.jalvavia.stub;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class BackendMain {
    private BackendMain() {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        int port = Integer.parseInt(option(opt, "port", "stub.port", "18080"));
        int mqttPort = Integer.parseInt(option(opt, "mqtt-port", "stub.mqttPort", "18883"));
        String host = option(opt, "host", "stub.host", "127.0.0.1");
        Path seed = Path.of(option(opt, "seed", "stub.seed", defaultSeed()));

        Store st = new Store(seed);
        Auth auth = new Auth(st);
        Http http = new Http(st, auth);
        Catalog catalog = new Catalog(st);
        Devices devices = new Devices(st);
        Invoices invoices = new Invoices(st, catalog, devices, auth);
        auth.register(http);
        catalog.register(http);
        invoices.register(http);
        new Reports(st).register(http);
        new Tables(st, invoices, devices).register(http);
        new Sync(st, catalog, invoices, auth).register(http);
        new Office(st).register(http);
        devices.register(http);

        String mqttUrl = option(opt, "mqtt-url", "stub.mqttUrl", null);
        if (mqttUrl != null || mqttPort > 0)
            devices.mqtt = Mqtt.start(mqttUrl, mqttPort, option(opt, "mosquitto", "stub.mosquitto", null), devices::onMqtt);

        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", http);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop(0);
            if (devices.mqtt != null) devices.mqtt.stop();
        }));
        if (devices.mqtt != null) System.err.println("stub-backend mqtt " + devices.mqtt.url);
        System.out.println("stub-backend listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    private static String option(Map<String, String> opt, String arg, String prop, String dflt) {
        return opt.getOrDefault(arg, System.getProperty(prop, dflt));
    }

    /** seed.json beside the module: next to the jar's target/ folder, else under the working directory. */
    private static String defaultSeed() {
        try {
            Path jar = Path.of(BackendMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path beside = jar.getParent().getParent().resolve("seed.json");
            if (Files.exists(beside)) return beside.toString();
        } catch (Exception ignored) {
            // fall through to the working-directory guesses
        }
        return Files.exists(Path.of("seed.json")) ? "seed.json" : "stubs/backend/seed.json";
    }
}
