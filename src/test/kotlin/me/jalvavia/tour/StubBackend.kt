package me.jalvavia.tour

import java.io.File

/**
 * Starts the stand-in backend (stubs/backend) once per test JVM, as a separate process on a free
 * port of this machine, and points the app at it through the jalvavia.api.url setting.
 */
object StubBackend {
    /** The app's base URL on the stand-in, e.g. http://127.0.0.1:PORT/api/. */
    fun start(mqttPort: Int = 0): String {
        System.getProperty("jalvavia.api.url")?.let { return it }
        val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(
            java, "-cp", classPath, "me.jalvavia.stub.BackendMain", "--port", "0", "--mqtt-port", mqttPort.toString(),
            "--seed", File("../stubs/backend/seed.json").takeIf { it.exists() }?.path ?: "stubs/backend/seed.json",
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val ready = process.inputStream.bufferedReader().readLine() ?: error("stand-in backend did not start")
        val port = ready.substringAfterLast(' ').trim()
        val base = "http://127.0.0.1:$port"
        System.setProperty("jalvavia.api.url", "$base/api/")
        System.setProperty("jalvavia.telemetry.url", "$base/api/")
        System.setProperty("jalvavia.health.url", "$base/health")
        if (mqttPort > 0) System.setProperty("jalvavia.mqtt.url", "tcp://127.0.0.1:$mqttPort")
        return "$base/api/"
    }
}
