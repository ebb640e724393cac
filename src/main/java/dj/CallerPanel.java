/*
 * Runs one phone line of a call-handling console as a Swing panel whose behaviour is driven by the
 * State enum. Button clicks and caller snapshots received from the peer all end in setState, which
 * looks up the display text, colour and action button in tables indexed by enum ordinal, mutes and
 * records the call through mixManager, and, when send is true, broadcasts state and caller details
 * over the echoConnection shared by every panel. The first use of the class runs /usr/bin/say on
 * macOS to find a speaker id and voice list, which RingScreener later uses to ring the screener
 * aloud. Each panel starts an Updater thread that refreshes the call timer and blinks ringing
 * lines once a second.
 */
package dj;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.jdesktop.layout.GroupLayout;

/**
 * One panel per line; panels on the screener and DJ side mirror each other through the echo
 * messages, keyed by callerPanelId.
 */
public class CallerPanel extends JPanel
{
	private static final Logger logger = Logger.getLogger(CallerPanel.class.getName());

	/**
	 * Shared counter; each constructor takes the next value, so panels get ids 0, 1, 2 in creation
	 * order, and that id keys both the stored volume setting and every echo message.
	 */
	private static int nextCallerPanelId = 0;
	private int callerPanelId;
	private DJJFrame	dJJFrame;
	private MixManager	mixManager;
	/**
	 * Shared by all panels and set through setEchoConnection; every send method below goes through
	 * it.
	 */
	private static EchoConnection echoConnection;
	private String		callId;  // Call ID
	private String		lineId;  // Line ID
	private String		name;
	private String		phoneNumber;
	private String		location;
	private String		topic;
	private boolean		blackListed;
	/**
	 * Start of the displayed call timer in milliseconds; setState restarts it, and setCallerInfo
	 * overwrites it with the peer's value so both sides show the same duration.
	 */
	private long		startTime;
	/**
	 * Kept apart from state so that a later request for IDLE is turned into BUSY while this flag
	 * is set.
	 */
	private boolean		isBusy;

	/**
	 * A text and colour pair used to paint the action button.
	 */
	class Label
	{
		public String text;
		public Color color;
		public Label(String text, Color color)
		{
			this.text = text;
			this.color = color;
		}
	}

	/**
	 * Adds the action the button offers in this state and whether that button may be clicked.
	 */
	class StateLabel extends Label
	{
		public Action action;
		public boolean enabled;
		public StateLabel(String text, Color color, Action action, boolean enabled)
		{
			super(text,color);
			this.action = action;
			this.enabled = enabled;
		}
	}

	public static enum State {
		IDLE,
		BUSY,
		RING,
		SCREEN,
		SCREENER_DIAL,
		STUDIO_DIAL,
		AIR,
		CONF,
		ON_HOLD,
		STUDIO };
	private State state = State.IDLE;

	/**
	 * Indexed by State.ordinal(), so entries must stay in the enum's declaration order; for
	 * example ON_HOLD has ordinal 8 and gets "ON HOLD", orange, with the Answer action.
	 */
	private StateLabel[] stateLabels = {
		new StateLabel("IDLE",		Color.WHITE, 	Action.DIAL,	true ),
		new StateLabel("BUSY",		Color.RED,		Action.DIAL,	true ),
		new StateLabel("RING",		Color.BLUE,		Action.ANSWER,  true ),
		new StateLabel("SCREEN",	Color.ORANGE, 	Action.HOLD,	true ),
		new StateLabel("DIAL",		Color.ORANGE, 	Action.DIAL,	false),
		new StateLabel("DIAL",		Color.ORANGE, 	Action.DIAL,	false),
		new StateLabel("ON AIR",	Color.GREEN,	Action.HOLD,	true ),
		new StateLabel("IN CONF",	Color.GREEN,	Action.HOLD,	true ),
		new StateLabel("ON HOLD",	Color.ORANGE, 	Action.ANSWER,	true ),
		new StateLabel("STUDIO",	Color.ORANGE,	Action.AIR,     true ),
	};

	/**
	 * Order must match actionLabels, which is indexed by Action.ordinal().
	 */
	private static enum Action { DIAL, ANSWER, HOLD, AIR };

	/**
	 * The text of these labels is also what actionButtonActionPerformed compares,
	 * case-insensitively, to decide what a click does, so renaming one changes the click
	 * behaviour.
	 */
	private Label[] actionLabels = {
		new Label("Dial",	Color.GREEN),
		new Label("Answer",	Color.GREEN),
		new Label("Hold",	Color.ORANGE),
		new Label("AIR",	Color.GREEN)
	};

	private void log(String message)
	{
		log(Level.INFO, message);
	}

	/**
	 * Stays -1 until initializeSay parses an id; -1 also makes initializeSay skip the voice
	 * lookup.
	 */
	private static int speakerId = -1;
	public static int getSpeakerId()
	{
		return speakerId;
	}

	/**
	 * Static because they are filled by the static initializer; messages buffers notes until a
	 * panel exists to log them, and the first constructor drains it and sets it to null.
	 */
	private static ArrayList<String> voices = new ArrayList<String>();
	private static ArrayList<String> messages = new ArrayList<String>();

	// True if this call has a low quality payload e.g. PCMU
	private boolean lowQuality;
	/**
	 * Raw payload description, defaulted by setPayload and forwarded in sendCallerInfo.
	 */
	private String payload;



	/*
	 * Finds the internal speaker id and the available voices of the 'say' command.
	 */
	private static void initializeSay()
	{
		// Other platforms return at once, leaving speakerId at -1 and voices empty.
		if(!BackboneTalk.isMacOS()) {
			return;
		}


		Runtime runtime = Runtime.getRuntime();


		// Find the speaker id

		String[] cmd = { "/usr/bin/say", "--audio-device=?"  };


		Process p = null;

		try
		{
			// Any failure to start the process is buffered in messages and ends the search.
			p = runtime.exec(cmd);
		}
		catch (Exception e)
		{
			messages.add("Exec /usr/bin/say failed:  " + e.getMessage());
			return;
		}

		BufferedReader br = new BufferedReader( new InputStreamReader(p.getInputStream()));

		String line;

		try
		{
			while((line = br.readLine()) != null)
			{
				// Each output line is checked for either device marker; the text before the marker
				// is taken as the id, so a line like "  42 Built-in Output" yields "42" after
				// trimming.
				int ix = line.indexOf("Built-in Output");

				if(ix < 0)
				{
					ix = line.indexOf("MacBook Pro Speaker");
				}

				// A marker at index 0 has no id in front of it and is skipped; when several lines
				// match, the last one wins because the loop keeps reading.
				if(ix > 0)
				{
					messages.add("Internal speaker:  "  + line);
					line = line.substring(0, ix);

					line = line.trim();

					try
					{
						// A non-numeric prefix stops the whole search, so no voices are listed
						// either.
						speakerId = Integer.parseInt(line);
					}
					catch (NumberFormatException e)
					{
						messages.add("Invalid speaker id:  " + line);
						return;
					}

					messages.add("Speaker Id: " + speakerId);
				}

			}
		}
		catch (IOException e)
		{
			messages.add("Say: Unable to read input stream:  " + e.getMessage());
			return;
		}

		// Released only after the output has been read to the end.
		p.destroy();

		// Without a speaker id the voice list stays empty.
		if(speakerId == -1)
		{
			return;
		}


		// Find available voices

		String[] cmd1 = { "/usr/bin/say", "-v", "?"  };


		try
		{
			p = runtime.exec(cmd1);
		}
		catch (Exception e)
		{
			messages.add("Exec of /usr/bin/say failed:  " + e.getMessage());
			return;
		}

		br = new BufferedReader( new InputStreamReader(p.getInputStream()));


		try
		{
			while((line = br.readLine()) != null)
			{
				// If line contains '#', ignore comment after '#'

				int ix = line.indexOf("#");

				// Text from '#' onward is dropped; a '#' in the first column leaves the line
				// whole.
				if(ix > 0)
				{
					line = line.substring(0,ix);
				}

				// Every remaining line is kept as read, including its language and spacing;
				// sayRing later cuts a voice down to its first word.
				voices.add(line);
			}
		}
		catch (IOException e)
		{
			messages.add("Say voices: Unable to read input stream:  " + e.getMessage());
		}

		p.destroy();
	}

	/**
	 * Tags each message with the call id, panel id and the role of this side, writes it to the
	 * local logger and also forwards it through mixManager; a failed forward is only logged as a
	 * warning.
	 */
	private void log(Level level, String message)
	{
		message = callId + ": callerPanel # " + callerPanelId + " " + message + " " + 
				// Helps to know which side is doing the work.
				(Args.isScreener ? " Screener " : " DJ");

		logger.log(level, message);

		try
		{
			mixManager.sendComment(message);
		}
		catch (IOException e)
		{
			logger.log(Level.WARNING, "Unable to send comment: " + e.getMessage());
		}
	}

	/**
	 * Must build the widgets before anything else touches them, and must assign callerPanelId
	 * before resetVolumeSliderValue reads the stored setting for that id.
	 */
	public CallerPanel(DJJFrame dJJFrame, MixManager mixManager)
	{
		this.dJJFrame = dJJFrame;
		this.mixManager = mixManager;

		initComponents();

		// Only the first panel built sees the buffered messages; afterwards the list is null.
		if(messages != null)
		{
			for(String s: messages)
			{
				log(s);
			}
			messages = null;
		}


		// Talkback starts off and grey on the screener side; the DJ side hides both the Air and
		// talkback buttons.
		if(Args.isScreener)
		{
			talkbackToggleButton.setSelected(false);
			talkbackToggleButton.setBackground(Color.GRAY);   // Grey = off
		}

		else   // DJ
		{
			airButton.setVisible(false);                      // Not permitted to go ON AIR
			talkbackToggleButton.setVisible(false);
		}

		callerPanelId = nextCallerPanelId++;


		// Uses the non-sending path, so setVolume suppresses the broadcast of the initial value.
		resetVolumeSliderValue(false);  // Do not transmit -- phones not connected yet

		setTimeLabel(0);
		startTime = System.currentTimeMillis();

		dialoutJFrame = new DialoutJFrame(dJJFrame, mixManager, this);

		// The Updater starts itself and loops for the life of the program.
		new Updater();

		setVisible(true);
	}


	public DialoutJFrame			  getDialoutJFrame()	  {  return dialoutJFrame;   }
	public void 					  clearPhoneNumbers()     {  dialoutJFrame.clearPhoneNumbers();  }




	/*
	 * Restores the configured volume slider value while the line is idle.
	 * 
	 * @param boolean send  True => set the slider, which transmits the value
	 *                      False => set the slider without transmitting
	 */
	private void resetVolumeSliderValue(boolean send)
	{
	    // A live call keeps its current volume; only an idle or busy line is reset to the
	    // configured value.
	    if(!isIdle())
	    {
	        return;
	    }

		// Missing or empty settings leave the slider unchanged; a non-numeric one is logged and
		// ignored.
		String volumeSliderValue = ConfigurationDialog.volumeSliderValue(callerPanelId);

		if(volumeSliderValue != null && volumeSliderValue.length() > 0)
		{
			try
			{
				int volume = Integer.parseInt(volumeSliderValue);

				// Setting the slider fires volumeSliderStateChanged, which broadcasts the value
				// and stores it, but a change event only fires when the value differs from the
				// current one.
				if(send)
				{
					volumeSlider.setValue(volume);  //  Trigger StateChanged event...
				}
				else    // Not connected yet, don't transmit
				{
					setVolume(volume);
				}
			}
			catch (NumberFormatException e)
			{
				log("Invalid volumeSliderValue " + volumeSliderValue);
			}
		}
	}

	public void setCallId(String callId)
	{

		log("setCallId '" + callId + "'");

		// An empty string or the literal "null" counts as no call; outside idle, busy, ring and
		// dial states a stack trace is dumped for diagnosis, yet the null is still applied.
		if(callId == null || callId.length() == 0 || callId.equals("null"))
		{
			callId = null;
			if(!state.equals(State.IDLE) 
					&& !state.equals(State.BUSY) 
					&& !state.equals(State.RING)
					&& !state.equals(State.STUDIO_DIAL)
					&& !state.equals(State.SCREENER_DIAL)
					)
			{
				DJJFrame.currentThreadStackTrace("Setting callId to null.  State " + state);
			}
		}

		this.callId = callId;

		// Only non-null ids are mapped here; unmapping happens in setState when the line goes
		// idle.
		if(callId != null)
		{
			dJJFrame.mapCallIdToCallerPanel(callId,this);
		}
	}

	public int getCallerPanelId() { return callerPanelId; }

	public String getCallId()		    { return callId; }
	public String getLineId() 			{  return this.lineId;  }
	public String getCallerName() 		{  return this.name;  }
	public String getCallerPhoneNumber() { return this.phoneNumber; }
	public String getCallerLocation()	{  return this.location;  }
	public String getCallerTopic()   	{  return this.topic;  }
	public boolean getCallerBlackListed() {  return this.blackListed; }


	public boolean isInConference()     { return state.equals(State.CONF); }


	/*
	 * Payload is used to determine whether the call has low or high quality.
	 * PCMU (payload type 0) counts as low quality; an empty payload defaults to PCMU.
	 	
		Examples 

			PCMU/8000/1 
			G729a/8000
	  		GSM/8000/1   

	 */

	public void setPayload(String payload)
	{
		this.payload = payload;

		// A missing payload is stored as "PCMU/8000/1", so it counts as low quality.
		if(payload == null || payload.length() == 0)
		{
			this.payload = "PCMU/8000/1";
		}

		// Only the codec name before the first '/' matters; "G729a/8000" gives "G729a" and a
		// high-quality call, while "PCMU/8000/1" or a bare payload type "0" gives low quality.
		String [] tokens = this.payload.split("/");

		if(tokens[0].equals("PCMU") || tokens[0].equals("0")) 
		{
			lowQuality = true;
		}
		else
		{
			lowQuality = false;
		}

		// Logs the argument as passed, so a null shows here even though the field holds the
		// default.
		log("PAYLOAD IS " + payload + " lowQuality " + lowQuality);
	}

	public String getPayload()   { return this.payload; }

	/*
	 * Talkback is only enabled while the call is on air, in conference, on hold,
	 * or while talkback is already selected.
	 */

	public boolean isTalkEnabled()
	{
		return talkbackToggleButton.isEnabled(); 
	}


	/**
	 * Called from every state change so the talkback button follows the call state.
	 */
	public void setTalkButton()
	{

		// Screener wants to talk only in:  AIR, IN CONFERENCE, or ON HOLD 

		if(isIdle() 
				|| (!isOnAir() && !state.equals(State.ON_HOLD) && !talkbackToggleButton.isSelected())
		)
		{
			talkbackToggleButton.setEnabled(false);
			talkbackToggleButton.setSelected(false);
			talkbackToggleButton.setBackground(Color.GRAY);
			return;
		}

		// Groups as (lowQuality && allowTalkbackToLQ) || lowQuality || allowTalkbackToHQ, so any
		// low-quality call passes, and a high-quality one passes only when Args.allowTalkbackToHQ
		// is set; otherwise the button keeps its previous enabled state and colour.
		if(lowQuality && Args.allowTalkbackToLQ
				|| lowQuality || Args.allowTalkbackToHQ
		)
		{
			talkbackToggleButton.setEnabled(true);

			if(talkbackToggleButton.isSelected())
			{
				talkbackToggleButton.setBackground(Color.GREEN);  // Green = on
			}
			else
			{
				talkbackToggleButton.setBackground(Color.ORANGE); // Orange = talk
			}
		}
	}

	public boolean allowTalkback() 
	{
		// Reports the toggle as the user left it; no message is sent when it changes.
		return talkbackToggleButton.isSelected();
	}

	//
	// This line is temporarily occupied.
	//
	public void setBusy(boolean isBusy)
	{
		// Broadcasts the resulting state change, if there is one.
		setBusy(isBusy, true);
	}

	/*
	 * Broadcast isBusy data
	 */
	public void setBusy(boolean isBusy, boolean send)
	{
		// Only IDLE and BUSY swap here; a line in any other state keeps its state, but the stored
		// flag makes a later request for IDLE land on BUSY.
		this.isBusy = isBusy;

		if(isBusy)
		{
			if(state.equals(State.IDLE))
			{
				setState(State.BUSY,send);
			}
		}

		else if(state.equals(State.BUSY))
		{
			setState(State.IDLE, send);
		}
	}
	public boolean isIdle()
	{
		// BUSY counts as idle, so an occupied line with no call gets the same handling as a free
		// one.
		return state.equals(State.IDLE) 
				|| state.equals(State.BUSY);
	}

	public void holdScreenedCall()
	{
		// Does nothing unless this panel is in SCREEN.
		if(!isBeingScreened())
		{
			return;
		}
		if(screenerJFrame != null) 
		{
			screenerJFrame.setVisible(false);
		}
		// Sends the new state to the peer because setState(State) uses send = true.
		setState(State.ON_HOLD);   // Will send Mix message, too.
	}

	public boolean isBeingScreened()
	{
		return state.equals(State.SCREEN);
	}

	public boolean isOnAir()
	{
		return state.equals(State.AIR) 
				|| state.equals(State.CONF);
	}

	private void setConferenceButton()
	{
		// The DJ side hides the Air button in the constructor, so it is never enabled there; the
		// screener may put a call on air from ON_HOLD or SCREEN.
		if(Args.isScreener)
		{
			airButton.setEnabled(
					state.equals(State.ON_HOLD) 
					|| state.equals(State.SCREEN)); 
		}
	}

	@Override public boolean equals(Object o)
	{
		if(!(o instanceof CallerPanel))
			return false;

		// Without a call id a panel equals only itself; with one, any panel holding the same call
		// id is equal.
		if(callId == null)
		{
			return o == this;
		}
		else
		{
			return callId.equals(((CallerPanel)o).getCallId());
		}
	}

	public static void setEchoConnection(EchoConnection echoConnection)
	{
		CallerPanel.echoConnection = echoConnection;
	}

	/*
	 * Send everything we know.
	 */
	public void sendCallerInfo()
	{
		try {
			// Sends a full snapshot built from the current fields and slider value; an IOException
			// means no peer is connected and is dropped.
			echoConnection.sendCallerInfo(
					callerPanelId, 
					new CallerInfo(	

							state.toString(),
							lineId,
							callId,
							name,
							location,
							topic,
							blackListed, 
							phoneNumber,
							startTime,
							volumeSlider.getValue(),
							isBusy,
							payload
					)
			);
		}
		catch (IOException e)
		{
			// Not connected.
		}
	}

	/**
	 * Applies a snapshot sent by the peer, passing send = false throughout so nothing is echoed
	 * back.
	 */
	public void setCallerInfo(CallerInfo callerInfo)
	{

		log("Received callerInfo " + callerInfo);

		// Applied first so that the IDLE or BUSY chosen below respects the peer's busy flag.
		setBusy(callerInfo.isBusy, false);          


		if(callId == null && callerInfo.callId != null)
		{
			log("setCallerInfo callId was null, setting to " + callerInfo.callId);
			this.callId = callerInfo.callId;
		}
		// A peer with no call and no busy flag is treated as IDLE unless this side is in the
		// middle of dialling.
		if(callerInfo.callId == null && !callerInfo.isBusy)
		{
			if(!state.equals(State.SCREENER_DIAL) &&
					!state.equals(State.STUDIO_DIAL))
			{
				callerInfo.stateString = "IDLE";
			}
		}

		// valueOf throws IllegalArgumentException for any name that is not an exact State constant
		// name.
		setState(callerInfo.stateString, false);  // No echo -- just received from peer

		hangupButton.setEnabled(callId != null && !state.equals(State.IDLE)
				&&!state.equals(State.SCREENER_DIAL) &&!state.equals(State.STUDIO_DIAL));

		// Runs after setState, so an idle transition has already unmapped and cleared the old id
		// before the new one is mapped.
		setCallId(callerInfo.callId); 

		setPayload(callerInfo.payload);

		setCallerInfoTextPane(	callerInfo.lineId,
				callerInfo.name,
				callerInfo.location,
				callerInfo.topic,
				callerInfo.blackListed, 
				callerInfo.phoneNumber
				);

		startTime = callerInfo.startTime;
		// Goes through setVolume, so the received value is not broadcast back.
		setVolume(callerInfo.volume);

		try
		{
			// SCREEN and STUDIO give the caller a private mix with the screener or the DJ: add
			// that side's mix, remove every mix of the call, then add the one to hear that side;
			// every other state lets mixManager rebuild all mixes.
			switch(state)
			{
			case RING:
			{
				break;
			}
			case SCREEN:
			{
				mixManager.addMixForScreener(callId);
				mixManager.removeAllMixes(callId);
				mixManager.addMixToHearScreener(callId);
				break;
			}
			case STUDIO:
			{
				mixManager.addMixForDJ(callId);
				mixManager.removeAllMixes(callId);
				mixManager.addMixToHearDJ(callId);
				break;
			}
			default:
			{
				mixManager.setMixes();
				break;
			}
			} 
		}
		catch (IOException e)
		{
			log(e.getMessage());
		}
	}


	public void setAndSendCallerInfo(String callId, String lineId, CallLogEntry entry)
	{
		setCallId(callId);
		setAndSendCallerInfo(lineId,entry);
	}

	public void setAndSendCallerInfo(CallLogEntry entry)
	{
		// Keeps the current line id and only replaces the caller details.
		setAndSendCallerInfo(lineId, entry);		
	}


	public void setAndSendCallerInfo(String lineId, CallLogEntry entry)
	{
		// Set again by setCallerInfoTextPane; assigned here first as well.
		blackListed = entry.blackListed;

		setCallerInfoTextPane(

				lineId,
				entry.name,
				entry.location,
				entry.topic,
				entry.blackListed,
				entry.phoneNumber
		);

		/*
		 * Updates the displayed phone book call record if the phone number is a number.
		 */
		try
		{
			// Used only as a numeric test: "5551212" passes and updates the dialout window, while
			// "555-1212" or a null number throws NumberFormatException and is only logged.
			Long.parseLong(entry.phoneNumber);
			dialoutJFrame.updateCallInfo(entry);
		}
		catch (NumberFormatException e)
		{
			log("phoneNumber is not a number: " + phoneNumber);
		}

		// Broadcasts the new details to the peer.
		sendCallerInfo();
	}

	/**
	 * Stores the caller fields and redraws the text pane from scratch with them.
	 */
	private void setCallerInfoTextPane(	
			String lineId,
			String name, 
			String location, 
			String topic,
			boolean blackListed,
			String phoneNumber)
	{

		this.lineId = lineId;
		this.name 	= name; 
		this.phoneNumber = phoneNumber;
		this.location = location;
		this.topic = topic;
		this.blackListed = blackListed;


		log("setCallerInfoTextPane:  state " + state 
				+ " lineId " + lineId 
				+ " name " + name
				+ " location " + location
				+ " topic " + topic
				+ " blackListed " + blackListed
				+ " phoneNumber " + phoneNumber
		);

		callerInfoTextPane.setEditable(true);

		// Clears the old text first so each call shows only its own details.
		int len = callerInfoTextPane.getDocument().getLength();
		if (len > 0) {
			try
			{
				callerInfoTextPane.getDocument().remove(0, len);
			}
			catch (BadLocationException e)
			{
				log(e.getMessage());
			}
		}

		callerInfoTextPane.setCaretPosition(0);

		// The line id is written bold in front of the name.
		if(lineId != null)
		{
			appendToPane(lineId + " ", Color.WHITE, Color.BLACK, true); 
		}

		appendToPane(name + " " + phoneNumber + " ", Color.WHITE, Color.BLACK);

		// The blacklist marker uses inverted colours to stand out from the white background.
		if(blackListed)
		{
			appendToPane("-BLACKLIST-", Color.BLACK, Color.WHITE);
		}

		appendToPane("\n " + location + "\n", Color.WHITE, Color.BLACK);
		appendToPane(" " + topic + "\n", Color.WHITE, Color.BLACK);

		callerInfoTextPane.setEditable(false);


		// A live call enables its action and drop buttons; idle and dialling lines leave them as
		// they are.
		if(!isIdle() 
				&& !state.equals(State.STUDIO_DIAL)
				&&!state.equals(State.SCREENER_DIAL))
		{
			actionButton.setEnabled(true);
			hangupButton.setEnabled(true);
		}
	}

	private void appendToPane(String s, Color background, Color foreground)
	{
		appendToPane(s,background,foreground,false);
	}
	/**
	 * Appends one run of styled text to the end of the caller pane.
	 */
	private void appendToPane(String s, Color background, Color foreground,boolean bold)
	{
		StyleContext sc = StyleContext.getDefaultStyleContext();
		AttributeSet aset = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Foreground, foreground);
		aset = sc.addAttribute(aset, StyleConstants.Background, background);
		aset = sc.addAttribute(aset, StyleConstants.FontFamily, "Lucida Console");
		aset = sc.addAttribute(aset, StyleConstants.Alignment, StyleConstants.ALIGN_JUSTIFIED);
		if(bold)
		{
			aset = sc.addAttribute(aset, StyleConstants.Bold, true);
		}
		else
		{
			aset = sc.addAttribute(aset, StyleConstants.Bold, false);
		}

		callerInfoTextPane.setEditable(true);

		int len = callerInfoTextPane.getDocument().getLength();
		// Moves the caret to the end so the text below is appended rather than inserted at the old
		// caret.
		callerInfoTextPane.setCaretPosition(len);

		// With no selection this sets the input attributes, which replaceSelection then applies to
		// the inserted text.
		callerInfoTextPane.setCharacterAttributes(aset, false);
		callerInfoTextPane.replaceSelection(s);

		callerInfoTextPane.setEditable(true);
	}

	/**
	 * Resets the line to BUSY or IDLE through setState, which also unmaps and clears the call id;
	 * the "OUTGOING" marker is looked for anywhere in the id.
	 */
	public void done()
	{
		// An outgoing call whose dial succeeded keeps its state.
		if(callId.indexOf("OUTGOING") < 0 
				|| dialoutJFrame.getCallStatusCode() != HttpURLConnection.HTTP_OK)
		{
			if(isBusy)
			{
				setState(State.BUSY);
			}
			else
			{
				setState(State.IDLE);
			} 
		}
	}

	public void sendDialMessage()
	{
		try
		{
			// An IOException means no peer is connected and is ignored.
			echoConnection.sendDialMessage(callId, callerPanelId);
		}
		catch (IOException e)
		{
			// Not connected
		}

	}

	private void sendState(State state)
	{
		try
		{
			// Unlike the other send methods, a failure here is logged as severe.
			echoConnection.sendStateMessage(state, callerPanelId);
		}
		catch (IOException e)
		{
			log(Level.SEVERE, "Unable to send state:  " + e.getMessage());
		}
	}

	/**
	 * The string must be a State constant name such as "ON_HOLD", not a display label such as "ON
	 * HOLD".
	 */
	public void setState(String stateString){setState(stateString, true);}
	public void setState(String stateString,boolean send)
	{
		setState(State.valueOf(State.class,stateString),send);
	}

	/**
	 * Broadcasts the change to the peer.
	 */
	public void setState(State state){setState(state, true);}


	/**
	 * Float form of the slider value, filled by volumeSliderStateChanged.
	 */
	private float volume = 1.0f;        // May come in over the wire

	/**
	 * Cleared by setVolume while a value is applied, so volumeSliderStateChanged does not send it
	 * back.
	 */
	private boolean sendVolume = true;  // We don't want to transmit when initializing

	/**
	 * Returns the shared list itself, not a copy.
	 */
	public static ArrayList<String> getVoices()
	{
		return voices;
	}

	/**
	 * Shared by all panels so that only one ring runs at a time; volatile because the ring thread
	 * and the thread driving state changes both touch it.
	 */
	private static volatile boolean screenerRinging;

	//
	// "Say" Ring
	//
	// Runs in its own thread, repeating the spoken ring once a second.
	//

	class RingScreener extends Thread
	{
		/**
		 * Number of extra repetitions; sayRing speaks repeat + 1 times.
		 */
		private int repeat;

		public RingScreener()
		{
			this(Args.screenerRingRepeat);
		}
		/**
		 * Starts itself; if a ring is already running or the screener is busy, the thread is never
		 * started.
		 */
		public RingScreener(int repeat)
		{
			/*
			 * Screener is already ringing!
			 */
			if(screenerRinging)
			{
				return;
			}

			/*
			 * Screener is BUSY!
			 */
			if(dJJFrame.isScreenerBusy())
			{
				return;
			}

			this.repeat = repeat;
			screenerRinging = true;
			start();
		}

		public void run()
		{
			// Spoken ringing is tried first; only when it reports failure is a ring tone played to
			// this side's own call.
			if(sayRing())
			{
				screenerRinging = false;  // Just in case -- we're already done;
				return;
			}

			try
			{
				mixManager.playRingTone(DJJFrame.getMyCallId());
			}
			catch (IOException e)
			{
				log(Level.SEVERE, "Unable to play ring tone to " + callId + ": " + e.getMessage());

			}
		}

		private boolean sayRing()
		{
			return sayRing(	Args.screenerRingMessage, 
					Args.screenerRingVoice,
					Args.screenerRingRepeat);
		}

		public boolean sayRing(String message, String voice, int repeat)
		{

			if(!BackboneTalk.isMacOS())
			{
				return false;
			}

			log("Say RING: speakerId " + speakerId 
					+ " '"     + message 
					+ "' voice '"   + voice + "'"
					+ " repeat " + repeat);


			// Keeps only the first word, so an entry like "Alex    en_US" from the voice list
			// becomes "Alex".
			int ix = (voice != null) ? voice.indexOf(" ") : -1;

			if(ix > 0)
			{
				voice = voice.substring(0,ix);
			}

			String[] cmd;

			if(voice != null)
			{
				cmd = new String[] {  "/usr/bin/say", 
						"-a", String.valueOf(speakerId), 
						"-v", voice,  
						message 	
				};
			}
			else
			{
				cmd = new String[] {  "/usr/bin/say", "-a", String.valueOf(speakerId), message };
			}

			try
			{
				// Counts down to zero inclusive, so a repeat of 2 speaks the message three times,
				// a second apart.
				for( ;repeat >= 0; repeat-- )
				{
					log("About to exec say command...");

					// A failed exec returns false, which makes run fall back to the ring tone.
					if(!exec(cmd))
					{
						log("Exec of say command failed!");
						return false;
					}

					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e){}
				}
				return true;
			}
			catch (IOException e)
			{
				log("Unable to exec say: " + e.getMessage());
			}
			return true;
		}

		private boolean exec(String[] cmd) throws IOException
		{
			// Checked before every repetition so the ringing stops as soon as the state changes.
			if(!state.equals(CallerPanel.State.RING))
			{
				throw new IOException("Not in RING state");
			}

			Runtime runtime = Runtime.getRuntime();

			Process p;
			try
			{
				p = runtime.exec(cmd);
			}
			catch (Exception e)
			{
				log(Level.SEVERE, "Exec failed:  " + e.getMessage());
				return false;
			}

			try
			{
				// Blocks until the utterance finishes; success means exit status 0, and an
				// interrupted wait counts as success.
				return p.waitFor() == 0;
			}
			catch (InterruptedException e)
			{ /* ignore */  }
			return true;
		}
	}

	/**
	 * Created on the screener's first answer and dropped when the line goes idle.
	 */
	private ScreenerJFrame screenerJFrame;
	private DialoutJFrame dialoutJFrame;


	/**
	 * Stops treatments on the caller, the screener and the DJ in that order; one try covers all
	 * three, so a failure skips the rest, but the ringing flag is cleared either way.
	 */
	private void stopCallTreatments()
	{
		try
		{
			log("Stop treatment to call " + callId);
			mixManager.stopTreatmentToCall(callId, null);

			log("Stop treatment to Screener " + DJJFrame.getScreenerCallId());
			mixManager.stopTreatmentToCall(DJJFrame.getScreenerCallId(), null);

			log("Stop treatment to DJ " + DJJFrame.getDJCallId());
			mixManager.stopTreatmentToCall(DJJFrame.getDJCallId(), null);
		}
		catch (IOException e)
		{
			log("Unable to stop treatment: " + e.getMessage());
		}


		screenerRinging = false;
	}

	/**
	 * Acts only while ringing; autoHold takes precedence, and autoAir is looked at only when
	 * autoHold is off.
	 */
	public void treatmentDone()
	{
		/*
		 * If our RING keeps ringing, either 'Hold' or 'AIR' it
		 */
		if(Args.autoHold)
		{
			if(state.equals(State.RING))
			{
				// Our ring has completed -- stop callTreatment
				stopCallTreatments();

				setState(State.ON_HOLD);            
			}
			return;
		}

		if(Args.autoAir)
		{
			if(state.equals(State.RING))
			{
				// Our ring has completed -- stop callTreatment
				stopCallTreatments();
				setState(State.AIR);
			}
		}
	}

	/**
	 * Change state
	 */
	public void setState(State nextState, boolean send)
	{


		log("Set state " + nextState 
				+ " " + callerPanelId 
				+ " send " + send 
				+ " previous state " + state
				+ " isBusy " + isBusy
		);


		// Checked before the same-state test, so a repeated RING still asks for a ring;
		// RingScreener's own guards stop a second one.
		if(nextState.equals(State.RING) 
				&& Args.isScreener 
				&& Args.screenerRing)
		{
			/*
			 * Rings the screener, by 'say' if available, otherwise by ring tone.
			 */
			new RingScreener();
		}

		// We're already in this state
		if(this.state == nextState)
		{
			log("Set state " + nextState + " " + callerPanelId + " already in this state");
			return;
		}

		// The same-state test ran before this substitution, so IDLE requested while already BUSY
		// still reaches the idle handling below.
		if(nextState.equals(State.IDLE) && isBusy)
		{
			log("Setting state to BUSY");
			nextState = State.BUSY;
		}

		// Can be false after the substitution; for example BUSY to a requested IDLE becomes BUSY
		// to BUSY and keeps the timer.
		if(this.state != nextState)
		{
			// isIdle still sees the old state here, so the timer restarts when a call leaves idle
			// or busy, or on any move to AIR; ON_HOLD to SCREEN keeps counting.
			if(isIdle()
					|| nextState.equals(State.AIR)
			)
			{
				/*
				 * Restart the call timer
				 */
				startTime = System.currentTimeMillis();
			}

			this.state = nextState;
		}

		setConferenceButton();  // Makes "Air" button selectable if we're Screening or On Hold

		// Going idle releases the call: unmap and clear the id, hide and drop the screener window,
		// blank the caller details and disable Drop.
		if(isIdle())
		{
			if(callId != null)
			{
				dJJFrame.unmapCallIdToCallerPanel(callId);
			}
			else
			{
				log("state is idle, callId is null, can't unmap!");
			}

			// Release Call.id
			callId = null;

			if(screenerJFrame != null)
			{
				screenerJFrame.setVisible(false);
			}

			// Release screenerJFrame
			screenerJFrame = null;

			// Clear the call info display
			blackListed = false;
			callerInfoTextPane.setEditable(true);
			setCallerInfoTextPane("","","","", false, "");
			callerInfoTextPane.setEditable(false);

			hangupButton.setEnabled(false);

			// Sends through the slider listener, so the configured volume is also broadcast.
			resetVolumeSliderValue(true);   // Trigger state Changed event -- set Dj setting...
		}

		else if(state.equals(State.STUDIO_DIAL) || state.equals(State.SCREENER_DIAL))
		{
			// Dialing: no call id expected yet
		}
		else
		{
			// A live state without a call id only produces a diagnostic stack trace; the
			// transition continues.
			if(	(callId == null || callId.length() == 0 || callId.equals("null")))
			{
				DJJFrame.currentThreadStackTrace("CallId is null while setting state to " + state);
			}
		}

		// Both this line's button and the frame-wide talk button are refreshed for the new state.
		setTalkButton();
		dJJFrame.setTalkButton();

		if(state.equals(State.STUDIO_DIAL) || state.equals(State.SCREENER_DIAL))
		{
			// Each side opens its dialout window only for its own dial state, so a dial state
			// mirrored from the peer does not open it here.
			if((Args.isScreener && state.equals(State.SCREENER_DIAL))
					|| (!Args.isScreener && state.equals(State.STUDIO_DIAL)))
			{
				dialoutJFrame.makeVisible();
			}
		}

		/**
		 *  Set state in CallerPanel JLabels
		 */
		StateLabel stateLabel = stateLabels[state.ordinal()];

		Label label = actionLabels[stateLabel.action.ordinal()];

		actionButton.setText(label.text);
		actionButton.setBackground(label.color);
		actionButton.setEnabled(stateLabel.enabled);

		// In listen-only mode a held call shows LISTEN and cannot be picked up.
		if(state.equals(State.ON_HOLD) && Args.listenOnly)
		{
			stateTextField.setText("LISTEN");
			
			// Can't pickup
			actionButton.setEnabled(false);
		}
		else
		{
			stateTextField.setText(stateLabel.text);
		}

		stateTextField.setBackground(stateLabel.color);

		try {

			if(this.callId == null || this.callId.length() == 0 || callId.equals("null"))
			{
				if(	!isIdle()
						&& !state.equals(State.STUDIO_DIAL)
						&&!state.equals(State.SCREENER_DIAL))
				{
					log("CallId is null, state " + state + " send " + send);
					DJJFrame.currentThreadStackTrace("Setting callId to null.  State " + state);
				}
			}
			else
			{
				// Mute and recording are changed only when there is a real call id; ON_HOLD mutes
				// the caller and every other state unmutes it.
				if(state.equals(State.ON_HOLD))
				{
					mixManager.setMute(this.callId, true);
				}	
				else 
				{
					mixManager.setMute(this.callId, false);
				}	

				/*
				 * Nothing that is not ON AIR should be recorded!
				 */
				if(isOnAir())         // Everyone hears this  -- on-air = conference-mix
				{
					mixManager.doNotRecord(this.callId,false);
				}	
				else
				{
					if(this.callId != null)
					{
						mixManager.doNotRecord(this.callId,true);
					}
				}
			}


		}
		catch (IOException e)
		{
			log("Can't mute/unmute call " + this.callId + " " + e.getMessage());
		}
		if(isInConference())  // This is just our microphone, Screener does the mixing
		{
		}

		// States received from the peer arrive with send = false, which keeps the two sides from
		// echoing each other.
		if(send)
		{
			mixManager.setMixes();
			sendState(state);
			sendCallerInfo();	
		}


		// Logs the current audio routing for diagnosis whenever there is a call.
		if(callId != null && !callId.equals("null"))
		{
			mixManager.whoHearsWho("Set state, state " + state + " for " + this.callId);
		}
	}

	public State getState() {
		return state;
	}


	/**
	 * Builds the widgets, hooks each control to its handler, and lays them out in a single row
	 * inside jPanel3.
	 */
	private void initComponents()
	{

		jPanel3 = new JPanel();
		stateTextField = new JTextField();
		actionButton = new JButton();
		timeLabel = new JLabel();
		volumeSlider = new JSlider();
		vuMeterPanel = new JPanel();
		hangupButton = new JButton();
		airButton = new JButton();
		jScrollPane1 = new JScrollPane();
		callerInfoTextPane = new JTextPane();
		talkbackToggleButton = new JToggleButton();

		// Fixed preferred size of one line row.
		setPreferredSize(new Dimension(683, 100));



		stateTextField.setEditable(false);
		stateTextField.setFont(new Font("Lucida Grande", 1, 16));
		stateTextField.setHorizontalAlignment(SwingConstants.CENTER);
		stateTextField.setText("IDLE");

		actionButton.setBackground(Color.green);
		actionButton.setFont(new Font("Lucida Grande", 0, 18));
		actionButton.setText("Dial");
		actionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				actionButtonActionPerformed(evt);
			}
		});

		timeLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// Placeholder text; the constructor replaces it through setTimeLabel(0).
		timeLabel.setText("jLabel1");
		timeLabel.setToolTipText(
				"<html>This displays the call duration while on hold.<br>\n" +
				"It resets to 00:00 when the call is put On Air<html>");

		// JSlider's default range 0 to 100 applies, with a tick every 20.
		volumeSlider.setMajorTickSpacing(20);
		volumeSlider.setOrientation(JSlider.VERTICAL);
		volumeSlider.setPaintTicks(true);
		volumeSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				volumeSliderStateChanged(evt);
			}
		});

		vuMeterPanel.setBackground(Color.green);

		org.jdesktop.layout.GroupLayout vuMeterPanelLayout = new org.jdesktop.layout.GroupLayout(vuMeterPanel);
		vuMeterPanel.setLayout(vuMeterPanelLayout);
		vuMeterPanelLayout.setHorizontalGroup(
				vuMeterPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(0, 14, Short.MAX_VALUE)
				);
		vuMeterPanelLayout.setVerticalGroup(
				vuMeterPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(0, 0, Short.MAX_VALUE)
				);



		hangupButton.setBackground(Color.red);
		hangupButton.setFont(new Font("Lucida Grande", 1, 18));
		hangupButton.setText("Drop");
		// Stays disabled until a live call enables it.
		hangupButton.setEnabled(false);
		hangupButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				hangupButtonActionPerformed(evt);
			}
		});
		
		airButton.setBackground(Color.green);
		airButton.setFont(new Font("Lucida Grande", 0, 18));
		airButton.setText("Air");
		airButton.setEnabled(false);
		airButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				airButtonActionPerformed(evt);
			}
		});

		callerInfoTextPane.setEditable(false);
		jScrollPane1.setViewportView(callerInfoTextPane);
		// HTML line breaks stack the letters vertically so the label fits the narrow button.
		talkbackToggleButton.setText("<html>I<br>F<br>B");
		talkbackToggleButton.setToolTipText("<html>Engaging this button allows this Line to hear private<br>\n" +
				"one-way IFB (Talkback) communications from Screener.</html>");
		talkbackToggleButton.setEnabled(false);
		talkbackToggleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				talkbackToggleButtonActionPerformed(evt);
			}
		});

		org.jdesktop.layout.GroupLayout jPanel3Layout = new org.jdesktop.layout.GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout.setHorizontalGroup(
				jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(jPanel3Layout.createSequentialGroup()
						.addContainerGap()
						.add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
								.add(stateTextField, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 142, Short.MAX_VALUE)
								.add(timeLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 142, Short.MAX_VALUE))
								.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
								.add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 290, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
								.add(vuMeterPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
								.add(volumeSlider, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
								.add(actionButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 95, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
								.add(talkbackToggleButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 31, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
								.add(airButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
								.add(18, 18, 18)
								.add(hangupButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 119, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
								.add(24, 24, 24))
				);
		jPanel3Layout.setVerticalGroup(
				jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(jPanel3Layout.createSequentialGroup()
						.add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
								.add(actionButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 80, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
								.add(hangupButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.add(jPanel3Layout.createSequentialGroup()
										.addContainerGap()
										.add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
												.add(2, vuMeterPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
												.add(volumeSlider, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)))
												.add(jPanel3Layout.createSequentialGroup()
														.add(stateTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 43, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
														.add(timeLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 31, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
														.add(jScrollPane1)
														.add(talkbackToggleButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 80, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
														.add(2, airButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
														.addContainerGap()
				)
				);

		// The outer layout holds jPanel3 at its preferred size, with the spare width left as a
		// gap.
		org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
						.add(jPanel3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
						.addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
				.add(jPanel3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
				);
	}

	/**
	 * Chooses what to do from the button's current text, which setState last took from
	 * actionLabels.
	 */
	private void actionButtonActionPerformed(ActionEvent evt) {

		dJJFrame.stopTalking();


		log("Action: CallerPanel Action " + actionButton.getText() + " line id " + lineId + " call id '" + callId + "'");

		if(actionButton.getText().equalsIgnoreCase("ANSWER") || actionButton.getText().equalsIgnoreCase("AIR"))
		{
			// Answering a ringing call first stops the ringing.
			if(state.equals(State.RING))
			{
				stopCallTreatments();
			}

			// A click that arrives after the call has already gone resets the line instead.
			if(callId == null)  // This should not happen!
			{
				setState(State.IDLE);
				log("timing problem! " + callId);
				log(Level.SEVERE, actionButton.getText() + ": Timing problem, callId null, set state to IDLE");
				return;
			}

			// The screener opens its window lazily, has dJJFrame hold any call being screened,
			// then moves this call to SCREEN.
			if(Args.isScreener)
			{
				if(screenerJFrame == null)
				{
					screenerJFrame = new ScreenerJFrame(dJJFrame, this, Args.isScreener);
				}

				dJJFrame.holdCallBeingScreened();

				setState(State.SCREEN);
				screenerJFrame.setVisible(true);

			}
			else   // We are DJ
			{
				// The DJ takes a ringing call into STUDIO; from ON_HOLD (Answer) or STUDIO (AIR)
				// the call goes on air.
				if(state.equals(State.RING))
				{
					setState(State.STUDIO);
				}
				else
				{
					setState(State.AIR);   // To reach OnAir
				}
			}
		}
		else if(actionButton.getText().equalsIgnoreCase("HOLD"))
		{
			if(Args.isScreener && screenerJFrame != null)
			{
				screenerJFrame.setVisible(false);
			}
			setState(State.ON_HOLD);
		}
		else if (actionButton.getText().equalsIgnoreCase("DIAL"))
		{
			// Dialling opens the dialout window and moves the line into this side's own dial
			// state.
			dialoutJFrame.makeVisible();
			if(Args.isScreener)
			{
				setState(State.SCREENER_DIAL);
			}
			else
			{
				setState(State.STUDIO_DIAL);
			}
		}
	}

	public void showPhoneBook()
	{
		// Enters the same dial state as the Dial button, after showing the phone book instead of
		// the dialer.
		dialoutJFrame.showPhoneBook();
		
		if(Args.isScreener)
		{
			setState(CallerPanel.State.SCREENER_DIAL);
		}
		else
		{
			setState(CallerPanel.State.STUDIO_DIAL);
		}
	}
	private void hangupButtonActionPerformed(ActionEvent evt)
	{
		log("Action: CallerPanel Drop button  line id " + lineId + " call id " + callId);

		endCall();
	}

	/**
	 * Asks mixManager to end the call and then tells dJJFrame, even when the first step failed;
	 * the panel's own state is not changed here.
	 */
	public void endCall()
	{
		if(callId == null)
		{
			log(Level.SEVERE, "CallId is null...");
			return;
		}

		if(Args.confirmCallDrop)
		{
		}

		if(callId != null) log(": DROP " + callId);

		try
		{
			mixManager.endCall(callId);
		}
		catch (IOException e)
		{
			log(Level.SEVERE, "Unable to end call " + callId + ": " + e.getMessage());
		}

		dJJFrame.endCall(callId);
	}

	/**
	 * Takes the call on air straight from SCREEN or ON_HOLD, the states in which
	 * setConferenceButton enables this button.
	 */
	private void airButtonActionPerformed(ActionEvent evt) {

		log("Action: CallerPanel Air button  line id " + lineId + " call id " + callId);

		setState(State.AIR);  // Put onAir...
	}

	/**
	 * Only recolours the button; the selection is read later through allowTalkback.
	 */
	private void talkbackToggleButtonActionPerformed(ActionEvent evt) {


		log("Action: CallerPanel talkback Toggle button " + talkbackToggleButton.isSelected() + " line id " + lineId + " call id " + callId);	

		log("isTalkbackSelected " + talkbackToggleButton.isSelected());

		if(talkbackToggleButton.isSelected())
		{
			talkbackToggleButton.setBackground(Color.GREEN);  // Green = on
		}
		else
		{
			talkbackToggleButton.setBackground(Color.ORANGE); // Orange = talk
		}
	}

	/**
	 * Also runs when setVolume moves the slider; only the broadcast is suppressed, while storing
	 * and mix rebuilding still happen.
	 */
	private void volumeSliderStateChanged(ChangeEvent evt)
	{
		volume = MixManager.getFloatVolume(volumeSlider.getValue());

		log("Action: CallerPanel volume slider " + volume +  " line id " + lineId + " call id " + callId);

		if(sendVolume)   // False while a received volume is being applied
		{
			try
			{
				echoConnection.sendCallerVolumeMessage(callerPanelId, volumeSlider.getValue());
			}
			catch (IOException e)
			{
			}
		}

		log(": VOLUME CHANGE " + callId);

		// An idle line stores the value as the configured volume that resetVolumeSliderValue
		// restores later; a live call's value is not stored.
		if(isIdle())
		{
			ConfigurationDialog.setVolumeSliderValue(callerPanelId, volumeSlider.getValue());
		}

		mixManager.setMixes();
	}

	/**
	 * Nothing fires if the slider already holds this value, and the flag is restored either way.
	 */
	public void setVolume(int volume)
	{
		sendVolume = false;                  // Suppress broadcast -- just received volume level
		volumeSlider.setValue(volume);       // Update UI to match received volume level.
		sendVolume = true;                   // "un-suppress" broadcast
	}

	public float getVolume() { return volume; }

	private JButton actionButton;
	private JButton airButton;
	private JTextPane callerInfoTextPane;
	private JButton hangupButton;
	private JPanel jPanel3;
	private JScrollPane jScrollPane1;
	private JTextField stateTextField;
	private JToggleButton talkbackToggleButton;
	private JLabel timeLabel;
	private JSlider volumeSlider;
	private JPanel vuMeterPanel;

	/**
	 * Runs the say lookup once at class load, before any constructor reads speakerId or drains
	 * messages.
	 */
	static
	{
		initializeSay();
	}

	/**
	 * Takes whole seconds; 75 shows "01 : 15", and 3725 gives 62 minutes, split into 1 hour 2
	 * minutes, showing "01 : 02 : 05".
	 */
	private void setTimeLabel(int elapsed)
	{
		int minutes = elapsed/60;
		int seconds = elapsed % 60;

		int hours = 0;

		String h = "";

		// The hours field appears only from one hour upward.
		if(minutes >= 60)
		{
			hours = minutes/60;
			minutes = minutes % 60;
		}

		if(hours > 0)
		{
			h = String.valueOf(hours);
			if(hours < 10)
			{
				h = "0" + h;
			}

			h = h + " : ";
		}

		String m = String.valueOf(minutes);

		if(minutes < 10)
		{
			m = "0" + m;
		}

		String s = String.valueOf(seconds);

		if(seconds < 10)
		{
			s = "0" + s;
		}

		timeLabel.setText(h + m + " : " + s);
	}

	/**
	 * Started by the constructor and loops without end, once a second.
	 */
	class Updater extends Thread
	{
		public Updater()
		{
			start();
		}

		public void run()
		{
			while(true)
			{
				// Only live calls count; idle, busy and dialling lines show 00 : 00.
				if(!isIdle() 
						&& !state.equals(CallerPanel.State.SCREENER_DIAL) 
						&& !state.equals(CallerPanel.State.STUDIO_DIAL))
				{
					long elapsed = System.currentTimeMillis() - startTime;


					setTimeLabel((int)(elapsed/1000));

					try
					{
						// Sends the elapsed milliseconds each tick; a failed send is dropped and
						// retried on the next tick.
						echoConnection.sendCallElapsedTime(callerPanelId, elapsed);
					}
					catch (IOException e)
					{
						// May be a brief glitch.  No worries.
					}
				}           
				else
				{ 
					setTimeLabel(0);
				}

				/*
				 * Blink incoming calls
				 */
				if(state.equals(CallerPanel.State.RING))
				{
					StateLabel stateLabel = stateLabels[state.ordinal()];
					if(stateTextField.getBackground().equals(stateLabel.color))
					{
						stateTextField.setBackground(Color.WHITE);
					}
					else
					{
						stateTextField.setBackground(stateLabel.color);
					}
				}

				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					// Keep going.
				}
			}
		}
	}

	/**
	 * Short form used in log messages.
	 */
	@Override
	public String toString()
	{
		return ("state=" + state
				+ ", callId=" + callId
				+ ", lineId=" + lineId);
	}

}
