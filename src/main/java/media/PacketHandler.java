package media;

import java.net.DatagramPacket;

/** Takes each RTP packet the media receivers read. */
public interface PacketHandler {
    void handle(DatagramPacket packet);
}
