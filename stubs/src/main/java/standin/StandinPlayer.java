// Stand-in server: a player and what its client receives (chat, action bar, its own team table).
package standin;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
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

    StandinPlayer(StandinServer server, String name, Location location) {
        super(server, location);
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

    void receive(WrapperPlayServerTeams packet) {
        String teamName = packet.getTeamName();
        switch (packet.getTeamMode()) {
            case CREATE -> {
                ClientTeam team = new ClientTeam();
                team.info = packet.getTeamInfo().orElse(null);
                clientTeams.put(teamName, team);
                addMembers(team, packet);
            }
            case UPDATE -> {
                ClientTeam team = clientTeams.get(teamName);
                if (team != null) packet.getTeamInfo().ifPresent(info -> team.info = info);
            }
            case ADD_ENTITIES -> {
                ClientTeam team = clientTeams.get(teamName);
                if (team != null) addMembers(team, packet);
            }
            case REMOVE_ENTITIES -> {
                ClientTeam team = clientTeams.get(teamName);
                if (team != null) team.members.removeAll(packet.getPlayers());
            }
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
