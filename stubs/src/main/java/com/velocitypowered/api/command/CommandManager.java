// Stand-in for the Velocity API (no registry serves it): the proxy's commands by alias.
package com.velocitypowered.api.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

public class CommandManager {
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();

    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder(alias);
    }

    public void register(CommandMeta meta, SimpleCommand command) {
        commands.put(meta.getAlias().toLowerCase(Locale.ROOT), command);
    }

    public boolean hasCommand(String alias) {
        return commands.containsKey(alias.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line; a source without the permission is answered as for an unknown command. */
    public void execute(CommandSource source, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        SimpleCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        Invocation invocation = new Invocation(source, Arrays.copyOfRange(words, 1, words.length));
        if (command == null || !command.hasPermission(invocation)) {
            source.sendMessage(Component.text("Unknown command."));
        } else {
            command.execute(invocation);
        }
    }

    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }
}
