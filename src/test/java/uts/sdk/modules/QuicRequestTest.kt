/*
 * Tests the request module's requestByJs and its protocol log against a local JDK HttpServer on a
 * free port. The server has three routes: /echo answers 201 and reflects the method, a header and
 * the body, /missing answers 404, and /slow stalls for 1500 ms. The request helper passes a JSON
 * options string, waits until either callback fires and parses the single JSON reply. The server
 * starts fresh before each test and stops after it.
 */
package uts.sdk.modules

import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.quicRequest.requestByJs
import uts.sdk.modules.quicRequest.setProtocolLogByJs
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class QuicRequestTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * The lists are synchronized because callbacks arrive on worker threads while the test thread
     * polls their sizes.
     */
    private val success = Collections.synchronizedList(mutableListOf<List<Any?>>())
    private val fail = Collections.synchronizedList(mutableListOf<List<Any?>>())

    @Before
    fun setUp() {
        TestHost.activity()
        // Port 0 makes the OS pick a free port, which is read back from server.address when base
        // is built.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/echo") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            // The reply joins the method, the X-Token header and the body with spaces, so one
            // assertion checks that all three were sent.
            val reply = "${ex.requestMethod} ${ex.requestHeaders.getFirst("X-Token")} $body".toByteArray()
            ex.responseHeaders.add("X-Reply", "yes")
            // Three values under one header name check that the module joins them as "first,
            // second, third".
            for (v in listOf("first", "second", "third")) ex.responseHeaders.add("X-Multi", v)
            ex.sendResponseHeaders(201, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        server.createContext("/missing") { ex ->
            val reply = "not here".toByteArray()
            ex.sendResponseHeaders(404, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        server.createContext("/slow") { ex ->
            Thread.sleep(1500)
            // A length of -1 sends no body; the 1500 ms sleep outlasts the 300 ms timeout used in
            // errorPaths.
            ex.sendResponseHeaders(200, -1)
            ex.close()
        }
        // A cached pool keeps the slow handler from holding up the other routes.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun tearDown() = server.stop(0)

    private fun request(options: String): UTSJSONObject {
        success.clear(); fail.clear()
        // requestByJs returns true once the request is accepted; the result arrives later through
        // a callback.
        assertTrue(requestByJs(options, TestHost.callback(success), TestHost.callback(fail)))
        TestHost.await { success.isNotEmpty() || fail.isNotEmpty() }
        // Exactly one callback must have fired across success and fail together.
        return JSON.parse((success + fail).single()[0] as String) as UTSJSONObject
    }

    @Test
    fun requestWithMethodHeadersBodyAndTimeout() {
        // The method is sent in lowercase but the echo shows POST.
        val res = request("""{"url":"$base/echo","method":"post","headers":[{"name":"X-Token","value":"t1"}],"body":"hello","timeout":5000}""")
        assertEquals(1, success.size)
        assertEquals(201, res.getNumber("statusCode"))
        assertEquals("POST t1 hello", res.getString("data"))
        val header = res.getJSON("header")!!.toMap().entries
        // Header names are matched without regard to case.
        assertEquals("yes", header.single { it.key.equals("X-Reply", true) }.value)
        assertEquals("first, second, third", header.single { it.key.equals("X-Multi", true) }.value)
    }

    @Test
    fun protocolLogReportsEachFinishedRequest() {
        val log = Collections.synchronizedList(mutableListOf<List<Any?>>())
        setProtocolLogByJs(true, TestHost.callback(log))
        request("""{"url":"$base/echo"}""")
        TestHost.await { log.size >= 2 }
        // The second log entry has the form "http/1.1", two spaces, then the URL.
        assertEquals("http/1.1  $base/echo", log[1][0])
        setProtocolLogByJs(false, TestHost.callback(log))
        request("""{"url":"$base/echo"}""")
        // The pause gives any late entry time to arrive; with logging off, only one more entry
        // appears, starting with "[QuicProto]".
        Thread.sleep(200)
        assertEquals(3, log.size)
        assertTrue((log[2][0] as String).startsWith("[QuicProto]"))
    }

    @Test
    fun errorPaths() {
        // Binding and closing a socket yields a port that nothing listens on, so the connection is
        // refused.
        val closedPort = ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val refused = request("""{"url":"http://127.0.0.1:$closedPort/x","timeout":2000}""")
        assertEquals(1, fail.size)
        assertEquals(-1, refused.getNumber("errCode"))
        val timedOut = request("""{"url":"$base/slow","timeout":300}""")
        assertEquals(1, fail.size)
        assertTrue(timedOut.getString("errMsg")!!.contains("timed out"))
        val missing = request("""{"url":"$base/missing"}""")
        // A 404 still goes to success and carries the body.
        assertEquals(1, success.size)
        assertEquals(404, missing.getNumber("statusCode"))
        assertEquals("not here", missing.getString("data"))
        // Options with no url go to fail.
        request("""{"method":"GET"}""")
        assertEquals(1, fail.size)
    }
}
