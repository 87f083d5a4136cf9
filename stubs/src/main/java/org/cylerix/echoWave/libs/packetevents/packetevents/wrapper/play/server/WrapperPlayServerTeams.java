// Stand-in for PacketEvents (as the plug-in relocates it), written from the calls of the SculWave plug-in.
package org.cylerix.echoWave.libs.packetevents.packetevents.wrapper.play.server;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.cylerix.echoWave.libs.packetevents.packetevents.event.PacketSendEvent;

public class WrapperPlayServerTeams {
    private final String teamName;
    private final TeamMode teamMode;
    private final Optional<ScoreBoardTeamInfo> teamInfo;
    private final List<String> players;

    public WrapperPlayServerTeams(String teamName, TeamMode teamMode, Optional<ScoreBoardTeamInfo> teamInfo, Collection<String> players) {
        this.teamName = teamName;
        this.teamMode = teamMode;
        this.teamInfo = teamInfo;
        this.players = List.copyOf(players);
    }

    public WrapperPlayServerTeams(String teamName, TeamMode teamMode, ScoreBoardTeamInfo teamInfo, Collection<String> players) {
        this(teamName, teamMode, Optional.ofNullable(teamInfo), players);
    }

    /** Reads the packet that the event carries. */
    public WrapperPlayServerTeams(PacketSendEvent event) {
        // Copies the fields of the wrapper the event already holds, whereas PacketEvents decodes
        // them from the packet's bytes.
        this(event.getPacket().teamName, event.getPacket().teamMode, event.getPacket().teamInfo, event.getPacket().players);
    }

    public String getTeamName() { return teamName; }

    public TeamMode getTeamMode() { return teamMode; }

    public Optional<ScoreBoardTeamInfo> getTeamInfo() { return teamInfo; }

    public Collection<String> getPlayers() { return players; }

    public enum TeamMode { CREATE, REMOVE, UPDATE, ADD_ENTITIES, REMOVE_ENTITIES }

    /**
     * Only ALWAYS exists here; PacketEvents also defines NEVER and the two hide-for-team
     * visibilities.
     */
    public enum NameTagVisibility { ALWAYS }

    public enum CollisionRule { ALWAYS }

    public enum OptionData { NONE }

    public record ScoreBoardTeamInfo(Component displayName, Component prefix, Component suffix,
                                     NameTagVisibility tagVisibility, CollisionRule collisionRule,
                                     NamedTextColor color, OptionData optionData) {}
}
