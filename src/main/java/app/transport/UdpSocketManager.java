/*
 * Sends signalling datagrams unchanged to an address the caller gives, using the single queued
 * socket. It rebinds the receiver when needed and signals the receiver after each datagram. With
 * social bypass on, every sendingLimit sends advance sequence and drop the socket from the queue.
 * When nothing is queued, no datagram is sent and the monitor is woken instead. resume() and
 * close() both pause the receiver and reset its socketId.
 */
package app.transport;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteUtils;
import logging.AppLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;

import app.receiver2.UdpReceiveThread;

/**
 * Uses one datagram socket and one receiver; receiver.socketId holds the sequence the receiver is
 * bound to.
 */
public final class UdpSocketManager {

	/**
	 * Read once in the constructor from signallingPacketSendingLimit; because it is final,
	 * resume() does not reload it.
	 */
	public final int sendingLimit;

	public ArrayBlockingQueue<DatagramSocket> sockets = null;
	public UdpReceiveThread receiver = null;
	public final SocketProviderThread monitor;

	volatile public int sequence;
	volatile public boolean paused;
	volatile public int sentSinceLimit;

	public UdpSocketManager(SIPProvider provider) {
		super();
		sendingLimit = StunProvider.getStunInfo2().signallingPacketSendingLimit;
		// One-slot queue; send only peeks at it and removes from it.
		sockets = new ArrayBlockingQueue<DatagramSocket>(1);
		receiver = new UdpReceiveThread(provider,"SIPRecvThreadDU",null,true);
		receiver.start();
		sequence = 0;
		sentSinceLimit = 0;
		monitor = new SocketProviderThread(this);
		paused = true;
	}

	public final void close() {
		paused = true;
		if (receiver != null) {
			// close() only pauses the receiver and clears socketId; it does not interrupt the
			// receiver or close its socket.
			receiver.paused = true;
			receiver.socketId = -1; 
		}
		for (DatagramSocket socket : sockets) {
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
		if (receiver != null) {
			receiver.paused = true;
			// Pausing the receiver and setting socketId to -1 makes the next send with a queued socket
			// rebind it.
			receiver.socketId = -1; 
		}
		AppLog.logger.info("SocketManager resume time:  %s", System.currentTimeMillis());
	}

	public final void send(ByteArray ba, InetSocketAddress inetSocketAddress) throws IOException {
		if(ByteUtils.isDisabled())
			return;
		
		DatagramSocket socket = sockets.peek();
		int serialNo = sequence;
		
		if(!ByteUtils.isDisabled()){
		// rebind the receiver when it is paused, has no open socket or belongs to another sequence
		if (receiver != null && socket != null && (receiver.paused || receiver.socket == null || receiver.socket.isClosed() || receiver.socketId != serialNo && !socket.isClosed())) {
			try {
				receiver.paused = true;
				receiver.changeSocket(socket, serialNo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		}

		// No socket is queued, so the datagram is dropped and the monitor woken; the rotation
		// check below still runs but finds the count unchanged.
		if (socket == null) {
			monitor.wake();
		} else if (socket.isClosed()) {
			sockets.remove(socket);
			monitor.wake();
			return;
		} else {
			try {
				if (!socket.isClosed()) {
					DatagramPacket dp = new DatagramPacket(ba.arr, ba.offset, ba.length);
					AppLog.logger.info("server address  %s",inetSocketAddress);
					dp.setSocketAddress(inetSocketAddress);
					socket.send(dp);

					// After each datagram, received is cleared and waitLock notified; notify()
					// must hold waitLock, hence the synchronized block.
					receiver.received = false;
					synchronized (receiver.waitLock) {
						receiver.waitLock.notify();
					}

					int socialBypass = StunProvider.getStunInfo2().enableSocialBypass;
					if (socialBypass == 1 && sendingLimit > 0) {
						++sentSinceLimit;
					}
				} else {
					try {
						sockets.remove(socket);
					} catch (Exception e) {
					}
					monitor.wake();
				}
			} catch (Exception e) {
				// On failure the queue head is removed and the monitor woken before the exception
				// is rethrown.
				try {
					sockets.remove();
				} catch (Exception e1) {
				}
				monitor.wake();
				throw e;
			}
		}
		// after sendingLimit packets move on to the next sequence
		if (sentSinceLimit > 0 && (sentSinceLimit % sendingLimit) == 0) {
			sentSinceLimit = 0;
			monitor.wake();
			sequence++;
			if (socket != null) {
				sockets.remove(socket);
			}
		}

	}

}
