/*
 * Stand-in for a Paper server, not the real one: loads one plug-in, ticks every 50 ms, and turns
 * lines of text into player actions (see README.md), printing what each player gets.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Acts as server, plug-in manager and scheduler in one object: run advances a tick every 50 ms,
 * runs the tasks that are due, then turns one input line into events passed to the plug-in's
 * handlers in priority order.
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private record Handler(Object listener, Method method, EventHandler annotation) { }

    private static class Task implements BukkitTask {
        final int id;
        final Runnable runnable;
        final long period;
        long due;

        Task(int id, Runnable runnable, long due, long period) {
            this.id = id;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        @Override
        public int getTaskId() { return id; }
    }

    private static class Arrow extends StandInEntity implements Projectile {
        private final Player shooter;

        Arrow(StandInPlayer shooter) {
            super(shooter.server, shooter.location);
            this.shooter = shooter;
        }

        @Override
        public ProjectileSource getShooter() { return shooter; }
    }

    final PrintStream out;
    long currentTick;
    private final File folder;
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private int lastTaskId;
    private long waitUntil;
    private JavaPlugin plugin;

    /** folder is the working directory: the plug-in's data folder is plugins/NAME under it. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    /** Usage: java -jar this.jar PLUGIN.jar < actions, one action a line. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        Queue<String> lines = new ConcurrentLinkedQueue<>();
        AtomicBoolean ended = new AtomicBoolean();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            ended.set(true);
        });
        reader.setDaemon(true);
        reader.start();
        server.run(lines, ended::get);
        server.stop();
    }

    /** Loads the plug-in that the loader's plugin.yml names and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((command, values) -> commands.put(command.toLowerCase(), new PluginCommand(String.valueOf(values.get("usage")))));
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), Logger.getLogger(name));
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        plugin.onDisable();
    }

    /** Ticks every 50 ms and takes one line a tick, until the lines are used up and ended says no more come. */
    public void run(Queue<String> lines, BooleanSupplier ended) throws InterruptedException {
        long next = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            if (now < next) {
                Thread.sleep(next - now);
                continue;
            }
            next += 50;
            tick();
            if (now < waitUntil) continue;
            String line = lines.poll();
            if (line != null) {
                perform(line.trim().split("\\s+", 3));
            } else if (ended.getAsBoolean() && lines.isEmpty()) {
                return;
            }
        }
    }

    private void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks.values())) {
            if (task.due > currentTick || !tasks.containsKey(task.id)) continue;
            // A task that throws stops the whole loop here, whereas Paper's scheduler logs the
            // exception and keeps running.
            task.runnable.run();
            if (task.period > 0) {
                task.due += task.period;
            } else {
                tasks.remove(task.id);
            }
        }
    }

    private void perform(String[] words) {
        StandInPlayer player = words.length > 1 ? players.get(words[1]) : null;
        switch (words[0]) {
            case "join" -> {
                player = players.computeIfAbsent(words[1], name -> new StandInPlayer(this, name));
                String[] at = words.length > 2 ? words[2].split("\\s+") : new String[] {"0", "0", "0"};
                player.location = new Location(Double.parseDouble(at[0]), Double.parseDouble(at[1]), Double.parseDouble(at[2]));
                player.online = true;
                fire(player, new PlayerJoinEvent(player));
            }
            case "quit" -> {
                fire(player, new PlayerQuitEvent(player));
                player.online = false;
            }
            case "hit" -> hit(player, player, players.get(words[2]));
            case "mob" -> hit(player, new StandInEntity(this, player.location), player);
            case "shoot" -> {
                StandInPlayer target = players.get(words[2]);
                if (fire(player, new EntityShootBowEvent(player, player.hand))) return;
                // The arrow hits at once from the shooter's location, with no flight, unlike a
                // real arrow.
                Arrow arrow = new Arrow(player);
                fire(player, new ProjectileHitEvent(arrow, target));
                hit(player, arrow, target);
            }
            case "hold" -> {
                player.hand = new ItemStack(Material.valueOf(words[2]));
                fire(player, new PlayerItemHeldEvent(player));
            }
            case "use" -> {
                ItemStack item = player.hand.getType() == Material.AIR ? null : player.hand;
                // Like the server, a right click that goes through uses no item still cooling down.
                if (!fire(player, new PlayerInteractEvent(player, Action.valueOf(words[2]), item)) && item != null
                    && words[2].startsWith("RIGHT") && player.hasCooldown(item.getType())) player.print("cannot use " + item.getType() + ", cooling down");
            }
            case "eat" -> fire(player, new PlayerItemConsumeEvent(player, player.hand));
            case "open" -> {
                InventoryType type = InventoryType.valueOf(words[2]);
                fire(player, new InventoryOpenEvent(player, () -> type));
            }
            case "glide" -> player.gliding = words[2].equals("on");
            case "op" -> player.op = true;
            case "kill" -> {
                if (words.length > 2) player.killer = players.get(words[2]);
                player.setHealth(0);
            }
            case "chat" -> chat(player, words[2]);
            case "wait" -> waitUntil = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
            case "look" -> player.look();
            default -> out.println("unknown action: " + String.join(" ", words));
        }
    }

    /** A hit that no handler cancels makes a player damager, or a player's arrow, the victim's killer. */
    private void hit(StandInPlayer actor, Entity damager, StandInPlayer victim) {
        // No damage is dealt: an uncancelled hit only sets the killer, whereas on Paper it lowers
        // the victim's health.
        if (fire(actor, new EntityDamageByEntityEvent(damager, victim))) return;
        Object source = damager instanceof Projectile projectile ? projectile.getShooter() : damager;
        if (source instanceof Player attacker) victim.killer = attacker;
    }

    private void chat(StandInPlayer player, String text) {
        // A plain message is broadcast without raising any chat event, so no handler can see or
        // cancel it, unlike Paper.
        if (!text.startsWith("/")) {
            getOnlinePlayers().forEach(p -> p.print("<" + player.getName() + "> " + text));
            return;
        }
        if (fire(player, new PlayerCommandPreprocessEvent(player, text))) return;
        String[] words = text.substring(1).split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            player.print("Unknown command: " + words[0]);
        } else {
            command.execute(player, words[0], List.of(words).subList(1, words.length).toArray(new String[0]));
        }
    }

    /** Runs the event's handlers from LOWEST to MONITOR; prints and returns whether it ends cancelled. */
    boolean fire(StandInPlayer actor, Event event) {
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            if (handler.annotation.ignoreCancelled() && event.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                // A handler's exception ends the run with IllegalStateException, whereas Paper
                // logs it and still calls the remaining handlers.
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        if (event.isCancelled()) actor.print("cancelled " + event.getClass().getSimpleName());
        return event.isCancelled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned; Bukkit also picks up
        // public handler methods inherited from superclasses.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null) continue;
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, annotation));
        }
        handlers.sort(Comparator.comparing(handler -> handler.annotation.priority()));
    }

    @Override
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).toList();
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /** A period of 0 runs the task once; a delay below one tick runs it at the next tick. */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task scheduled = new Task(++lastTaskId, task, currentTick + Math.max(1, delay), period);
        tasks.put(scheduled.id, scheduled);
        return scheduled;
    }

    @Override
    public void cancelTask(int taskId) {
        tasks.remove(taskId);
    }
}
