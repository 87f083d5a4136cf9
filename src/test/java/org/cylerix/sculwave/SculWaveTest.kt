/*
 * Runs the plugin inside a StandinServer against a node backend process, then checks its behaviour
 * by reading the lines both sides print. A daemon thread copies the backend's output into
 * backendLines. start() takes the last word of the backend's first line as the port and writes it
 * into config.yml before the plugin is enabled. Voice states reach the plugin as "voice <name>
 * <state>" lines written to the backend's stdin, and server commands return their output lines.
 * Both sides act asynchronously, so most checks poll with await instead of asserting once.
 */
package org.cylerix.sculwave

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.cylerix.sculwave.data.BackendState
import org.cylerix.sculwave.data.VoicePlayerState
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.StandinServer

/**
 * Runs SculWave in the stand-in server against the voice-backend stand-in (stubs/), as a server owner
 * would, and drives both through their console commands.
 */
class SculWaveTest {
    /**
     * The reader thread appends while tests iterate, so a copy-on-write list lets both run without
     * ConcurrentModificationException.
     */
    private val backendLines = CopyOnWriteArrayList<String>()
    private lateinit var backend: Process
    private lateinit var server: StandinServer
    private lateinit var plugin: SculWave

    /**
     * backendUrl replaces the backend's own address, for example with an unreachable port.
     * beforeEnable runs after the server is built but before the plugin is enabled, so it can
     * change global state that onEnable reads.
     */
    private fun start(backendUrl: String? = null, beforeEnable: () -> Unit = {}) {
        // Merging stderr into stdout means backend errors also land in backendLines.
        backend = ProcessBuilder("node", "stubs/backend/server.js", "0").redirectErrorStream(true).start()
        // The thread is a daemon, so the reader cannot keep the JVM alive; its loop ends when the
        // process's stream closes.
        thread(isDaemon = true) { backend.inputStream.bufferedReader().forEachLine { backendLines.add(it) } }
        // The URL below is built from this first line, so it must exist before the config is
        // written.
        assertTrue(await { backendLines.isNotEmpty() })
        val dir = Files.createTempDirectory("sculwave").toFile()
        File(dir, "plugins/SculWave").mkdirs()
        File(dir, "plugins/SculWave/config.yml").writeText(
            "backend-url: ${backendUrl ?: "http://localhost:" + backendLines[0].substringAfterLast(' ')}\nvoice-enabled: true\n"
        )
        plugin = SculWave()
        server = StandinServer(dir)
        beforeEnable()
        server.enable(plugin, "SculWave")
    }

    /** Starts both, waits for the plug-in to authenticate, then joins the players. */
    private fun startAuthenticated(vararg players: String) {
        start()
        // Players join only after this log line, so each test starts from an authenticated backend
        // connection.
        assertTrue(await { "[SculWave] [BackendSocket] Authenticated" in server.output })
        players.forEach { server.command("join $it") }
    }

    @AfterEach
    fun stop() {
        // Tests that already stopped the server send stop a second time here.
        server.command("stop")
        backend.destroy()
    }

    private fun voice(gamertag: String, state: String) {
        // The newline ends one backend console command, and flush sends it before the next check
        // starts polling.
        backend.outputStream.write("voice $gamertag $state\n".toByteArray())
        backend.outputStream.flush()
    }

    /**
     * Polls every 50 ms until the condition holds or millis have passed, then tries once more so
     * that a change right at the deadline still counts. The default of 5000 gives about 100 tries.
     */
    private fun await(millis: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            Thread.sleep(50)
        }
        return condition()
    }

    /**
     * The command runs again on each poll, and line must equal one whole output line, not part of
     * one.
     */
    private fun shows(command: String, line: String) = await { line in server.command(command) }

    /**
     * The match is on a whole output line, so text must be the complete action-bar text.
     */
    private fun actionBar(player: String, text: String) = await { "[$player] action bar: $text" in server.output }

    // ======================
    // ONE TEST A JOB
    // ======================

    @Test
    fun `start registers, authenticates and tells every player the room code`() {
        startAuthenticated("Alice", "Bob")

        // The room code is the last word of the backend's register line.
        val roomCode = backendLines.first { it.startsWith("register ") }.substringAfterLast(' ')
        assertTrue(backendLines.any { it == "auth Standin: ok, room $roomCode" })
        assertTrue("[SculWave] Room Code: $roomCode" in server.output)
        assertTrue("[Alice] chat: Voice Room: $roomCode" in server.output)
        assertTrue("[Bob] chat: Voice Room: $roomCode" in server.output)
    }

    @Test
    fun `heartbeat carries each player's position and world`() {
        startAuthenticated("Alice")
        // Alice has no PlayerData settings, so the heartbeat sends a null groupId and muted as
        // false, which the backend prints as group=none muted=false.
        server.command("move Alice 5 64 5")

        assertTrue(await { backendLines.any { "Alice 5 64 5 world group=none muted=false" in it } })
    }

    @Test
    fun `voice state shows on the player's action bar and in the dot above the head`() {
        startAuthenticated("Alice")

        voice("Alice", "speaking")
        assertTrue(actionBar("Alice", "<green>EchoWave • Speaking"))
        server.command("move Alice 5 64 5")
        // Alice stands at y 64, so the dot at 66.6 sits 2.6 blocks above her position.
        assertTrue(shows("entities", "TextDisplay at 5.0 66.6 5.0: <green>●"))
        // This snapshot is taken while one dot is up. The last check compares against it to show
        // that no extra follow task is left running.
        val tasksWhileShown = server.command("tasks")

        voice("Alice", "muted")
        assertTrue(actionBar("Alice", "<yellow>EchoWave • Muted"))
        assertTrue(shows("entities", "TextDisplay at 5.0 66.6 5.0: <gray>●"))

        voice("Alice", "disconnected")
        assertTrue(actionBar("Alice", "<red>EchoWave • Not Connected"))
        // A disconnected state clears the nameplate, and the dot entity is gone too, so the world
        // lists no entities.
        assertTrue(await { server.command("entities").isEmpty() })

        // The new dot's follow task replaces the old one.
        voice("Alice", "speaking")
        assertTrue(shows("entities", "TextDisplay at 5.0 66.6 5.0: <green>●"))
        assertTrue(await { server.command("tasks") == tasksWhileShown })
    }

    @Test
    fun `a speaking player gets a dot after the name, keeping the team's look`() {
        startAuthenticated("Alice", "Bob")
        // The team gets a colour and a "[R] " prefix, but Alice is not in it yet, so Bob first
        // sees her plain white name.
        listOf("team add red", "team color red red", "team prefix red [R] ").forEach { server.command(it) }

        voice("Alice", "speaking")
        assertTrue(shows("look Bob", "Bob sees <white>Alice<green> ●"))
        server.command("team join red Alice")
        // There is no await here: joining the team must already show both the team look and the
        // dot.
        assertEquals("Bob sees <red>[R] Alice<green> ●", server.command("look Bob")[0])

        voice("Alice", "muted")
        // Muting drops the dot suffix but keeps the team prefix and colour.
        assertTrue(shows("look Bob", "Bob sees <red>[R] Alice"))

        voice("Alice", "speaking")
        assertTrue(shows("look Bob", "Bob sees <red>[R] Alice<green> ●"))
        voice("Alice", "disconnected")
        assertTrue(shows("look Bob", "Bob sees <red>[R] Alice"))
    }

    @Test
    fun `stop announces the shutdown and takes every dot down`() {
        startAuthenticated("Alice", "Bob")
        voice("Alice", "speaking")
        assertTrue(shows("look Bob", "Bob sees <white>Alice<green> ●"))

        server.command("stop")

        // The backend prints this line when the plugin announces its shutdown.
        assertTrue(await { "backend-shutdown Standin" in backendLines })
        assertEquals(emptyList<String>(), server.command("entities"))
        // With no colour tags left, Bob sees Alice's plain name again.
        assertEquals(listOf("Bob sees Alice"), server.command("look Bob"))
    }

    // ======================
    // RULES AND ERROR PATHS
    // ======================

    @Test
    fun `voice states match names in any case, skip players not online, and rank speaking and muted`() {
        startAuthenticated("Alice", "Bob")

        // Carol is not online, so this state is dropped without creating an entity.
        voice("Carol", "speaking")
        // The lower-case name still reaches Alice. Connected but silent gives an aqua dot above
        // her starting point 0 0 0.
        voice("alice", "connected")
        assertTrue(shows("entities", "TextDisplay at 0.0 66.6 0.0: <aqua>●"))
        // A single entity shows that Carol's state created nothing.
        assertEquals(1, server.command("entities").size)

        // Both at once: the dot says speaking, the action bar and the nameplate say muted.
        plugin.voiceStateManager.update(VoicePlayerState("", "Alice", true, true, true, 0))
        assertTrue(actionBar("Alice", "<yellow>EchoWave • Muted"))
        assertTrue(shows("entities", "TextDisplay at 0.0 66.6 0.0: <green>●"))
        // Muted wins for the nameplate, so no dot follows Bob's view of the name.
        assertTrue(shows("look Bob", "Bob sees Alice"))
    }

    @Test
    fun `team changes reach a decorated player, and a later or returning viewer sees the dot with no team error`() {
        startAuthenticated("Alice", "Bob")
        listOf("team add red", "team color red red", "team join red Alice").forEach { server.command(it) }
        voice("Alice", "speaking")
        assertTrue(shows("look Bob", "Bob sees <red>Alice<green> ●"))

        // Changing the prefix after Alice is decorated must reach Bob immediately.
        server.command("team prefix red [R] ")
        assertEquals("Bob sees <red>[R] Alice<green> ●", server.command("look Bob")[0])

        // A viewer who joins later, and one who quits and rejoins, must also see the decorated
        // name.
        server.command("join Carol")
        assertEquals("Carol sees <red>[R] Alice<green> ●", server.command("look Carol")[0])
        server.command("quit Bob")
        server.command("join Bob")
        assertEquals("Bob sees <red>[R] Alice<green> ●", server.command("look Bob")[0])

        // With the team gone, the name falls back to plain white, and the dot stays.
        server.command("team remove red")
        assertEquals("Bob sees <white>Alice<green> ●", server.command("look Bob")[0])
        assertEquals(emptyList<String>(), server.output.filter { "team error" in it })
    }

    @Test
    fun `a refused registration sends no heartbeat, and a blank room code messages nobody`() {
        // The empty id is set before onEnable so that the backend refuses registration.
        // BackendState is a global object, so the id is restored right after and later tests see
        // Standin again.
        start { BackendState.backendId = "" }
        BackendState.backendId = "Standin"
        assertTrue(await { server.output.any { it.startsWith("[SculWave] SEVERE: [BackendSocket] Registration failed") } })
        server.command("join Alice")
        // 2500 ms covers more than two 20-tick heartbeat periods at 20 ticks a second, so a
        // heartbeat would have appeared if one were sent.
        assertFalse(await(2500) { backendLines.any { it.startsWith("heartbeat") } })

        // A blank code set directly must not be announced, neither to Alice, who is online, nor to
        // Bob, who joins after.
        BackendState.setRoomCode(plugin, "")
        server.command("join Bob")
        assertEquals("", BackendState.roomCode)
        assertFalse(server.output.any { it.startsWith("[Bob] chat") || it == "[Alice] chat: Voice Room: " })
    }

    @Test
    fun `an unreachable backend is logged, the plug-in keeps running, and stop ends the retries`() {
        // Nothing normally listens on port 1, so every connection attempt fails.
        start("http://localhost:1")

        val connectErrors = { server.output.count { it.startsWith("[SculWave] SEVERE: [BackendSocket] Connect error") } }
        assertTrue(await { connectErrors() > 0 })
        server.command("join Alice")
        // Each heartbeat refreshes the action bar, so Alice sees Not Connected even though no
        // voice state ever arrives.
        assertTrue(actionBar("Alice", "<red>EchoWave • Not Connected"))

        // The first retry comes 1 to 3 s after the first error.
        server.command("stop")
        val errorsAtStop = connectErrors()
        // Waiting 4 s goes past the 1 to 3 s retry delay, so a retry would be counted here if stop
        // had not ended them.
        assertFalse(await(4000) { connectErrors() > errorsAtStop })
    }
}
