/*
 * Runs a register call on the service's current SIPProvider, skipping it when none exists: mode 0
 * calls sendRegister(60), any other mode sendRegister(0).
 */
package app.sync;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public final class RegistrationTask implements Runnable
{
	public final int mode;
	public final DialerIntentReceiver receiver;

	public final void run() {
		switch (mode){
			default:{
				SIPProvider sipProvider = receiver.service.sipProvider;
				if(sipProvider != null)
					sipProvider.sendRegister(0);
			}
			// This break keeps non-zero modes from also running case 0.
			break;
			case 0:{
				SIPProvider sipProvider = receiver.service.sipProvider;
				if(sipProvider != null)
					sipProvider.sendRegister(60);
			}
		}
	}
	
	public RegistrationTask(DialerIntentReceiver receiver, int mode)
	{
		this.mode = mode;
		this.receiver = receiver;
	}
}
