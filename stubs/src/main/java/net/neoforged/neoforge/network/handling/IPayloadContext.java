// Stand-in for NeoForge's IPayloadContext: the receiving side's player and its work queue.
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
    Object player();

    void enqueueWork(Runnable task);
}
