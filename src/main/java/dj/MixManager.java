/*
 * Decides who hears whom on the conference bridge for a DJ or Screener client. It also passes
 * call, DTMF, treatment, recording and softphone requests to a BridgeConnector made in the
 * constructor. Routing is done with per-call mixes: addMixFor(listener, source[, volume]) makes
 * the first call hear the second, and removeAllMixes clears everything one call hears. setMixes
 * rebuilds every mix from scratch in a fixed order (DJ, Screener, callers, special calls, waiting
 * calls), reading caller states from the shared callerPanels list and the frame's special-call and
 * waiting-call lists while holding their locks. Screener air talk, monitor level and mic volume
 * changes all end in setMixes, so the stored volumes and flags shape each rebuilt mix.
 */
package dj;

import com.sun.voip.client.connector.CallStatus;
import com.sun.voip.client.connector.CallStatusListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * The MixManager controls who hears who
 */
public class MixManager {
    private static final Logger logger =
            Logger.getLogger(MixManager.class.getName());

    private void log(String message) {
        log(Level.INFO, message);
    }

    private void log(Level level, String message) {
	// The role suffix lets log lines and bridge comments from DJ and Screener clients be told
	// apart.
	message += (Args.isScreener? " Screener": " DJ");

        logger.log(level, message);

	try {
	    // Each logged line is also sent to the bridge as a comment, so a bridge failure costs one
	    // extra local warning per message.
	    sendComment(message);

        } catch (IOException e) {
	    // Logs through the logger directly rather than log(), because log() would call sendComment
	    // again and could loop on a broken connection.
	    logger.log(Level.WARNING, "Unable to send comment: " +
		e.getMessage());
	}
    }

    private DJJFrame dJJFrame;
    /**
     * Shared with the frame; several methods here lock on this list while reading caller states,
     * so code that changes it should hold the same lock.
     */
    private ArrayList<CallerPanel> callerPanels;

    private BridgeConnector bridgeConnector;

    /**
     * When true the Screener is added to the DJ mix, to every caller with a call ID and to every
     * special call, and the Screener stops hearing screened calls.
     */
    public boolean screenerAirTalk;		// Screener talks on the air
    /**
     * Starts at 0, and setMonitorAirMixes() adds no air mixes for the Screener until a non-zero
     * level is set.
     */
    private float monitorVolume;	// Screener monitor air volume

    /**
     * Holds the pending restore for a temporary self mix; replaced on each mic volume change.
     */
    private Timer selfMixTimer;

    public MixManager(DJJFrame dJJFrame,
	    	      ArrayList<CallerPanel> callerPanels) throws IOException {

	this.dJJFrame = dJJFrame;
	this.callerPanels = callerPanels;

	// An IOException from opening the bridge connection leaves the constructor, so no MixManager
	// exists without a connector.
	bridgeConnector = new BridgeConnector(dJJFrame);
    }

    public BridgeConnector getBridgeConnector() {
	return bridgeConnector;
    }

    public void setMicrophoneAndSpeaker() {
	bridgeConnector.setMicrophoneAndSpeaker();
    }

    public void monitorShowMix() {
	bridgeConnector.monitorShowMix();
    }

    public void setShowMixCallId(String callId) {
	bridgeConnector.setShowMixCallId(callId);
    }

    public void setSpeaker() {
	bridgeConnector.setSpeaker();
    }

    public void sendComment(String comment) throws IOException {
	bridgeConnector.sendComment(comment);
    }

    public void addCallStatusListener(CallStatusListener listener)
	    throws IOException {

	bridgeConnector.addCallStatusListener(listener);
    }

    public void removeCallStatusListener(CallStatusListener listener)
	    throws IOException {

	bridgeConnector.removeCallStatusListener(listener);
    }

    public String getNextCallId() {
	return bridgeConnector.getNextCallId();
    }

    public void placeCall(String callId, String phoneNumber, String name)
	    throws IOException {

	bridgeConnector.placeCall(callId, phoneNumber, name);
    }

    public boolean isIncomingCall(CallStatus callStatus) {
	return bridgeConnector.isIncomingCall(callStatus);
    }

    public void setMaxIncomingCalls(int maxIncomingCalls) throws IOException {
	bridgeConnector.setMaxIncomingCalls(maxIncomingCalls);
    }

    public void transferCall(String callId) throws IOException {
	bridgeConnector.transferCall(callId);
    }

    public void setMute(String callId, boolean isMuted) throws IOException {
	bridgeConnector.setMute(callId, isMuted);
    }

    public void setOffThresh(String callId, int offThresh) throws IOException {
	bridgeConnector.setOffThresh(callId, offThresh);
    }

    public void whoHearsWho(String callId) {
	try {
	    // Failures here are only logged, so callers in the UI need no error handling.
	    bridgeConnector.whoHearsWho(callId);

	} catch (IOException e) {
	    log(Level.SEVERE, "Unable to display who hears who:  " +
		e.getMessage());
	}
    }

    public void sendConferenceInfo() {
	try {
	    bridgeConnector.sendConferenceInfo();

	} catch (IOException e) {
	    log(Level.SEVERE, "Unable to send command to get conference info!");
	}
    }

/*
 * Manage Screener Air Talk
 */
    public void setScreenerAirTalk(boolean screenerAirTalk) {
	this.screenerAirTalk = screenerAirTalk;

	// The flag affects DJ, Screener, caller and special-call mixes, so every mix is rebuilt rather
	// than patched.
	setMixes();
    }

/*
 * Manage Screener Monitor Air mixes
 */
    public void setMonitorAirMixes(int monitorVolume) {
	// Converted once here so each rebuild can use it directly; a slider value of 75 gives 1 + 25 *
	// 0.08 = 3.0, and 50 gives 1.0.
	this.monitorVolume = getFloatVolume(monitorVolume);

	log("setMonitorAirVolume: " + monitorVolume);

	setMixes();
    }

    /*
     * Set the Screener Monitor Air volume based on the on-air volumes
     */
    private void setMonitorAirMixes() {
	// Called from setScreenerMixes after the Screener's mixes are removed; it adds the DJ, each
	// on-air caller and each special call to the Screener's mix, all scaled by monitorVolume.
	log("setMonitorAirMixes:  monitor volume is " + monitorVolume);
	
	// getFloatVolume(0) gives exactly 0, so a zero slider reliably skips every monitor mix.
	if (monitorVolume == 0) {	// don't hear any air
	    return;
	}

	//
	// Don't hear if anyone is screening
	//
	if (dJJFrame.getCallers(CallerPanel.State.SCREEN).size() > 0 ||
	    dJJFrame.getCallers(CallerPanel.State.SCREENER_DIAL).size() > 0) {

	    // Screening takes priority, so while any caller is in SCREEN or SCREENER_DIAL the Screener
	    // hears none of the air.
	    log("setMonitorAirMixes:  Screener is busy");

	    return;
	}

	String screenerCallId = DJJFrame.getScreenerCallId();

	/*
	 * DJ's volume
	 */
	try {
	    // The DJ's mic level and the monitor level multiply; dJVolume 0.5 with monitorVolume 2.0
	    // gives 1.0.
	    float volume = dJVolume * monitorVolume;

	    log("addMixFor: " + screenerCallId + " to hear " +
		DJJFrame.getDJCallId() + " volume " + volume);

	    // A failure here is logged and the on-air callers and special calls are still added.
	    addMixFor(screenerCallId, DJJFrame.getDJCallId(), volume);

        } catch (IOException e) {
	    log(Level.SEVERE, "Unable to add mix for DJ:  " + e.getMessage());
	}

	ArrayList<CallerPanel> callersOnTheAir = dJJFrame.getOnAirCallers();

	for (CallerPanel caller : callersOnTheAir) {
	    // Each caller is scaled by its own volume too; a caller at 1.2 with monitor 0.5 is heard
	    // at 0.6.
	    float volume = monitorVolume * caller.getVolume();

	    try {
		log("addMixFor: " + screenerCallId + " to hear " +
		    caller.getCallId() + " volume " + volume);

		addMixFor(screenerCallId, caller.getCallId(), volume);

	    } catch (IOException e) {
	        log(Level.SEVERE, "Unable to add mix for " +
		    caller.getCallId());
	    }
	}

    	ArrayList<SpecialCall> specialCallList = dJJFrame.getSpecialCallList();

    	// Special calls are heard at monitorVolume alone; when reached from setMixes this thread
    	// already holds the list's lock, and Java monitors are reentrant.
    	synchronized (specialCallList) {		// hear the shows
	    for (SpecialCall specialCall : specialCallList) {
		log("addMixFor: " + screenerCallId + " to hear " +
                    specialCall.callId + " at volume " + monitorVolume);
	        try {
	            addMixFor(screenerCallId,
			      specialCall.callId, monitorVolume);
	        } catch (IOException e) {
                    log(Level.SEVERE, "Unable to add mix for Screener:  " +
			e.getMessage());
	        }
		
	    } 
	}
    }

/*
 * Manage calls
 */
    public void endAllCalls() {
	// End all calls on the air

	ArrayList<CallerPanel> callersOnTheAir = dJJFrame.getOnAirCallers();

	for (CallerPanel caller : callersOnTheAir) {
	try {
	        // Each failure is logged and the loop goes on, so one bad call does not keep the rest
	        // on the air.
	        endCall(caller.getCallId());
	    } catch (IOException e) {
                log(Level.SEVERE, "Unable to end call " + caller.getCallId() +
		    ": " + e.getMessage());
	    }
	}
    }

    public void endCall(String callId) throws IOException {
	bridgeConnector.endCall(callId);
    }

/*
 * Methods do deal with DTMF
 */
    public void setDtmfVolume(int volume) {
	bridgeConnector.setDtmfVolume(volume);
    }

    public void setDtmfDuration(int millis) {
	bridgeConnector.setDtmfDuration(millis);
    }

    public void setDtmfPackets(int packetCount) {
	bridgeConnector.setDtmfPackets(packetCount);
    }

    public void sendDtmfKey(String callId, String value) throws IOException {
	bridgeConnector.sendDtmfKey(callId, value);
    }

    public void playTreatmentToCall(String callId, String treatment)
	    throws IOException {

	bridgeConnector.playTreatmentToCall(callId, treatment);
    }

    public void stopTreatmentToCall(String callId, String treatment)
	    throws IOException {

	bridgeConnector.stopTreatmentToCall(callId, treatment);
    }

    public void playRingTone(String callId) throws IOException {
	// Uses the same treatment name as stopRingTone so that a stop matches the tone that was
	// started.
	playTreatmentToCall(callId, "ring_tone.au");
    }

    public void stopRingTone(String callId) throws IOException {
	stopTreatmentToCall(callId, "ring_tone.au");
    }

    /*
     * Play a busy signal to a call and end the call after the 
     * caller has had a chance to hear it
     */
    public void playBusy(final String callId) {
	try {
	    playTreatmentToCall(callId, "busy.au");

	} catch (IOException e) {
	    log(Level.SEVERE, "Unable to play busy message to call:  " +
		e.getMessage());

	    // If the busy treatment cannot start, the call is left up rather than ended silently.
	    return;
	}

	/*
	 * Let the caller hear the busy signal for 5 seconds and then
	 * end the call
	 */
	Timer timer = new Timer("BusyTimer");

	// A new timer thread per busy call, so several busy signals can be pending at once without
	// sharing state.
	timer.schedule(new TimerTask() {
            public void run() {
	        try { 
		    log("Ending call " + callId + " after playing busy signal");

                    // Goes straight to the connector, not through endCall, though the effect is
                    // the same.
                    bridgeConnector.endCall(callId);

                } catch (IOException e) {
                    log(Level.SEVERE, "Unable to end call:  " + 
			e.getMessage());
		}
		// Cancelling after the one task lets the timer's thread finish instead of staying idle.
		timer.cancel();
	    }
	}, 5000);
    }

/*
 * Set whether a call may be recorded
 */
    public void doNotRecord(String callId, boolean doNotRecord)
            throws IOException {

	bridgeConnector.doNotRecord(callId, doNotRecord);
    }

/*
 * Conference recordings
 */
    public void recordConference(boolean record) {
        try {
	    // Failures are logged, not thrown, like the other recording wrappers below.
	    bridgeConnector.recordConference(record);

        } catch (IOException e) {
            log(Level.SEVERE, "Unable to record conrerence: " + e.getMessage());
        }
    }

/*
 * Record to or from a call
 */
    public void recordToCall(String callId) {
	try {
	    bridgeConnector.recordToCall(callId);

	} catch (IOException e) {
	    log(Level.SEVERE, "Unable to record to call " + callId + ": " +
		e.getMessage());
	}
    }

    public void recordFromCall(String callId) {
	try {
	    bridgeConnector.recordFromCall(callId);

	} catch (IOException e) {
	    log(Level.SEVERE, "Unable to record from call " + callId + ": " +
		e.getMessage());
	}
    }

/*
 * Record Received RTP packets or audio output to a file
 */
    public void recordReceivedAudio(String filePath) {
	try {
	    bridgeConnector.recordReceivedAudio(filePath);

	} catch (IOException e) {
	    log(Level.WARNING, "Unable to record received audio " + 
		filePath + ": " + e.getMessage());
	}
    }

    public void recordReceivedRtp(String filePath) {
	try {
	    bridgeConnector.recordReceivedRtp(filePath);

	} catch (IOException e) {
	    log(Level.WARNING, "Unable to record received rtp " + 
		filePath + ": " + e.getMessage());
	}
    }

/*
 * Record incoming calls
 */
    public void recordIncomingCalls(boolean turnOn) {
	try {
	    bridgeConnector.recordIncomingCalls(turnOn);

	} catch (IOException e) {
	    log(Level.WARNING, "Unable to set recordIncoming calls to " + 
		turnOn + ": " + e.getMessage());
	}

    }

    public void recordIncomingCallTimeout(int timeout) {
	try {
	    bridgeConnector.recordIncomingCallTimeout(timeout);

	} catch (IOException e) {
	    log(Level.WARNING, "Unable to set recordIncomingCall timeout to " +
		timeout + ": " + e.getMessage());
        }
    }

/*
 * Get the input and output devices from the softphone
 */
    public void getInputAndOutputDevices() {
	try {
            bridgeConnector.getInputAndOutputDevices();

        } catch (IOException e) {
            log(Level.WARNING, "Unable to get input and output devices: " +
                e.getMessage());
        }
    }

/*
 * Shut down the bridge connector
 */
    public void shutdown() {
	bridgeConnector.shutdown();
    }

    public void setVisible(boolean visible) throws IOException {
	bridgeConnector.setVisible(visible);
    }

/*
 * Handle a softphone disconnect
 */
    public void softphoneDisconnected() {
	log("SOFTPHONE DISCONNECTED");

        // Only marks the connector as disconnected; no mixes are changed here.
        bridgeConnector.softphoneConnected(false);
    }

/*
 * Run an audio test
 */
    public void testAudio() throws IOException {
	bridgeConnector.testAudio();
    }

/*
 * Add a mix for oneself (DJ, Screener, or caller at Studio)
 */
    public void addMixForSelf(int intVolume) {
	// For example, 40 becomes 0.8 and 80 becomes 3.4.
	float volume = getFloatVolume(intVolume);

	log("My volume: " + intVolume + " v " + volume);

	try {
	    // Listener and source are the same call, so the user hears their own microphone at this
	    // volume.
	    addMixFor(DJJFrame.getMyCallId(), DJJFrame.getMyCallId(), volume);

	} catch (IOException e) {
	    log(Level.SEVERE, "Unable to add mix for self:  " +
		e.getMessage());
	}
    }

    /*
     * Run this when the mic volume has been changed. It is used
     * to add a mix for self so the user can hear what their mic
     * volume is set to. Only used for either DJ or Screener.
     */
    public void addMixForSelfForMicVolumeChange(int duration/* seconds */) {

	//
	// Don't add a mix for member if:
	//  AIR if DJ
	//  STUDIO if Screener caller
	//
	synchronized (callerPanels) {
	    // Returns before adding any mix if the user is already heard live: a DJ with any caller on
	    // AIR, or a Screener with any caller in STUDIO or STUDIO_DIAL.
	    for (CallerPanel callerPanel : callerPanels) {
		CallerPanel.State state = callerPanel.getState();

		if (Args.isScreener) {
		    if (state.equals(CallerPanel.State.STUDIO_DIAL) ||
		        state.equals(CallerPanel.State.STUDIO)) {
			return;
		    }
	        } else {
		    if (state.equals(CallerPanel.State.AIR)) {
			return;
		    }
		}
	    }
	}

	float volume;

	// The current user's call ID picks which stored mic volume to use; any other call gets no self
	// mix.
	if (DJJFrame.getMyCallId().equals(DJJFrame.getDJCallId())) {
	    volume = dJVolume;

	} else if (DJJFrame.getMyCallId().equals(DJJFrame.getScreenerCallId())) {
	    volume = screenerVolume;

	} else {
	    log(Level.WARNING, "Can only set mix for self for DJ or screener.");

	    return;
	}

	log("djVolume " + dJVolume + " volume " + volume);

        // Add mix for self
	try {
	    addMixFor(DJJFrame.getMyCallId(), DJJFrame.getMyCallId(), volume);

	} catch (IOException e) {
	    log(Level.SEVERE, "Unable to add mix for self:  " +
		e.getMessage());
        }

    /* 
     * Start timer to set mix back
     */
	if (selfMixTimer != null) {
	    // Cancelling the pending restore means only the newest change removes the self mix, so
	    // repeated volume changes extend the preview.
	    selfMixTimer.cancel();
	}

	// A cancelled java.util.Timer cannot schedule again, so a fresh one is needed; duration 3
	// gives a 3000 ms delay.
	selfMixTimer = new Timer();

	//
	// After specified number of seconds restore members mix
	//
	selfMixTimer.schedule(new TimerTask() {
	    public void run() {
		try {
		    // Removes only the self-to-self mix; every other mix of this call stays as it is.
		    removeMixFor(DJJFrame.getMyCallId(), DJJFrame.getMyCallId());

		} catch (IOException e) {
		    log(Level.SEVERE, "Unable to remove mix for self:  " +
			e.getMessage());
		}
            }
        }, duration * 1000);
    }

/*
 * Routines to set mixes for members
 */
    /*
     * Set all mixes to what they should be
     */
    public void setMixes() {
	// Locks callerPanels, then the special-call list, so states cannot change during the rebuild;
	// other code that takes both locks must use the same order.
	synchronized (callerPanels) {
	    ArrayList<SpecialCall> specialCallList = dJJFrame.getSpecialCallList();

	    synchronized (specialCallList) {
	        try {
		    // Any IOException stops the rebuild, leaving the later groups with their previous
		    // mixes.
		    setDJMixes(specialCallList);

	        } catch (IOException e) {
		    log(Level.SEVERE, "Unable to set DJ Mixes: " + e.getMessage());

		    return;
	        }

	        try {
		    setScreenerMixes(specialCallList);

	        } catch (IOException e) {
		    log(Level.SEVERE, "Unable to set Screener Mixes: " +
			e.getMessage());

		    return;
	        }

	        try {
		    setCallerMixes();

	        } catch (IOException e) {
		    log(Level.SEVERE, "Unable to set caller Mixes: " + e.getMessage());

		    return;
	        }

	        try {
		    setSpecialCallMixes(specialCallList);

	        } catch (IOException e) {
		    log(Level.SEVERE, "Unable to set show Mixes: " + e.getMessage());

		    return;
	        }

	        try {
		    setWaitingCallMixes();

	        } catch (IOException e) {
		    log (Level.SEVERE, "Unable to set waiting call mixes: " + 
			e.getMessage());

		    return;
	        }
	    }
	}
    }

    private void setDJMixes(ArrayList<SpecialCall> specialCallList)
	    throws IOException {

	String djCallId = DJJFrame.getDJCallId();

	// Everything the DJ hears is cleared first, so the mix reflects only the current states below.
	removeAllMixes(djCallId);

	for (CallerPanel callerPanel : callerPanels) {	// hear on the air and studio
	    CallerPanel.State state = callerPanel.getState();
	    // Callers on the air and in the studio are heard at each caller's own volume.
	    if (callerPanel.isOnAir() || state.equals(CallerPanel.State.STUDIO_DIAL) || state.equals(CallerPanel.State.STUDIO)) {
		log("addMixFor: " + djCallId +
		    " to hear " + callerPanel.getCallId() +
		    " volume " + callerPanel.getVolume());

	        addMixFor(djCallId, callerPanel.getCallId(), callerPanel.getVolume());
	    }
	}

	    for (SpecialCall specialCall : specialCallList) {	// hear the show mix
	    // With talkback to the DJ allowed, every special call is heard; otherwise only SHOWMIX
	    // calls.
	    if (specialCall.type == SpecialCall.Type.SHOWMIX ||
		    Args.allowTalkbackToDJ) {

		    log("addMixFor: " + djCallId + " to hear show mix special call " +
			    specialCall.callId);
			addMixFor(djCallId, specialCall.callId);
	    }
	}

	String screenerCallId = DJJFrame.getScreenerCallId();

	// Hear Screener talking
	if (Args.allowTalkbackToDJ && dJJFrame.isTalking()) {
	    // Talkback uses its own volume from the frame and is added only while the Screener is
	    // talking.
	    log("addmixFor: " + DJJFrame.getDJCallId() + " to hear Screener " +
			screenerCallId);
			addMixFor(DJJFrame.getDJCallId(), screenerCallId,
			DJJFrame.getTalkbackVolume());
	}
		
	if (screenerAirTalk) {
	    log("addmixFor: " + DJJFrame.getDJCallId() + " to hear " +
		"Screener " + screenerCallId);
		// Air talk uses the two-argument mix, leaving the level to the connector.
		addMixFor(DJJFrame.getDJCallId(), screenerCallId);
	}
    }

    private void setScreenerMixes(ArrayList<SpecialCall> specialCallList)
	    throws IOException {

	String screenerCallId = DJJFrame.getScreenerCallId();

	removeAllMixes(screenerCallId);

	// Monitor mixes go in first and are kept even when air talk returns early below.
	setMonitorAirMixes();

	// During air talk the Screener's mix holds only the monitor mixes, if any.
	if (screenerAirTalk) {	// hear no screened calls when air talking is active
	    log("setScreenerMixes:  Screener is talking");

	    return;
	}

	for (CallerPanel callerPanel : callerPanels) {	// hear those being screened
	    CallerPanel.State state = callerPanel.getState();
	    // Callers being screened or dialled by the Screener are heard at each caller's volume.
	    if (state.equals(CallerPanel.State.SCREEN) || state.equals(CallerPanel.State.SCREENER_DIAL)) {
		log("addmixFor: " + screenerCallId +
		    " to hear " + callerPanel.getCallId() +
		    " volume " + callerPanel.getVolume());

	        addMixFor(screenerCallId, callerPanel.getCallId(), callerPanel.getVolume());
	    }
	}
    }

    /*
     * Routines for setting callers' mixes
     */
	private void setCallerMixes() throws IOException {
	    for (CallerPanel caller : callerPanels) {
		String callId = caller.getCallId();

		// A panel with no call ID has no call on the bridge and is skipped.
		if (callId == null) {
		    continue;
		}

		setCallerMix(caller);
	    }
    }

    public void setCallerMix(CallerPanel caller) throws IOException {
	// Public, so a single caller can be rebuilt without setMixes; it takes no lock and reads the
	// special-call list unlocked.
	String callId = caller.getCallId();
	CallerPanel.State state = caller.getState();
	float volume = caller.getVolume();

	log("setCallerMix " + callId);

	// Always get rid of any old mixes
	removeAllMixes(callId);

	// Falls through by design: AIR gets conference mixes and then, via the STUDIO case, the DJ;
	// ON_HOLD breaks early; CONF gets conference mixes and the DJ; SCREEN and SCREENER_DIAL hear
	// only the Screener. Any other state adds nothing here.
	switch (state) {
	    case AIR: 
		addConferenceCallMixes(callId, volume);

	    // FALL THROUGH!!

	    case ON_HOLD: 
		// For an AIR caller this test is false, so control falls on to the CONF and STUDIO cases.
		if (state == CallerPanel.State.ON_HOLD) {
		    log("setCallerMix ON_HOLD " + callId +
			" hears " + DJJFrame.getDJCallId() +
                        " volume " + dJVolume);

		    addMixFor(callId, DJJFrame.getDJCallId(), dJVolume);

		    ArrayList<CallerPanel> callersOnTheAir =
			dJJFrame.getOnAirCallers();

		    for (CallerPanel callerOnAir : callersOnTheAir) {
			log("setCallerMix ON_HOLD " + callId +
			    " hears " + callerOnAir.getCallId() +
                            " volume " + callerOnAir.getVolume());

			addMixFor(callId, callerOnAir.getCallId(),
				  callerOnAir.getVolume());

			// On-air callers stop hearing the held call, so it can hear the show without being
			// heard on it.
			removeMixFor(callerOnAir.getCallId(), callId);
		    }

		    break;
		}
	    // FALL THROUGH!!

	    case CONF: 
		// False for AIR, whose conference mixes were already added above, so they are not added
		// twice.
		if (state == CallerPanel.State.CONF) {
		    log("setCallerMix CONF " + callId);

		    addConferenceCallMixes(callId, volume);
		}
	    // FALL THROUGH!!

	    case STUDIO:
	    case STUDIO_DIAL:
		log("State " + state + " addMixFor: " + callId +
		    " to hear screener DJ " + DJJFrame.getDJCallId() +
		    " volume " + screenerVolume);

		// AIR, CONF, STUDIO and STUDIO_DIAL callers all hear the DJ at the DJ's mic volume.
		addMixFor(callId, DJJFrame.getDJCallId(), dJVolume);

		break;

	    case SCREEN:
		if (state == CallerPanel.State.SCREEN) {
		    log("setCallerMix SCREEN " + callId);
		}
	    // FALL THROUGH!!

   	    case SCREENER_DIAL:
		if (state == CallerPanel.State.SCREENER_DIAL) {
		    log("setCallerMix SCREENER_DIAL " + callId);
		}

		log("State " + state + " addMixFor: " + callId +
		    " to hear screener " + DJJFrame.getScreenerCallId() + 
		    " volume " + screenerVolume);

		// Screened callers hear the Screener at the Screener's mic volume.
		addMixFor(callId, DJJFrame.getScreenerCallId(), screenerVolume);

		break;
	}

	// Only callers tied to the show (AIR, CONF, ON_HOLD) get special calls and Screener talkback.
	if (state == CallerPanel.State.AIR || state == CallerPanel.State.CONF || state == CallerPanel.State.ON_HOLD) {
	    // hear show mix
	    ArrayList<SpecialCall> specialCallList = 
		dJJFrame.getSpecialCallList();

	    for (SpecialCall specialCall : specialCallList) {
		// A caller allowed talkback hears every special call; others hear only SHOWMIX calls.
		if (specialCall.type == SpecialCall.Type.SHOWMIX || 
		    caller.allowTalkback()) {

		    log("addMixFor " + callId +
			" to hear show mix " + specialCall.callId);

		    addMixFor(callId, specialCall.callId);
		}
	    }

	    // Talk back from the Screener
	    if (caller.allowTalkback() && dJJFrame.isTalking()) {
		log("addMixFor " + callId + " to hear " +
		    DJJFrame.getScreenerCallId());

	        addMixFor(callId, DJJFrame.getScreenerCallId(),
			  DJJFrame.getTalkbackVolume());
	    }
	}

	// Applies to a caller in any state, screened callers included.
	if (screenerAirTalk) {
	    log("addMixFor " + callId + " to hear " +
		DJJFrame.getScreenerCallId());

	    addMixFor(callId, DJJFrame.getScreenerCallId());
	}
    }

    private void addConferenceCallMixes(String callId, float volume)
	    throws IOException {

	// Builds two-way mixes with each on-air caller, each side at the speaker's volume: for a
	// caller at 0.8 and an on-air caller A at 1.2, the caller hears A at 1.2 and A hears the
	// caller at 0.8.
	log("addConferenceCallMixes " + callId);

	ArrayList<CallerPanel> callersOnTheAir = dJJFrame.getOnAirCallers();

	for (CallerPanel callerOnAir : callersOnTheAir) {

	    if (callId.equals(callerOnAir.getCallId())) {
		// An AIR caller is itself in the on-air list, and this skip keeps it from hearing itself.
		continue;
	    }

	    log("addMixFor: " + callId +
		" to hear " + callerOnAir.getCallId() +
		" volume "  + callerOnAir.getVolume());

	    addMixFor(callId,
		      callerOnAir.getCallId(),
		      callerOnAir.getVolume());

	    log("addMixFor: " + callerOnAir.getCallId() +
		" to hear " + callId + 
		" volume " + volume);

	    addMixFor(callerOnAir.getCallId(), callId, volume);
	}
    }

/*
 * Routines to set special calls mixes
 */
    private void setSpecialCallMixes(ArrayList<SpecialCall> specialCallList)
	    throws IOException {

	for (SpecialCall specialCall : specialCallList) {
	    // Each special call is cleared and rebuilt in turn, so all of them end up in the same
	    // layout.
	    removeAllMixes(specialCall.callId);

	    log("addMixFor: " + specialCall.callId +
		" to hear DJ " + DJJFrame.getDJCallId() +
		" volume " + dJVolume);

	    addMixFor(specialCall.callId, DJJFrame.getDJCallId(), dJVolume);

	    // Hear Screener talking
	    if (dJJFrame.isTalking() &&
		dJJFrame.getOnAirCallers().size() == 0) {

		// Screener talkback reaches the special calls only while no one is on the air.
		log("addmixFor: " + specialCall.callId + " to hear "  +
		     "Screener " + DJJFrame.getScreenerCallId());

		addMixFor(specialCall.callId, DJJFrame.getScreenerCallId());
	    }

	    if (screenerAirTalk) {			// may hear Screener talking
		log("addmixFor: " + specialCall.callId + " to hear " +
		    "Screener" + DJJFrame.getScreenerCallId() + " ++++");

		addMixFor(specialCall.callId, DJJFrame.getScreenerCallId());
	    }

	    // Mix for all on-air and in-conference calls
	    for (CallerPanel callerPanel : callerPanels) {
		CallerPanel.State state = callerPanel.getState();
		if (state == CallerPanel.State.AIR ||
		    state == CallerPanel.State.CONF) {

		    log("addMixFor: " + specialCall.callId +
			" to hear " + callerPanel.getCallId() +
			" volume " + callerPanel.getVolume());

		    // AIR and CONF callers are heard at each caller's volume.
		    addMixFor(specialCall.callId, callerPanel.getCallId(),
			      callerPanel.getVolume());
		}
	    }

	    // Special calls other than the show mix hear the other special calls

	    if (specialCall.type == SpecialCall.Type.SHOWMIX) {
		// A SHOWMIX call hears none of the special calls, itself included.
		continue;
	    }

	    // With SHOWMIX call A and other special calls B and C, B hears A and C, and C hears A and
	    // B.
	    for (SpecialCall s : specialCallList) {
		if (s.callId == specialCall.callId) {
		    continue;
		}
		log("addMixFor:  " + specialCall.callId + " to hear " + s.callId);

		addMixFor(specialCall.callId, s.callId);
	    }
	}
    }

/*
 * Routines for waiting calls
 */
    private void setWaitingCallMixes() throws IOException {
	ArrayList<WaitingCall> waitingCalls = dJJFrame.getWaitingCalls();

	// Locks the frame's waiting list so it cannot change while each call is rebuilt.
	synchronized (waitingCalls) {
	    for (WaitingCall waitingCall : waitingCalls) {
	        setWaitingCallMix(waitingCall.callId);
	    }
        }
    }

    public void setWaitingCallMix(String callId) throws IOException {
	// Get rid of any old mixes
	removeAllMixes(callId);
		
	// Hear the DJ
	log("addMixFor: " + callId + " to hear DJ " +
	    DJJFrame.getDJCallId());

        // Waiting calls use two-argument mixes, so no stored volume applies to them.
        addMixFor(callId, DJJFrame.getDJCallId());

	// Hear all calls on the air or in conference
	for (CallerPanel callerPanel : callerPanels) {
	    // Only callers on the air or in conference are heard while waiting.
	    if (callerPanel.getState() != CallerPanel.State.AIR &&
		callerPanel.getState() != CallerPanel.State.CONF) {

	        continue;
	    }
			
	    log("addMixfor: " + callId + " to hear " +
		callerPanel.getCallId());

	    addMixFor(callId, callerPanel.getCallId());
        }
    }

/*
 * Set the mic volume
 */

    private float dJVolume = 1f;
    private float screenerVolume = 1f;

    public void micVolume(int volume, boolean isScreener) {
	if (isScreener) {
	    screenerVolume = getFloatVolume(volume);

	} else {
	    dJVolume = getFloatVolume(volume);
	}

	// Mic levels feed DJ, caller, special-call and monitor mixes, so all are rebuilt.
	setMixes();
    }

    public static float getFloatVolume(int intVolume) {
	float f;

        // Maps 0–50 linearly onto 0–1 in steps of 0.02 and boosts above 50 by 0.08 per step: 25
        // gives 0.5, 50 gives 1.0, 60 gives 1.8, 100 gives 5.0.
        if (intVolume <= 50) {
            f = (float) (intVolume * .02);

        } else {
            f = 1f + ((intVolume - 50) * .08f);
        }

	return f;
    }

/*
 * Add mix between various parties
 */
    public void addMixForDJ(String callId) throws IOException {
	addMixFor(DJJFrame.getDJCallId(), callId);
    }

    public void removeMixForDJ(String callId) throws IOException {
	removeMixFor(DJJFrame.getDJCallId(), callId);
    }

    public void addMixToHearDJ(String callId) throws IOException {
	addMixFor(callId, DJJFrame.getDJCallId());
    }

    public void addMixForScreener(String callId) throws IOException {
	addMixFor(DJJFrame.getScreenerCallId(), callId);
    }

    public void removeMixForScreener(String callId) throws IOException {
	removeMixFor(DJJFrame.getScreenerCallId(), callId);
    }

    public void addMixToHearScreener(String callId) throws IOException {
	addMixFor(callId, DJJFrame.getScreenerCallId());
    }

    public void addMixFor(String callId, String otherCallId)
	    throws IOException {

	// No volume is passed, so the level is whatever the connector uses by default.
	bridgeConnector.addMixFor(callId, otherCallId);
    }

    public void addMixFor(String callId, String otherCallId, float volume)
	    throws IOException {

	bridgeConnector.addMixFor(callId, otherCallId, volume);
    }

    public void removeMixFor(String callId, String otherCallId)
	    throws IOException {

	log("removeMixFor " + callId + " " + otherCallId);

	bridgeConnector.removeMixFor(callId, otherCallId);
    }

    /*
     * Remove all mixes for one call
     */
    public void removeAllMixes(String callId) throws IOException {
	// Skips null and the text "null", so callers may pass an unset call ID without first checking
	// it.
	if (callId == null || callId.equals("null")) {
	    return;
	}
		
	log("removeAllMixes " + callId);

	bridgeConnector.removeAllMixes(callId);
    }

    /*
     * Remove all mixes for someone to hear a given call
     */
    private void removeAllMixesFor(String callId) throws IOException {
 	// Makes every other panel with a call stop hearing callId; panels without a call are skipped.
 	log("removeAllMixesFor " + callId);

	synchronized (callerPanels) {
           for (CallerPanel callerPanel : callerPanels) {
		String c = callerPanel.getCallId();

		if (c == null || c.equals(callId)) {
		    continue;
	        }

		removeMixFor(c, callId);
	    }
	}
    }

/*
 * Call the SoftphoneAPI to print our the softphone preferences
 */
    public void printSoftphonePreferences() {
	bridgeConnector.printSoftphonePreferences();
    }

/*
 * Call the SoftphoneAPI to clear our the softphone preferences
 */
    public void clearSoftphonePreferences() {
	bridgeConnector.clearSoftphonePreferences();
    }

/*
 * Call the SoftphoneAPI to set the softphone's logging level
 */
    public void setSoftphoneLogLevel(int level) {
	bridgeConnector.setSoftphoneLogLevel(level);
    }

/*
 * Call the SoftphoneAPI to generate a stack trace
 */
    public void softphoneStackTrace() {
	bridgeConnector.softphoneStackTrace();
    }

/*
 * Set jitter buffer size
 */
    public void setJitterBufferSize(boolean isMin,
				    int jbSize, boolean isShowMix)
	    throws IOException {

	// Passed through unchanged; the flags pick the minimum or maximum size and whether the show
	// mix is meant.
	bridgeConnector.setJitterBufferSize(isMin, jbSize, isShowMix);
    }
}
