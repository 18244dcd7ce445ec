/*
 * Registers the client command tree built by ScreenTextCommandTree with Fabric's client command
 * dispatcher when the registration callback fires.
 */
package org.evsario.screentext.client;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.commands.CommandBuildContext;

/**
 * Client-side command entry point.
 * The full command tree is built by ScreenTextCommandTree.
 */
public class ScreenTextCommand implements ClientCommandRegistrationCallback {
    @Override
    public void register(CommandDispatcher<FabricClientCommandSource> dispatcher,
                         CommandBuildContext registryAccess) {
        // The source's sendFeedback method is passed in as the tree's way to report messages back
        // to the player.
        dispatcher.register(ScreenTextCommandTree.build(FabricClientCommandSource::sendFeedback));
    }
}
