/*
 * Sends length-framed signalling over a single queued TlsConnection, read by two TLS receiver
 * threads that restartReceiver binds by sequence % 2. send writes a header, a 2-byte payload
 * length and the payload, without encoding, and leaves the connection queued. A closed or
 * disconnected connection is removed and the SocketKeepAlive monitor is woken. resume() clears the
 * queue and resets each receiver's socketId; close() shuts down the receivers, the queued
 * connections and the monitor.
 */
package app.transport;

import androidx.appcompat.widget.n2_2;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import logging.AppLog;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

import k5.SocketKeepAlive;
import app.connection.TlsConnection;
import app.receiver2.TlsReceiveThread;

public final class TlsSocketManager {

	public ArrayBlockingQueue<TlsConnection> sockets = null;
	public TlsReceiveThread[] receivers = null;

	public final SocketKeepAlive monitor;
	public volatile boolean paused;

	public final SIPProvider provider;

	public TlsSocketManager(SIPProvider provider) {
		super();
		this.provider = provider;
		sockets = new ArrayBlockingQueue<TlsConnection>(1);
		receivers = new TlsReceiveThread[2];
		for (int i = 0; i < 2; i++) {
			receivers[i] = new TlsReceiveThread(provider, n2_2.g(i, "SIPRecvThreadTLS_"));
			receivers[i].start();
		}

		monitor = new SocketKeepAlive(this);
		paused = true;
	}

	/**
	 * Does nothing if the connection's socket never connected. It also returns early when the
	 * indexed receiver is not reconnecting, is receiving and holds an open socket, provided it is
	 * already on this sequence or the new connection is closed. Otherwise a live thread is marked
	 * reconnecting and handed the connection, and a dead one is replaced by a newly started
	 * thread.
	 */
	public static void restartReceiver(TlsSocketManager manager, TlsConnection socket, int sequence2) {
		// Example: sequence 5 uses receiver 1, and sequence 4 uses receiver 0.
		int idx = sequence2 % 2;
		if (manager.receivers[idx] != null && socket.socket.isConnected()) {
			// keep the receiver when it is already reading an open socket for this sequence
			if ((manager.receivers[idx].socketId == sequence2 || socket.socket.isClosed()) && !manager.receivers[idx].reconnecting) {
				TlsReceiveThread receiver = manager.receivers[idx];
				if (receiver.receiving && receiver.socket != null && !manager.receivers[idx].socket.socket.isClosed()) {
					return;
				}
			}
			try {
				if (manager.receivers[idx].isAlive()) {
					TlsReceiveThread receiver = manager.receivers[idx];
					AppLog.logger.trace("pauseReceiving()");
					receiver.reconnecting = true;
					manager.receivers[idx].changeSocket(socket, sequence2);
				} else {
					// A thread that has finished cannot be started again, so a new one takes its
					// slot.
					manager.receivers[idx] = new TlsReceiveThread(manager.provider, "SIPRecvThreadTLS_" + idx);
					manager.receivers[idx].start();
					manager.receivers[idx].changeSocket(socket, sequence2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void close() {
		paused = true;
		for (int i = 0; i < 2; i++) {
			if (receivers[i] != null) {
				receivers[i].running = false;
				try {
					// If the receiver has no socket, the exception is caught and printed and
					// shutdown continues.
					receivers[i].socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				receivers[i].interrupt();
				try {
					// Sleeps 100 ms after interrupting each receiver, so close() can block for
					// about 200 ms.
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				receivers[i].socketId = -1;
			}
		}
		for (TlsConnection socket : sockets) {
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
		if (monitor.held && monitor.paused) {
			// if the monitor is paused then resume it
			monitor.held = false;
			monitor.paused = false;
			monitor.counter = 0;
			synchronized (monitor) {
				monitor.notify();
			}
		}
		// Queued connections are dropped without being closed.
		sockets.clear();
		for (int i = 0; i < 2; i++) {
			if (receivers[i] != null) {
				receivers[i].socketId = -1;
			}
		}
		AppLog.logger.info("SocketManager resume time:  %s", System.currentTimeMillis());
	}

	public final void send(ByteArray ba) throws IOException {
		TlsConnection socket = sockets.peek();

		if (socket != null) {
			// A closed connection is removed and the monitor woken; the packet is dropped without
			// an exception.
			if (socket.socket.isClosed()) {
				sockets.remove(socket);
				monitor.wake();
				return;
			}
			try {
				// header: prefix padded with random bytes, followed by the 2-byte payload length
				ByteArray newBA = new ByteArray(StunProvider.getStunInfo2().getHeaderLength() + 2);
				byte[] headerBytes = SIPProvider.getHeaderBytes();
				if (StunProvider.getStunInfo2().getHeaderLength() > 0) {
					System.arraycopy(headerBytes, 0, newBA.arr, 0,
							(headerBytes.length > StunProvider.getStunInfo2().getHeaderLength()) ? StunProvider.getStunInfo2().getHeaderLength()
									: headerBytes.length);
					for (int l = headerBytes.length; l < StunProvider.getStunInfo2().getHeaderLength(); l++) {
						newBA.arr[l] = (byte) (DialerUtils.randomInt() & 0xFF);
					}
				}
				// The payload is sent unencoded, so the length field is ba.length as given, high
				// byte first: 70 gives 0x00 then 0x46.
				newBA.arr[StunProvider.getStunInfo2().getHeaderLength()] = (byte) ((ba.length >> 8) & 0xFF);
				newBA.arr[StunProvider.getStunInfo2().getHeaderLength() + 1] = (byte) (ba.length & 0xFF);
				newBA.length = StunProvider.getStunInfo2().getHeaderLength()+2;
				ba.prepend(newBA);
				// After a successful write the connection stays at the head of the queue for the
				// next send.
				if (!socket.socket.isClosed()) {
					socket.socket.getOutputStream().write(ba.arr, ba.offset, ba.length);
					socket.socket.getOutputStream().flush();

				} else {
					try {
						sockets.remove(socket);
					} catch (Exception e) {
						// NOT a problem
					}
					monitor.wake();
				}
			} catch (Exception e) {
				try {
					sockets.remove();
				} catch (Exception e1) {
					// NOT a problem
				}
				monitor.wake();
				throw e;
			}
		} else {
			monitor.wake();
		}

		// A socket found closed or unconnected after the write is also removed, so the next send
		// only wakes the monitor until a connection is queued again.
		if (socket != null && (!socket.socket.isConnected() || socket.socket.isClosed())) {
			monitor.wake();
			if (socket != null) {
				sockets.remove(socket);
			}
		}
	}

}
