/*
 * Sends signalling over TCP with three receiver threads picked by sequence % 3, plus two
 * PingThread receivers when DnsCodec.mode is 4. send takes the queued socket or connects a new one
 * and binds the indexed receiver to it. It frames the encoded payload behind a header and a 2-byte
 * length, writes it, then removes the socket from the queue. With social bypass on, every
 * sendingLimit writes advance sequence, so later writes use the next receiver. resume() resets
 * sequence and reloads sendingLimit; close() stops all receivers and the monitor.
 */
package app.transport;

import androidx.appcompat.widget.n2_2;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteUtils;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import dns.DnsCodec;
import logging.AppLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

import app.receiver2.PingThread;
import app.receiver2.TcpReceiveThread3;

public final class TcpSocketManager {

	/**
	 * Number of writes per sequence. It is 1 until resume() loads socialPacketSendingLimit; a
	 * value of 0 or less turns off both the counting and the rotation.
	 */
	public int sendingLimit;

	public ArrayBlockingQueue<Socket> sockets = null;
	public TcpReceiveThread3[] receivers = null;
	public PingThread[] efReceivers = null;

	public final SocketProviderThread monitor;

	volatile public int sequence;
	volatile public boolean paused;
	/**
	 * Writes since the last sequence change; it only grows when enableSocialBypass is 1 and
	 * sendingLimit is positive.
	 */
	volatile public int sentSinceLimit;

	public final SIPProvider provider;

	public TcpSocketManager(SIPProvider provider) {
		super();
		this.provider = provider;
		this.sendingLimit = 1;
		// The queue and the receiver array both have 3 slots, and send indexes receivers by
		// sequence % 3.
		sockets = new ArrayBlockingQueue<Socket>(3);
		receivers = new TcpReceiveThread3[3];
		for (int i = 0; i < 3; i++) {
			receivers[i] = new TcpReceiveThread3(provider, n2_2.g(i, "SIPRecvThreadTCP_"), this);
			receivers[i].start();
		}
		// EF receivers are only created when DnsCodec.mode is 4.
		startEfReceivers();

		sequence = 0;
		sentSinceLimit = 0;
		monitor = new SocketProviderThread(this);
		paused = true;

		AppLog.logger.debug("TCPSignallingSocketManagerEF: initialized");
	}

	/**
	 * With firstTime false, connects to the first signalling address and records it in
	 * SIPProvider.remoteAddress. With firstTime true, prefers the first
	 * signallingReplySendingAddress and leaves remoteAddress unchanged. Each connect times out
	 * after 2000 ms.
	 */
	public static Socket createSocket(boolean firstTime) throws IOException {
		InetSocketAddress addr = ProtocolInfo.getSocketAddress(StunProvider.getStunInfo2().getCurrentSignalingProtocol().getAddressList().get(0));
		Socket s = new Socket();
		if(!firstTime)
		{
			s.connect(addr, 2000);
			SIPProvider.remoteAddress = addr;
		}else {
			if(StunProvider.getStunInfo2().signallingReplySendingAddress.size() > 0){
				s.connect(StunProvider.getStunInfo2().signallingReplySendingAddress.get(0), 2000);
			}else{
				s.connect(addr, 2000);
			}
		}
		if (!s.getTcpNoDelay()) {
			s.setTcpNoDelay(true);
		}
		return s;
	}

	public final void close() {
		paused = true;
		for (int i = 0; i < 3; i++) {
			if (receivers[i] != null) {
				receivers[i].closeReceiver();
				// socketId -1 matches no sequence, so a later send rebinds every receiver.
				receivers[i].socketId = -1;
			}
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
		// Each EF receiver gets the same shutdown: running cleared, socket closed, then notify()
		// and interrupt() to unblock a read, wait() or sleep.
		if(efReceivers != null){
			for(PingThread efReceiver: efReceivers){
				if(efReceiver != null) {
					AppLog.logger.trace("closeReceiver()");
					efReceiver.running = false;
					Socket receiverSocket = efReceiver.socket;
					if (receiverSocket != null && !receiverSocket.isClosed()) {
						try {
							efReceiver.socket.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						efReceiver.socket = null;
					}
					synchronized (efReceiver) {
						efReceiver.notify();
					}
					efReceiver.interrupt();
				}
			}
		}
		monitor.running = false;
		monitor.interrupt();
	}

	public final void startEfReceivers() {
		// Runs from the constructor and again from send whenever mode is 4 and no EF array exists,
		// so the threads also appear if the mode becomes 4 later.
		if (DnsCodec.mode == 4) {
			efReceivers = new PingThread[2];
			for (int i = 0; i < 2; i++) {
				String name = n2_2.g(i, "SIPRecvThreadTCPEF_");
				PingThread efReceiver = new PingThread(name);
				efReceiver.socket = null;
				efReceiver.provider = provider;
				efReceiver.socketManager = this;
				AppLog.logger.trace(" new SIPRecvThreadTCP() :  %s", name);
				efReceiver.running = true;
				efReceivers[i] = efReceiver;
				efReceivers[i].start();
			}
		}
	}

	/** A receiver dropped its socket after a frame: the next send binds the next receiver to a fresh socket. */
	public final void createTCPSocket() {
		++sequence;
		monitor.wake();
	}

	public final boolean isPaused() {
		return paused;
	}

	public final void resume() {
		paused = false;
		sequence = 0;
		
		// The limit is read again on every resume, so a changed socialPacketSendingLimit only
		// takes effect here.
		sendingLimit = StunProvider.getStunInfo2().socialPacketSendingLimit;
		// Queued sockets are dropped without being closed.
		sockets.clear();
		if (monitor.held && monitor.paused) {
			// if the monitor is paused then resume it
			monitor.held = false;
			monitor.paused = false;
			synchronized (monitor) {
				monitor.notify();
			}
		}
		
		for (int i = 0; i < 3; i++) {
			if (receivers[i] != null) {
				receivers[i].socketId = -1; 
			}
		}
		AppLog.logger.info("SocketManager resume time:  %s", System.currentTimeMillis());
	}

	public final void send(ByteArray ba) throws IOException {
		// While ByteUtils reports disabled or DnsCodec is not ready, nothing is sent and no error
		// is raised.
		if(ByteUtils.isDisabled())
			return;
		
		if(!DnsCodec.isReady())
			return;
		
		if(DnsCodec.mode == 4) {
			if(efReceivers != null){
				// wake the EF receivers
				for(int i = 0; i < 2; i++){
					try{
						// notify() needs the receiver's monitor; a null slot throws, which is
						// caught and printed.
						synchronized (efReceivers[i]) {
							efReceivers[i].notify();
						}
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			else
				startEfReceivers();
		}
		
		Socket socket = sockets.peek();
		// Set while the socket is one connected here that no receiver has taken.
		boolean unbound = socket == null;
		// An empty queue does not stop the send: a socket is connected on the spot, and a failed
		// connect throws IOException out of send.
		if (socket == null) {
			socket = createSocket(false);
		} 

		final int _sequence = sequence;
		// If isDisabled is true at this point, binding is skipped but the write below still runs.
		if(!ByteUtils.isDisabled()){
		// Example: sequences 0, 3 and 6 use receiver 0; sequence 4 uses receiver 1.
		int idx = _sequence % 3;
		if (receivers[idx] != null && (receivers[idx].paused || (receivers[idx].socketId != _sequence && !socket.isClosed()))) {
			try {
				receivers[idx].pauseReceiving();
				receivers[idx].changeSocket(socket, _sequence);
				// Marks the socket as taken by a receiver, so it is not closed after the write.
				unbound = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		}
		
		if (socket.isClosed()) {
			sockets.remove(socket);
			monitor.wake();
			return;
		} else {
			try {
				// header: prefix padded with random bytes, followed by the 2-byte payload length
				ByteArray newBA = new ByteArray(StunProvider.getStunInfo2().getHeaderLength()+2);
				byte[] headerBytes = SIPProvider.getHeaderBytes();
				if(StunProvider.getStunInfo2().getHeaderLength() > 0) {
					System.arraycopy(headerBytes, 0, newBA.arr, 0, (headerBytes.length > StunProvider.getStunInfo2().getHeaderLength()) ? StunProvider.getStunInfo2().getHeaderLength() : headerBytes.length);
					// At most getHeaderLength() prefix bytes are copied, and the loop fills the
					// rest with random bytes. Example: header length 6 and a 4-byte prefix give 4
					// prefix bytes plus random bytes at positions 4 and 5.
					for(int l=headerBytes.length; l<StunProvider.getStunInfo2().getHeaderLength(); l++) {
						newBA.arr[l] = (byte) (DialerUtils.randomInt() & 0xFF);
					}
				}
				ba.length = ByteUtils.encode(ba.arr, ba.offset, ba.length);
				// The length field uses the encoded length, high byte first: an encoded length of
				// 300 gives 0x01 then 0x2C.
				newBA.arr[StunProvider.getStunInfo2().getHeaderLength()] = (byte) ((ba.length >> 8) & 0xFF);
				newBA.arr[StunProvider.getStunInfo2().getHeaderLength()+1] = (byte) (ba.length & 0xFF);
				newBA.length = StunProvider.getStunInfo2().getHeaderLength()+2;
				ba.prepend(newBA);
				if (!socket.isClosed()) {
					socket.getOutputStream().write(ba.arr, ba.offset, ba.length);
					socket.getOutputStream().flush();
					int socialBypass = StunProvider.getStunInfo2().enableSocialBypass;
					if (socialBypass == 1 && sendingLimit > 0) {
						sentSinceLimit++;
					}
					try {
						// The written socket leaves the queue but is not closed here; the receiver
						// bound to it keeps it. One connected here that no receiver took is closed.
						sockets.remove(socket);
						if (unbound) {
							socket.close();
						}
					} catch (Exception e) {
						// NOT a problem
					}
					monitor.wake();
				} else {
					try {
						sockets.remove(socket);
					} catch (Exception e) {
						// NOT a problem
					}
					monitor.wake();
				}
			} catch (Exception e) {
				// On failure the queue head is removed and the monitor woken, then the exception
				// goes to the caller.
				try {
					sockets.remove();
				} catch (Exception e1) {
					// NOT a problem
				}
				monitor.wake();
				throw e;
			}
		}

		// after sendingLimit packets move on to the next sequence
		if (sentSinceLimit > 0 && sendingLimit > 0 && (sentSinceLimit % sendingLimit) == 0) {
			// Example: with sendingLimit 3 and bypass on, the third write resets the count and
			// moves sequence from 0 to 1, so the next send binds receiver 1.
			sentSinceLimit = 0;
			monitor.wake();
			++sequence;
			sockets.remove(socket);
		}

	}

}
