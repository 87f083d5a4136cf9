// Stand-in server: loads one plug-in jar and runs it as a Paper server would (one tick thread, 20 ticks
// a second), with players, a world, teams and TEAMS packets driven from console commands.
package standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.cylerix.echoWave.libs.packetevents.packetevents.PacketEvents;
import org.cylerix.echoWave.libs.packetevents.packetevents.PacketEventsAPI;
import org.cylerix.echoWave.libs.packetevents.packetevents.event.PacketSendEvent;
import org.cylerix.echoWave.libs.packetevents.packetevents.manager.player.PlayerManager;
import org.cylerix.echoWave.libs.packetevents.packetevents.wrapper.play.server.WrapperPlayServerTeams;
import org.cylerix.echoWave.libs.packetevents.packetevents.wrapper.play.server.WrapperPlayServerTeams.TeamMode;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs one loaded plug-in on a single tick thread at about 20 ticks a second, with console
 * commands turned into work on that thread and TEAMS packets kept per player. Unlike Bukkit,
 * scheduler and event calls ignore the plugin argument, so a disabled plug-in is not refused.
 */
public class StandinServer implements Server, BukkitScheduler, GlobalRegionScheduler, PluginManager, PlayerManager {
    /** Every line the server printed (logs, what clients received, command output), for tests to read. */
    public final List<String> output = new CopyOnWriteArrayList<>();
    /** The spawned entities that are not removed. */
    final List<StandinEntity> entities = new CopyOnWriteArrayList<>();
    private final List<StandinPlayer> players = new CopyOnWriteArrayList<>();
    private final StandinWorld world = new StandinWorld(this);
    private final Map<String, ServerTeam> teams = new LinkedHashMap<>();
    private final List<Object[]> handlers = new ArrayList<>();
    private final Queue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final File baseDir;
    private JavaPlugin plugin;
    private Thread tickThread;
    private volatile boolean stopped;
    private long currentTick;

    private static final class ServerTeam {
        Component prefix = Component.empty();
        Component suffix = Component.empty();
        NamedTextColor color;
        final Set<String> members = new LinkedHashSet<>();
    }

    private final class Task implements ScheduledTask {
        final StandinEntity owner;
        final Consumer<ScheduledTask> body;
        final Runnable retired;
        final long period;
        long nextTick;
        volatile boolean cancelled;

        Task(StandinEntity owner, Consumer<ScheduledTask> body, Runnable retired, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.retired = retired;
            this.period = period;
            this.nextTick = currentTick + Math.max(1, delay);
        }

        @Override
        public void cancel() { cancelled = true; }
    }

    public StandinServer(File baseDir) {
        this.baseDir = baseDir;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("usage: java -jar standin-server.jar <plug-in jar>");
            System.exit(2);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandinServer.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        StandinServer server = new StandinServer(new File("."));
        server.enable(plugin, (String) description.get("name"));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.strip().equals("stop"); ) {
            if (!line.isBlank()) server.command(line.stripLeading());
        }
        server.command("stop");
        // Gives the plug-in's network threads a moment to send what onDisable queued.
        Thread.sleep(500);
        System.exit(0);
    }

    /** Hands the plug-in its data folder and logger, and enables it. */
    public void enable(JavaPlugin plugin, String name) {
        PacketEvents.setAPI(new PacketEventsAPI(this));
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ") + record.getMessage());
                if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        plugin.init(this, new File(baseDir, "plugins/" + name), logger);
        this.plugin = plugin;
        tickThread = new Thread(this::tickLoop, "Server thread");
        tickThread.start();
        call(() -> {
            print("Enabling " + name);
            plugin.onEnable();
        });
    }

    void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    // ======================
    // TICKS AND TASKS
    // ======================

    private void tickLoop() {
        while (!stopped) {
            long start = System.nanoTime();
            tick();
            long left = 50 - (System.nanoTime() - start) / 1_000_000;
            try {
                if (left > 0) Thread.sleep(left);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void tick() {
        currentTick++;
        for (Task task; (task = incoming.poll()) != null; ) tasks.add(task);
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled) {
                tasks.remove(task);
            } else if (task.owner != null && !task.owner.isValid()) {
                tasks.remove(task);
                if (task.retired != null) task.retired.run();
            } else if (task.nextTick <= currentTick) {
                try {
                    task.body.accept(task);
                } catch (Throwable e) {
                    e.printStackTrace(System.out);
                }
                if (task.period > 0) task.nextTick += task.period;
                else tasks.remove(task);
            }
        }
    }

    Task schedule(StandinEntity owner, Consumer<ScheduledTask> body, Runnable retired, long delay, long period) {
        Task task = new Task(owner, body, retired, delay, period);
        incoming.add(task);
        return task;
    }

    /** Runs the action on the tick thread and waits for it; once stopped, runs it here. */
    private void call(Runnable action) {
        if (stopped || Thread.currentThread() == tickThread) {
            action.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        schedule(null, task -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        }, null, 1, 0);
        done.join();
    }

    @Override
    public void runTask(Plugin plugin, Runnable task) { schedule(null, t -> task.run(), null, 1, 0); }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(null, task, null, 1, 0); }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        // Here a delay below one tick is raised to one and a period of zero or less runs the task
        // once, where Folia's global region scheduler throws for both.
        return schedule(null, task, null, initialDelayTicks, periodTicks);
    }

    // ======================
    // SERVER
    // ======================

    @Override
    public String getName() { return "Standin"; }

    @Override
    public BukkitScheduler getScheduler() { return this; }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() { return this; }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }

    @Override
    public Player getPlayerExact(String name) {
        return players.stream().filter(p -> p.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are found, and handlers then run in
        // registration order with priority and ignoreCancelled unused, where Bukkit orders them by
        // priority.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Object[] {listener, method});
            }
        }
    }

    private void fire(Object event) {
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                method.invoke(handler[0], event);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace(System.out);
            }
        }
    }

    // ======================
    // PACKETS
    // ======================

    /** A TEAMS packet passes the PacketEvents listeners and reaches the client unless one cancelled it. */
    private void send(StandinPlayer player, WrapperPlayServerTeams packet) {
        PacketSendEvent event = new PacketSendEvent(player, packet);
        PacketEvents.getAPI().getEventManager().callEvent(event);
        if (!event.isCancelled()) player.receive(packet);
    }

    @Override
    public void sendPacketSilently(Object player, WrapperPlayServerTeams packet) { ((StandinPlayer) player).receive(packet); }

    private WrapperPlayServerTeams.ScoreBoardTeamInfo teamInfo(String name) {
        ServerTeam team = teams.get(name);
        return new WrapperPlayServerTeams.ScoreBoardTeamInfo(Component.text(name), team.prefix, team.suffix,
                WrapperPlayServerTeams.NameTagVisibility.ALWAYS, WrapperPlayServerTeams.CollisionRule.ALWAYS, team.color,
                WrapperPlayServerTeams.OptionData.NONE);
    }

    private void sendTeam(String name, TeamMode mode, Collection<String> members) { sendTeam(players, name, mode, members); }

    private void sendTeam(List<StandinPlayer> to, String name, TeamMode mode, Collection<String> members) {
        Optional<WrapperPlayServerTeams.ScoreBoardTeamInfo> info =
                mode == TeamMode.CREATE || mode == TeamMode.UPDATE ? Optional.of(teamInfo(name)) : Optional.empty();
        to.forEach(player -> send(player, new WrapperPlayServerTeams(name, mode, info, members)));
    }

    // ======================
    // COMMANDS
    // ======================

    /** Runs one console command on the tick thread and returns the lines it printed. */
    public List<String> command(String line) {
        List<String> out = new ArrayList<>();
        if (line.strip().equals("stop")) {
            if (stopped) return out;
            call(plugin::onDisable);
            // One more tick runs what onDisable scheduled.
            call(() -> {});
            stopped = true;
            return out;
        }
        call(() -> {
            try {
                execute(line.split(" "), line, out);
            } catch (RuntimeException e) {
                out.add("error: " + e);
            }
            out.forEach(this::print);
        });
        return out;
    }

    private void execute(String[] args, String line, List<String> out) {
        switch (args[0]) {
            case "join" -> {
                StandinPlayer player = new StandinPlayer(this, args[1], new Location(world, 0, 64, 0));
                players.add(player);
                teams.forEach((name, team) -> sendTeam(List.of(player), name, TeamMode.CREATE, team.members));
                fire(new PlayerJoinEvent(player));
                out.add(player.name + " joined the game");
            }
            case "quit" -> {
                StandinPlayer player = player(args[1]);
                fire(new PlayerQuitEvent(player));
                player.online = false;
                players.remove(player);
                out.add(player.name + " left the game");
            }
            case "move" -> player(args[1]).location = new Location(world, Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4]));
            case "entities" -> entities.forEach(e -> out.add(String.format("TextDisplay at %.1f %.1f %.1f: %s",
                    e.location.getX(), e.location.getY(), e.location.getZ(), MiniMessage.miniMessage().serialize(((StandinTextDisplay) e).text))));
            case "look" -> {
                StandinPlayer viewer = player(args[1]);
                players.stream().filter(p -> p != viewer).forEach(p ->
                        out.add(viewer.name + " sees " + MiniMessage.miniMessage().serialize(viewer.nameplate(p.name))));
            }
            case "team" -> team(args, line, out);
            case "tasks" -> out.add(tasks.size() + " scheduled tasks");
            default -> out.add("commands: join <name>, quit <name>, move <name> <x> <y> <z>, entities, look <player>, team ..., tasks, stop");
        }
    }

    private void team(String[] args, String line, List<String> out) {
        String name = args.length > 2 ? args[2] : "";
        ServerTeam team = teams.get(name);
        switch (args.length > 1 ? args[1] : "") {
            case "add" -> {
                teams.put(name, new ServerTeam());
                sendTeam(name, TeamMode.CREATE, List.of());
            }
            case "prefix", "suffix" -> {
                String[] parts = line.split(" ", 4);
                Component text = Component.text(parts.length > 3 ? parts[3] : "");
                if (args[1].equals("prefix")) team.prefix = text;
                else team.suffix = text;
                sendTeam(name, TeamMode.UPDATE, List.of());
            }
            case "color" -> {
                team.color = NamedTextColor.NAMES.valueOrThrow(args[3]);
                sendTeam(name, TeamMode.UPDATE, List.of());
            }
            case "join" -> {
                leaveTeam(args[3]);
                team.members.add(args[3]);
                sendTeam(name, TeamMode.ADD_ENTITIES, List.of(args[3]));
            }
            case "leave" -> leaveTeam(args[2]);
            case "remove" -> {
                sendTeam(name, TeamMode.REMOVE, List.of());
                teams.remove(name);
            }
            default -> out.add("team add|prefix|suffix|color|join|leave|remove ...");
        }
    }

    private void leaveTeam(String member) {
        teams.forEach((name, team) -> {
            if (team.members.remove(member)) sendTeam(name, TeamMode.REMOVE_ENTITIES, List.of(member));
        });
    }

    private StandinPlayer player(String name) {
        StandinPlayer player = (StandinPlayer) getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }
}
