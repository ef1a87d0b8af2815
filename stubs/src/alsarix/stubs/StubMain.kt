// Stand-in for the AMS backend, not the real server: run it with AMS_STUB_PORT and AMS_STUB_SEED.
package alsarix.stubs

/** Serves until killed; the app reaches it through its `AMS_API_URL` setting. */
fun main() {
    val port = System.getenv("AMS_STUB_PORT")?.toInt() ?: 8080
    val seed = System.getenv("AMS_STUB_SEED")?.let { readSeed(it) } ?: StubSeed()
    val server = startStubServer(port, StubBackend(seed))
    println("AMS backend stand-in at http://localhost:${server.address.port}")
}
