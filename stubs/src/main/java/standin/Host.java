// The stand-in host: runs, in one process, the proxy with the Velocity plugin and one backend
// server, "lobby", with the Spigot plugin, plus a Mojang profile stand-in. It reads console lines
// one at a time (see README) and, after each, runs every task the line started until all is quiet.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The loaded plugins share one backend Server and one ProxyServer. A player who joins lobby exists
 * on both, and the proxy's plugin messages to them are queued as backend main-thread tasks. A
 * player who joins any other server exists only on the proxy. A player's slash command goes to the
 * proxy when the proxy has that command, otherwise to the backend.
 */
public class Host {
    private final Path work;
    private final Server server;
    private final ProxyServer proxy = new ProxyServer();
    private final MojangApi mojang = new MojangApi();
    private final CommandSource proxyConsole;
    private JavaPlugin spigotPlugin;
    private Object velocityPlugin;

    public Host(Path work, Consumer<String> out) throws Exception {
        this.work = work;
        this.server = new Server(line -> {
            synchronized (this) {
                out.accept(line);
            }
        });
        this.proxyConsole = (ConsoleCommandSource) message -> print("[proxy] " + ((TextComponent) message).content());
        Bukkit.setServer(server);
        // PlaceholderAPI counts as enabled here though no such plugin is loaded; Bukkit reports
        // true only for a loaded, enabled plugin.
        server.getPluginManager().setEnabled("PlaceholderAPI", true);
        System.setProperty("brivelia.mojang-api", mojang.baseUrl());
    }

    /** Usage: java -jar brivelia-stubs-1.0.1.jar <work folder> <plugin jar>... ; then console lines on stdin. */
    public static void main(String[] args) throws Exception {
        Host host = new Host(Path.of(args[0]), System.out::println);
        for (String jar : Arrays.copyOfRange(args, 1, args.length)) {
            URLClassLoader loader = new URLClassLoader(new URL[] {Path.of(jar).toUri().toURL()}, Host.class.getClassLoader());
            if (loader.findResource("plugin.yml") != null) {
                host.loadSpigot(loader);
            } else {
                host.loadVelocity(loader);
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                host.run(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        host.stop();
        System.exit(0);
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void print(String line) {
        server.print(line);
    }

    /** Enables the Spigot plugin that the loader's plugin.yml names, with its data folder under lobby/plugins. */
    public void loadSpigot(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        for (String command : description.getCommands()) {
            server.registerCommand(new PluginCommand(command));
        }
        spigotPlugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        spigotPlugin.init(server, description, work.resolve("lobby/plugins/" + description.getName()).toFile());
        spigotPlugin.onEnable();
        server.getPluginManager().setEnabled(description.getName(), true);
        settle();
    }

    public JavaPlugin getSpigotPlugin() {
        return spigotPlugin;
    }

    public ProxyServer getProxy() {
        return proxy;
    }

    /** Builds the Velocity plugin that the loader's velocity-plugin.json names through its @Inject constructor, then starts it. */
    public void loadVelocity(ClassLoader loader) throws Exception {
        JsonObject description;
        try (InputStream in = loader.getResourceAsStream("velocity-plugin.json")) {
            description = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String id = description.get("id").getAsString();
        Constructor<?> constructor = Arrays.stream(loader.loadClass(description.get("main").getAsString()).getConstructors())
                .filter(candidate -> candidate.isAnnotationPresent(Inject.class)).findFirst().orElseThrow();
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            if (type == ProxyServer.class) {
                arguments[i] = proxy;
            } else if (type == org.slf4j.Logger.class) {
                arguments[i] = new PrintLogger(id, this::print);
            } else if (constructor.getParameters()[i].isAnnotationPresent(DataDirectory.class)) {
                arguments[i] = work.resolve("proxy/plugins/" + id);
            }
        }
        velocityPlugin = constructor.newInstance(arguments);
        post(new ProxyInitializeEvent());
        settle();
    }

    private void post(Object event) throws ReflectiveOperationException {
        for (Method method : velocityPlugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                method.invoke(velocityPlugin, event);
            }
        }
    }

    /** Runs one console line, then waits until all it started is done. */
    public void run(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] arguments = rest.split("\\s+");
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> join(arguments);
            case "quit" -> {
                server.removePlayer(offlineUuid(arguments[0]));
                proxy.removePlayer(arguments[0]);
            }
            case "console" -> server.dispatchCommand(server.getConsoleSender(), rest);
            case "proxy" -> proxy.getCommandManager().execute(proxyConsole, rest);
            case "click" -> click(arguments[0], Integer.parseInt(arguments[1]));
            case "papi" -> {
                String[] target = rest.split("\\s+", 2);
                Player player = server.getPlayer(offlineUuid(target[0]));
                print("[papi " + target[0] + "] " + PlaceholderAPI.setPlaceholders(
                        player != null ? player : new Player(target[0], offlineUuid(target[0]), false), target[1]));
            }
            case "stop" -> stop();
            default -> playerCommand(words[0], rest);
        }
        settle();
    }

    /** join <player> [server] [op]: on lobby the player is also on the backend; other servers have none. */
    private void join(String[] arguments) {
        String name = arguments[0];
        boolean op = Arrays.asList(arguments).contains("op");
        String serverName = arguments.length > 1 && !arguments[1].equals("op") ? arguments[1] : "lobby";
        ChannelMessageSink backend;
        if (serverName.equals("lobby")) {
            Player player = new Player(name, offlineUuid(name), op);
            server.addPlayer(player);
            // The backend handles plugin messages on its main thread.
            backend = (channel, data) -> {
                server.getScheduler().runTask(null, () -> server.getMessenger().dispatchIncomingMessage(player, channel.getId(), data));
                return true;
            };
        } else {
            backend = (channel, data) -> {
                print("[proxy] message " + channel.getId() + " pour " + name + " perdu : " + serverName + " n'a pas de serveur");
                return false;
            };
        }
        proxy.addPlayer(new com.velocitypowered.api.proxy.Player(name, offlineUuid(name),
                new ServerConnection(new ServerInfo(serverName), backend), this::print));
    }

    /** <player> /<command>: the proxy runs the commands it owns, the backend the others. */
    private void playerCommand(String name, String rest) {
        if (!rest.startsWith("/")) {
            print("[host] ligne inconnue : " + name + " " + rest);
            return;
        }
        String commandLine = rest.substring(1);
        var proxyPlayer = proxy.getPlayer(name);
        Player player = server.getPlayer(offlineUuid(name));
        if (proxyPlayer.isPresent() && proxy.getCommandManager().hasCommand(commandLine.split("\\s+")[0])) {
            proxy.getCommandManager().execute(proxyPlayer.get(), commandLine);
        } else if (player != null) {
            server.dispatchCommand(player, commandLine);
        } else {
            print("[host] " + name + " n'est pas sur lobby");
        }
    }

    /** A click that no listener cancels takes the item out of the window. */
    private void click(String name, int rawSlot) {
        Player player = server.getPlayer(offlineUuid(name));
        InventoryView view = player.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot);
        server.getPluginManager().callEvent(event);
        Inventory top = view.getTopInventory();
        if (!event.isCancelled() && rawSlot >= 0 && rawSlot < top.getSize() && top.getItem(rawSlot) != null) {
            // An uncancelled click here only empties the slot; on a real server a pickup puts the
            // item on the cursor.
            top.setItem(rawSlot, null);
        }
    }

    /** Disables the plugins and stops the host's own services. */
    public void stop() throws Exception {
        if (spigotPlugin != null) {
            spigotPlugin.onDisable();
            // Disabling here only clears the enabled flag; Bukkit's disablePlugin also unregisters
            // the plugin's listeners, services, tasks and channels.
            server.getPluginManager().setEnabled(spigotPlugin.getDescription().getName(), false);
            spigotPlugin = null;
        }
        if (velocityPlugin != null) {
            post(new ProxyShutdownEvent());
            velocityPlugin = null;
        }
        settle();
        mojang.stop();
        server.getScheduler().shutdown();
    }

    /**
     * Runs main-thread tasks until there are none, no asynchronous task is running and no other
     * thread works (runnable outside a native wait) for five polls in a row.
     */
    public void settle() throws InterruptedException {
        for (int quiet = 0; quiet < 5; ) {
            Runnable task = server.getScheduler().pollMainThreadTask(20);
            if (task != null) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                quiet = 0;
            } else if (server.getScheduler().hasRunningAsyncTasks() || otherThreadWorks()) {
                quiet = 0;
            } else {
                quiet++;
            }
        }
    }

    private static boolean otherThreadWorks() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = entry.getKey().getState();
            StackTraceElement[] stack = entry.getValue();
            if (entry.getKey() != Thread.currentThread() && stack.length > 0 && !stack[0].isNativeMethod()
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }
}
