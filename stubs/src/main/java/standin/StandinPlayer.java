// Stand-in server: a player and what its client receives (chat, action bar, its own team table).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.cylerix.echoWave.libs.packetevents.packetevents.wrapper.play.server.WrapperPlayServerTeams;

class StandinPlayer extends StandinEntity implements Player {
    final String name;
    boolean online = true;
    private String actionBar;
    /** The client's teams, by name, as the TEAMS packets it received made them. */
    final Map<String, ClientTeam> clientTeams = new LinkedHashMap<>();

    static final class ClientTeam {
        WrapperPlayServerTeams.ScoreBoardTeamInfo info;
        final Set<String> members = new HashSet<>();
    }

    /** A name keeps its UUID when it joins again, as on an offline-mode server. */
    StandinPlayer(StandinServer server, String name, Location location) {
        super(server, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public boolean isValid() { return online; }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] chat: " + message.replaceAll("§.", ""));
    }

    /** Printed when it changes: the client shows the same text either way. */
    @Override
    public void sendActionBar(Component message) {
        String text = MiniMessage.miniMessage().serialize(message);
        if (!text.equals(actionBar)) server.print("[" + name + "] action bar: " + text);
        actionBar = text;
    }

    /** A client refuses a packet for a team it lacks, and the removal of an entry that is not on that team. */
    void receive(WrapperPlayServerTeams packet) {
        String teamName = packet.getTeamName();
        ClientTeam team = clientTeams.get(teamName);
        if (packet.getTeamMode() != WrapperPlayServerTeams.TeamMode.CREATE && team == null
                || packet.getTeamMode() == WrapperPlayServerTeams.TeamMode.REMOVE_ENTITIES
                && !team.members.containsAll(packet.getPlayers())) {
            server.print("[" + name + "] team error: " + packet.getTeamMode() + " " + teamName + " " + packet.getPlayers());
            return;
        }
        switch (packet.getTeamMode()) {
            case CREATE -> {
                team = new ClientTeam();
                team.info = packet.getTeamInfo().orElse(null);
                clientTeams.put(teamName, team);
                addMembers(team, packet);
            }
            case UPDATE -> team.info = packet.getTeamInfo().orElse(team.info);
            case ADD_ENTITIES -> addMembers(team, packet);
            case REMOVE_ENTITIES -> team.members.removeAll(packet.getPlayers());
            case REMOVE -> clientTeams.remove(teamName);
        }
    }

    /** An entry is in one team at a time, so joining one leaves the old. */
    private void addMembers(ClientTeam team, WrapperPlayServerTeams packet) {
        clientTeams.values().forEach(other -> other.members.removeAll(packet.getPlayers()));
        team.members.addAll(packet.getPlayers());
    }

    /** The nameplate this client shows over the named player: prefix, name in the team colour, suffix. */
    Component nameplate(String playerName) {
        for (ClientTeam team : clientTeams.values()) {
            if (team.members.contains(playerName) && team.info != null) {
                return Component.text("", team.info.color()).append(team.info.prefix())
                        .append(Component.text(playerName)).append(team.info.suffix());
            }
        }
        return Component.text(playerName);
    }
}
