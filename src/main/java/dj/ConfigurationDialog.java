/*
 * Shows a tabbed Swing dialog for the client's audio devices, number of lines, auto-answer and
 * talkback options, connection details and spoken incoming-call notices. It also holds the static
 * helpers that keep those settings in the per-user java.util.prefs node for this package. At
 * startup, initializeArgs merges the values held in Args with stored preferences: explicit values
 * are written back to storage, and missing ones are read from it. The constructor copies Args into
 * the widgets, OK copies the widgets back into Args, stores them and has DJJFrame apply and send
 * them, and Cancel resets the widgets from Args. While the dialog is visible, a DeviceUpdater
 * thread polls DJJFrame for audio devices every three seconds.
 */
package dj;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.net.URI;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * Implements ClipboardOwner so the two copy buttons can pass this dialog to Clipboard.setContents
 * as the owner.
 */
public class ConfigurationDialog extends javax.swing.JDialog implements java.awt.datatransfer.ClipboardOwner
{
    /**
     * Used only by clientVersionChanged; every other message goes through log, which forwards to
     * DJJFrame.
     */
    private static final Logger logger = Logger.getLogger(ConfigurationDialog.class.getName());

    private static final String PREFERENCE_PREFIX					= "";

    /**
     * Base names of preference keys. Keys passed to setPreference or getPreference are stored with
     * a role prefix and, when set, a conference prefix, so DJ and screener keep separate values.
     * Keys passed to putPreference, or read with a direct get on the node, are stored exactly as
     * written and are shared by both roles.
     */
    private static final String ALLOW_TALKBACK_TO_DJ				= "ALLOW_TALKBACK_TO_DJ";

    private static final String ALLOW_TALKBACK_TO_HQ				= "ALLOW_TALKBACK_TO_HQ";

    private static final String ALLOW_TALKBACK_TO_LQ				= "ALLOW_TALKBACK_TO_LQ";

    private static final String CUSTOMER_ID_LIST    				= "CUSTOMER_ID_LIST";

    /**
     * Defaults are strings because every preference value is stored as text and later compared
     * with "true".
     */
    private static final String DEFAULT_ALLOW_TALKBACK_TO_DJ 		= "true";

    private static final String DEFAULT_ALLOW_TALKBACK_TO_HQ 		= "true";

    private static final String DEFAULT_ALLOW_TALKBACK_TO_LQ 		= "false";

    private static final String DONT_REMIND_NEW_VERSION				= "DONT_REMIND_NEW_VERSION";

    private static final String DJ_NAME	     						= "DJ_USERNAME";

    private static final String INCOMING_NOTICE	     				= "INCOMING_NOTICE";

    private static final String INCOMING_CALL_NOTICE	     		= "INCOMING_CALL_NOTICE";

    private static final String SCREENER_RING_NOTICE		     	= "SCREENER_RING_NOTICE";

    private static final String SCREENER_RING_MESSAGE	     		= "SCREENER_RING_MESSAGE";

    private static final String SCREENER_RING_REPEAT	     		= "SCREENER_RING_REPEAT";

    private static final String SCREENER_RING_VOICE		     		= "SCREENER_RING_VOICE";

    private static final String LAST_CLIENT_VERSION					= "LAST_CLIENT_VERSION";

    private static final String LAST_ROLE								= "LAST_ROLE";

    private static final String MICROPHONE							= "MICROPHONE";

    private static final String MONITOR_SHOWMIX						= "MONITOR_SHOWMIX";

	private static final String NEW_VERSION_AVAILABLE    			= "NEW_VERSION_AVAILABLE";

    private static final String NO_SIGN_ON    						= "NO_SIGN_ON";

    /**
     * The stored key name differs from the constant's name; setIncomingPhoneNumbers prefixes it
     * with the conference id only, never with a role.
     */
    private static final String INCOMING_PHONE_NUMBERS 				= "IN_PHONE_NUMBERS";

    private static final String OUTGOING_PHONE_NUMBERS 				= "OUT_PHONE_NUMBERS";

    private static final String SERVER_CONFIG_URL_LIST 				= "SERVER_CONFIG_URL_LIST";

    private static final String SHOWMIX_MICROPHONE					= "SHOWMIX_MICROPHONE";

    private static final String SHOWMIX_SPEAKER						= "SHOWMIX_SPEAKER";

    private static final String SHOW_PHONE_BOOK						= "SHOW_PHONE_BOOK";

    private static final String SHOW_SOFTPHONE						= "SHOW_SOFTPHONE";

    private static final String SHOW_TALK_BUTTON			   		= "SHOW_TALK_BUTTON";

    private static final String SHOW_TALK_LISTEN_BUTTONS			= "SHOW_TALK_LISTEN_BUTTONS";

    private static final String SCREENER_NAME	     				= "SCREENER_USERNAME";

    private static final String	SMS_NUMBERS							= "SMS_NUMBERS";

    private static final String SOFTPHONE_LOG_LEVEL    				= "SOFTPHONE_LOG_LEVEL";

    private static final String	SPEAKER								= "SPEAKER";

    private static final String STAND_ALONE	     					= "STAND_ALONE";

	private static final String USER_NAME	     					= "USER_NAME";

    private static final String VOLUME_SLIDER_VALUE					= "VOLUME_SLIDER_VALUE";

    /**
     * When true, OK, Cancel and the window close box all end the process with System.exit. When
     * false, they only hide or dispose the dialog. The two-argument constructor leaves this true
     * but adds no exit listener.
     */
    private boolean exitOnClose = true;

    /**
     * Static so initializeArgs can set it before any dialog exists; getSoftphoneLogLevel returns
     * this cached copy instead of rereading storage.
     */
    private static int softphoneLogLevel;

    /**
     * Polling thread started by the constructors; it keeps running until its done() is called.
     */
    private DeviceUpdater deviceUpdater;

    /**
     * Built once in the constructor from Args; callerInfoURLButton copies it and later opens it.
     */
    private String callerInfoURL;

    /**
     * Both overloads forward to DJJFrame.log, so the dialog's messages go to the main frame's log;
     * this one-argument form uses INFO.
     */
    private static void log(final String message)
    {
        log(Level.INFO, message);
    }

    private static void log(final Level level, final String message)
    {
        DJJFrame.log(level, message);
    }

    /**
     * Builds the dialog through the two-argument constructor, then decides what closing does. With
     * exitOnClose, the close box ends the process; otherwise the cancel label is set and closing
     * disposes the window. When the dialog is modal, setVisible(true) blocks here until the dialog
     * is hidden, so the deviceUpdater check below runs only afterwards. The delegated constructor
     * has already assigned deviceUpdater.
     */
    public ConfigurationDialog(java.awt.Frame parent, boolean modal, boolean exitOnClose)
    {
        this(parent, modal);
        this.exitOnClose = exitOnClose;
        if(exitOnClose) {
            addWindowListener(new java.awt.event.WindowAdapter()
            {
                public void windowClosing(java.awt.event.WindowEvent evt)
                {
                    System.exit(0);
                }
            });
        } else {
            cancelButton.setText("Cancel");
            setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        }
        setVisible(true);
        if(deviceUpdater == null)
            deviceUpdater = new DeviceUpdater();
    }

    /**
     * Creates the widgets, then loads them from Args and from the voice list, hiding controls that
     * do not apply to the current role or platform. The device lists are filled once before the
     * title is set and again at the end. The apply button starts disabled because the notification
     * fields have just been loaded from the values it compares against.
     */
    public ConfigurationDialog(java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);
        initComponents();
        // The labels name the role whose devices the two main combo boxes choose.
        if(Args.isScreener)
        {
            microphonesLabel.setText("Screener Microphones:");
            speakersLabel.setText("Screener Speakers:");
        }
        else
        {
            microphonesLabel.setText("Talent Microphones:");
            speakersLabel.setText("Talent Speakers:");
        }
        fillDeviceComboBoxes();
        // The server version is added to the title only after EchoConnection holds one.
        String title = "Build date: " + Version.getBuildDate() + " Client Version " + Version.getVersion();
        if(EchoConnection.serverVersion != null)
            title = title + " Server Version " + EchoConnection.serverVersion;
        setTitle(title);
        voicebridgeIPAddressTextField.setText(Args.bridgeIP);
        // Shows a block of ten SIP ports and a block of a hundred RTP ports, with the RTP start
        // derived from the SIP start. For example, SIP port 5072 gives an RTP start of (5072 -
        // 5070) * 10 + 20000 = 20020, shown as "5072 - 5081, 20020 - 20119".
        int firstPort = Args.bridgeSIPPort;
        int firstRTPPort = (firstPort - 5070) * 10 + 20000;
        serverPortsTextField.setText(firstPort + " - " + (firstPort + 9)+ ", " + firstRTPPort + " - " + (firstRTPPort + 99));
        // The customer id row appears only when Args.showFullCustomerId is set; otherwise both its
        // label and field are hidden.
        if(Args.showFullCustomerId)
        {
            customerIdTextField.setText(Args.fullCustomerId);
        }
        else
        {
            customerIdLabel.setVisible(false);
            customerIdTextField.setVisible(false);
        }
        numberOfLinesTextField.setText(String.valueOf(Args.numberOfLines));
        callerInfoURL = "http://" + Args.bridgeIP + "/cgi-bin/";
        if(Args.customerName != null)
            callerInfoURL = callerInfoURL + Args.customerName;
        else
            callerInfoURL = callerInfoURL + Args.conferenceId;
        log("CallerInfo URL: " + callerInfoURL);
        autoAirCheckBox.setSelected(Args.autoAir);
        autoHoldCheckBox.setSelected(Args.autoHold);
        // The talkback checkboxes and the ring notice checkbox apply only to a screener; for any
        // other role they are hidden.
        if(!Args.isScreener)
        {
            allowTalkbackToDJCheckBox.setVisible(false);
            allowTalkbackToHQCheckBox.setVisible(false);
            allowTalkbackToLQCheckBox.setVisible(false);
            incomingCallNoticeCheckBox.setVisible(false);
        }
        // The Notifications tab, whose Test button runs /usr/bin/say, is kept only for a screener
        // on macOS. On any other system this also hides the ring notice checkbox for screeners.
        if(! Args.isScreener || ! BackboneTalk.isMacOS())
        {
            configurationTabbedPane.remove(notificationsPanel);
            incomingCallNoticeCheckBox.setVisible(false);
        }
        allowTalkbackToDJCheckBox.setSelected(Args.allowTalkbackToDJ);
        // hide the IFB volume slider
        IFBVolumeLabel.setVisible(false);
        IFBVolumeSlider.setVisible(false);
        // The HQ and LQ checkboxes are hidden for every role, so the only talkback checkbox that
        // can stay visible is the DJ one, and only for a screener.
        allowTalkbackToHQCheckBox.setVisible(false);
        allowTalkbackToLQCheckBox.setVisible(false);
        monitorShowMixCheckBox.setSelected(Args.monitorShowMix);
        // The show mix combo boxes follow the monitor checkbox. The fillDeviceComboBoxes call at
        // the end recomputes these states from Args.monitorShowMix and the available show mix
        // devices.
        showMixMicrophonesComboBox.setEnabled(monitorShowMixCheckBox.isSelected());
        showMixSpeakersComboBox.setEnabled(monitorShowMixCheckBox.isSelected());
        // The Auto Login checkbox mirrors Args.noSignOn, which OK stores under the bare NO_SIGN_ON
        // key.
        autoLoginCheckBox.setSelected(Args.noSignOn);
        incomingCallNoticeCheckBox.setSelected(Args.screenerRing);
        messageTextField.setText(Args.screenerRingMessage);
        repeatTextField.setText(String.valueOf(Args.screenerRingRepeat));
        // Each voice line becomes a "name language" label. Text from the first '#' on is dropped
        // (unless '#' is the first character), lines without "en_" are skipped, and the text
        // before the first space is the name. For example, "Foo   en_GB  # hi" becomes "Foo
        // British English". A locale not listed below, such as en_NZ, keeps its code, giving "Foo
        // en_NZ".
        ArrayList<String> voices = CallerPanel.getVoices();
        for(String voice : voices)
        {
            int ix = voice.indexOf("#");
            if(ix > 0)
                voice = voice.substring(0, ix);
            if(voice.indexOf("en_") < 0)
                continue;
            voice = voice.trim();
            ix = voice.indexOf(" ");
            // After trimming, a line with no space has no locale part, so it is logged and left
            // out of the combo box.
            if(ix < 0)
            {
                log("skipping " + voice);
                continue;
            }
            String name = voice.substring(0, ix);
            voice = voice.substring(ix).trim();
            if(voice.equalsIgnoreCase("en_US"))
            {
                voice = "US English";
            }
            else if(voice.equalsIgnoreCase("en_GB"))
            {
                voice = "British English";
            }
            else if(voice.equalsIgnoreCase("en_AU"))
            {
                voice = "Australian English";
            }
            else if(voice.equalsIgnoreCase("en_IE"))
            {
                voice = "Irish English";
            }
            else if(voice.equalsIgnoreCase("en_ZA"))
            {
                voice = "South African English";
            }
            else if(voice.equalsIgnoreCase("en_IN"))
            {
                voice = "Indian English";
            }
            voice = name + " " + voice;
            voiceComboBox.addItem(voice);
            // The stored voice is a full label written by applyChangesButton, so a prefix match
            // reselects it; if several labels match, the last one added stays selected.
            if(Args.screenerRingVoice != null && voice.startsWith(Args.screenerRingVoice))
                voiceComboBox.setSelectedItem(voice);
        }
        // Stays disabled until an edit makes the message, voice or repeat differ from the values
        // in Args.
        applyChangesButton.setEnabled(false);
        // Refilled after the voice list so the device lists and the show mix enable states end up
        // reflecting Args, replacing the checkbox states set above.
        fillDeviceComboBoxes();
        // The thread starts polling at once but only calls DJJFrame while this dialog is visible.
        deviceUpdater = new DeviceUpdater();
    }

    /**
     * Compares Args.inputs and Args.outputs with the entries in the microphone and speaker combo
     * boxes. It refills all device lists only when a list's length or any trimmed name differs, so
     * a repeat poll with the same devices keeps the user's unsaved selection. A null or empty
     * device array never triggers a refill. The show mix arrays are not compared, although a
     * refill reloads them too.
     */
    public void setInputAndOutputDevices()
    {
        boolean needToFill = false;
        String inputs[] = Args.inputs;
        if(inputs != null && inputs.length > 0)
        {
            if(micComboBox.getItemCount() == inputs.length)
            {
                for(int i = 0; i < inputs.length; i++)
                {
                    String input = inputs[i].trim();
                    if(! micComboBox.getItemAt(i).equals(input))
                    {
                        needToFill = true;
                        break;
                    }
                }
            } else
            {
                needToFill = true;
            }
        }
        String outputs[] = Args.outputs;
        if(outputs != null && outputs.length > 0)
        {
            if(speakersComboBox.getItemCount() == outputs.length)
            {
                for(int i = 0; i < outputs.length; i++)
                {
                    String output = outputs[i].trim();
                    if(!speakersComboBox.getItemAt(i).equals(output))
                    {
                        needToFill = true;
                        break;
                    }
                }
            } else
            {
                needToFill = true;
            }
        }
        if(needToFill)
            fillDeviceComboBoxes();
    }

    /**
     * Rebuilds all four device combo boxes from Args and writes the resulting selections back.
     * Each list is cleared and refilled with trimmed names; adding to an empty combo box selects
     * its first item, and then the entry equal to the remembered device, if present, is selected.
     * For the main microphone and speaker, Args is then overwritten with the selection. So with
     * inputs A and B and Args.microphone C, A is selected and Args.microphone becomes A.
     */
    private void fillDeviceComboBoxes()
    {
        // Raised while the lists are rebuilt, because removeAllItems and addItem fire the combo
        // boxes' action listeners along the way.
        fillingDeviceComboBoxes = true;
        micComboBox.removeAllItems();
        speakersComboBox.removeAllItems();
        log("FILL:  mic " + Args.microphone + " speaker " + Args.speaker);
        String inputs[] = Args.inputs;
        if(inputs != null && inputs.length > 0)
        {
            String microphone = Args.microphone;
            for(int i = 0; i < inputs.length; i++)
            {
                String input = inputs[i].trim();
                log("Adding mic " + input);
                micComboBox.addItem(input);
                if(microphone != null && microphone.equals(input))
                {
                    micComboBox.setSelectedIndex(i);
                    Args.microphone = microphone;
                    log("Setting microphone selection to " + microphone);
                }
            }
            Args.microphone = (String)micComboBox.getSelectedItem();
            micComboBox.setEnabled(true);
            log("Getting microphone selection " + Args.microphone);
        } else
        {
            micComboBox.setEnabled(false);
        }
        // The speaker list follows the same rule as the microphone: a missing remembered speaker
        // falls back to the first output, and with no outputs the combo box is disabled.
        String outputs[] = Args.outputs;
        if(outputs != null && outputs.length > 0)
        {
            String speaker = Args.speaker;
            for(int i = 0; i < outputs.length; i++)
            {
                String output = outputs[i].trim();
                log("Adding speaker " + output);
                speakersComboBox.addItem(output);
                if(speaker != null && speaker.equals(output))
                {
                    speakersComboBox.setSelectedIndex(i);
                    Args.speaker = speaker;
                    log("Setting speaker selection to " + speaker);
                }
            }
            Args.speaker = (String)speakersComboBox.getSelectedItem();
            speakersComboBox.setEnabled(true);
            log("Getting speaker selection " + Args.speaker);
        } else
        {
            speakersComboBox.setEnabled(false);
        }
        // Show mix names are copied into Args only on an exact match, so a remembered show mix
        // device that is missing stays in Args even though the first entry is shown.
        showMixMicrophonesComboBox.removeAllItems();
        showMixSpeakersComboBox.removeAllItems();
        String showMixInputs[] = Args.showMixInputs;
        if(showMixInputs != null && showMixInputs.length > 0)
        {
            log("SHOW MIX INPUTS LENGTH: " + showMixInputs.length);
            String microphone = Args.showMixMicrophone;
            for(int i = 0; i < showMixInputs.length; i++)
            {
                String input = showMixInputs[i].trim();
                log("Input:  " + input + " microphone " + microphone);
                showMixMicrophonesComboBox.addItem(input);
                if(microphone != null && microphone.equals(input))
                {
                    showMixMicrophonesComboBox.setSelectedIndex(i);
                    Args.showMixMicrophone = microphone;
                    log("Setting Args.showMixMicrophone to " + microphone);
                }
            }
            // The monitor checkbox is usable only when show mix devices exist. The outputs block
            // below runs second and sets the final state: with inputs but no outputs, the checkbox
            // ends up unchecked and disabled.
            monitorShowMixCheckBox.setEnabled(true);
            monitorShowMixCheckBox.setSelected(Args.monitorShowMix);
            showMixMicrophonesComboBox.setEnabled(Args.monitorShowMix);
            showMixSpeakersComboBox.setEnabled(Args.monitorShowMix);
        }
        else
        {
            showMixMicrophonesComboBox.setEnabled(false);
            showMixSpeakersComboBox.setEnabled(false);
            monitorShowMixCheckBox.setSelected(false);
            monitorShowMixCheckBox.setEnabled(false);
        }
        String showMixOutputs[] = Args.showMixOutputs;
        if(showMixOutputs != null && showMixOutputs.length > 0)
        {
            log("SHOW MIX OUTPUTS LENGTH: " + showMixOutputs.length);
            String speaker = Args.showMixSpeaker;
            for(int i = 0; i < showMixOutputs.length; i++)
            {
                String output = showMixOutputs[i].trim();
                log("Output:  " + output);
                showMixSpeakersComboBox.addItem(output);
                if(speaker != null && speaker.equals(output))
                {
                    showMixSpeakersComboBox.setSelectedIndex(i);
                    Args.showMixSpeaker = speaker;
                }
            }
            monitorShowMixCheckBox.setEnabled(true);
            monitorShowMixCheckBox.setSelected(Args.monitorShowMix);
            showMixMicrophonesComboBox.setEnabled(Args.monitorShowMix);
            showMixSpeakersComboBox.setEnabled(Args.monitorShowMix);
        }
        else
        {
            showMixMicrophonesComboBox.setEnabled(false);
            showMixSpeakersComboBox.setEnabled(false);
            monitorShowMixCheckBox.setSelected(false);
            monitorShowMixCheckBox.setEnabled(false);
        }
        fillingDeviceComboBoxes = false;
    }
    
    /**
     * Reconciles Args with stored preferences. For the devices, the user name and auto login, a
     * value already in Args wins and is written to storage, and a missing value is read from
     * storage. Args.isScreener and Args.conferenceId must already hold their final values, because
     * they choose the keys that getPreference and setPreference build.
     */
    public static void initializeArgs()
    {
		Preferences.userNodeForPackage(ConfigurationDialog.class);
        // A positive level in Args wins; otherwise the stored level is used, which is 3 when it is
        // unset or not a number.
        if(Args.softphoneLogLevel > 0)
            softphoneLogLevel = Args.softphoneLogLevel;
        else
            softphoneLogLevel = getIntPreference(SOFTPHONE_LOG_LEVEL, "3");
        
		// Talkback to the DJ is taken from storage and defaults to true. HQ and LQ are fixed to
		// true and false here, whatever is stored for them.
		Args.allowTalkbackToDJ = true;
		String s = ConfigurationDialog.getPreference(ConfigurationDialog.ALLOW_TALKBACK_TO_DJ, DEFAULT_ALLOW_TALKBACK_TO_DJ);
		if(s != null)
			Args.allowTalkbackToDJ = s.equalsIgnoreCase("true");
		ConfigurationDialog.log("talkback to DJ: " + s + " " + Args.allowTalkbackToDJ);
		Args.allowTalkbackToHQ = true;
        Args.allowTalkbackToLQ = false;
		ConfigurationDialog.log("LQ:  " + s + " allow " + Args.allowTalkbackToLQ);
		// Show mix monitoring is on only when the stored text is exactly "true"; a missing key
		// counts as "false".
		s = getPreference(MONITOR_SHOWMIX);
        if(s == null || s.length() == 0)
            s = "false";
		Args.monitorShowMix = s.equals("true");

        // The ring notice is resolved from three keys in turn. A nonempty INCOMING_NOTICE decides
        // on its own: "None" in any case means off, and any other text means on. Otherwise a
        // nonempty INCOMING_CALL_NOTICE is used, and failing that SCREENER_RING_NOTICE, which
        // defaults to on. In those last two cases only "true", in any case, turns the notice on.
        s = getPreference(INCOMING_NOTICE);
        if(s == null || s.length() == 0)
        {
            s = getPreference(INCOMING_CALL_NOTICE);
            if(s == null || s.length() == 0)
                s = getPreference(SCREENER_RING_NOTICE, "true");
        }
        else
        {
            if(s.equalsIgnoreCase("None"))
                s = "false";
            else
                s = "true";
        }
		Args.screenerRing = s.equalsIgnoreCase("true");
		log("Screener ring: " + Args.screenerRing + " '" + s + "'");
		// An empty stored message or voice leaves the values already in Args unchanged.
		s = getPreference(SCREENER_RING_MESSAGE);
		if(s != null && s.length() > 0)
		{
            log("Setting Screener ring message: " + s);
            Args.screenerRingMessage = s;
		}
		s = getPreference(SCREENER_RING_VOICE);
		if(s != null && s.length() > 0)
		{
            log("Setting Screener ring voice: " + s);
            Args.screenerRingVoice = s;
		}
		// The repeat count defaults to 0, both when unset and when the stored text is not a
		// number.
		Args.screenerRingRepeat = getIntPreference(SCREENER_RING_REPEAT, "0");
		// For example, a microphone named in Args is saved under the prefixed MICROPHONE key. If
		// Args has none, the saved name is loaded, which is "" if nothing was ever saved. The
		// speaker and the show mix devices below follow the same pattern.
		if(Args.microphone != null)
		{
            log("Setting microphone preference to Args.microphone: " + Args.microphone);
            setPreference(MICROPHONE, Args.microphone);
	    }
		else
		{
            Args.microphone = getPreference(MICROPHONE);
            log("Settings Args.microphone to preference:  " + Args.microphone);
		}
		if(Args.speaker != null)
		{
            log("Setting speaker preference to Args.speaker: " + Args.speaker);
            setPreference(SPEAKER, Args.speaker);
	    }
		else
		{
            Args.speaker = getPreference(SPEAKER);
            log("Settings Args.speaker to preference:  " + Args.speaker);
		}
		if(Args.showMixMicrophone != null)
		{
            log("Setting show mix microphone preference to Args.showMixMicrophone: " + Args.showMixMicrophone);
            setPreference(SHOWMIX_MICROPHONE, Args.showMixMicrophone);
	    }
		else
		{
            Args.showMixMicrophone = getPreference(SHOWMIX_MICROPHONE);
            log("Settings Args.showMixMicrophone to preference:  " + Args.showMixMicrophone);
		}
        if(Args.showMixSpeaker != null)
		{
            log("Setting show mix speaker preference to Args.showMixSpeaker: " + Args.showMixSpeaker);
            setPreference(SHOWMIX_SPEAKER, Args.showMixSpeaker);
	    }
		else
		{
            Args.showMixSpeaker = getPreference(SHOWMIX_SPEAKER);
            log("Settings Args.showMixSpeaker to preference:  " + Args.showMixSpeaker);
		}
		// noSignOnSpecified tells whether Args.noSignOn was given explicitly; either way, the
		// value lives under the bare NO_SIGN_ON key that all roles share.
		if(Args.noSignOnSpecified)
			ConfigurationDialog.setAutoLogin(Args.noSignOn);
		else
			Args.noSignOn = ConfigurationDialog.getAutoLogin();
		// DJ and screener names use different base keys, and getPreference adds the role prefix on
		// top of that.
		String name = DJ_NAME;
		if(Args.isScreener)
			name = SCREENER_NAME;
		if(Args.name != null)
			ConfigurationDialog.setPreference(name, Args.name);
		else
			Args.name = ConfigurationDialog.getPreference(name);
		// These three flags can only be switched on from storage. A true value in Args is kept and
		// not written back; a false one is replaced by the stored flag, which reads false unless
		// it is exactly "true".
		if(!Args.showPhoneBook)
			Args.showPhoneBook = getBooleanPreference(SHOW_PHONE_BOOK);
		if(!Args.showSoftphone)
			Args.showSoftphone = getBooleanPreference(SHOW_SOFTPHONE);
		if(!Args.showTalkListenButtons)
			Args.showTalkListenButtons = getBooleanPreference(SHOW_TALK_LISTEN_BUTTONS);
			
    }

    /**
     * Background thread that starts itself in its constructor. Every 3000 ms until done() is
     * called, it calls DJJFrame's getInputAndOutputDevices, but only while this dialog is visible.
     * An interrupt only cuts the current sleep short; the loop then checks done and carries on.
     */
    class DeviceUpdater extends Thread
    {
        private boolean done;
        public DeviceUpdater()
        {
            start();
        }
        public void run()
        {
            while(! done)
            {
                // While the dialog is hidden nothing is polled, but the thread still wakes every
                // three seconds.
                if(ConfigurationDialog.this.isVisible())
                    DJJFrame.getInstance().getInputAndOutputDevices();
                try 
                {
                    Thread.sleep(3000);
                } catch (InterruptedException e)
                {
                }
            }
        }
        /**
         * Sets the flag the loop checks, so the thread ends only after its current sleep, up to
         * three seconds later.
         */
        public void done()
        {
            done = true;
        }
    }

    /**
     * Maps an audio quality name, matched ignoring case, to a codec/rate/channels string. The last
     * field is 2 for each name ending in stereo and for CD, and 1 otherwise; for example,
     * "opus_48k_stereo" gives "opus/48000/2". Any unknown name gets the same result as "low",
     * "PCMU/8000/1". A null name throws NullPointerException at the first comparison.
     */
    public static String getEncodedAudioQuality(String audioQuality)
    {
        if(audioQuality.equalsIgnoreCase("low"))
            return "PCMU/8000/1";
        else if(audioQuality.equalsIgnoreCase("g722"))
            return "G722/16000/1";
        else if(audioQuality.equalsIgnoreCase("g722_stereo"))
            return "G722/16000/2";
        else if(audioQuality.equalsIgnoreCase("opus") || audioQuality.equalsIgnoreCase("opus_16k"))
            return "opus/16000/1";
        else if(audioQuality.equalsIgnoreCase("opus_stereo") || audioQuality.equalsIgnoreCase("opus_16k_stereo"))
            return "opus/16000/2";
        else if(audioQuality.equalsIgnoreCase("opus48k") || audioQuality.equalsIgnoreCase("opus_48k"))
            return "opus/48000/1";
        else if(audioQuality.equalsIgnoreCase("opus_48k_stereo"))
            return "opus/48000/2";
        else if(audioQuality.equalsIgnoreCase("aac"))
            return "aac/44100/1";
        else if(audioQuality.equalsIgnoreCase("aac_stereo"))
            return "aac/44100/2";
        else if(audioQuality.equalsIgnoreCase("high"))
            return "PCM/16000/1";
        else if(audioQuality.equalsIgnoreCase("ultra_high"))
            return "PCM/48000/1";
        else if(audioQuality.equalsIgnoreCase("low_stereo"))
            return "PCM/8000/2";
        else if(audioQuality.equalsIgnoreCase("high_stereo"))
            return "PCM/16000/2";
        else if(audioQuality.equalsIgnoreCase("ultra_high_stereo"))
            return "PCM/48000/2";
        else if(audioQuality.equalsIgnoreCase("CD"))
            return "PCM/44100/2";
        else
            return "PCMU/8000/1";
    }

    /**
     * Logs every key and value in this package's preference node between start and end markers,
     * including the prefixed keys. If the key list cannot be read, only the markers and the error
     * are logged.
     */
    public static void printPreferences()
    {
        Preferences p = Preferences.userNodeForPackage(ConfigurationDialog.class);
        log("PREFERENCES!!!");
        String[] keys = null;
        try
        {
            keys = p.keys();
        } catch (Exception e)
        {
            log("Unable to get preference keys: " + e.getMessage());
        }
        if(keys != null)
        {
            for(int i = 0; i < keys.length; i++)
            {
                log(keys[i] + ": '" + p.get(keys[i], "") + "'");
            }
        }
        log("END PREFERENCES");
    }

    /**
     * Stores a value under the exact key given, with no role or conference prefix; this is used
     * for settings shared by all roles. The old entry is removed before the put, and every write
     * is followed by flush and sync. A failure is logged, not thrown. For customer id list keys,
     * it also logs the value read back and the list returned by getCustomerIdList.
     */
    private static void putPreference(String preference, String value)
    {
        if(preference.indexOf(ConfigurationDialog.CUSTOMER_ID_LIST) >= 0)
            log("Setting preference " + preference + " to value " + value);
		Preferences preferences = Preferences.userNodeForPackage(ConfigurationDialog.class);
		try
		{
            preferences.remove(preference);
            preferences.put(preference, value);
			preferences.flush();
			preferences.sync();
		} catch (Exception e) {
            log("Unable to put/flush/synch preference: " + preference + " value " + value + ": " + e.getMessage());
		}
        // getCustomerIdList can itself call putPreference with CUSTOMER_ID_LIST, but by then it
        // has removed the old per-role keys. So this nested call takes its plain read path and
        // does not merge or write again.
        if(preference.indexOf(ConfigurationDialog.CUSTOMER_ID_LIST) >= 0)
        {
            log("PUTTTTTT: " + preference + " " + value);
            log("GETTTTTT: " + preferences.get(preference, ""));
            String[] list = getCustomerIdList();
            String s = "";
            if(list != null)
            {
                for(String l : list)
                {
                    s += l + ",";
                }
            }
            log("GET11111: " + s);
        }
    }
    
    /**
     * Stores a value under a key built from the conference id, the role and the name. With
     * conference c, a screener and MICROPHONE, the key is c_SCREENER_MICROPHONE; without a
     * conference it is SCREENER_MICROPHONE. The write, and its flush and sync, is skipped when the
     * stored text already equals the value. The value must not be null, because Preferences.put
     * rejects null.
     */
    private static void setPreference(String preference, String value)
    {
		Preferences preferences = Preferences.userNodeForPackage(ConfigurationDialog.class);
        if(preference.equals(ALLOW_TALKBACK_TO_DJ))
            log("TALK:::: " + preference + " " + value);
        String s;
        if(Args.conferenceId == null)
            s = (Args.isScreener ? "SCREENER" : "DJ") + "_" + preference;
        else
            s = Args.conferenceId + "_" + (Args.isScreener ? "SCREENER" : "DJ") + "_" + preference;
		if(preference.equals(MONITOR_SHOWMIX))
            log("PUT::: " + s + ": " + value);
		if(preferences.get(s, "").equals(value))
			return;
		preferences.put(s, value);
        try
        {
            preferences.flush();
            preferences.sync();
        } catch (Exception e) {
            log("Unable to put/flush/synch preference: " + preference + " value " + value + ": " + e.getMessage());
        }
    }
    
    /**
     * True only for the exact lowercase text "true"; a missing key reads as "" and gives false.
     */
    private static boolean getBooleanPreference(String preference)
    {
        return getPreference(preference).equals("true");
    }
    
    /**
     * Falls back to the default when the stored text is not a number, so the default itself must
     * parse, or the fallback throws.
     */
    private static int getIntPreference(String preference, String defaultValue)
    {
        try
        {
            return Integer.parseInt(getPreference(preference, defaultValue));
        }
        catch(NumberFormatException e)
        {
            return Integer.parseInt(defaultValue);
        }
    }

    /**
     * Reads through the same role and conference key scheme as setPreference, so a value is seen
     * only by the role and conference that wrote it; a missing key gives "".
     */
    private static String getPreference(String preference)
    {
        return getPreference(preference, "");
    }
    
    /**
     * A missing key gives defaultValue; the MONITOR_SHOWMIX check only adds a log line.
     */
    private static String getPreference(String preference, String defaultValue)
    {
		if(preference.equals(MONITOR_SHOWMIX))
			log("GET::: " + Args.isScreener + " " + Args.monitorShowMix);
		String s;
        if(Args.conferenceId == null)
            s = (Args.isScreener ? "SCREENER" : "DJ") + "_" + preference;
        else
            s = Args.conferenceId + "_" + (Args.isScreener ? "SCREENER" : "DJ") + "_" + preference;
        return Preferences.userNodeForPackage(ConfigurationDialog.class).get(s, defaultValue);
    }
    
    /**
     * Reads the key exactly as given, with no role or conference prefix, like the direct reads
     * used for the account-wide settings.
     */
    private static String getExactPreference(String preference, String defaultValue)
    {
        return Preferences.userNodeForPackage(ConfigurationDialog.class).get(preference, defaultValue);
    }

    /**
     * Stores one slider value per caller panel. For example, panel 3 with value 7 stores "7" under
     * VOLUME_SLIDER_VALUE_3, plus the usual role and conference prefix.
     */
    public static void setVolumeSliderValue(int callerPanelId, int value)
    {
        setPreference(VOLUME_SLIDER_VALUE + "_" + callerPanelId, String.valueOf(value));
    }

    /**
     * Returns the stored text, or "" when this panel has never saved a value; the caller must
     * parse it.
     */
    public static String volumeSliderValue(int callerPanelId)
    {
        return getPreference(VOLUME_SLIDER_VALUE + "_" + callerPanelId);
    }

    /**
     * The SMS list is one comma-separated string kept per role and conference.
     */
    public static void setSMSNumbers(String smsNumbers)
    {
        log("setSMSNumbers:  " + smsNumbers);
        setPreference(SMS_NUMBERS, smsNumbers);
    }

    public static String getSMSNumbers()
    {
        log("getSMSNumbers:  " + getPreference(SMS_NUMBERS, ""));
        return getPreference(SMS_NUMBERS, "");
    }

    /**
     * Rebuilds the comma list without any entry equal to number; for example, "a,b,c" minus "b"
     * gives "a,c". Matching is exact, so an entry with surrounding spaces is kept, and an empty
     * stored list stays empty.
     */
    public static void removeSMSNumber(String number)
    {
        String numbers = ConfigurationDialog.getSMSNumbers();
        String[] tokens = numbers.split(",");
        numbers = "";
        for(int i = 0; i < tokens.length; i++)
        {
            log("tokens[i] '" + tokens[i] + "' number '" + number + "'");
            if(tokens[i].equals(number))
                continue;
            if(numbers.length() > 0)
                numbers += ",";
            numbers += tokens[i];
        }
        setSMSNumbers(numbers);
    }

    public static void removeAllSMSNumbers()
    {
        setPreference(SMS_NUMBERS, "");
    }

    /**
     * The key is IN_PHONE_NUMBERS, prefixed by the conference id when one is set but never by a
     * role, so DJ and screener share one list per conference.
     */
    public static void setIncomingPhoneNumbers(String incomingPhoneNumbers)
    {
        String preference = INCOMING_PHONE_NUMBERS;
        if(Args.conferenceId != null && Args.conferenceId.length() > 0)
            preference = Args.conferenceId + "_" + preference;
        ConfigurationDialog.putPreference(preference, incomingPhoneNumbers);
    }

    /**
     * A stored value with no comma is discarded: it is cleared in storage and "" is returned. So
     * "x" reads back as "" and is erased, while "x,y" is returned unchanged. A single number
     * survives only when it is stored with a comma, such as "x,".
     */
    public static String getIncomingPhoneNumbers()
    {
        String preference = INCOMING_PHONE_NUMBERS;
        if(Args.conferenceId != null && Args.conferenceId.length() > 0)
            preference = Args.conferenceId + "_" + preference;
        String s = Preferences.userNodeForPackage(ConfigurationDialog.class).get(preference, "");
        if(s.indexOf(",") < 0)
        {
            ConfigurationDialog.putPreference(preference, "");
            return "";
        }
        else
            return s;
    }

    /**
     * Uses the same conference-only key scheme as setIncomingPhoneNumbers, with OUT_PHONE_NUMBERS
     * as the base.
     */
    public static void setOutgoingPhoneNumbers(String outgoingPhoneNumbers)
    {
        String preference = OUTGOING_PHONE_NUMBERS;
        if(Args.conferenceId != null && Args.conferenceId.length() > 0)
            preference = Args.conferenceId + "_" + preference;
        ConfigurationDialog.putPreference(preference, outgoingPhoneNumbers);
    }

    /**
     * Uses the same no-comma rule as getIncomingPhoneNumbers: a value without a comma is cleared
     * and read as "".
     */
    public static String getOutgoingPhoneNumbers()
    {
        String preference = OUTGOING_PHONE_NUMBERS;
        if(Args.conferenceId != null && Args.conferenceId.length() > 0)
            preference = Args.conferenceId + "_" + preference;
        String s = Preferences.userNodeForPackage(ConfigurationDialog.class).get(preference, "");
        if(s.indexOf(",") < 0)
        {
            ConfigurationDialog.putPreference(preference, "");
            return "";
        }
        else
            return s;
    }

    /**
     * Reads the bare USER_NAME key, shared by all roles; gives "" when it is unset.
     */
    public static String getUserName()
    {
 		return Preferences.userNodeForPackage(ConfigurationDialog.class).get(USER_NAME, "");
    }
    
    public static void setUserName(String userName)
    {
		ConfigurationDialog.putPreference(USER_NAME, userName);
    }

    /**
     * Reads the bare LAST_ROLE key, shared by all roles; gives "" when no role has been saved.
     */
    public static String getLastRole()
    {
 		return Preferences.userNodeForPackage(ConfigurationDialog.class).get(LAST_ROLE, "");
    }

    /**
     * Compares the running version with the last one recorded for this role and conference. On a
     * difference it records the new version and returns true, so later calls return false until
     * the version changes again. The first run, with nothing stored, counts as a change.
     */
    public static boolean clientVersionChanged()
    {
        final String clientVersion = Version.getVersion();
        final String lastClientVersion = getPreference(LAST_CLIENT_VERSION);
        if(!clientVersion.equals(lastClientVersion))
        {
            logger.log(Level.INFO, "Setting last client version to " + clientVersion);
            setPreference(LAST_CLIENT_VERSION, clientVersion);
            return true;
        }
        return false;
    }

    public static void setLastRole(String role)
    {
		ConfigurationDialog.putPreference(LAST_ROLE, role);
    }

    /**
     * Updates both the cached static level and the stored value, so getSoftphoneLogLevel reflects
     * the change at once.
     */
    public static void setSoftphoneLogLevel(int softphoneLogLevel)
    {
        ConfigurationDialog.softphoneLogLevel = softphoneLogLevel;
        setPreference(SOFTPHONE_LOG_LEVEL, String.valueOf(softphoneLogLevel));
    }

    public static int getSoftphoneLogLevel()
    {
        return softphoneLogLevel;
    }

    /**
     * Clears the SMS list for this role and conference, and the incoming and outgoing lists shared
     * by both roles in this conference.
     */
    public static void clearPhoneNumbers()
    {
        removeAllSMSNumbers();
        setIncomingPhoneNumbers("");
        setOutgoingPhoneNumbers("");
    }

    /**
     * Resets the account-wide entries: the customer list and user name become empty and auto login
     * is turned off. Because of putPreference, the customer list write also logs the list read
     * back.
     */
    public static void clearCustomerInfo()
    {
        ConfigurationDialog.putPreference(CUSTOMER_ID_LIST, "");
        ConfigurationDialog.putPreference(CUSTOMER_ID_LIST, "");
        ConfigurationDialog.putPreference(USER_NAME, "");
        ConfigurationDialog.putPreference(NO_SIGN_ON, "false");
    }

    /**
     * Returns the stored customer ids, first moving any older per-role lists into the shared
     * CUSTOMER_ID_LIST key. When either old key holds text, it is split, removed and merged: the
     * DJ's first id, then the screener's first id, then the remaining DJ and screener ids,
     * skipping duplicates. For DJ "a,b" and screener "c,a" the result is a, c, b, which is saved
     * as "a,c,b". With no old keys, the shared list is split on commas, or null is returned when
     * it is empty.
     */
    public static String[] getCustomerIdList()
    {
        String dJCustomerIdList = Preferences.userNodeForPackage(ConfigurationDialog.class).get("DJ_CUSTOMER_ID_LIST", "");
        String[] dJList = null;
        if(dJCustomerIdList != null && dJCustomerIdList.length() > 0)
        {
            log("DJ Customer Id list: " + dJCustomerIdList);
            dJList = dJCustomerIdList.split(",");
            Preferences.userNodeForPackage(ConfigurationDialog.class).remove("DJ_CUSTOMER_ID_LIST");
        }
        
        String screenerCustomerIdList = Preferences.userNodeForPackage(ConfigurationDialog.class).get("SCREENER_CUSTOMER_ID_LIST", "");
        String[] screenerList = null;
        if(screenerCustomerIdList != null && screenerCustomerIdList.length() > 0)
        {
            log("Screener Customer Id list: " + screenerCustomerIdList);
            screenerList = screenerCustomerIdList.split(",");
            Preferences.userNodeForPackage(ConfigurationDialog.class).remove("SCREENER_CUSTOMER_ID_LIST");
        }
        
        if(dJList == null && screenerList == null)
        {
            String customerIdList = Preferences.userNodeForPackage(ConfigurationDialog.class).get(CUSTOMER_ID_LIST, "");
            if(customerIdList != null && customerIdList.length() != 0)
                return customerIdList.split(",");
            log("Nothing in customer ID list! " + customerIdList);
            return null;
        }
        else
        {
            ArrayList<String> mergedCustomerIdList = new ArrayList<String>();
            if(dJList != null)
                mergedCustomerIdList.add(dJList[0]);
            if(screenerList != null && ! mergedCustomerIdList.contains(screenerList[0]))
                mergedCustomerIdList.add(screenerList[0]);
            if(dJList != null)
            {
                for(int i = 1; i < dJList.length; i++)
                {
                    if(! mergedCustomerIdList.contains(dJList[i]))
                        mergedCustomerIdList.add(dJList[i]);
                }
            }
            if(screenerList != null)
            {
                for(int i = 1; i < screenerList.length; i++)
                {
                    if(! mergedCustomerIdList.contains(screenerList[i]))
                        mergedCustomerIdList.add(screenerList[i]);
                }
            }
            String customerIdList = "";
            for(String id : mergedCustomerIdList)
            {
                if(customerIdList.length() != 0)
                    customerIdList = customerIdList + ",";
                customerIdList = customerIdList + id;
            }
            log("Merged Customer Id List: " + customerIdList);
            ConfigurationDialog.putPreference(CUSTOMER_ID_LIST, customerIdList);
            return mergedCustomerIdList.toArray(new String[0]);
        }
    }

    /**
     * Stores the comma-separated string as given; getCustomerIdList splits it on commas.
     */
    public static void setCustomerIdList(String customerIdList)
    {
        ConfigurationDialog.putPreference(CUSTOMER_ID_LIST, customerIdList);
    }

    /**
     * Reads the bare key shared by all roles; gives "" when no URLs were saved.
     */
    public static String getServerConfigURLList()
    {
        return Preferences.userNodeForPackage(ConfigurationDialog.class).get(SERVER_CONFIG_URL_LIST, "");
    }

    public static void setServerConfigURLList(String urls)
    {
        ConfigurationDialog.putPreference(SERVER_CONFIG_URL_LIST, urls);
    }

    /**
     * Reads the bare NO_SIGN_ON key; anything other than exact "true", including a missing key,
     * means false.
     */
    public static boolean getAutoLogin()
    {
        String autoLogin = Preferences.userNodeForPackage(ConfigurationDialog.class).get(NO_SIGN_ON, "");
        if(autoLogin == null || autoLogin.length() == 0)
            return false;
		return autoLogin.equals("true");
    }

    public static void setAutoLogin(boolean autoLogin)
    {
        ConfigurationDialog.putPreference(NO_SIGN_ON, autoLogin ? "true" : "false");
    }
    
    /**
     * Each version has its own flag under DONT_REMIND_NEW_VERSION_ followed by the version text;
     * the result is true only when that entry is "true".
     */
    public static boolean dontRemindNewVersion(String newVersion)
    {
        String dontRemind = Preferences.userNodeForPackage(ConfigurationDialog.class).get(DONT_REMIND_NEW_VERSION + "_" + newVersion, "");
        return dontRemind != null & dontRemind.equals("true");
    }
    
    public static void setDontRemindNewVersion(String newVersion, boolean isSelected)
    {
        ConfigurationDialog.putPreference(DONT_REMIND_NEW_VERSION + '_' + newVersion, isSelected ? "true" : "false");
    }

    /**
     * Stored under a bare key, so every role sees the same announced version.
     */
    public static void setNewVersionAvailable(String newVersion)
    {
        ConfigurationDialog.putPreference(NEW_VERSION_AVAILABLE, newVersion);
    }
    
    public static String getNewVersionAvailable()
    {
        return Preferences.userNodeForPackage(ConfigurationDialog.class).get(NEW_VERSION_AVAILABLE, "");
    }

    /**
     * Writes both the role-prefixed preference and Args, so the current session and later sessions
     * agree.
     */
    public static void setShowSoftphonePreference(boolean showSoftphone)
    {
        ConfigurationDialog.setPreference(SHOW_SOFTPHONE, showSoftphone ? "true" : "false");
        Args.showSoftphone = showSoftphone;
    }

    /**
     * Reads storage, not Args; gives false when nothing has been saved for this role and
     * conference.
     */
    public static boolean showSoftphone()
    {
        return getPreference(SHOW_SOFTPHONE, "false").equals("true");
    }

    /**
     * Creates and lays out every widget: a tabbed pane with Settings, Info and Notifications tabs
     * in that order, although the constructor removes the last tab for most roles. Each listener
     * only forwards to a named handler below. The constructor fills the fields from Args after
     * this returns.
     */
    private void initComponents()
    {
        configurationTabbedPane = new javax.swing.JTabbedPane();
        configurationPanel = new javax.swing.JPanel();
        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();
        numberOfLineLabel = new javax.swing.JLabel();
        numberOfLinesTextField = new javax.swing.JTextField();
        microphonesLabel = new javax.swing.JLabel();
        micComboBox = new javax.swing.JComboBox();
        speakersLabel = new javax.swing.JLabel();
        speakersComboBox = new javax.swing.JComboBox();
        showMixMicrophonesLabel = new javax.swing.JLabel();
        showMixMicrophonesComboBox = new javax.swing.JComboBox();
        showMixSpeakersLabel = new javax.swing.JLabel();
        showMixSpeakersComboBox = new javax.swing.JComboBox();
        monitorShowMixCheckBox = new javax.swing.JCheckBox();
        autoHoldCheckBox = new javax.swing.JCheckBox();
        autoAirCheckBox = new javax.swing.JCheckBox();
        autoLoginCheckBox = new javax.swing.JCheckBox();
        allowTalkbackToDJCheckBox = new javax.swing.JCheckBox();
        allowTalkbackToHQCheckBox = new javax.swing.JCheckBox();
        allowTalkbackToLQCheckBox = new javax.swing.JCheckBox();
        incomingCallNoticeCheckBox = new javax.swing.JCheckBox();
        IFBVolumeSlider = new javax.swing.JSlider();
        IFBVolumeLabel = new javax.swing.JLabel();
        infoPanel = new javax.swing.JPanel();
        jLabel10 = new javax.swing.JLabel();
        voicebridgeIPAddressTextField = new javax.swing.JTextField();
        jLabel11 = new javax.swing.JLabel();
        serverPortsTextField = new javax.swing.JTextField();
        configInfo = new javax.swing.JLabel();
        callStatusURLLabel = new javax.swing.JLabel();
        callerInfoURLButton = new javax.swing.JButton();
        customerIdLabel = new javax.swing.JLabel();
        customerIdTextField = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        installInstructionsButton = new javax.swing.JButton();
        notificationsPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        messageTextField = new javax.swing.JTextField();
        voiceComboBox = new javax.swing.JComboBox<>();
        repeatTextField = new javax.swing.JTextField();
        testButton = new javax.swing.JButton();
        applyChangesButton = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();

        // DISPOSE_ON_CLOSE is the default set here; the three-argument constructor adds an exit
        // listener when exitOnClose is set.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addComponentListener(new java.awt.event.ComponentAdapter()
        {
            public void componentResized(java.awt.event.ComponentEvent evt)
            {
                formComponentResized(evt);
            }
        });
        getContentPane().setLayout(new java.awt.GridBagLayout());

        configurationPanel.setPreferredSize(new java.awt.Dimension(600, 297));

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                okButtonActionPerformed(evt);
            }
        });

        numberOfLineLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        numberOfLineLabel.setText("Number of lines:");
        numberOfLineLabel.setToolTipText("<html><strong>Number of Lines</strong> allows you to configure the number\n<br>of incoming lines for your phone system.</html>");

        numberOfLinesTextField.setToolTipText("");
        // After each key release, the handler drops a character that makes the field non-numeric.
        numberOfLinesTextField.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyReleased(java.awt.event.KeyEvent evt)
            {
                numberOfLinesTextFieldKeyReleased(evt);
            }
        });

        microphonesLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        microphonesLabel.setText("Microphone:");
        microphonesLabel.setToolTipText("<html><strong>Microphone</strong> defines the audio input device.\n<br>For additional details read the documentation\n<br>on Advanced Audio Topics.<html>");

        micComboBox.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                micComboBoxActionPerformed(evt);
            }
        });

        speakersLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        speakersLabel.setText("Speaker:");
        speakersLabel.setToolTipText("<html><strong>Speaker</strong> defines the audio output device.\n<br>For additional details read the documentation\n<br>on Advanced Audio Topics.<html>");

        speakersComboBox.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                speakersComboBoxActionPerformed(evt);
            }
        });

        showMixMicrophonesLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        showMixMicrophonesLabel.setText("Show Mix Microphone:");
        showMixMicrophonesLabel.setToolTipText("<html><strong>Show Mix Microphone</strong> defines the Show Mix audio input device. \n<br>For additional details read the documentation on Advanced\n<br>Audio Topics.<html>");

        showMixMicrophonesComboBox.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                showMixMicrophonesComboBoxActionPerformed(evt);
            }
        });

        showMixSpeakersLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        showMixSpeakersLabel.setText("Show Mix Speaker:");
        showMixSpeakersLabel.setToolTipText("<html><strong>Show Mix Microphone</strong> defines the Show Mix audio output device. \n<br>For additional details read the documentation on Advanced\n<br>Audio Topics.<html>");

        showMixSpeakersComboBox.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                showMixSpeakersComboBoxActionPerformed(evt);
            }
        });

        monitorShowMixCheckBox.setText("Monitor Show Mix");
        monitorShowMixCheckBox.setToolTipText("<html><strong>Monitor Show Mix</strong> enables a second set of audio input and output\n<br> device. This enables monitoring of the \"On Air\" audio that can be\n<br> used for broadcast..</html>");
        monitorShowMixCheckBox.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                monitorShowMixCheckBoxActionPerformed(evt);
            }
        });

        autoHoldCheckBox.setText("AutoHold");
        autoHoldCheckBox.setToolTipText("<html><strong>AutoHold</strong> answers an incoming call after a few rings and puts the call on Hold.<html>");
        autoHoldCheckBox.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                autoHoldCheckBoxActionPerformed(evt);
            }
        });

        autoAirCheckBox.setText("AutoAir");
        autoAirCheckBox.setToolTipText("<html><strong>AutoAir</strong> answers an incoming call after a few rings and puts the call OnAir.<html>");
        autoAirCheckBox.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                autoAirCheckBoxActionPerformed(evt);
            }
        });

        autoLoginCheckBox.setText("Auto Login");
        autoLoginCheckBox.setToolTipText("<html><strong>Auto Login</strong> saves your current configuration for when you restart.</html>");

        // The DJ talkback and ring notice boxes start checked; the constructor then sets them from
        // Args.
        allowTalkbackToDJCheckBox.setSelected(true);
        allowTalkbackToDJCheckBox.setText("Allow IFB to Talent");
        allowTalkbackToDJCheckBox.setToolTipText("<html><strong>IFB</strong> (Talkback) provides a way for the Screener to<br>\nhave a private one-way communication with the Talent.<br>\nSetting this enables that communication<br></html>");
        allowTalkbackToDJCheckBox.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                allowTalkbackToDJCheckBoxActionPerformed(evt);
            }
        });

        allowTalkbackToHQCheckBox.setSelected(true);
        allowTalkbackToHQCheckBox.setText("Talkback to HQ");
        allowTalkbackToHQCheckBox.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                allowTalkbackToHQCheckBoxActionPerformed(evt);
            }
        });

        allowTalkbackToLQCheckBox.setText("Talkback to LQ");
        allowTalkbackToLQCheckBox.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                allowTalkbackToLQCheckBoxActionPerformed(evt);
            }
        });

        incomingCallNoticeCheckBox.setSelected(true);
        incomingCallNoticeCheckBox.setText("Incoming Call Notice");
        incomingCallNoticeCheckBox.setToolTipText("<html>This enables an audio RING through the system<br>\naudio when there is a call. Disabling this will turn<br>\noff the RING.<br></html>");
        incomingCallNoticeCheckBox.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                incomingCallNoticeCheckBoxActionPerformed(evt);
            }
        });

        // The slider runs from 0 to 10 with one tick per step and starts at 5; the constructor
        // hides it and its handler does nothing.
        IFBVolumeSlider.setMajorTickSpacing(1);
        IFBVolumeSlider.setMaximum(10);
        IFBVolumeSlider.setPaintTicks(true);
        IFBVolumeSlider.setValue(5);
        IFBVolumeSlider.addChangeListener(new javax.swing.event.ChangeListener()
        {
            public void stateChanged(javax.swing.event.ChangeEvent evt)
            {
                IFBVolumeSliderStateChanged(evt);
            }
        });

        IFBVolumeLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        IFBVolumeLabel.setText("IFB Volume:");

        // Labels form a right-aligned column and controls a left-aligned column, with the four
        // device combo boxes sharing a fixed width of 485 pixels.
        org.jdesktop.layout.GroupLayout configurationPanelLayout = new org.jdesktop.layout.GroupLayout(configurationPanel);
        configurationPanel.setLayout(configurationPanelLayout);
        configurationPanelLayout.setHorizontalGroup(
            configurationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(configurationPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(configurationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(numberOfLineLabel)
                    .add(microphonesLabel)
                    .add(speakersLabel)
                    .add(showMixMicrophonesLabel)
                    .add(showMixSpeakersLabel)
                    .add(allowTalkbackToHQCheckBox)
                    .add(allowTalkbackToLQCheckBox))
                .add(18, 18, 18)
                .add(configurationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(configurationPanelLayout.createSequentialGroup()
                        .add(IFBVolumeLabel)
                        .add(18, 18, 18)
                        .add(IFBVolumeSlider, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 181, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(35, 35, 35)
                        .add(cancelButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 82, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(18, 18, 18)
                        .add(okButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 84, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(configurationPanelLayout.createSequentialGroup()
                        .add(allowTalkbackToDJCheckBox)
                        .add(16, 16, 16)
                        .add(monitorShowMixCheckBox)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(incomingCallNoticeCheckBox, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .add(configurationPanelLayout.createSequentialGroup()
                        .add(numberOfLinesTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 39, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(18, 18, 18)
                        .add(autoLoginCheckBox)
                        .add(18, 18, 18)
                        .add(autoAirCheckBox)
                        .add(18, 18, 18)
                        .add(autoHoldCheckBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 107, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(configurationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                        .add(org.jdesktop.layout.GroupLayout.TRAILING, showMixMicrophonesComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 485, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(org.jdesktop.layout.GroupLayout.TRAILING, speakersComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 485, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(org.jdesktop.layout.GroupLayout.TRAILING, micComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 485, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(org.jdesktop.layout.GroupLayout.TRAILING, showMixSpeakersComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 485, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(56, Short.MAX_VALUE))
        );
        configurationPanelLayout.setVerticalGroup(
            configurationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(configurationPanelLayout.createSequentialGroup()
                .add(23, 23, 23)
                .add(configurationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(numberOfLineLabel)
                    .add(numberOfLinesTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(autoLoginCheckBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 18, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(autoAirCheckBox)
                    .add(autoHoldCheckBox))
                .add(18, 18, 18)
                .add(configurationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(microphonesLabel)
                    .add(micComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(configurationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(speakersLabel)
                    .add(speakersComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(configurationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(showMixMicrophonesLabel)
                    .add(showMixMicrophonesComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(configurationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(showMixSpeakersLabel)
                    .add(showMixSpeakersComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(configurationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(configurationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(allowTalkbackToDJCheckBox)
                        .add(monitorShowMixCheckBox)
                        .add(incomingCallNoticeCheckBox))
                    .add(allowTalkbackToHQCheckBox))
                .add(12, 12, 12)
                .add(configurationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(configurationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(cancelButton)
                        .add(okButton))
                    .add(IFBVolumeSlider, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(configurationPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(IFBVolumeLabel)
                        .add(allowTalkbackToLQCheckBox)))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        configurationTabbedPane.addTab("Settings", configurationPanel);

        jLabel10.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel10.setText("PBX IP Address:");

        // The IP address and ports fields are read-only; the constructor fills them from Args.
        voicebridgeIPAddressTextField.setEditable(false);

        jLabel11.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel11.setText("PBX Ports:");

        serverPortsTextField.setEditable(false);

        configInfo.setText("<html>If you are running behind a firewall you may need to have the PBX Ports<br>opened for both TCP and UDP.<br></html>");

        callStatusURLLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        callStatusURLLabel.setText("Call Status URL:");
        callStatusURLLabel.setToolTipText("<html>Click the button to copy the Call Status URL to the clipboard.<br>\nThe Call Status URL is a web-interface to the active Call<br>\nStatus when Backbone Talk is running.</html>");

        callerInfoURLButton.setText("Copy to Clipboard");
        callerInfoURLButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                callerInfoURLButtonActionPerformed(evt);
            }
        });

        customerIdLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        customerIdLabel.setText("Customer Id:");

        // The customer id field is read-only, and the constructor hides it unless
        // Args.showFullCustomerId is set.
        customerIdTextField.setEditable(false);

        jLabel2.setText("Installation Instructions:");
        jLabel2.setToolTipText("<html>Click the button to bring up the installation instructions<br>\nand copy the URL to the clipboard.</html>");

        // The button label is also the address that installInstructionsButtonActionPerformed
        // copies and opens.
        installInstructionsButton.setText("http://radio-vendor.example/install-download");
        installInstructionsButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                installInstructionsButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout infoPanelLayout = new org.jdesktop.layout.GroupLayout(infoPanel);
        infoPanel.setLayout(infoPanelLayout);
        infoPanelLayout.setHorizontalGroup(
            infoPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(infoPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(infoPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                    .add(jLabel2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(callStatusURLLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jLabel11)
                    .add(jLabel10, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(customerIdLabel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .add(18, 18, 18)
                .add(infoPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(configInfo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(voicebridgeIPAddressTextField)
                    .add(serverPortsTextField)
                    .add(callerInfoURLButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 528, Short.MAX_VALUE)
                    .add(customerIdTextField)
                    .add(installInstructionsButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        infoPanelLayout.setVerticalGroup(
            infoPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(infoPanelLayout.createSequentialGroup()
                .add(14, 14, 14)
                .add(configInfo, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(18, 18, 18)
                .add(infoPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel10)
                    .add(voicebridgeIPAddressTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(infoPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel11)
                    .add(serverPortsTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(infoPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(callStatusURLLabel)
                    .add(callerInfoURLButton))
                .add(18, 18, 18)
                .add(infoPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(installInstructionsButton)
                    .add(jLabel2))
                .add(18, 18, 18)
                .add(infoPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(customerIdTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(customerIdLabel))
                .addContainerGap(84, Short.MAX_VALUE))
        );

        configurationTabbedPane.addTab("Info", infoPanel);

        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel1.setText("Message:");

        jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel3.setText("Voice:");

        jLabel4.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel4.setText("Repeat:");

        messageTextField.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyReleased(java.awt.event.KeyEvent evt)
            {
                messageTextFieldKeyReleased(evt);
            }
        });

        voiceComboBox.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                voiceComboBoxActionPerformed(evt);
            }
        });

        // The repeat field starts at "0"; the constructor replaces this with
        // Args.screenerRingRepeat.
        repeatTextField.setText("0");
        repeatTextField.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                repeatTextFieldActionPerformed(evt);
            }
        });
        repeatTextField.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyReleased(java.awt.event.KeyEvent evt)
            {
                repeatTextFieldKeyReleased(evt);
            }
        });

        testButton.setText("Test");
        testButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                testButtonActionPerformed(evt);
            }
        });

        applyChangesButton.setText("Apply changes");
        applyChangesButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                applyChangesButtonActionPerformed(evt);
            }
        });

        jLabel5.setText("This dialog allows you to specify the message played to your speaker when there's an incoming call.");

        org.jdesktop.layout.GroupLayout notificationsPanelLayout = new org.jdesktop.layout.GroupLayout(notificationsPanel);
        notificationsPanel.setLayout(notificationsPanelLayout);
        notificationsPanelLayout.setHorizontalGroup(
            notificationsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(notificationsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(notificationsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(jLabel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 84, Short.MAX_VALUE)
                    .add(jLabel3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(jLabel4, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .add(18, 18, 18)
                .add(notificationsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(jLabel5, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 581, Short.MAX_VALUE)
                    .add(notificationsPanelLayout.createSequentialGroup()
                        .add(repeatTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 43, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(0, 0, Short.MAX_VALUE))
                    .add(notificationsPanelLayout.createSequentialGroup()
                        .add(testButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 58, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(applyChangesButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 146, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(messageTextField)
                    .add(voiceComboBox, 0, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        notificationsPanelLayout.setVerticalGroup(
            notificationsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(notificationsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel5, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 25, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(18, 18, 18)
                .add(notificationsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(messageTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(notificationsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel3)
                    .add(voiceComboBox, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .add(18, 18, 18)
                .add(notificationsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(jLabel4)
                    .add(repeatTextField, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 127, Short.MAX_VALUE)
                .add(notificationsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(testButton)
                    .add(applyChangesButton))
                .addContainerGap())
        );

        configurationTabbedPane.addTab("Notifications", notificationsPanel);

        // The tabbed pane is the only child, in a single GridBag cell, and pack sizes the dialog
        // to its preferred size.
        getContentPane().add(configurationTabbedPane, new java.awt.GridBagConstraints());

        pack();
    }

    /**
     * Copies ids and talkback flags into Args. The talkback to DJ flag is applied and stored for
     * every role. The general, HQ and LQ flags are applied only for a non-screener, and only HQ
     * and LQ are stored, so a screener keeps the HQ and LQ values set by initializeArgs.
     */
    public static void setConfigurationInfo(String mainId, String guestId, boolean allowTalkback, boolean allowTalkbackToDJ, boolean allowTalkbackToHQ, boolean allowTalkbackToLQ, boolean autoConference)
    {
        Args.mainId = mainId;
        Args.guestId = guestId;
        
        Args.allowTalkbackToDJ = allowTalkbackToDJ;
		log("setConfigurationInfo allowDJ " + allowTalkbackToDJ);
        if(!Args.isScreener)
        {
            Args.allowTalkback = allowTalkback;
            Args.allowTalkbackToHQ = allowTalkbackToHQ;
            Args.allowTalkbackToLQ = allowTalkbackToLQ;
            setPreference(ConfigurationDialog.ALLOW_TALKBACK_TO_HQ, allowTalkbackToHQ ? "true" : "false");
            setPreference(ConfigurationDialog.ALLOW_TALKBACK_TO_LQ, allowTalkbackToLQ ? "true" : "false");
        }
        setPreference(ConfigurationDialog.ALLOW_TALKBACK_TO_DJ, allowTalkbackToDJ ? "true" : "false");
        log("mainId " + mainId + " guestId " + guestId + " allowTalkbackToDJ " + Args.allowTalkbackToDJ + " allowTalkbackToHQ " + Args.allowTalkbackToHQ + " allowTalkbackToLQ " + Args.allowTalkbackToLQ);
    }

    /**
     * Refreshes only the auto air, auto hold and DJ talkback checkboxes from Args; device lists
     * and show mix controls are left as they are.
     */
    public void update()
    {
        autoAirCheckBox.setSelected(Args.autoAir);
        autoHoldCheckBox.setSelected(Args.autoHold);
		log("update allowDJ " + Args.allowTalkbackToDJ);
		allowTalkbackToDJCheckBox.setSelected(Args.allowTalkbackToDJ);
    }

    /**
     * Prints the dialog size to standard output on each resize, bypassing log.
     */
    private void formComponentResized(java.awt.event.ComponentEvent evt)
    {
        System.out.println("width " + getWidth() + " height " + getHeight());
    }

    /**
     * Required by ClipboardOwner; losing clipboard ownership needs no action here.
     */
    public void lostOwnership(java.awt.datatransfer.Clipboard aClipboard, java.awt.datatransfer.Transferable aContents) { }

    /**
     * Works in two steps, keyed on the button label. The first press copies the URL and relabels
     * the button "<url> copied to clipboard". Any later press sees "copied" in the label, copies
     * the URL again and opens it in the default browser. Browser and URI failures are only logged.
     */
    private void callerInfoURLButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        log("Action: ConfigurationDialog callerInfoURLButton pushed");
        if(callerInfoURLButton.getText().indexOf("copied") >= 0)
        {
            java.awt.datatransfer.Transferable transferable = new java.awt.datatransfer.StringSelection(callerInfoURL);
            java.awt.datatransfer.Clipboard clpbrd = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
            clpbrd.setContents(transferable, this);
            try
            {
		    Desktop.getDesktop().browse(new URI(callerInfoURL));
            } catch (java.io.IOException e)
            {
                log("Unable to launch browser:  " + e.getMessage());
            } catch (java.net.URISyntaxException e)
            {
                log("Bad URI:  " + e.getMessage());
            }
            return;
        }
        java.awt.datatransfer.Transferable transferable = new java.awt.datatransfer.StringSelection(callerInfoURL);
        java.awt.datatransfer.Clipboard clpbrd = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
        clpbrd.setContents(transferable, this);
        callerInfoURLButton.setText(callerInfoURL + " copied to clipboard");
    }

    private void IFBVolumeSliderStateChanged(javax.swing.event.ChangeEvent evt)
    {
    }

    /**
     * The HQ and LQ handlers only log; OK reads their checkbox states.
     */
    private void allowTalkbackToLQCheckBoxActionPerformed(java.awt.event.ActionEvent evt)
    {
        log("Action: ConfigurationDialog allowTalkbackToDJLQ " + allowTalkbackToLQCheckBox.isSelected());
    }

    private void allowTalkbackToHQCheckBoxActionPerformed(java.awt.event.ActionEvent evt)
    {
        log("Action: ConfigurationDialog allowTalkbackToDJHQ " + allowTalkbackToHQCheckBox.isSelected());
    }

    /**
     * Unlike the other checkboxes, this one calls setTalkButton on the main frame as soon as it is
     * toggled, while Args.allowTalkbackToDJ keeps its old value until OK.
     */
    private void allowTalkbackToDJCheckBoxActionPerformed(java.awt.event.ActionEvent evt)
    {
        log("Action: ConfigurationDialog allowTalkbackToDJ " + allowTalkbackToDJCheckBox.isSelected());
        DJJFrame.getInstance().setTalkButton();

    }

    /**
     * AutoAir and AutoHold exclude each other: checking one clears the other, while unchecking
     * leaves the other alone. setSelected fires no action event, so the cleared box's handler does
     * not run.
     */
    private void autoAirCheckBoxActionPerformed(java.awt.event.ActionEvent evt)
    {
        log("Action: ConfigurationDialog auto air checkBox " + autoAirCheckBox.isSelected());
        if(autoAirCheckBox.isSelected())
        {
            autoHoldCheckBox.setSelected(false);
        }
    }

    private void autoHoldCheckBoxActionPerformed(java.awt.event.ActionEvent evt)
    {
        log("Action: ConfigurationDialog auto hold " + autoHoldCheckBox.isSelected());
        if(autoHoldCheckBox.isSelected())
        {
            autoAirCheckBox.setSelected(false);
        }
    }

    /**
     * Enables or disables the show mix combo boxes at once; Args.monitorShowMix changes only when
     * OK is pressed.
     */
    private void monitorShowMixCheckBoxActionPerformed(java.awt.event.ActionEvent evt)
    {
        log("Action: ConfigurationDialog monitor show mix checkBox " + monitorShowMixCheckBox.isSelected());
        showMixMicrophonesComboBox.setEnabled(monitorShowMixCheckBox.isSelected());
        showMixSpeakersComboBox.setEnabled(monitorShowMixCheckBox.isSelected());
    }

    /**
     * These device handlers only log. They also run while fillDeviceComboBoxes rebuilds the lists,
     * because adding and removing items fires action events.
     */
    private void showMixSpeakersComboBoxActionPerformed(java.awt.event.ActionEvent evt)
    {
        log("Action: ConfigurationDialog showMix speakers " + showMixSpeakersComboBox.getSelectedItem());
    }

    private void showMixMicrophonesComboBoxActionPerformed(java.awt.event.ActionEvent evt)
    {
        log("Action: ConfigurationDialog showMix Mic " + showMixMicrophonesComboBox.getSelectedItem());
    }

    private void speakersComboBoxActionPerformed(java.awt.event.ActionEvent evt)
    {
        log("Action: ConfigurationDialog speakersComboxBox " + speakersComboBox.getSelectedItem());
    }

    private void micComboBoxActionPerformed(java.awt.event.ActionEvent evt)
    {
        log("Action: ConfigurationDialog micComboBox " + micComboBox.getSelectedItem());
    }

    /**
     * Applies the Settings tab. Each changed value goes into Args and storage, and is sent to or
     * applied by DJJFrame; then the process exits or the dialog hides, depending on exitOnClose.
     */
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        log("Action: ConfigurationDialog ok button ");
        Preferences preferences = Preferences.userNodeForPackage(ConfigurationDialog.class);
        // A line count that does not parse stays 0 and is ignored, as is any count below 1 or
        // equal to the current one.
        int numberOfLines = 0;
        try
        {
            numberOfLines = Integer.parseInt(numberOfLinesTextField.getText());
        } catch (NumberFormatException e)
        {
        }
        if(numberOfLines > 0 && numberOfLines != Args.numberOfLines)
        {
            Args.numberOfLines = numberOfLines;
            DJJFrame.getInstance().numberOfLines(numberOfLines);
            DJJFrame.getInstance().sendNumberOfLines();
        }
        // Auto air and auto hold are sent to DJJFrame only when they differ from Args.
        if(Args.autoAir != autoAirCheckBox.isSelected())
        {
            Args.autoAir = autoAirCheckBox.isSelected();
            DJJFrame.getInstance().sendAutoAir();
        }
        if(Args.autoHold != autoHoldCheckBox.isSelected())
        {
            Args.autoHold = autoHoldCheckBox.isSelected();
            DJJFrame.getInstance().sendAutoHold();
        }
		// The talkback flags are stored on every OK; setPreference skips the actual write when the
		// stored text is already equal.
		setPreference(ALLOW_TALKBACK_TO_DJ, allowTalkbackToDJCheckBox.isSelected() ? "true" : "false");
		Args.allowTalkbackToDJ = allowTalkbackToDJCheckBox.isSelected();
        setPreference(ALLOW_TALKBACK_TO_HQ, allowTalkbackToHQCheckBox.isSelected() ? "true" : "false");
        Args.allowTalkbackToHQ = allowTalkbackToHQCheckBox.isSelected();
        setPreference(ALLOW_TALKBACK_TO_LQ, allowTalkbackToLQCheckBox.isSelected() ? "true" : "false");
        Args.allowTalkbackToLQ = allowTalkbackToLQCheckBox.isSelected();
        log("LQ is " + Args.allowTalkbackToLQ + " pref " + getPreference(ALLOW_TALKBACK_TO_LQ, ""));
        boolean needToResetSoftphone = false;
        boolean needToResetShowMixSoftphone = false;
        String microphone = (String)micComboBox.getSelectedItem();
        log("Microphone " + microphone + " Args.microphone " + Args.microphone);
        // A device change is taken only when both the selection and the current Args value are
        // non-null and they differ. It sets a flag so the softphone is reset once, even when both
        // the microphone and speaker change.
        if(microphone != null && Args.microphone != null && ! microphone.equals(Args.microphone))
        {
            Args.microphone = microphone;
            setPreference(MICROPHONE, microphone);
            needToResetSoftphone = true;
        }
        String speaker = (String)speakersComboBox.getSelectedItem();
        log("Speaker " + speaker + " Args.speaker " + Args.speaker);
        if(speaker != null && Args.speaker != null && ! speaker.equals(Args.speaker))
        {
            Args.speaker = speaker;
            setPreference(SPEAKER, speaker);
            needToResetSoftphone = true;
        }
        // The ring notice is stored under SCREENER_RING_NOTICE, which initializeArgs consults only
        // when INCOMING_NOTICE and INCOMING_CALL_NOTICE are empty.
        if(incomingCallNoticeCheckBox.isSelected())
        {
            Args.screenerRing = true;
            setPreference(ConfigurationDialog.SCREENER_RING_NOTICE, "true");
        } else
        {
            Args.screenerRing = false;
            setPreference(ConfigurationDialog.SCREENER_RING_NOTICE, "false");
        }
        // Toggling monitoring marks the show mix softphone for a reset, as does changing either
        // show mix device below.
        if(Args.monitorShowMix != monitorShowMixCheckBox.isSelected())
        {
            Args.monitorShowMix = monitorShowMixCheckBox.isSelected();
            needToResetShowMixSoftphone = true;
        }
        // Stored on every OK, whether or not it changed.
        setPreference(MONITOR_SHOWMIX, Args.monitorShowMix ? "true" : "false");
        String showMixMicrophone = (String)showMixMicrophonesComboBox.getSelectedItem();
        log("ShowMix Microphone " + showMixMicrophone + " Args.showMixMicrophone " + Args.showMixMicrophone);
        if(showMixMicrophone != null && Args.showMixMicrophone != null && ! showMixMicrophone.equals(Args.showMixMicrophone))
        {
            Args.showMixMicrophone = showMixMicrophone;
            setPreference(SHOWMIX_MICROPHONE, showMixMicrophone);
            needToResetShowMixSoftphone = true;
        }
        String showMixSpeaker = (String)showMixSpeakersComboBox.getSelectedItem();
        log("ShowMix Speaker " + showMixSpeaker + " Args.showMixSpeaker " + Args.showMixSpeaker);
        if(showMixSpeaker != null && Args.showMixSpeaker != null && ! showMixSpeaker.equals(Args.showMixSpeaker))
        {
            Args.showMixSpeaker = showMixSpeaker;
            setPreference(SHOWMIX_SPEAKER, showMixSpeaker);
            needToResetShowMixSoftphone = true;
        }
        // The resets are queued with invokeLater, so they run on the event thread after this
        // handler has finished.
        if(needToResetSoftphone)
        {
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    DJJFrame.getInstance().setMicrophoneAndSpeaker();
                }
            });
        }
        if(needToResetShowMixSoftphone)
        {
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    DJJFrame.getInstance().monitorShowMix();
                }
            });
        }
        Args.monitorShowMix = monitorShowMixCheckBox.isSelected();
        // Auto login goes to the bare NO_SIGN_ON key shared by all roles.
        Args.noSignOn = autoLoginCheckBox.isSelected();
        setAutoLogin(Args.noSignOn);
        // Flush failures are ignored here; each setPreference call above has already flushed its
        // own write.
        try
        {
            preferences.flush();
            preferences.sync();
        } catch (Exception e)
        {
        }
        // Sent on every OK, whether or not anything changed.
        DJJFrame.getInstance().sendConfigurationInfo();
        if(exitOnClose)
            System.exit(0);
        else
            setVisible(false);
    }

    /**
     * Discards edits by resetting the checkboxes and the main device selections from Args; the
     * show mix device selections and the notification fields stay as edited. It then exits or
     * hides, like OK.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        log("Action: ConfigurationDialog cancel button ");
		allowTalkbackToDJCheckBox.setSelected(Args.allowTalkbackToDJ);
        allowTalkbackToLQCheckBox.setSelected(Args.allowTalkbackToLQ);
        allowTalkbackToHQCheckBox.setSelected(Args.allowTalkbackToHQ);
        autoAirCheckBox.setSelected(Args.autoAir);
        autoHoldCheckBox.setSelected(Args.autoHold);
        autoLoginCheckBox.setSelected(Args.noSignOn);
        if(Args.microphone != null)
            micComboBox.setSelectedItem(Args.microphone);
        if(Args.speaker != null)
            speakersComboBox.setSelectedItem(Args.speaker);
        monitorShowMixCheckBox.setSelected(Args.monitorShowMix);
        if(exitOnClose)
            System.exit(0);
        else
            setVisible(false);
    }

    /**
     * Copies the button's own label text to the clipboard and opens it in the default browser;
     * failures are only logged.
     */
    private void installInstructionsButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        String URL = installInstructionsButton.getText();
        java.awt.datatransfer.Transferable transferable = new java.awt.datatransfer.StringSelection(installInstructionsButton.getText());
        java.awt.datatransfer.Clipboard clpbrd = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
        clpbrd.setContents(transferable, this);
        try
        {
		    Desktop.getDesktop().browse(new URI(URL));
        } catch (java.io.IOException e)
        {
            log("Unable to launch browser:  " + e.getMessage());
        } catch (java.net.URISyntaxException e)
        {
            log("Bad URI:  " + e.getMessage());
        }
    }

    /**
     * Enables Apply only when the message, voice and repeat are all nonempty and at least one of
     * them differs from Args. For example, with a stored repeat of 0, typing 2 enables it, and
     * typing 0 back disables it again if the message and voice also match.
     */
    private void enableApplyChangesButton()
    {

        String message = messageTextField.getText();
        String voice = (String)voiceComboBox.getSelectedItem();
        if(voice == null)
        {
            applyChangesButton.setEnabled(false);
            return;
        }
        String repeat = repeatTextField.getText();
        if(message.length() == 0 || voice.length() == 0 || repeat.length() == 0 )
            applyChangesButton.setEnabled(false);
        else
        {
            applyChangesButton.setEnabled(! message.equals(Args.screenerRingMessage) || ! voice.equals(Args.screenerRingVoice) || ! repeat.equals(String.valueOf(Args.screenerRingRepeat)));
        }
    }
    
    /**
     * Does nothing; OK reads the checkbox state.
     */
    private void incomingCallNoticeCheckBoxActionPerformed(java.awt.event.ActionEvent evt)
    {
    }

    private void voiceComboBoxActionPerformed(java.awt.event.ActionEvent evt)
    {
        enableApplyChangesButton();
    }

    /**
     * Copies the notification fields into Args and storage, with an empty repeat becoming 0. It
     * then reruns the enable check, which disables Apply because the fields now equal Args.
     */
    private void applyChangesButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        Args.screenerRingMessage = messageTextField.getText();
        setPreference(ConfigurationDialog.SCREENER_RING_MESSAGE, messageTextField.getText());
        String voice = (String)voiceComboBox.getSelectedItem();
        Args.screenerRingVoice = voice;
        setPreference(ConfigurationDialog.SCREENER_RING_VOICE, voice);
        String text = repeatTextField.getText();
        if(text.length() == 0)
            text = "0";
        Args.screenerRingRepeat = Integer.parseInt(text);
        setPreference(ConfigurationDialog.SCREENER_RING_REPEAT, text);
        enableApplyChangesButton();
    }

    /**
     * Speaks the current message with /usr/bin/say, using the first word of the selected voice
     * label as the voice name and CallerPanel's speaker id as the audio device. Nothing happens
     * when no voice is selected, and an exec failure is only logged. waitFor makes this handler
     * wait until the speech command exits.
     */
    private void testButtonActionPerformed(java.awt.event.ActionEvent evt)
    {
        String message = messageTextField.getText();
        String voice = (String)voiceComboBox.getSelectedItem();
        log("Say Voice " + message + "' voice " + voice + "'");
        if(voice == null)
            return;
        int ix = voice.indexOf(" ");
        if(ix > 0)
            voice = voice.substring(0, ix);
        // For example, voice "Foo British English", message "hi" and speaker id 5 give
        // /usr/bin/say -a 5 -v Foo hi. As an argument array, the message reaches say as a single
        // argument, without shell splitting.
        String[] cmd = new String[] { "/usr/bin/say", "-a", String.valueOf(CallerPanel.getSpeakerId()), "-v", voice, message };
        Runtime runtime = Runtime.getRuntime();
        log("EXEC");
        Process p;
        try
        {
            p = runtime.exec(cmd);
        } catch (Exception e)
        {
            log("Exec failed:  " + e.getMessage());
            return;
        }
        log("WAITFOR");
        try
        {
            log("STATUS:  " + p.waitFor());
        } catch (InterruptedException e)
        {
            log("INTERRUPTED");
        }
        log("BACK FROM WAITFOR");
    }

    private void repeatTextFieldActionPerformed(java.awt.event.ActionEvent evt)
    {

    }

    /**
     * After each key release, the text must parse as an int; if it does not, the last character is
     * dropped, so "12x" becomes "12". Only one character is removed per release, so a pasted "ab"
     * becomes "a". A leading minus sign followed by digits passes.
     */
    private void repeatTextFieldKeyReleased(java.awt.event.KeyEvent evt)
    {
        String text = repeatTextField.getText();
        try
        {
            Integer.parseInt(text);
        } catch (NumberFormatException e)
        {
            if(text.length() > 0)
                repeatTextField.setText(text.substring(0, text.length() - 1));
        }
      enableApplyChangesButton();
    }

    /**
     * Apply and Test both depend on the message text; Test is enabled only while the message is
     * nonempty.
     */
    private void messageTextFieldKeyReleased(java.awt.event.KeyEvent evt)
    {
        enableApplyChangesButton();
        testButton.setEnabled(messageTextField.getText().length() > 0);
    }

    /**
     * Uses the same one-character numeric filter as the repeat field; it also updates the Test
     * button from the message field.
     */
    private void numberOfLinesTextFieldKeyReleased(java.awt.event.KeyEvent evt)
    {
        String text = numberOfLinesTextField.getText();
        try
        {
            Integer.parseInt(text);
        } catch (NumberFormatException e)
        {
            if(text.length() > 0)
                numberOfLinesTextField.setText(text.substring(0, text.length() - 1));
        }
        testButton.setEnabled(messageTextField.getText().length() > 0);
    }

    /**
     * True only while fillDeviceComboBoxes is rebuilding the lists.
     */
    private boolean fillingDeviceComboBoxes;
    /**
     * Widget fields, each created by initComponents before the constructor uses it.
     */
    private javax.swing.JLabel IFBVolumeLabel;
    private javax.swing.JSlider IFBVolumeSlider;
    private javax.swing.JCheckBox allowTalkbackToDJCheckBox;
    private javax.swing.JCheckBox allowTalkbackToHQCheckBox;
    private javax.swing.JCheckBox allowTalkbackToLQCheckBox;
    private javax.swing.JButton applyChangesButton;
    private javax.swing.JCheckBox autoAirCheckBox;
    private javax.swing.JCheckBox autoHoldCheckBox;
    private javax.swing.JCheckBox autoLoginCheckBox;
    private javax.swing.JLabel callStatusURLLabel;
    private javax.swing.JButton callerInfoURLButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel configInfo;
    private javax.swing.JPanel configurationPanel;
    private javax.swing.JTabbedPane configurationTabbedPane;
    private javax.swing.JLabel customerIdLabel;
    private javax.swing.JTextField customerIdTextField;
    private javax.swing.JCheckBox incomingCallNoticeCheckBox;
    private javax.swing.JPanel infoPanel;
    private javax.swing.JButton installInstructionsButton;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JTextField messageTextField;
    private javax.swing.JComboBox micComboBox;
    private javax.swing.JLabel microphonesLabel;
    private javax.swing.JCheckBox monitorShowMixCheckBox;
    private javax.swing.JPanel notificationsPanel;
    private javax.swing.JLabel numberOfLineLabel;
    private javax.swing.JTextField numberOfLinesTextField;
    private javax.swing.JButton okButton;
    private javax.swing.JTextField repeatTextField;
    private javax.swing.JTextField serverPortsTextField;
    private javax.swing.JComboBox showMixMicrophonesComboBox;
    private javax.swing.JLabel showMixMicrophonesLabel;
    private javax.swing.JComboBox showMixSpeakersComboBox;
    private javax.swing.JLabel showMixSpeakersLabel;
    private javax.swing.JComboBox speakersComboBox;
    private javax.swing.JLabel speakersLabel;
    private javax.swing.JButton testButton;
    private javax.swing.JComboBox<String> voiceComboBox;
    private javax.swing.JTextField voicebridgeIPAddressTextField;

    public static void main(String args[]) { }
}
