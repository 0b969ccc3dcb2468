// Stand-in for the Velocity API (no registry serves it).
package com.velocitypowered.api.command;

public interface SimpleCommand {
    void execute(Invocation invocation);

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
