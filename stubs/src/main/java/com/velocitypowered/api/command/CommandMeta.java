// Stand-in for the Velocity API (no registry serves it).
package com.velocitypowered.api.command;

public final class CommandMeta {
    private final String alias;

    private CommandMeta(String alias) {
        this.alias = alias;
    }

    /**
     * Holds a single alias, unlike Velocity's CommandMeta, whose getAliases gives a collection.
     */
    public String getAlias() {
        return alias;
    }

    public static final class Builder {
        private final String alias;

        Builder(String alias) {
            this.alias = alias;
        }

        public CommandMeta build() {
            return new CommandMeta(alias);
        }
    }
}
