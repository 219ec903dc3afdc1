// Stand-in of the game's server list entry: its address as typed.
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String ip;

    public ServerData(String ip) { this.ip = ip; }
}
