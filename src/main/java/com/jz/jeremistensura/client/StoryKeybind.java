/*
 * Registers a rebindable J key mapping and, on every client tick, sends one OpenHub request to the
 * server for each queued press; the server opens the terminal. register must be attached to
 * RegisterKeyMappingsEvent and onClientTick to the game event bus.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.network.HubNetwork;

import dev.architectury.networking.NetworkManager;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * The configurable J key, which opens the J terminal through the server.
 */
public final class StoryKeybind {
    /**
     * GLFW's key code for J.
     */
    private static final int KEY_J = 74;
    /**
     * The translation key and category place the mapping in the controls screen, where players can
     * rebind it.
     */
    private static final KeyMapping OPEN_TERMINAL = new KeyMapping("key.jeremis_tensura.open_terminal", KEY_J, "key.categories.jeremis_tensura");

    private StoryKeybind() {
    }

    public static void register(RegisterKeyMappingsEvent event) {
        event.register(OPEN_TERMINAL);
    }

    /**
     * The while loop drains every buffered click, so two presses within one tick send two
     * requests.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        while (OPEN_TERMINAL.consumeClick()) NetworkManager.sendToServer(new HubNetwork.OpenHub());
    }
}
