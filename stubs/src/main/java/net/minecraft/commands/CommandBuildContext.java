// Stand-in for Minecraft's CommandBuildContext: passed to command registration, unused.
package net.minecraft.commands;

public final class CommandBuildContext {
}
