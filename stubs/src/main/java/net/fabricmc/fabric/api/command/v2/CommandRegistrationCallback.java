// Stand-in for Fabric API's CommandRegistrationCallback: fills the integrated server's command dispatcher.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandSourceStack;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new TypedEvent();

    /**
     * Fabric API's register also takes registry access and environment.
     */
    void register(CommandDispatcher<CommandSourceStack> dispatcher);

    // A typed register: reflective callers take the listener interface from the parameter type.
    final class TypedEvent extends Event<CommandRegistrationCallback> {
        @Override public void register(CommandRegistrationCallback listener) { super.register(listener); }
    }
}
