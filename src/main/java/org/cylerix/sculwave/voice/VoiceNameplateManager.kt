/*
 * Shows voice activity as a coloured dot after other players' nameplates by giving each
 * voice-tracked player, per viewer, a client-only scoreboard team that copies the styling of the
 * team they really belong to and appends the dot to its suffix. A packet listener watches outgoing
 * TEAMS packets, records in a per-viewer mirror the layout the server meant, and cancels and
 * resends any packet that would put a decorated player back into a real team. update() delays
 * voice changes by 50 ms per player, then refreshes every online viewer through the global or
 * main-thread scheduler. clear(), refresh() and clearAll() remove and rebuild the fake teams.
 * State is shared between the thread packets are sent on, the delay thread and scheduler tasks, so
 * it lives in concurrent maps keyed by viewer and target UUID.
 */
package org.cylerix.sculwave.voice

import java.util.Optional
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.bukkit.plugin.java.JavaPlugin
import org.cylerix.echoWave.libs.packetevents.packetevents.PacketEvents
import org.cylerix.echoWave.libs.packetevents.packetevents.event.PacketListenerAbstract
import org.cylerix.echoWave.libs.packetevents.packetevents.event.PacketListenerPriority
import org.cylerix.echoWave.libs.packetevents.packetevents.event.PacketSendEvent
import org.cylerix.echoWave.libs.packetevents.packetevents.protocol.packettype.PacketType
import org.cylerix.echoWave.libs.packetevents.packetevents.wrapper.play.server.WrapperPlayServerTeams
import org.cylerix.sculwave.data.Platform

/**
 * Must be built once the PacketEvents API is loaded, since construction registers the listener;
 * clearAll() ends its life, as it shuts the executor down and update() cannot schedule after that.
 */
class VoiceNameplateManager(private val plugin: JavaPlugin) {

    // ======================
    // DATA
    // ======================

    private val voiceStates = ConcurrentHashMap<UUID, VoiceState>()
    /**
     * Per-viewer mirror of the teams the server has sent that viewer and of the fake teams its
     * client holds; created lazily by computeIfAbsent wherever a packet or refresh first needs it.
     */
    private val viewerStates = ConcurrentHashMap<UUID, ViewerState>()

    /**
     * Team packets name entries by player name while voice state is keyed by UUID; keys are
     * lowercased so "Steve" and "steve" find the same UUID. Only players passed to update() appear
     * here, so shouldDecorate rejects everyone else.
     */
    private val nameToUuid = ConcurrentHashMap<String, UUID>()
    /**
     * Reverse of nameToUuid keeping the name's original case, used as the entry string written
     * into fake team packets.
     */
    private val uuidToName = ConcurrentHashMap<UUID, String>()

    /**
     * A single thread only waits out the delay; the work itself is handed to runGlobal.
     */
    private val updateExecutor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()

    /**
     * At most one queued update per target; a newer update() cancels the older one, so quick
     * toggles within 50 ms collapse into one pass over the viewers.
     */
    private val pendingUpdates =
        ConcurrentHashMap<UUID, ScheduledFuture<*>>()

    /**
     * Every packet type other than TEAMS passes straight through; TEAMS packets go to
     * handleTeamPacket unless they name a fake team.
     */
    private val listener = object : PacketListenerAbstract(PacketListenerPriority.HIGH) {
        override fun onPacketSend(event: PacketSendEvent) {

            if (event.packetType != PacketType.Play.Server.TEAMS) {
                return
            }

            val viewer = event.player as Player
            val wrapper = WrapperPlayServerTeams(event)

            // Evita loop se o proprio plugin enviar um pacote fake
            if (wrapper.teamName.startsWith(TEAM_PREFIX)) {
                return
            }

            debug(
                "TEAMS packet -> viewer=${viewer.name}, team=${wrapper.teamName}, " +
                        "mode=${wrapper.teamMode}, players=${wrapper.players}"
            )

            // Runs before the packet is sent, so the handlers can still stop it by setting
            // event.isCancelled.
            handleTeamPacket(
                viewer = viewer,
                packet = wrapper,
                event = event
            )
        }
    }

    init {
        log("Initializing VoiceNameplateManager")

        PacketEvents.getAPI()
            .eventManager
            .registerListener(listener)

        log("PacketEvents TEAMS listener registered")
    }

    // ======================
    // PUBLIC API
    // ======================

    fun update(player: Player, speaking: Boolean, muted: Boolean) {

        val targetId = player.uniqueId
        val targetName = player.name
        val newState = VoiceState(speaking = speaking, muted = muted)

        // put returns the previous flags, so an unchanged state can be told apart from a real
        // change; VoiceState is a data class, so == compares speaking and muted.
        val oldState = voiceStates.put(targetId, newState)

        // Names are recorded again on each call, which is how a player becomes resolvable from the
        // names in team packets.
        nameToUuid[targetName.lowercase()] = targetId
        uuidToName[targetId] = targetName

        log(
            "VOICE UPDATE player=$targetName uuid=$targetId " +
                    "speaking=$speaking muted=$muted old=$oldState"
        )

        // With nothing new to show, only this player's own view of others is rebuilt; other
        // viewers are left alone and no delay is scheduled.
        if (oldState == newState) {
            debug("No voice-state change for $targetName, refreshing viewer")
            runForViewer(player) {
                refresh(player)
            }
            return
        }

        // cancel(false) stops a task still waiting out its delay but lets one already running
        // finish.
        pendingUpdates.remove(targetId)?.cancel(false)

        // Example: speaking true at t=0 and false at t=20 ms schedules once, cancels that, and
        // only one pass runs at about t=70 ms; decoratedInfo then reads the newest flags from
        // voiceStates.
        pendingUpdates[targetId] = updateExecutor.schedule(
            {
                debug("Applying voice update to viewers for target=$targetName")

                runGlobal {
                    // toList takes a snapshot, so joins or quits during the loop do not affect it.
                    Bukkit.getOnlinePlayers().toList().forEach { viewer ->
                        if (viewer.uniqueId == targetId) {
                            runForViewer(viewer) {
                                refresh(viewer)
                            }
                            return@forEach
                        }

                        runForViewer(viewer) {
                            refresh(viewer, targetId)
                        }
                    }
                }

                // Runs on the delay thread right after the global task has been queued, not after
                // it has finished.
                pendingUpdates.remove(targetId)
            },
            50,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Tears down one target's fake team for every other viewer, putting the target back into its
     * original team on each client.
     */
    fun clear(player: Player) {

        val targetId = player.uniqueId
        val targetName = player.name

        log("CLEAR target=$targetName uuid=$targetId")

        // Cancelling first stops a queued update from recreating decorations after they are taken
        // down.
        pendingUpdates.remove(targetId)?.cancel(false)

        // With the voice state gone, any later refresh or shouldDecorate treats this target as
        // undecorated.
        voiceStates.remove(targetId)

        // The names are dropped only after removeDecoration has run, since it needs uuidToName to
        // take the fake team down.
        runGlobal {
            Bukkit.getOnlinePlayers().toList().forEach { viewer ->
                if (viewer.uniqueId != targetId) {
                    runForViewer(viewer) {
                        removeDecoration(viewer, targetId)
                    }
                }
            }

            nameToUuid.remove(targetName.lowercase())
            uuidToName.remove(targetId)
            // A player who has left drops their own view too: a rejoining client has none of its teams.
            if (!player.isOnline) viewerStates.remove(targetId)
        }
    }

    /**
     * Drops every fake team this viewer has, putting each target back into its original team, then
     * rebuilds one per voice-tracked target except the viewer. Targets that are muted or have no
     * voice state end up with no fake team.
     */
    fun refresh(player: Player) {

        runForViewer(player) {
            val viewerId = player.uniqueId

            // toList copies the set because removeDecoration takes ids out of decoratedTargets
            // while the loop runs.
            viewerStates[viewerId]?.decoratedTargets?.toList()?.forEach { targetId ->
                removeDecoration(player, targetId)
            }

            // Drops leftovers, such as DecorationState entries that never got a live fake team, so
            // each target below is rebuilt from scratch.
            viewerStates[viewerId]?.decoratedTargets?.clear()
            viewerStates[viewerId]?.decorations?.clear()

            // Each target is rebuilt with its current playerTeams entry as its original team, so
            // refresh(player, it) first sends a REMOVE_ENTITIES from that team, then creates the
            // fake one.
            voiceStates.keys
                .filter { it != viewerId }
                .forEach { refresh(player, it) }
        }
    }

    /**
     * Shutdown path: fake teams are deleted on each client without re-adding targets to their
     * original teams, then all state is wiped and the listener removed.
     */
    fun clearAll() {

        log("CLEAR ALL")

        pendingUpdates.values.forEach { it.cancel(false) }
        pendingUpdates.clear()

        // shutdownNow also interrupts a delay task that is already running; afterwards the
        // executor rejects update()'s schedule call.
        updateExecutor.shutdownNow()

        runGlobal {
            Bukkit.getOnlinePlayers().toList().forEach { viewer ->
                runForViewer(viewer) {
                    viewerStates[viewer.uniqueId]
                        ?.decoratedTargets
                        ?.toList()
                        ?.forEach { targetId ->
                            removeFakeTeamOnly(viewer, targetId)
                        }
                }
            }

            voiceStates.clear()
            viewerStates.clear()
            nameToUuid.clear()
            uuidToName.clear()
        }

        // Unregistering happens at once, while the cleanup above only runs in a later scheduler
        // task.
        PacketEvents.getAPI()
            .eventManager
            .unregisterListener(listener)

        log("VoiceNameplateManager disabled")
    }

    // ======================
    // PACKET HANDLERS
    // ======================

    private fun handleTeamPacket(
        viewer: Player,
        packet: WrapperPlayServerTeams,
        event: PacketSendEvent
    ) {

        // A viewer's state is created on its first TEAMS packet, and team layouts are recorded
        // from then on.
        val viewerState = viewerStates.computeIfAbsent(viewer.uniqueId) { ViewerState() }

        debug("HANDLE TEAM viewer=${viewer.name} team=${packet.teamName} mode=${packet.teamMode}")

        // Each mode first brings the mirror in ViewerState up to date, then cancels and resends
        // only when a decorated or decoratable player is involved.
        when (packet.teamMode) {
            WrapperPlayServerTeams.TeamMode.CREATE ->
                handleCreate(viewer, viewerState, packet, event)

            WrapperPlayServerTeams.TeamMode.UPDATE ->
                handleUpdate(viewer, viewerState, packet, event)

            WrapperPlayServerTeams.TeamMode.ADD_ENTITIES ->
                handleAddEntities(viewer, viewerState, packet, event)

            WrapperPlayServerTeams.TeamMode.REMOVE_ENTITIES ->
                handleRemoveEntities(viewer, viewerState, packet, event)

            WrapperPlayServerTeams.TeamMode.REMOVE ->
                handleRemoveTeam(viewer, viewerState, packet, event)
        }
    }

    private fun handleCreate(
        viewer: Player,
        viewerState: ViewerState,
        packet: WrapperPlayServerTeams,
        event: PacketSendEvent
    ) {

        // A CREATE without team info is ignored and passes through unchanged.
        val info = packet.teamInfo.orElse(null) ?: return
        val players = packet.players.toList()

        log("TEAM CREATE viewer=${viewer.name} team=${packet.teamName} players=$players")

        // If a team of this name was recorded before, its members' playerTeams links are dropped,
        // but only those still pointing here, so a member that moved elsewhere keeps its newer
        // link.
        viewerState.teams[packet.teamName]?.players?.forEach { player ->
            if (viewerState.playerTeams[player] == packet.teamName) {
                viewerState.playerTeams.remove(player)
            }
        }

        // The recorded team keeps every member, decorated ones too, so they can be restored to it
        // later.
        viewerState.teams[packet.teamName] = TeamState(
            name = packet.teamName,
            info = info
        ).apply {
            this.players.addAll(players)
        }

        // Marks the team as existing on the client even if its member list is trimmed;
        // removeDecoration only re-adds targets to teams listed here.
        viewerState.clientTeams.add(packet.teamName)

        players.forEach { player ->
            viewerState.playerTeams[player] = packet.teamName
        }

        val decoratable = players.filter {
            shouldDecorate(it, viewer)
        }

        if (decoratable.isEmpty()) return

        // Example: a CREATE for "red" with [A, B], where B is tracked and unmuted, is cancelled,
        // "red" is resent with [A], and B goes straight into its own fake team with red's styling
        // plus the dot.
        event.isCancelled = true

        val normalPlayers = players - decoratable.toSet()

        // The team is resent even when normalPlayers is empty, so the client still has it for
        // later additions and restores.
        send(
            viewer,
            WrapperPlayServerTeams(
                packet.teamName,
                WrapperPlayServerTeams.TeamMode.CREATE,
                info,
                normalPlayers
            )
        )

        decoratable.forEach { targetName ->
            val targetId = nameToUuid[targetName.lowercase()] ?: return@forEach

            viewerState.decorations[targetId] = DecorationState(packet.teamName)
            // inOriginalTeam = false because the resent CREATE never put the target into its
            // original team, so no REMOVE_ENTITIES is needed.
            ensureDecoration(viewer, targetId, inOriginalTeam = false)
        }
    }

    private fun handleUpdate(
        viewer: Player,
        viewerState: ViewerState,
        packet: WrapperPlayServerTeams,
        event: PacketSendEvent
    ) {

        // Only UPDATEs for teams recorded from a CREATE are handled; any other UPDATE passes
        // through untouched.
        val info = packet.teamInfo.orElse(null) ?: return

        val team = viewerState.teams[packet.teamName] ?: return
        // The new info is stored first, so decoratedInfo copies it into the fake teams below.
        team.info = info

        val decoratedPlayers = team.players.filter { player ->
            isDecorated(viewer, nameToUuid[player.lowercase()])
        }

        if (decoratedPlayers.isEmpty()) return

        // The resend carries the same info with no members; each decorated member's fake team then
        // gets that info plus the dot.
        event.isCancelled = true

        send(
            viewer,
            WrapperPlayServerTeams(
                packet.teamName,
                WrapperPlayServerTeams.TeamMode.UPDATE,
                info,
                emptyList<String>()
            )
        )

        decoratedPlayers.forEach { player ->

            val targetId = nameToUuid[player.lowercase()] ?: return@forEach

            // Marks this team as the member's original, so removeDecoration restores the member
            // here.
            viewerState.decorations[targetId]?.originalTeamName = packet.teamName

            updateDecoration(viewer, targetId)
        }
    }

    private fun handleAddEntities(
        viewer: Player,
        viewerState: ViewerState,
        packet: WrapperPlayServerTeams,
        event: PacketSendEvent
    ) {

        // Additions to a team with no recorded CREATE pass through unchanged and are not tracked.
        val team = viewerState.teams[packet.teamName] ?: return
        val players = packet.players.toList()

        // Each added entry is moved in the mirror: it leaves its previously recorded team and its
        // playerTeams link now points here.
        players.forEach { playerName ->

            val oldTeamName = viewerState.playerTeams[playerName]

            if (oldTeamName != null && oldTeamName != packet.teamName) {
                viewerState.teams[oldTeamName]?.players?.remove(playerName)
            }

            team.players.add(playerName)
            viewerState.playerTeams[playerName] = packet.teamName
        }

        val decoratable = players.filter {
            shouldDecorate(it, viewer)
        }

        if (decoratable.isEmpty()) return

        event.isCancelled = true

        val normalPlayers = players - decoratable.toSet()

        // Unlike CREATE, an addition with no plain players left is not resent, since an empty
        // addition changes nothing.
        if (normalPlayers.isNotEmpty()) {
            send(
                viewer,
                WrapperPlayServerTeams(
                    packet.teamName,
                    WrapperPlayServerTeams.TeamMode.ADD_ENTITIES,
                    Optional.empty(),
                    normalPlayers
                )
            )
        }

        decoratable.forEach { targetName ->

            val targetId = nameToUuid[targetName.lowercase()] ?: return@forEach

            // For a target that is already decorated, recording this as its original and updating
            // the fake team makes the fake team copy this team's styling while the client still
            // keeps the target out of it.
            viewerState.decorations[targetId]?.originalTeamName = packet.teamName

            if (isDecorated(viewer, targetId)) {
                updateDecoration(viewer, targetId)
                return@forEach
            }

            // Otherwise a fresh DecorationState replaces any stale one before the fake team is
            // created.
            viewerState.decorations[targetId] = DecorationState(packet.teamName)
            ensureDecoration(viewer, targetId, inOriginalTeam = false)
        }
    }

    private fun handleRemoveEntities(
        viewer: Player,
        viewerState: ViewerState,
        packet: WrapperPlayServerTeams,
        event: PacketSendEvent
    ) {

        val team = viewerState.teams[packet.teamName] ?: return
        val players = packet.players.toList()

        // Decorated players are picked out before the mirror changes; the client holds them in
        // their fake team, not in this one, so only normalPlayers are passed on.
        val decoratedPlayers = players.filter { playerName ->
            isDecorated(viewer, nameToUuid[playerName.lowercase()])
        }

        players.forEach { playerName ->
            team.players.remove(playerName)

            if (viewerState.playerTeams[playerName] == packet.teamName) {
                viewerState.playerTeams.remove(playerName)
            }
        }

        if (decoratedPlayers.isEmpty()) return

        event.isCancelled = true

        val normalPlayers = players - decoratedPlayers.toSet()

        if (normalPlayers.isNotEmpty()) {
            send(
                viewer,
                WrapperPlayServerTeams(
                    packet.teamName,
                    WrapperPlayServerTeams.TeamMode.REMOVE_ENTITIES,
                    Optional.empty(),
                    normalPlayers
                )
            )
        }

        decoratedPlayers.forEach { targetName ->

            val targetId = nameToUuid[targetName.lowercase()] ?: return@forEach
            val decoration = viewerState.decorations[targetId] ?: return@forEach

            // The original link is cleared only if it pointed to this team, so the fake team falls
            // back to default styling; a link to another team is kept.
            if (decoration.originalTeamName == packet.teamName) {
                decoration.originalTeamName = null
            }

            updateDecoration(viewer, targetId)
        }
    }

    private fun handleRemoveTeam(
        viewer: Player,
        viewerState: ViewerState,
        packet: WrapperPlayServerTeams,
        event: PacketSendEvent
    ) {

        // remove both returns the recorded team and forgets it; a REMOVE for an unrecorded team
        // passes through.
        val team = viewerState.teams.remove(packet.teamName) ?: return

        team.players.forEach { playerName ->
            if (viewerState.playerTeams[playerName] == packet.teamName) {
                viewerState.playerTeams.remove(playerName)
            }
        }

        viewerState.clientTeams.remove(packet.teamName)

        val decoratedPlayers = team.players.filter { playerName ->
            isDecorated(viewer, nameToUuid[playerName.lowercase()])
        }

        if (decoratedPlayers.isEmpty()) return

        // Cancelled and resent as a REMOVE without a member list.
        event.isCancelled = true

        send(
            viewer,
            WrapperPlayServerTeams(
                packet.teamName,
                WrapperPlayServerTeams.TeamMode.REMOVE,
                Optional.empty(),
                emptyList<String>()
            )
        )

        decoratedPlayers.forEach { targetName ->

            val targetId = nameToUuid[targetName.lowercase()] ?: return@forEach

            // Decorated members keep their fake team; with no original, decoratedInfo gives empty
            // display name, prefix and suffix, ALWAYS visibility and collision, white colour and
            // no options, then the dot.
            viewerState.decorations[targetId]?.originalTeamName = null

            debug(
                "Original team removed; target=$targetName keeps voice decoration " +
                        "for viewer=${viewer.name}"
            )

            updateDecoration(viewer, targetId)
        }
    }

    // ======================
    // DECORATION CONTROL
    // ======================

    private fun refresh(viewer: Player, targetId: UUID) {

        // A viewer never gets a fake team for itself; shouldDecorate applies the same rule to
        // packets.
        if (viewer.uniqueId == targetId) return

        // Without a name the target cannot be written into team packets, so nothing is sent.
        val targetName = uuidToName[targetId] ?: run {
            debug("REFRESH failed: no name for target UUID=$targetId")
            return
        }

        val voiceState = voiceStates[targetId]

        debug("REFRESH viewer=${viewer.name} target=$targetName voice=$voiceState")

        // Muted or untracked targets lose their fake team and go back to their original team.
        if (voiceState == null || voiceState.muted) {
            debug("REFRESH removing decoration viewer=${viewer.name} target=$targetName")
            removeDecoration(viewer, targetId)
            return
        }

        val viewerState = viewerStates.computeIfAbsent(viewer.uniqueId) { ViewerState() }

        // An existing DecorationState means the target is, or should be, decorated;
        // updateDecoration creates the fake team if it is missing.
        if (viewerState.decorations.containsKey(targetId)) {
            debug("REFRESH existing decoration viewer=${viewer.name} target=$targetName")
            updateDecoration(viewer, targetId)
            return
        }

        // The target's current team as this viewer sees it becomes its original; null when the
        // server has put it in no team for this viewer.
        val originalTeamName = viewerState.playerTeams[targetName]

        log(
            "REFRESH creating decoration viewer=${viewer.name} target=$targetName " +
                    "originalTeam=$originalTeamName"
        )

        viewerState.decorations[targetId] = DecorationState(originalTeamName)

        ensureDecoration(viewer, targetId)
    }

    /**
     * Callers must put a DecorationState in viewerState.decorations first, since the original team
     * is read from it and nothing is done without one.
     */
    private fun ensureDecoration(viewer: Player, targetId: UUID, inOriginalTeam: Boolean = true) {

        val viewerState = viewerStates.computeIfAbsent(viewer.uniqueId) { ViewerState() }

        val targetName = uuidToName[targetId] ?: run {
            debug("ensureDecoration failed: no name for UUID=$targetId")
            return
        }

        val decoration = viewerState.decorations[targetId] ?: run {
            debug("ensureDecoration failed: no DecorationState viewer=${viewer.name} target=$targetName")
            return
        }

        val fakeTeamName = fakeTeamName(targetId)

        // decoratedTargets, not decorations, says whether the client already has the fake team, so
        // a second call sends an UPDATE rather than a second CREATE.
        if (viewerState.decoratedTargets.contains(targetId)) {
            debug("Decoration already exists viewer=${viewer.name} target=$targetName fakeTeam=$fakeTeamName")
            updateDecoration(viewer, targetId)
            return
        }

        // A recorded original name whose team has since been removed gives null, so the fake team
        // gets default styling.
        val originalTeam = decoration.originalTeamName?.let { viewerState.teams[it] }

        log(
            "CREATE DECORATION viewer=${viewer.name} target=$targetName " +
                    "fakeTeam=$fakeTeamName originalTeam=${originalTeam?.name ?: "none"}"
        )

        // The target is taken out of its real team before the fake team claiming the same entry is
        // created. A rewritten CREATE or ADD_ENTITIES never put it there, so it is not taken out then.
        if (originalTeam != null && inOriginalTeam) {
            debug(
                "Removing target=$targetName from original team=${originalTeam.name} " +
                        "for viewer=${viewer.name}"
            )

            send(
                viewer,
                WrapperPlayServerTeams(
                    originalTeam.name,
                    WrapperPlayServerTeams.TeamMode.REMOVE_ENTITIES,
                    Optional.empty(),
                    listOf(targetName)
                )
            )
        }

        send(
            viewer,
            WrapperPlayServerTeams(
                fakeTeamName,
                WrapperPlayServerTeams.TeamMode.CREATE,
                decoratedInfo(targetId, originalTeam),
                listOf(targetName)
            )
        )

        // Marked only after the CREATE is sent; removeFakeTeamOnly uses this set to decide whether
        // a REMOVE is needed.
        viewerState.decoratedTargets.add(targetId)

        debug("Decoration ACTIVE viewer=${viewer.name} target=$targetName fakeTeam=$fakeTeamName")
    }

    private fun updateDecoration(viewer: Player, targetId: UUID) {

        // Any of these lookups returning null ends the update without sending a packet.
        val viewerState = viewerStates[viewer.uniqueId] ?: return
        val decoration = viewerState.decorations[targetId] ?: return
        val targetName = uuidToName[targetId] ?: return
        val originalTeam = decoration.originalTeamName?.let { viewerState.teams[it] }

        // If the client lacks the fake team it is created instead; inOriginalTeam defaults to
        // true, so the target is first taken out of its original team.
        if (targetId !in viewerState.decoratedTargets) {
            debug("updateDecoration found no active fake team; creating one viewer=${viewer.name} target=$targetName")
            ensureDecoration(viewer, targetId)
            return
        }

        val fakeTeamName = fakeTeamName(targetId)

        debug(
            "UPDATE DECORATION viewer=${viewer.name} target=$targetName " +
                    "fakeTeam=$fakeTeamName originalTeam=${originalTeam?.name ?: "none"}"
        )

        // An UPDATE with no players changes only the fake team's styling, so the dot switches
        // colour without moving the target.
        send(
            viewer,
            WrapperPlayServerTeams(
                fakeTeamName,
                WrapperPlayServerTeams.TeamMode.UPDATE,
                decoratedInfo(targetId, originalTeam),
                emptyList<String>()
            )
        )
    }

    /**
     * Reverses ensureDecoration: deletes the fake team, then re-adds the target to its original
     * team as the client knows it.
     */
    private fun removeDecoration(viewer: Player, targetId: UUID) {

        val viewerState = viewerStates[viewer.uniqueId] ?: return
        val targetName = uuidToName[targetId] ?: return

        // A DecorationState without a live fake team is simply dropped; no packets are needed.
        if (targetId !in viewerState.decoratedTargets) {
            debug("removeDecoration: target=$targetName not decorated for viewer=${viewer.name}")
            viewerState.decorations.remove(targetId)
            return
        }

        val decoration = viewerState.decorations[targetId]

        // The fake team is removed before the ADD_ENTITIES below, so the entry is not claimed by
        // two teams at once.
        removeFakeTeamOnly(viewer, targetId)

        viewerState.decorations.remove(targetId)

        val originalTeamName = decoration?.originalTeamName

        // A restore needs an original team name, a recorded team of that name and its presence in
        // clientTeams; if any is missing the target is left in no team on the client.
        if (originalTeamName == null) {
            debug("No original team to restore for target=$targetName viewer=${viewer.name}")
            return
        }

        val originalTeam = viewerState.teams[originalTeamName]

        if (originalTeam == null) {
            debug(
                "Original team $originalTeamName no longer exists; nothing to restore " +
                        "for target=$targetName"
            )
            return
        }

        if (!viewerState.clientTeams.contains(originalTeamName)) {
            debug(
                "Original team $originalTeamName is not known client-side; " +
                        "cannot ADD target=$targetName"
            )
            return
        }

        debug(
            "Restoring target=$targetName to original team=$originalTeamName " +
                    "for viewer=${viewer.name}"
        )

        send(
            viewer,
            WrapperPlayServerTeams(
                originalTeam.name,
                WrapperPlayServerTeams.TeamMode.ADD_ENTITIES,
                Optional.empty(),
                listOf(targetName)
            )
        )
    }

    /**
     * Deletes the fake team without restoring the original team. Callers that use it either
     * restore the original team straight after or are shutting down.
     */
    private fun removeFakeTeamOnly(viewer: Player, targetId: UUID) {

        val viewerState = viewerStates[viewer.uniqueId] ?: return
        // The UUID text is used only in the debug message; the fake team name depends on the UUID
        // alone.
        val targetName = uuidToName[targetId] ?: targetId.toString()

        // remove returns false when no fake team was sent, in which case nothing goes out, so
        // repeated calls send nothing.
        if (!viewerState.decoratedTargets.remove(targetId)) {
            debug("removeFakeTeamOnly: no fake team for viewer=${viewer.name} target=$targetName")
            return
        }

        val fakeTeamName = fakeTeamName(targetId)

        debug("REMOVE FAKE TEAM viewer=${viewer.name} target=$targetName fakeTeam=$fakeTeamName")

        send(
            viewer,
            WrapperPlayServerTeams(
                fakeTeamName,
                WrapperPlayServerTeams.TeamMode.REMOVE,
                Optional.empty(),
                emptyList<String>()
            )
        )
    }

    // ======================
    // DECORATED TEAM INFO
    // ======================

    private fun decoratedInfo(
        targetId: UUID,
        original: TeamState?
    ): WrapperPlayServerTeams.ScoreBoardTeamInfo {

        // Flags are read when the info is built, so the dot reflects the newest state.
        val state = voiceStates[targetId]

        // Speaking is checked first, so speaking with muted also set still shows green; tracked,
        // unmuted and silent gives yellow; muted or untracked gives no dot.
        val indicator = when {
            state?.speaking == true -> GREEN_DOT
            state != null && !state.muted -> YELLOW_DOT
            else -> Component.empty()
        }

        // Every field but the suffix is copied from the original team, or defaulted without one,
        // so the nameplate looks as in its real team. Example: suffix " [VIP]" on a speaking
        // target becomes " [VIP] ●" with a green dot.
        return WrapperPlayServerTeams.ScoreBoardTeamInfo(
            original?.info?.displayName ?: Component.empty(),
            original?.info?.prefix ?: Component.empty(),
            (original?.info?.suffix ?: Component.empty()).append(indicator),
            original?.info?.tagVisibility ?: WrapperPlayServerTeams.NameTagVisibility.ALWAYS,
            original?.info?.collisionRule ?: WrapperPlayServerTeams.CollisionRule.ALWAYS,
            original?.info?.color ?: NamedTextColor.WHITE,
            original?.info?.optionData ?: WrapperPlayServerTeams.OptionData.NONE
        )
    }

    // ======================
    // HELPERS
    // ======================

    private fun shouldDecorate(playerName: String, viewer: Player): Boolean {

        // Only names registered through update() can be decorated.
        val targetId = nameToUuid[playerName.lowercase()] ?: return false

        if (targetId == viewer.uniqueId) return false

        // A missing voice state gives null, which is not false, so untracked players are not
        // decorated; only an entry with muted = false qualifies.
        return voiceStates[targetId]?.muted == false
    }

    private fun isDecorated(viewer: Player, targetId: UUID?): Boolean {

        // A null id, as from a name missing from nameToUuid, counts as not decorated.
        if (targetId == null) return false

        return viewerStates[viewer.uniqueId]
            ?.decoratedTargets
            ?.contains(targetId) == true
    }

    /**
     * Strips the dashes and keeps the last 13 hex digits after TEAM_PREFIX. Example:
     * 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000, whose last 13
     * characters are 6426614174000.
     */
    private fun fakeTeamName(targetId: UUID): String {
        return TEAM_PREFIX + targetId.toString()
            .replace("-", "")
            .takeLast(13)
    }

    private fun send(viewer: Player, packet: WrapperPlayServerTeams) {

        debug(
            "SEND fake/rewritten TEAMS viewer=${viewer.name} team=${packet.teamName} " +
                    "mode=${packet.teamMode} players=${packet.players}"
        )

        // sendPacketSilently sends without passing the packet through PacketEvents listeners, so
        // these packets do not come back into onPacketSend.
        PacketEvents.getAPI().playerManager.sendPacketSilently(viewer, packet)
    }

    private fun runGlobal(task: () -> Unit) {

        // On Folia work runs on the global region scheduler; otherwise it runs on the Bukkit main
        // thread in a later tick.
        if (Platform.isFolia()) {
            plugin.server.globalRegionScheduler.run(plugin) { task() }
        } else {
            Bukkit.getScheduler().runTask(plugin, Runnable { task() })
        }
    }

    private fun runForViewer(viewer: Player, task: () -> Unit) {

        // On Folia each viewer's work goes to that player's entity scheduler, where the null
        // retired callback means nothing runs once the player is gone; elsewhere the task runs at
        // once on the calling thread.
        if (Platform.isFolia()) {
            viewer.scheduler.run(plugin, { task() }, null)
        } else {
            task()
        }
    }

    private fun log(message: String) {}

    private fun debug(message: String) {}

    // ======================
    // INTERNAL DATA
    // ======================

    private data class VoiceState(
        val speaking: Boolean,
        val muted: Boolean
    )

    /**
     * teams holds the server's layout as sent, decorated members included; playerTeams maps each
     * entry name to its team; clientTeams lists teams created on the client; decoratedTargets are
     * targets whose fake team exists there; decorations are targets meant to have one, with their
     * original team.
     */
    private class ViewerState {
        val teams = ConcurrentHashMap<String, TeamState>()
        val playerTeams = ConcurrentHashMap<String, String>()
        val clientTeams = ConcurrentHashMap.newKeySet<String>()
        val decoratedTargets = ConcurrentHashMap.newKeySet<UUID>()
        val decorations = ConcurrentHashMap<UUID, DecorationState>()
    }

    private class TeamState(
        val name: String,
        info: WrapperPlayServerTeams.ScoreBoardTeamInfo
    ) {
        /**
         * Replaced by UPDATE packets on the sending thread and read by decoratedInfo in scheduler
         * tasks, hence volatile.
         */
        @Volatile
        var info = info

        /**
         * Member names exactly as the server sent them, decorated members included.
         */
        val players = ConcurrentHashMap.newKeySet<String>()
    }

    private class DecorationState(
        @Volatile
        var originalTeamName: String?
    )

    companion object {
        /**
         * Fake team names begin with this, which is how the listener tells them apart from real
         * teams.
         */
        private const val TEAM_PREFIX = "ewv"
        private const val LOG_PREFIX = "[VoiceNameplate]"

        /**
         * Appended to the copied suffix while the target is speaking; YELLOW_DOT is used when it
         * is tracked, unmuted and silent.
         */
        private val GREEN_DOT =
            Component.text(" ●", NamedTextColor.GREEN)

        private val YELLOW_DOT =
            Component.text(" ●", NamedTextColor.YELLOW)
    }
}
