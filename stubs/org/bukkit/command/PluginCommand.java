package org.bukkit.command;

// Заглушка (stand-in) Paper server API: только то, что вызывает SendMSG.
// Команда из plugin.yml.
public final class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter completer;

    public void setExecutor(CommandExecutor executor) {
        // Null is kept; Bukkit substitutes the plugin.
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }
}
