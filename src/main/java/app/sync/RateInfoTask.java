/*
 * Either shows text as a long toast (mode 0) or, for any other mode, sends a SIP INFO request
 * carrying the text as the dialed number. The request is built by hand in a ByteArray from the
 * shared SIPProvider fields and STUN info, then sent over the provider's socket to either the
 * switch or the rate server address.
 */
package app.sync;

import android.widget.Toast;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

public final class RateInfoTask implements Runnable
{
	public final int mode;
	public final DialerService service;
	public final String text;

	public final void run() {
		switch (mode){
			default:{
				SIPProvider sipProvider = service.sipProvider;
				// Nothing is sent unless a rate server address exists, the connection state is
				// neither 103 nor 106, and the RATE flag is set.
				if (SIPProvider.rateServerAddress != null && DialerService.connectionState != 103
						&& DialerService.connectionState != 106 && StunProvider.getStunInfo2().RATE)
				{
					// Both buffers are sized from the text length plus fixed headroom for the body
					// prefix and the headers.
					ByteArray body = new ByteArray(text.length() + 100);
					ByteArray request = new ByteArray(text.length() + 1400);
					request.append("INFO sip:");
					request.append(sipProvider.userName);
					request.append("@");
					request.append(StunProvider.getStunInfo2().SWITCH_IP);
					request.append(":");
					request.append(StunProvider.getStunInfo2().SWITCH_PORT);
					request.append(" SIP/2.0\r\n");
					request.append("Via: SIP/2.0/UDP ");
					request.append(SIPProvider.localIp);
					request.append(":");
					request.append(sipProvider.localPort);
					request.append(";rport;branch=z9hG4bKPj");
					SIPProvider.appendUniqueId(request);
					request.append("\r\n");
					request.append("Max-Forwards: 70\r\n");
					request.append("From: ");
					request.append("<sip:");
					request.append(sipProvider.userName);
					request.append("@");
					SIPProvider.appendDomain(request);
					request.append(">;tag=");
					request.append("111");
					SIPProvider.appendUniqueId(request);
					request.append("\r\nTo: <sip:");
					request.append(sipProvider.userName);
					request.append("@");
					SIPProvider.appendDomain(request);
					request.append(">\r\nCall-ID: ");
					request.append(sipProvider.callId);
					SIPProvider.appendUniqueId(request);
					request.append("@");
					request.append(SIPProvider.localIp);
					request.append("\r\nCSeq: ");
					// Post-increment: the current CSeq goes into this request and the provider's
					// counter moves on for the next one.
					request.append(sipProvider.cseq++);
					request.append(" INFO\r\n");
					request.append("Content-Type: text/plain\r\n");
					request.append("Content-Length:");
					// The body is built before its length is written, so Content-Length matches
					// it; for text 12345 it is the prefix length plus 5.
					body.append("iTelSwitchPlus:DialedNumber: ");
					body.append(text);
					request.append(body.length);
					request.append("\r\n\r\n");
					request.append(body);
					request.append("\r\n");
					// The switch address is used when the rate server is the switch itself
					if (StunProvider.getStunInfo2().rateServerIP == StunProvider.getStunInfo2().switchIPInt
							&& StunProvider.getStunInfo2().rateServerPort >= StunProvider.getStunInfo2().SWITCH_PORT
							&& StunProvider.getStunInfo2().rateServerPort <= StunProvider.getStunInfo2().SWITCH_PORT + 22)
					{
						// Only when the rate server IP equals the switch IP and its port lies in
						// SWITCH_PORT to SWITCH_PORT+22; with a switch port of 5060 that is 5060
						// to 5082.
						sipProvider.sendPacket(sipProvider.socket, request, SIPProvider.switchAddress);
					}
					else
					{
						sipProvider.sendPacket(sipProvider.socket, request, SIPProvider.rateServerAddress);
					}
				}
				break;
			}
			case 0:{
				// Toast.makeText needs a thread with a Looper, so this mode is meant to run on one
				// such as the service handler's.
				Toast.makeText(service, text, Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
	
	public RateInfoTask(DialerService service, String text, int mode)
	{
		this.mode = mode;
		this.service = service;
		this.text = text;
	}
}
