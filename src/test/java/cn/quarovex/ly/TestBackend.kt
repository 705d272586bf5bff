package cn.quarovex.ly

import cn.quarovex.ly.util.AuthManager
import stubserver.StubServer

/** The stand-in backend on loopback, started once per class loader; the app's base-URL setting points at it. */
object TestBackend {
    val server: StubServer = StubServer.start(0)

    init {
        System.setProperty("quarovex.baseUrl", server.baseUrl())
    }

    /** Points the app at the server; call before the app starts (e.g. in @BeforeClass). */
    fun use(): StubServer {
        AuthManager.baseUrl = server.baseUrl()
        return server
    }
}
