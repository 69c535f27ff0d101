package me.jalvavia.tour

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Starts the stand-in backend (stubs/backend) once per test JVM, as a separate process on a free
 * port of this machine, with its MQTT broker on [mqttPort] (a free port when 0), and points the app at
 * both through the jalvavia.api.url and jalvavia.mqtt.url settings.
 */
object StubBackend {
    /** The app's base URL on the stand-in, e.g. http://127.0.0.1:PORT/api/. */
    fun start(mqttPort: Int = 0): String {
        System.getProperty("jalvavia.api.url")?.let { return it }
        val broker = mqttPort.takeIf { it > 0 } ?: java.net.ServerSocket(0).use { it.localPort }
        val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(
            java, "-cp", classPath, "me.jalvavia.stub.BackendMain", "--port", "0", "--mqtt-port", broker.toString(),
            "--seed", File("../stubs/backend/seed.json").takeIf { it.exists() }?.path ?: "stubs/backend/seed.json",
        ).redirectError(File(System.getProperty("java.io.tmpdir"), "stub-backend.log"))
            // not the test JVM's own stderr: a backend left running would keep Maven waiting on that pipe
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val ready = process.inputStream.bufferedReader().readLine() ?: error("stand-in backend did not start")
        val port = ready.substringAfterLast(' ').trim()
        val base = "http://127.0.0.1:$port"
        System.setProperty("jalvavia.api.url", "$base/api/")
        System.setProperty("jalvavia.telemetry.url", "$base/api/")
        System.setProperty("jalvavia.health.url", "$base/health")
        System.setProperty("jalvavia.connectivity.urls", "$base/health")
        System.setProperty("jalvavia.mqtt.url", "tcp://127.0.0.1:$broker")
        return "$base/api/"
    }

    /** Posts [json] (gets, when null) to the stand-in's operator console, /stub/[path] beside the app's base URL [api]; its answer. */
    fun console(api: String, path: String, json: String? = "{}"): String =
        okhttp3.OkHttpClient().newCall(
            okhttp3.Request.Builder().url(api.removeSuffix("api/") + "stub/" + path)
                .method(if (json == null) "GET" else "POST", json?.toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { it.body!!.string() }
}
