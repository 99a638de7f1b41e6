/*
 * Sends signalling over TCP with a single receiver thread. send peeks at the head of a one-slot
 * socket queue, rebinds the receiver to it when needed, encodes the payload with its own
 * PacketBuilder and writes it. When the queue is empty or its head is closed, send drops that
 * socket and calls monitor.wake() instead of writing. The caller, the receiver and the monitor
 * share sequence, paused and the queue. resume() resets sequence to 0 and clears the queue, and
 * close() stops both threads.
 */
package app.transport;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.protocol.builder.PacketBuilder;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import logging.AppLog;
import app.receiver2.SSHReceiveThread;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public final class SshSocketManager {

	/**
	 * Holds exactly one receiver, started in the constructor; send and close only use index 0.
	 */
	public SSHReceiveThread[] receivers = null;

	/**
	 * Capacity 1, so at most one socket is queued; send only peeks at it and removes it.
	 */
	public ArrayBlockingQueue<Socket> sockets = null;
	public final SocketProviderThread monitor;
	/**
	 * Sequence that send binds the receiver to; a receiver whose socketId differs is rebound.
	 */
	volatile public int sequence;
	volatile public boolean paused;
	
	public final SIPProvider provider;
	public final PacketBuilder encoder;

	public SshSocketManager(SIPProvider provider) {
		super();
		this.provider = provider;
		sockets = new ArrayBlockingQueue<Socket>(1);
		receivers = new SSHReceiveThread[1];
		SSHReceiveThread receiver = new SSHReceiveThread("SIPRecvThreadSSH_0");
		receiver.socket = null;
		receiver.socketId = -1;
		receiver.provider = provider;
		AppLog.logger.trace(" new SIPRecvThreadTCP() :  %s", "SIPRecvThreadSSH_0");
		// Starting with socketFailed true and no socket makes the first send that finds a queued
		// socket rebind this receiver.
		receiver.socketFailed = true;
		receiver.running = true;
		receiver.packetBuilder = new PacketBuilder();
		receivers[0] = receiver;
		receivers[0].start();
		
		sequence = 0;
		monitor = new SocketProviderThread(this);
		// The manager starts paused until resume() is called.
		paused = true;
		encoder = new PacketBuilder();
	}
	
	public final Socket createSocket() throws IOException {
		// remoteAddress is published before connecting, so it holds the first signalling address
		// even when the connect fails; the connect timeout is 60000 ms.
		SIPProvider.remoteAddress = ProtocolInfo.getSocketAddress(StunProvider.getStunInfo2().getCurrentSignalingProtocol().getAddressList().get(0));
		Socket s = new Socket();
		s.connect(SIPProvider.remoteAddress, 60000);
		// Disabling Nagle's algorithm sends small signalling frames without waiting to batch them.
		if (!s.getTcpNoDelay()) {
			s.setTcpNoDelay(true);
		}
		return s;
	}
	
	public final void close() {
		paused = true;
		SSHReceiveThread receiver = receivers[0];
		if (receiver != null) {
			AppLog.logger.trace("closeReceiver()");
			// Closing the socket, notify() and interrupt() each unblock a different wait the
			// receiver may be in: a socket read, wait() on itself, or a sleep.
			receiver.running = false;
			Socket receiverSocket = receiver.socket;
			if (receiverSocket != null && !receiverSocket.isClosed()) {
				try {
					receiver.socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				receiver.socket = null;
			}
			synchronized (receiver) {
				receiver.notify();
			}
			receiver.interrupt();
			// socketId -1 matches no sequence, so the next send with a queued socket rebinds the
			// receiver.
			receivers[0].socketId = -1;
		}
		for (Socket socket : sockets) {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		sockets.clear();
		monitor.running = false;
		monitor.interrupt();
	}

	public final boolean isPaused() {
		return paused;
	}

	public final void resume() {
		paused = false;
		sequence = 0;
		if (monitor.held && monitor.paused) {
			// if the monitor is paused then resume it
			monitor.held = false;
			monitor.paused = false;
			synchronized (monitor) {
				monitor.notify();
			}
		}
		// Queued sockets are dropped here without being closed.
		sockets.clear();
		if (receivers[0] != null) {
			receivers[0].socketId = -1;
		}
		AppLog.logger.info("SocketManager resume time:  %s", System.currentTimeMillis());
	}
	
	public final void send(ByteArray ba) throws IOException {
		Socket socket = sockets.peek();
		final int _sequence = sequence;
		// With a one-element receiver array, every sequence maps to index 0.
		int idx = _sequence % 1;
		// rebind the receiver when it is paused, has no open socket or belongs to another sequence
		if (receivers[idx] != null && socket != null && (receivers[idx].socketFailed || receivers[idx].socket == null
				|| receivers[idx].socket.isClosed() || receivers[idx].socketId != _sequence && !socket.isClosed())) {
			// The receiver's previous socket is closed and cleared before it is handed the queued
			// one; an exception here is only printed and the send still goes on.
			try {
				SSHReceiveThread receiver = receivers[idx];
				AppLog.logger.trace("pauseReceiving()");
				receiver.socketFailed = true;
				Socket receiverSocket = receiver.socket;
				if (receiverSocket != null && !receiverSocket.isClosed()) {
					try {
						receiver.socket.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					receiver.socket = null;
				}
				receivers[idx].changeSocket(socket, _sequence);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (socket != null) {
			// A closed head socket is removed and the monitor woken; nothing is written and no
			// exception reaches the caller.
			if (socket.isClosed()) {
				sockets.remove(socket);
				monitor.wake();
			} else {
				final SocketProviderThread m = monitor;
				final ArrayBlockingQueue<Socket> sock = sockets;
				try {
					// encode returns the new length, and the encoded bytes are then written from
					// ba.arr starting at ba.offset.
					ba.length = encoder.encode(ba.arr, ba.offset, ba.length);
					if (!socket.isClosed()) {
						socket.getOutputStream().write(ba.arr, ba.offset, ba.length);
						socket.getOutputStream().flush();
					} else {
						try {
							sock.remove(socket);
						} catch (Exception e) {
							// NOT a problem
						}
						m.wake();
					}
				} catch (Exception e) {
					try {
						sock.remove(socket);
					} catch (Exception e1) {
						// NOT a problem
					}
					m.wake();
					throw e;
				}
			}

		} else {
			// No socket is queued, so the packet is not sent and only the monitor is woken.
			monitor.wake();
		}

	}

}
