/*
 * These tests run GenerateEventClassesTask end to end. Each call to generate starts a local HTTP
 * server that answers with a fixed JSON body, registers the task in a ProjectBuilder project
 * rooted in the temporary directory, and runs the task's actions directly. The first test reads
 * the Kotlin sources that were written and checks individual lines. The second test checks the
 * exact IllegalArgumentException message for each failure case.
 */
package tasks

import com.sun.net.httpserver.HttpServer
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream

class GenerateEventClassesTaskTest {

    @TempDir
    lateinit var dir: File

    /**
     * This is a getter, so it reads dir only after JUnit has injected it, and the default
     * outputDir in generate is built from it at each call.
     */
    private val sourceRoot get() = File(dir, "src/main/kotlin")

    /** Runs generateEventClasses as a build does, against an API on 127.0.0.1 that answers [body]. */
    private fun generate(
        body: String,
        gzip: Boolean = false,
        apiKey: String = "secret",
        outputDir: File = File(sourceRoot, "com/app/gen"),
    ) {
        // Port 0 lets the operating system pick a free port, which the apiUrl reads back through
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            if (exchange.requestHeaders.getFirst("X-TS-API-KEY") != "secret") {
                exchange.sendResponseHeaders(401, -1)
            } else {
                var bytes = body.toByteArray()
                if (gzip) {
                    // use closes the GZIPOutputStream before toByteArray runs, which writes the
                    // gzip trailer; without the close the client would receive a truncated stream.
                    bytes = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
                    exchange.responseHeaders.set("Content-Encoding", "gzip")
                }
                // The declared length must be the size after compression, not the size of the
                // original JSON.
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            exchange.close()
        }
        server.start()
        try {
            val project = ProjectBuilder.builder().withProjectDir(dir).build()
            val task = project.tasks.register("generateEventClasses", GenerateEventClassesTask::class.java) {
                it.apiKey.set(apiKey)
                it.apiUrl.set("http://127.0.0.1:${server.address.port}/internal/v1/definitions/all")
                it.outputDir.set(outputDir)
            }.get()
            task.actions.forEach { it.execute(task) }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `writes one object per definition in the package outputDir gives`() {
        generate(
            """{"data": {"definitions": [
                {"name": "user_signed_up", "title": "Signed \"up\"", "version": 3, "price": 4.5, "active": true,
                 "big": 3000000000, "created_at": 1700000000, "tags": ["auth", "new"],
                 "properties": [{"name": "plan"}, {"name": "userId"}, {"name": "device_info", "sub_properties": [{"name": "os"}]}]},
                {"name": "app_opened", "properties": null}
            ]}}""",
            gzip = true,
        )

        // Trimming removes indentation, so a line matches at any nesting depth, and the check
        // below tests only presence, not order.
        val signedUp = File(sourceRoot, "com/app/gen/events/UserSignedUp.kt").readLines().map { it.trim() }
        // In these expectations, user_signed_up becomes UserSignedUp and device_info becomes
        // DEVICE_INFO plus a DeviceInfoSubProperty object. Both 3000000000 and 1700000000 appear
        // as String constants, while 3 stays Int.
        listOf(
            "package com.app.gen.events",
            "public object UserSignedUp {",
            "public const val NAME: String = \"user_signed_up\"",
            "public const val TITLE: String = \"Signed \\\"up\\\"\"",
            "public const val VERSION: Int = 3",
            "public const val PRICE: Double = 4.5",
            "public const val ACTIVE: Boolean = true",
            "public const val BIG: String = \"3000000000\"",
            "public const val CREATED_AT: String = \"1700000000\"",
            "public val TAGS: List<String> = listOf(\"auth\", \"new\")",
            "public object Properties {",
            "public const val PLAN: String = \"plan\"",
            "public const val USERID: String = \"userId\"",
            "public const val DEVICE_INFO: String = \"device_info\"",
            "public object DeviceInfoSubProperty {",
            "public const val OS: String = \"os\"",
        ).forEach { assertTrue(it in signedUp, "missing line: $it") }

        val opened = File(sourceRoot, "com/app/gen/events/AppOpened.kt").readText()
        assertTrue("public const val NAME: String = \"app_opened\"" in opened)
        // A definition with "properties": null gets no Properties object.
        assertTrue("Properties" !in opened)
    }

    @Test
    fun `stops with its own message on each mistake it checks`() {
        val ok = """{"data": {"definitions": [{"name": "app_opened"}]}}"""
        // assertThrows fails if nothing is thrown or a different type is thrown, so each case also
        // pins the exception type.
        fun failure(run: () -> Unit) = assertThrows<IllegalArgumentException> { run() }.message!!

        // The wrong key produces a 401 from the local server, and only the start of the message is
        // checked.
        assertTrue(failure { generate(ok, apiKey = "wrong") }.startsWith("Failed to fetch events from API"))
        assertEquals("Definitions array is missing or invalid.", failure { generate("""{"data": {}}""") })
        assertEquals(
            "Missing or null field: `name`. Please fix it in the dashboard.",
            failure { generate("""{"data": {"definitions": [{"version": 1}]}}""") },
        )
        // This outputDir lies outside src/main/kotlin, so the source-folder check rejects it.
        assertEquals(
            "❌ outputDir must be inside a Java or Kotlin source folder",
            failure { generate(ok, outputDir = File(dir, "generated")) },
        )
    }
}
