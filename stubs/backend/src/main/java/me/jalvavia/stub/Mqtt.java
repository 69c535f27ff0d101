// Stand-in for the app's backend MQTT side: runs Debian's mosquitto (MQTT 5 over plain TCP) for the terminals and
// publishes config, commands and print jobs to them with the HiveMQ client; terminal events and status are recorded.
package me.jalvavia.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

final class Mqtt {
    final String url;
    private Process broker;
    private Mqtt5AsyncClient client;

    private Mqtt(String url) { this.url = url; }

    /**
     * With an external broker URL it only connects; else it starts mosquitto on 127.0.0.1:port.
     * Null when no broker can be had (the REST side then runs alone).
     */
    static Mqtt start(String externalUrl, int port, String mosquittoBin, BiConsumer<String, JsonObject> onMessage) {
        Mqtt m = new Mqtt(externalUrl != null ? externalUrl : "tcp://127.0.0.1:" + port);
        URI u = URI.create(m.url);
        try {
            if (externalUrl == null) m.broker = spawn(port, mosquittoBin);
            m.client = Mqtt5Client.builder().identifier("stub-backend-" + ProcessHandle.current().pid())
                    .serverHost(u.getHost()).serverPort(u.getPort() > 0 ? u.getPort() : 1883)
                    .automaticReconnectWithDefaultConfig().buildAsync();
            m.client.connect().get(10, TimeUnit.SECONDS);
            for (String filter : List.of("terminals/+/events", "terminals/+/status"))
                m.client.subscribeWith().topicFilter(filter).qos(MqttQos.AT_LEAST_ONCE).callback(p -> {
                    try {
                        String body = new String(p.getPayloadAsBytes(), StandardCharsets.UTF_8);
                        onMessage.accept(p.getTopic().toString(), JsonParser.parseString(body).getAsJsonObject());
                    } catch (Exception ignored) {
                        // a payload that is not a JSON object is not recorded
                    }
                }).send();
            return m;
        } catch (Exception e) {
            System.err.println("stub-backend: no MQTT broker (" + e + "); install Debian's mosquitto or pass --mqtt-url");
            m.stop();
            return null;
        }
    }

    private static Process spawn(int port, String bin) throws Exception {
        String exe = bin;
        if (exe == null) for (String c : List.of("/usr/sbin/mosquitto", "/usr/bin/mosquitto", "/usr/local/sbin/mosquitto"))
            if (new File(c).canExecute()) exe = c;
        if (exe == null) throw new IllegalStateException("mosquitto not found");
        File conf = File.createTempFile("stub-mosquitto-", ".conf");
        conf.deleteOnExit();
        Files.writeString(conf.toPath(), "listener " + port + " 127.0.0.1\nprotocol mqtt\nallow_anonymous true\npersistence false\n");
        File log = File.createTempFile("stub-mosquitto-", ".log");
        log.deleteOnExit();
        Process p = new ProcessBuilder(exe, "-c", conf.getPath()).redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; i < 100; i++) {
            if (!p.isAlive()) throw new IllegalStateException("mosquitto exited: " + Files.readString(log.toPath()).trim());
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return p;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        p.destroy();
        throw new IllegalStateException("mosquitto did not open port " + port);
    }

    boolean publish(String topic, JsonObject payload, boolean retain) {
        if (client == null || !client.getState().isConnected()) return false;
        client.publishWith().topic(topic).qos(MqttQos.AT_LEAST_ONCE).retain(retain)
                .payload(J.GSON.toJson(payload).getBytes(StandardCharsets.UTF_8)).send();
        return true;
    }

    void stop() {
        try { if (client != null) client.disconnect().get(2, TimeUnit.SECONDS); } catch (Exception ignored) { /* shutting down */ }
        if (broker != null) broker.destroy();
    }
}
