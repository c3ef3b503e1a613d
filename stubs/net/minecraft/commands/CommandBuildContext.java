// Stand-in for Minecraft's CommandBuildContext: the registries that commands may look up.
package net.minecraft.commands;

public final class CommandBuildContext {}
