/*
 * Routes broadcasts into a DialerService, choosing behaviour by the mode fixed at construction:
 * mode 0 intercepts outgoing calls, 1 forwards to the service, 2 reacts to a changed local IP
 * address, 3 reacts to screen on and off, and any other mode reads command keys from the intent
 * extras. Command handling mostly posts tasks to the service handler or executor, starts calls or
 * threads, or calls the service's SIPProvider. The receiver keeps no state beyond its two final
 * fields. RegistrationTask reaches the SIPProvider back through this receiver's service field.
 */
package app.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.MessageSender;
import com.elvalio.itelmobiledialer.signalling.RegistrationWorker;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipRequestTask;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.ServiceUtil;
import com.sndana.k23432.R;

import action.ActionTask;
import voice.DtmfSender;
import logging.AppLog;

public final class DialerIntentReceiver extends BroadcastReceiver
{
	/**
	 * Set once by the constructor; 0 to 3 select the dedicated cases in onReceive and any other
	 * value selects the extras-driven command dispatch.
	 */
	public final int mode;
	/**
	 * Shared target of every branch; its handler, executor, preferences and sipProvider are read
	 * again at each broadcast, so a restarted SIPProvider is used by the next command.
	 */
	public final DialerService service;

	/**
	 * The default label comes first but only runs for modes other than 0 to 3; its break keeps it
	 * from falling through into the outgoing-call case.
	 */
	public final void onReceive(Context context, Intent intent) {
		switch (mode){
			default:
				try
				{
					// Extras are checked key by key in a fixed order and only the first matching
					// key is acted on, so a bundle carrying both startcall and sendsms only starts
					// a call; a broadcast without extras does nothing.
					Bundle bundle = intent.getExtras();
					if(bundle != null)
					{
						if(bundle.containsKey("requesttype"))
						{
							String requestType = bundle.getString("requesttype");
							// A null type ends handling; matching ignores case, so SIGNUP or
							// VoiceCall also match, and any other value is ignored.
							if(requestType == null)
							{
								return;
							}
							else if(requestType.equalsIgnoreCase("signup"))
							{
								service.handler.post(service.signupTask);
							}
							else if(requestType.equalsIgnoreCase("voicecall"))
							{
								service.handler.post(service.voiceCallTask);
							}
							else if(requestType.equalsIgnoreCase("pinverification"))
							{
								service.handler.post(service.pinVerificationTask);
							}
						}
						else if(bundle.containsKey("shownumber"))
						{
							String number = bundle.getString("shownumber");
							service.sendBroadcastMessage("com.elvalio.itelmobiledialer.message.update_number", number);
						}
						else if(bundle.containsKey("startcall"))
						{
							String number = bundle.getString("startcall");
							// Voice and video calls differ only in the last argument: startcall
							// passes 0, startvideocall passes 1.
							DialerService.startCall(service, number, 0);
						}
						else if(bundle.containsKey("startvideocall"))
						{
							String number = bundle.getString("startvideocall");
							DialerService.startCall(service, number, 1);
						}
						else if(bundle.containsKey("callivr"))
						{
							// Each of the three service-number keys starts a voice call only when
							// the matching extension from the STUN info is non-empty; otherwise
							// the broadcast is dropped.
							if(StunProvider.getStunInfo2().IVR_EXTENSION.length != 0)
							{
								String number = StunProvider.getStunInfo2().IVR_EXTENSION.toString();
								DialerService.startCall(service, number, 0);
							}
						}
						else if(bundle.containsKey("callvoicemail"))
						{
							if(StunProvider.getStunInfo2().VOICE_MAIL_EXTENSION.length != 0)
							{
								String number = StunProvider.getStunInfo2().VOICE_MAIL_EXTENSION.toString();
								DialerService.startCall(service, number, 0);
							}
						}
						else if(bundle.containsKey("callsupport"))
						{
							if(StunProvider.getStunInfo2().SUPPORT_EXTENSION.length != 0)
							{
								String number = StunProvider.getStunInfo2().SUPPORT_EXTENSION.toString();
								DialerService.startCall(service, number, 0);
							}
						}
						else if(bundle.containsKey("acceptcall"))
						{
							// Accepting passes an empty number and reuses the type of the pending
							// incoming call, the same path as the from_call accept branch.
							DialerService.startCall(service, "", service.sipProvider.incomingCallType);
						}
						else if(bundle.containsKey("rejectcall"))
						{
							// Rejecting runs ServiceThread mode 1 on its own thread, matching the
							// from_call reject branch.
							new ServiceThread(service, 1).start();
						}
						else if(bundle.containsKey("sendsms"))
						{
							String[] numbers = bundle.getStringArray("to1");
							String text = bundle.getString("compose");
							// Messages are only sent while a SIPProvider exists and registration
							// has succeeded; otherwise the request is dropped without feedback.
							if(service.sipProvider != null && SIPProvider.registered)
							{
								if(numbers != null)
								{
									String to;
									for(int i = 0; i < numbers.length; i++)
									{
										SIPProvider sipProvider = service.sipProvider;
										// Each recipient is normalized against the local user name
										// and skipped when the result is null or empty, so one bad
										// entry does not stop the rest.
										to = DialerUtils.normalizeNumber(numbers[i], service.getUserName());
										MessageSender messageSender = sipProvider.messageSender;
										if(to != null && to.length() != 0)
										{
											// The shared sender buffer is reset before each
											// SipRequestTask is started, one task per recipient.
											messageSender.buffer.reset();
											SipRequestTask sipRequestTask = new SipRequestTask(messageSender, to, text);
											sipRequestTask.start();
										}
									}
								}
							}
						}
						else if(bundle.containsKey("startsms"))
						{
							String number = bundle.getString("startsms");
							DialerService.startSms(service, number);
						}
						else if(bundle.containsKey("creategroup"))
						{
							String[] value = bundle.getStringArray("creategroup");
							SIPProvider sipProvider = service.sipProvider;
							// Index 0 holds the semicolon-separated member list and index 1 the
							// subject; the first member becomes the first argument of the request.
							// For example members a;b;c with subject Team sends a create request
							// keyed by a with all three members.
							String members = value[0];
							String subject = value[1];
							String[] memberParts = members.split(";");
							sipProvider.groupMessenger.sendGroupRequest(memberParts[0], subject, "", members,
									Message.MessageStatus.IM_GROUP_CREATE, Message.MessageType.IM_GROUP_SUBSCRIBE_SEND);
						}
						else if(bundle.containsKey("startims"))
						{
							bundle.getString("startims");
							DialerService.imsNotifyActivityStart(service);
						}
						else if(bundle.containsKey("outgoingmessage"))
						{
							String[] param = bundle.getStringArray("outgoingmessage");
							if(param != null)
							{
								// Direct and group messages share this shape: param[0] is the
								// non-empty target and param[1] the text; the final flag is false
								// here and true for outgoinggroupmessage.
								if(param[0] != null && param[0].length() != 0)
								{
									service.sipProvider.groupMessenger.sendMessage(param[0], param[1], false);
								}
							}
						}
						else if(bundle.containsKey("outgoinggroupmessage"))
						{
							String[] param = bundle.getStringArray("outgoinggroupmessage");
							if(param != null)
							{
								if(param[0] != null && param[0].length() != 0)
								{
									service.sipProvider.groupMessenger.sendMessage(param[0], param[1], true);
								}
							}
						}
						else if(bundle.containsKey("changegroupname"))
						{
							String[] param = bundle.getStringArray("changegroupname");
							if(param != null)
							{
								if(param[0] != null && param[0].length() != 0)
								{
									// param[0] is passed as both the first and third argument,
									// with param[1] as the new subject and an empty member list.
									service.sipProvider.groupMessenger.sendGroupRequest(param[0], param[1], param[0], "",
											Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE,
											Message.MessageType.IM_GROUP_UPDATE_SEND);
								}
							}
						}
						else if(bundle.containsKey("addgroupmember"))
						{
							String[] param = bundle.getStringArray("addgroupmember");
							if(param != null)
							{
								if(param[0] != null && param[0].length() != 0)
								{
									// Adding and removing members send the same request shape,
									// param[0] as chat and param[1] as member list, differing only
									// in the message status.
									service.sipProvider.groupMessenger.sendGroupRequest(param[0], "", param[0], param[1],
											Message.MessageStatus.IM_GROUP_UPDATE_ADD,
											Message.MessageType.IM_GROUP_UPDATE_SEND);
								}
							}
						}
						else if(bundle.containsKey("removegroupmember"))
						{
							String[] param = bundle.getStringArray("removegroupmember");
							if(param != null)
							{
								if(param[0] != null && param[0].length() != 0)
								{
									service.sipProvider.groupMessenger.sendGroupRequest(param[0], "", param[0], param[1],
											Message.MessageStatus.IM_GROUP_UPDATE_REMOVE,
											Message.MessageType.IM_GROUP_UPDATE_SEND);
								}
							}
						}
						else if(bundle.containsKey("leavegroup"))
						{
							String chatID = bundle.getString("leavegroup");
							SIPProvider sipProvider = service.sipProvider;
							String userName = service.getUserName();
							// Leaving is sent as a remove request for the local user name on the
							// given chat ID.
							sipProvider.groupMessenger.sendGroupRequest(chatID, "", chatID, userName,
									Message.MessageStatus.IM_GROUP_UPDATE_REMOVE,
									Message.MessageType.IM_GROUP_UPDATE_SEND);
						}
						else if(bundle.containsKey("changestatus"))
						{
							if(service.sipProvider != null)
							{
								if(SIPProvider.registered)
								{
									// The status change is posted only when a provider exists and
									// is registered.
									service.handler.post(service.changeStatusTask);
								}
							}
						}
						else if(bundle.containsKey("get_rate_duration"))
						{
							String value = bundle.getString("get_rate_duration");
							if(value != null)
							{
								if(StunProvider.getStunInfo2().RATE)
								{
									// The RATE flag is checked here and again inside RateInfoTask;
									// mode 1 selects its request-building branch, not the toast.
									service.handler.post(new RateInfoTask(service,value, 1));
								}
							}
						}
						else if(bundle.containsKey("from_call"))
						{
							String from_call = bundle.getString("from_call");
							if( "accept".equals(from_call) )
							{
								DialerService.startCall(service, "", service.sipProvider.incomingCallType);
							}
							else if( "reject".equals(from_call) )
							{
								new ServiceThread(service, 1).start();
							}
							else if( "start_bluetooth".equals(from_call) )
							{
								AudioManager audiomanager = service.sipProvider.audioController.audioRouter.audioManager;
								// Bluetooth SCO is started before routing is switched on; on stop,
								// routing is switched off before SCO is stopped.
								audiomanager .startBluetoothSco();
								audiomanager .setBluetoothScoOn(true);
							}
							else if( "stop_bluetooth".equals(from_call) )
							{
								AudioManager audiomanager = service.sipProvider.audioController.audioRouter.audioManager;
								audiomanager .setBluetoothScoOn(false);
								audiomanager .stopBluetoothSco();
							}
							else if( "start_speaker".equals(from_call) )
							{
								service.sipProvider.audioController.audioRouter.audioManager.setSpeakerphoneOn(true);
							}
							else if( "stop_speaker".equals(from_call) )
							{
								service.sipProvider.audioController.audioRouter.audioManager.setSpeakerphoneOn(false);
							}
							else if( "start_mute".equals(from_call) )
							{
								// Muting only toggles a flag on the DTMF sender; the audio route
								// is left as is.
								service.sipProvider.dtmfSender.muted = true;
							}
							else if( "stop_mute".equals(from_call) )
							{
								service.sipProvider.dtmfSender.muted = false;
							}
							else if( "start_sound".equals(from_call) )
							{
								service.sipProvider.audioController.getClass();
							}
							else if( "stop_sound".equals(from_call) )
							{
								service.sipProvider.audioController.getClass();
							}
						}
						else if(bundle.containsKey("send_dtmf"))
						{
							String value = bundle.getString("send_dtmf");
							 
							DtmfSender dtmfSender = service.sipProvider.dtmfSender;
							
							// The first character is mapped to a DTMF code: star sends 10, hash
							// sends 11, and a digit sends its numeric value, so '7' (char 55)
							// becomes 55 - 48 = 7.
							int digit = value.charAt(0);
							
							if (digit == '*')
							{
								dtmfSender.sendDigit(10);
							}
							else if(digit == '#')
							{
								dtmfSender.sendDigit(11);
							}
							else
							{
								digit = digit - '0';
								dtmfSender.sendDigit(digit);
							}
							
							AppLog.logger.debug("digit Service:  %s", value.charAt(0));
						}
						else if(bundle.containsKey("restart_sip_provider"))
						{
							service.restartSipProvider();
						}
						else if(bundle.containsKey("start_registration"))
						{
							// Clears the displayed balance before registration starts; if no
							// provider exists only the clearing happens.
							service.setBalanceText("");
							if(service.sipProvider != null)
							{
								service.sipProvider.startRegistration();
							}
						}
						else if(bundle.containsKey("pauseRegistrationAndSendStunRequest"))
						{
							// The STUN task runs on a fresh thread, not on the service handler or
							// executor.
							Thread t = new Thread(new StunTask(service, 0));
							t.start();
						}
						else if(bundle.containsKey("send_register"))
						{
							// Registration and unregistration run on the service executor via
							// RegistrationTask, mode 0 for send_register and mode 1 for
							// send_unregister.
							service.executor.execute(new RegistrationTask(this, 0));
						}
						else if(bundle.containsKey("send_unregister"))
						{
							service.executor.execute(new RegistrationTask(this, 1));
						}
						else if(bundle.containsKey("send_subscription"))
						{
							// ActionTask receives the whole bundle along with mode 8.
							service.executor.execute(new ActionTask(this, 8, bundle));
						}
						else if(bundle.containsKey("GET_REGISTRATION_STATUS"))
						{
							String text1 = "";
							if(SIPProvider.registered)
							{
								// Balance and currency are shown only while registered; otherwise
								// the balance text is set empty and the status reads registering.
								text1 = service.getString(R.string.balance_colon)+SIPProvider.balance+" "+SIPProvider.currency;
							}
							service.setBalanceText(text1);
							service.setRegistrationState(SIPProvider.registered);
							service.setStatusText(SIPProvider.registered ? service.getString(R.string.registered) : service.getString(R.string.registering));
							// The notification is refreshed only when it is already shown.
							if(service.notificationVisible)
							{
								service.updateNotification();
							}
						}
						else if(bundle.containsKey("CHECK_PIN_VALIDITY"))
						{
							String PIN = bundle.getString("PIN");
							String pass = bundle.getString("pass");
							
							if(service.sipProvider != null)
							{
								// Provider state is reset and pinChecked cleared before the check
								// request starts, so a previous true value is not left in place
								// while the new check runs.
								service.sipProvider.resetState();
								service.sipProvider.pinChecked = false;
								SipRequestTask sipRequestTask = new SipRequestTask(service.sipProvider, PIN, pass);
								sipRequestTask.start();
							}
						}
						else if(bundle.containsKey("exit"))
						{
							// ServiceUtil is released before the service is stopped.
							ServiceUtil.release();
							service.stopSelf();
							AppLog.logger.info("service stopped", new Object[0]);
						}
						else if(bundle.containsKey("SET_TOPUP_CREDENTIALS"))
						{
							service.setTopupCredentials();
						}
					}
				}
				catch(Exception e)
				{
					// Any exception in command handling is logged here, so a malformed bundle does
					// not propagate out of onReceive.
					AppLog.error(e);
				}
			 
			break;
			case 0: // outgoing call
			try
			{
				// The preference defaults to the yes option, so interception is on until another
				// option is stored.
				int integrateWithDialer = service.preferences.getInt("integratewithdialer", R.id.integrate_native_yes);
				if(integrateWithDialer==R.id.integrate_native_yes)
				{
					// The skip flag is one-shot: it is cleared here and lets exactly one outgoing
					// call pass without interception.
					if(DialerService.skipOutgoingCallIntercept)
					{
						DialerService.skipOutgoingCallIntercept = false;
						return;
					}
					if(!DialerService.interceptOutgoingCalls)
					{
						return;
					}
					 
					String phonenumber=intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
					
					// For the ordered outgoing-call broadcast, null result data makes the platform
					// drop its own call, so the number is handed to OutgoingCallDialogue instead.
					setResultData(null);
					Intent intent2 = new Intent(context, OutgoingCallDialogue.class);
					intent2.putExtra("phonenumber", phonenumber);
					service.sendBroadcastMessage("com.elvalio.itelmobiledialer.message.update_number", phonenumber);
					// NEW_TASK is required because the activity is started from a service context.
					intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					service.startActivity(intent2);
				}
			}
			catch(Exception e)
			{
				AppLog.error(e);
			}
			break;
			
			case 1:
				// Mode 1 hands the event to the service and ignores the intent.
				service.handleReceiverEvent();
			break;
			
			case 2: // connectivity change
				try
				{
					if ((intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)))
					{
						// The current local address is compared with the provider's last known
						// address; nothing happens when it is unchanged or is the loopback
						// 127.0.0.1.
						ByteArray byteArray = new ByteArray(DialerUtils.getLocalIpAddress());
						AppLog.logger.log("networkChangeReceiver: oldIP: " + SIPProvider.localIp
								+ " newIP: " + byteArray, new Object[0]);
						
						if( (!byteArray.equals(SIPProvider.localIp)) && (!byteArray.toString().equals("127.0.0.1")) )
						{
							// A connection state of -1 also suppresses the reaction.
							if (DialerService.connectionState == -1)
							{
								return;
							}
							
							// Two threads are started independently, DialerConfig with its
							// callback and SipRestartTask; nothing here orders them against each
							// other.
							DialerConfig dc = new DialerConfig(service, new com.google.android.material.search.NetworkCheckedCallback(4, this));
							Thread t1 = new Thread(dc);
							t1.start();
							
							Thread t2 = new Thread(new androidx.activity.SipRestartTask(16, this));
							t2.start();
						}
					}
				}
				catch (Exception e)
				{
					AppLog.error(e);
				}
			break;
			
			case 3: // screen on/off
				try
				{
					if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
					{
						AppLog.logger.debug("Screen is ON:  %s", Intent.ACTION_SCREEN_ON);

						if(service.alarmManager!=null)
						{
							// Cancels the pending alarm when the screen turns on.
							service.alarmManager.cancel(service.alarmPendingIntent);
						}
						
						// A live, paused registration worker is resumed in place instead of
						// rebuilding the provider.
						if (service.sipProvider != null
								&& service.sipProvider.registrationWorker != null
								&& service.sipProvider.registrationWorker.isAlive()
								&& service.sipProvider.registrationWorker.paused)
						{
							AppLog.logger.info("screenOnOffReceiver resuming registration");
							RegistrationWorker worker = service.sipProvider.registrationWorker;
							if (worker != null)
							{
								AppLog.logger.verbose("Resuming registration");
								// paused is cleared before notify so the woken worker sees the new
								// value; notify must be called while holding the worker's monitor
								// or it throws IllegalMonitorStateException.
								worker.paused = false;
								synchronized (worker)
								{
									worker.notify();
								}
							}
						}
						else if (service.sipProvider == null
								|| service.sipProvider.registrationWorker == null
								|| !service.sipProvider.registrationWorker.isAlive()
								|| !service.sipProvider.registrationWorker.running
								|| service.sipProvider.registrationWorker.paused)
						{
							// Since a live paused worker was handled above, this in effect runs
							// when the provider or worker is null, or the worker thread is dead or
							// not running, and then rebuilds the whole SIPProvider.
							AppLog.logger.info(
									"screenOnOffReceiver restarting SIPProvider");
							service.restartSipProvider();
						}
					}
					
					else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
					{
						AppLog.logger.debug("Screen is OFF:  %s", Intent.ACTION_SCREEN_OFF);
						
						// Screen-off handling is left entirely to the service.
						service.onScreenOff();
					}
				}
				catch (Exception e)
				{
					AppLog.error(e);
				}
			break;
		}
	}
	
	/**
	 * Both fields are fixed here, so a receiver's mode never changes after registration.
	 */
	public DialerIntentReceiver(DialerService service, int mode)
	{
		this.mode = mode;
		this.service = service;
	}
}
