/*
 * Turns the command line into settings held in public static fields that the rest of the program
 * reads directly. Constructing Args first sets several numeric settings to -1 and logs the
 * arguments with password values masked. It then runs parseArgs, which walks the array once,
 * consumes a value after each option that needs one, and raises ParseException for missing or
 * malformed values. Once the walk ends, an expiration date, if one was given, is checked and can
 * end the process. The required-setting checks in validate, and the
 * ConfigurationDialog.initializeArgs call after them, run only when the configuration is not to
 * come from a server.
 */
package dj;

import java.text.ParseException;
import java.util.Calendar;

import javax.swing.JFrame;

/**
 * Parses the command line arguments and
 * initializes the static settings.
 */
public class Args {
 
    /**
     * Each setting starts at its declared default, and parseArgs overwrites the field every time
     * its option appears, so when an option is repeated the last one wins. Boolean options read
     * through noNextArg become true when given bare. Otherwise they take the following word, and
     * only a case-insensitive match of "true" sets them.
     */
    public static boolean askForConfigURL = false;
    /**
     * Stored as the single raw word after the option, with no splitting or checking.
     */
    public static String allowableIncomingUserNames;
    public static boolean allowRemoteShutdown = false;
    public static boolean allowTalkback = false;
    public static boolean allowTalkbackToDJ = false;
    public static boolean allowTalkbackToLQ = false;
    public static boolean allowTalkbackToHQ = false;
    public static String alternateScreenerId = null;
    /**
     * Parsed as a plain int; the usage text says 0-100, but no range is enforced here.
     */
    public static int attenuationWhenSpeaking = 0;
    public static String audioProvider;
    /**
     * Stays null unless -audioQuality is given, and validate reports it as missing while null. The
     * value is stored as typed, so -audioQuality HIGH stores HIGH, not high.
     */
    public static String audioQuality = null;
    public static boolean autoAir = false;
    public static boolean autoHold = false;
    /**
     * Has no declared value. The constructor sets it to -1 before parsing, so -1 afterwards means
     * the option was not given.
     */
    public static int autoShutdownTimeout;
    public static String bridgePassword;
    /**
     * Zero means unset, and validate rejects it. Either -bridgeControlPort or -firstServerPort
     * (base port plus 2) fills it.
     */
    public static int bridgeControlPort = 0;
    public static String bridgeIP = null;
    /**
     * Zero means unset. Either -bridgeSIPPort or -firstServerPort (the base port itself) fills it.
     */
    public static int bridgeSIPPort = 0;
    /**
     * The usage text describes the default of 120 as two minutes.
     */
    public static int callTimeout = 120;
    public static String callAnswerTreatment = ",,,new_welcome.au";
    public static String clientBackboneTalkConfigDirectory;
    public static String clientBackboneTalkDirectory;
	public static String conferenceAudioQuality = null;
    public static String conferenceId = null;
    public static boolean confirmCallDrop = false;
    public static String customerName;
    public static boolean debug = false;
    public static boolean disableClient = false;
    /**
     * If this is still null when validate runs, it is copied from bridgeIP.
     */
    public static String echoServerIP = null;
    /**
     * Zero until -echoServerPort or -firstServerPort (base port plus 4) sets it; validate does not
     * check it.
     */
    public static int echoServerPort = 0;
    public static String echoServerPassword;
    public static boolean enableMultiSession = false;
    public static boolean enableMultiSessionMenu = false;
    /**
     * Kept as the raw month/day/year text; checkExpirationDate parses it only after the whole
     * argument list has been read.
     */
    public static String expirationDate;
    public static String expirationMessage;
    /**
     * Read by checkExpirationDate; a value of 0 or less turns the advance warning off.
     */
    public static int expirationWarningDays;
    public static String expirationWarningDaysMessage;
    public static boolean flashDJButtons = true;
    public static String fullCustomerId;
    /**
     * Starts true, and -getConfigFromServer only sets it to true again. While it is true, the
     * constructor skips validate and ConfigurationDialog.initializeArgs.
     */
    public static boolean getConfigFromServer = true;
    public static String guestAnswerTreatment = null;
    public static String guestId = null;
    public static String guestPhoneNumber = null;
    /**
     * Checked at the moment an unknown option is reached, so it must come earlier on the command
     * line than the words it should forgive.
     */
    public static boolean ignoreInvalidArguments = false;
	/** Prevents an exception from being thrown when an invalid soft phone argument
	 * is passed in.
	 */
    public static boolean ignoreInvalidSoftphoneArguments = false;
    /**
     * The -inputs value split on commas; stays null when the option is absent.
     */
    public static String[] inputs = null;
    public static boolean isScreener;
    /**
     * The constructor resets this to -1. A non-numeric value is swallowed without an error and
     * leaves it at -1, or at an earlier value.
     */
    public static int jbFullAlgorithm;
    public static int jbSoftphoneFullAlgorithm;
    public static boolean jitsi;
	/** Show column that allows listener to be just the listen button.
	 */
    public static boolean listenOnly = false;
    /**
     * -logToServer is accepted by parseArgs but never changes this field, so it keeps its declared
     * value.
     */
    public static boolean logToServer = true;
    public static String mainAnswerTreatment = null;
    public static String mainId = null;
    /**
     * Defaults to -1. A non-numeric value is swallowed and leaves the previous value in place.
     */
    public static int maxIncomingCalls = -1;
    /**
     * These jitter buffer limits and their softphone twins are all reset to -1 by the constructor.
     * Each keeps -1, or an earlier value, when the value given is not a number.
     */
    public static int minJitterBufferSize;
    public static int minSoftphoneJitterBufferSize;
    public static int maxJitterBufferSilence;
    public static int maxSoftphoneJitterBufferSilence;
    public static int maxJitterBufferSize;
    public static int maxSoftphoneJitterBufferSize;
    public static String microphone = null;
    public static boolean monitorShowMix = false;
    public static String name;
    public static boolean newInstance;
    public static boolean noScreener = false;
    public static boolean noSignOn = false;
    /**
     * Records that -noSignOn appeared at all, so code reading it can tell an explicit false apart
     * from the default false.
     */
    public static boolean noSignOnSpecified = false;
	public static String notifyBySMS;
	public static String notifyBySMSReasons;
    /**
     * Has no declared default. A non-numeric value leaves the field as it was, and if that leaves
     * 0, parseArgs throws ParseException.
     */
    public static int numberOfLines;
    /**
     * -1 after construction means no threshold was given.
     */
    public static int offThresh;
    public static boolean oldSoftphone = false;
    public static String[] outputs = null;
    /**
     * Left null when -phoneNumber is given the exact word None.
     */
    public static String phoneNumber = null;
	// How long it takes for ping to timeout
    public static double pingTimeout = 5.0; // seconds
    public static int queueWaitingCalls = 0;

    /**
     * recordToCall, recordToMe, recordFromCall and recordFromMe are set only by their boolean
     * options, and stay false otherwise.
     */
    public static boolean recordToCall;

    public static boolean recordToMe;

    public static boolean recordFromCall;

    public static boolean recordFromMe;

    /**
     * -1 after construction means no delay was given.
     */
    public static int remoteShutdownDelay;

    public static boolean reserveLastLine;
	/** Only the screener can make calls.
	 */
    public static boolean screenerOnly;
	/** This indicates the sound to make to notify someone that a call is
	 * on hold.
	 */
    public static boolean screenerRing = false;
	/** This is the message to speak to notify someone that a call is on
	 * hold.
	 */
    public static String screenerRingMessage = "Ring";
	/** How many times to repeat the alert message.
	 */
    public static int screenerRingRepeat = 0;
	/** This is the voice to use when notifying someone that a call is on
	 * hold.
	 */
    public static String screenerRingVoice = "Daniel British English";
    public static boolean sendLogToServer = false;
    public static boolean sendRecordingsToServer = false;
    public static String serverConfigURL;
    public static String serverConfigURLList;
    public static boolean showCallLog = false;
    public static boolean showFullCustomerId = true;
    public static String showMixMicrophone;
    public static String showMixSpeaker;

    /**
     * Split on commas, like inputs; null when -showMixInputs is absent.
     */
    public static String[] showMixInputs = null;

    public static String[] showMixOutputs = null;

    public static boolean showPhoneBook = false;
    // Used to hide the Quit item in the menu.
    public static boolean showQuitMenuItem = true;
    public static boolean showSoftphone = false;
    public static boolean showTalkListenButtons = false;
	/**
	 * Declared as 3, but the constructor sets it to -1 before parsing, so after construction it is
	 * -1 unless -softphoneLogLevel is given.
	 */
	public static int softphoneLogLevel = 3;
	/** Forces the softphone process to exit when it is disconnected from
	 * the bridge or if it can't connect to voipserver.
	 */
	public static boolean softphoneExitOnDisconnect = true;
    public static String speaker;
    public static boolean standAlone;
    /**
     * Host part of the -stunServer value. The port part goes into stunServerPort as text and is
     * not parsed as a number.
     */
    public static String stunServer;
    public static String stunServerPort;
    /**
     * stunRetries and stunTimeout have no declared default and are not reset by the constructor,
     * so they stay 0 unless given.
     */
    public static int stunRetries;
    public static int stunTimeout;
    public static boolean talentOnly = false;
    public static String talkbackPhoneNumber;
    /**
     * Parsed with Float.parseFloat, so fractional values such as 0.5 are accepted; a malformed
     * value raises ParseException.
     */
    public static float talkbackVolume = 1.0f;
    public static String testCallName = null;
    public static boolean testNetworkAtStartup = false;
    /**
     * -1 after construction means the option was not given; testNetworkPeriod follows the same
     * rule.
     */
    public static int testNetworkPackets;
    public static int testNetworkPeriod;
    public static boolean testAudio = false;
    public static String title;
    public static boolean twoWayTalkback = false;
    /**
     * Unlike softphoneLogLevel, the constructor does not reset this, so it stays 3 unless
     * -voiceBridgeLogLevel is given.
     */
    public static int voiceBridgeLogLevel = 3;
    public static String voipAPIServer;
    public static int voipAPIServerPort;
    /**
     * Defaults to 5555, so validate's zero check fails only when 0 is passed explicitly.
     */
    public static int watchdogServerPort = 5555;


    /**
     * Every message from this class goes through DJJFrame.log.
     */
    private static void log(String message) {
        DJJFrame.log(message);
    }


    /**
     * The -1 "not given" markers are set first. The fields are static, so without this a second
     * construction would start from values left by the first parse.
     */
    public Args(String args[]) throws ParseException {
        autoShutdownTimeout = -1;
        offThresh = -1;
        remoteShutdownDelay = -1;
        softphoneLogLevel = -1;
        testNetworkPackets = -1;
        testNetworkPeriod = -1;
        minJitterBufferSize = -1;
        minSoftphoneJitterBufferSize = -1;
        maxJitterBufferSize = -1;
        maxSoftphoneJitterBufferSize = -1;
        maxJitterBufferSilence = -1;
        maxSoftphoneJitterBufferSilence = -1;
        jbFullAlgorithm = -1;
        jbSoftphoneFullAlgorithm = -1;

        // Builds one log line holding every argument. When the word before the current one is
        // -bridgePassword or -echoServerPassword (in any case), the current word is replaced by
        // asterisks, so "-bridgePassword secret" logs as "-bridgePassword ********". The i > 0
        // test keeps the look-back at args[i - 1] off the first word.
        String s = "Arguments:  ";
        for (int i = 0; i < args.length; i++) {
            // Keep passwords out of the log.
            if (i > 0 && (args[i - 1].equalsIgnoreCase("-bridgePassword")
                    || args[i - 1].equalsIgnoreCase("-echoServerPassword"))) {
                s = s + "******** ";
                continue;
            }
            s = s + args[i] + " ";
        }
        log(s);
        // Any ParseException from parseArgs propagates out of the constructor. parseArgs can also
        // end the process itself, for -disableClient or an expired date.
        parseArgs(args);
        // Runs only when all three server configuration routes are off: getConfigFromServer is
        // false, no serverConfigURL was given, and askForConfigURL is false.
        if (!getConfigFromServer && serverConfigURL == null && !askForConfigURL) {
            validate();
            ConfigurationDialog.initializeArgs();
        }
    }


	/**
	 * Prints the option summary to standard error as one block, one option per line; main calls it
	 * when parsing fails.
	 */
	public static void usage() {
		System.err.println("-askForConfigURL -allowableIncomingUserNames\n" +
		"-allowRemoteShutdown\n" +
		"-alternateScreenerId <id>\n" +
		"-attenuationWhenSpeaking <int 0-100>\n" +	
		"-audioProvider <String>\n" +
		"-audioQuality low | g722 | opus | opus_16k | opus_stereo | opus_16k_stereo | opus_48k | opus_48k_stereo | aac | aac_stereo | high | ultra_high | low_stereo | high_stereo | ultra_high | CD\n" +
		"-autoHold <true | false>\n" +
		"-autoAir <true | false>\n" +    
		"-autoShutdownTimeout <minutes>\n" +
		"-bridgeControlPort <port> default 6666\n" +
		"-bridgeIP <bridge IP Address>\n" +
		"-bridgeSIPPort <port> default 5060\n" +
		"-callTimeout default 120 (2 minutes)\n" +
		"-callAnswerTreatment <path to treatment>\n" +
		"-clientBackboneTalkConfigDirectory <directory>\n" +
		"-clientBackboneTalkDirectory <directory>\n" +
		"-conferenceAudioQuality low | g722 | opus | opus_16k | opus_stereo | opus_16k_stereo | opus_48k | opus_48k_stereo | aac | aac_stereo | high | ultra_high | low_stereo | high_stereo | ultra_high | CD\n" +
		"-conferenceId <id>\n" +
		"-confirmCallDrop\n" +
		"-debug\n" +
		"-disableClient\n" +
		"-echoServerIP <echo server IP Address>\n" +
		"-echoServerPort <echo server port> default 9999\n" +
		"-echoServerPassword <String>\n" +
		"-enableMultiSession\n" +
		"-enableMultiSessionMenu\n" +
		"-expirationDate <month/day/year>\n" +
		"-expirationMessage <String>\n" +
		"-expirationWarningDays <int>\n" +
		"-expirationWarningDaysMessage <String>\n" +
		"-flashDJButtons true | false\n" +
		"-getConfigFromServer <URL>\n" +
		"-guestAnswerTreatment <treatment String>\n" +
		"-guestId <id>\n" +
		"-guestPhoneNumber <phoneNumber\n" +
		"-ignoreInvalidArguments\n" +
		"-ignoreInvalidSoftphoneArguments\n" +
		"-inputs mic1,mic2,mic2,...\n" +
		"-screener\n" +
		"-jbFullAlgorithm\n"+
		"-jbSoftphoneFullAlgorithm\n"+
		"-jitsi\n"+
		"-listenOnly\n" +
		"-logToServer\n" +
		"-mainAnswerTreatment <treatment String>\n" +
		"-mainId <id>\n" +
		"-maxIncomingCalls <int>\n" +
		"-minJitterBufferSize <int>\n" +
		"-minSoftphoneJitterBufferSize <int>\n" +
		"-maxJitterBufferSilence <int>\n"+
		"-maxSoftphoneJitterBufferSilence <int>\n"+
		"-maxJitterBufferSize <int>\n" +
		"-maxSoftphoneJitterBufferSize <int>\n" +
		"-microphone <microphone>\n" +
		"-name <name>\n" +
		"-newInstance\n" +
		"-noScreener\n" +
		"-noSignOn\n" +
		"-notifyBySMS <comma separated list of phone numbers>\n" +
		"-notifyBySMSReasons <comma separated list of reasons to notify>\n" +
		"-numberOfLines <number of lines> default 6\n" +
		"-offThresh <number of packets>\n" +
		"-oldSoftphone\n" +
		"-outputs speaker1,speaker2,speaker3,...\n" +
		"-bridgePassword <String>\n" +
		"-phoneNumber <phone number>\n" +
		"-pingTimeout <seconds> default 5 seconds\n" +
		"-queueWaitingCalls <max waiting calls>\n" +
		"-recordFromCall\n" +
		"-recordFromMe\n" +
		"-recordToCall\n" +
		"-recordToMe\n" +
		"-remoteShutdownDelay <seconds>\n" +
		"-reserveLastLine\n" +
		"-screenerOnly\n" +
		"-sendLogToServer\n" +
		"-sendRecordingsToServer\n" +
		"-serverConfigURL <URL>\n" +
		"-serverConfigURLList <URL,URL,...>\n" +
		"-showCallLog\n" +
		"-showFullCustomerId\n" + 
		"-showMixInputs mic1,mic2,mic2,...\n" +
		"-showMixSpeaker <speaker>\n" +
		"-showMixOutputs speaker1,speaker2,speaker3,...\n" +
		"-showMixMicrophone <microphone>\n" +
		"-showPhoneBook\n" +
		"-showQuitMenuItem true | false\n" +
		"-showSoftphone\n" +
		"-showTalkListenButtons\n" +
		"-softphoneLogLevel <1 - 16>\n" +
		"-softphoneExitOnDisconnect\n" +
		"-speaker <speaker>\n" +
		"-standAlone\n" +
		"-stunServer\n" +
		"-talentOnly\n" +
		"-talkbackPhoneNumber\n" +
		"-talkbackVolume\n" +
		"-testCallName <name>\n" +
		"-testNetworkAtStartup\n" +
		"-testNetworkPackets <number of packets>\n" +
		"-testNetworkPeriod <number of seconds between tests>\n" +
		"-title <title>\n" +
		"-twoWayTalkback\n" +
		"-voiceBridgeLogLevel <1 - 16>\n" +
		"-voipAPIServer <String>\n" +
		"-voipAPIServerPort <int>\n" +
		"-watchdogServerPort <port>\n");
	}


    /**
     * Called after all arguments are parsed.
     * Throws exception if there is some inconsistency in the arguments.
     */
    public static void validate() throws ParseException {
            // Missing required settings are collected into one message, so a single ParseException
            // reports all of them. With no bridge IP and no conference id, for example, the
            // message has two lines.
            String s = "";
            if (bridgeIP == null) {
                s = s + "Bridge IP address must be specified\n";
            }
            if (bridgeSIPPort == 0) {
				s = s + "Bridge SIP Port must be specified\n";
            }
            if (bridgeControlPort == 0) {
                s = s + "Bridge Control Port must be specified\n";
            }
			// The fallback happens before any error is thrown, so a missing echo server address is
			// never reported. If bridgeIP is also null, echoServerIP stays null.
			if (echoServerIP == null) {
				echoServerIP = bridgeIP;
			}
			if (conferenceId == null) {
				s = s + "Conference ID must be specified\n";
            }
			if (audioQuality == null) {
				s = s + "AudioQuality must be specified\n";
            }
			if (conferenceAudioQuality == null) {
				s = s + "ConferenceAudioQuality must be specified\n";
            }
			if (watchdogServerPort == 0) {
				s = s + "Watchdog server port must be specified\n";
			}
            // Required-setting errors are thrown first, so the autoHold/autoAir conflict is
            // reported only once every required setting is present.
            if (s.length() > 0) {
                throw new ParseException(s, 0);    
            }
			if (autoHold && autoAir) {
				throw new ParseException("Only one of -autoHold and -autoAir can be specified", 0);
			}
    }


	/**
	 * Returns true when option i is the last word, or when the next word begins with a dash,
	 * meaning a boolean option was given bare. For "-debug -name x" it returns true and debug
	 * becomes true. For "-debug no" it returns false, the caller consumes "no", and debug becomes
	 * false. A negative number after a boolean option also counts as a new option.
	 */
	private static boolean noNextArg(String args[], int i) {
        // There are no arguments after this one.
		if (i == args.length - 1) {
			return true;
		}
        // If the next argument is another arg.
        if (args[i + 1].startsWith("-")) {
            return true;
        }
        return false;
    }


    /**
     * Walks the array with an index that the option branches advance themselves. An option that
     * needs a value pre-increments i and throws if that runs past the end, and the loop's own i++
     * then moves to the word after the value. Option names are matched without regard to case.
     * Fields are assigned as they are read, so a ParseException partway through leaves the earlier
     * options already applied.
     */
    public static void parseArgs(String args[]) throws ParseException {

        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-allowableIncomingUserNames")) {
                // The pre-increment both checks that a value exists and moves i onto it; the for
                // loop's i++ later steps past it.
                if (++i >= args.length) {
                    throw new ParseException("Missing user names", 0);
                }
                allowableIncomingUserNames = args[i];
            } else if (args[i].equalsIgnoreCase("-askForConfigURL")) {
                // Given bare, the flag becomes true; otherwise the next word is consumed and only
                // a case-insensitive "true" sets it.
                if (noNextArg(args, i)) {
                    askForConfigURL = true;
                } else {
                    askForConfigURL = args[++i].equalsIgnoreCase("true");
                }
            } else if (args[i].equalsIgnoreCase("-allowRemoteShutdown")) {
                if (noNextArg(args, i)) {
                    allowRemoteShutdown = true;
                }  else {
                    allowRemoteShutdown = args[++i].equalsIgnoreCase("true");
                }
            } else if (args[i].equalsIgnoreCase("-alternateScreenerId")) {
				if (++i >= args.length) {
					throw new ParseException("Missing alternate screen id", 0);
                }
 				alternateScreenerId = args[i];
            } else if (args[i].equalsIgnoreCase("-attenuationWhenSpeaking")) {
				if (++i >= args.length) {
					throw new ParseException("Missing attenuation", 0);
                }
				// A non-integer value is rethrown as ParseException rather than left as
				// NumberFormatException, so callers handle a single exception type.
				try {
					attenuationWhenSpeaking = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
					throw new ParseException("Invalid attenuation when speaking " + args[i], 0);
				}
			} else if (args[i].equalsIgnoreCase("-audioProvider")) {
				if (++i >= args.length) {
					throw new ParseException("Missing audio quality", 0);
				}
				audioProvider = args[i];
			} else if (args[i].equalsIgnoreCase("-audioQuality")) {
				if (++i >= args.length) {
					throw new ParseException("Missing audio quality", 0);
                }
				// Only the listed quality names are accepted, compared without case; anything else
				// stops parsing with the offending value in the message.
				if (!args[i].equalsIgnoreCase("low")
				    && !args[i].equalsIgnoreCase("g722")
					&& !args[i].equalsIgnoreCase("opus")
					&& !args[i].equalsIgnoreCase("opus_16k")
					&& !args[i].equalsIgnoreCase("opus_stereo")
					&& !args[i].equalsIgnoreCase("opus_16k_stereo")
					&& !args[i].equalsIgnoreCase("opus48k")
					&& !args[i].equalsIgnoreCase("opus_48k")
					&& !args[i].equalsIgnoreCase("opus_48k_stereo")
					&& !args[i].equalsIgnoreCase("aac")
					&& !args[i].equalsIgnoreCase("aac_stereo")
		            && !args[i].equalsIgnoreCase("high")
					&& !args[i].equalsIgnoreCase("ultra_high")
	    		    && !args[i].equalsIgnoreCase("low_stereo")
		            && !args[i].equalsIgnoreCase("high_stereo")
	    			&& !args[i].equalsIgnoreCase("ultra_high_stereo")
		            && !args[i].equalsIgnoreCase("CD")) {
					throw new ParseException("Invalid audio quality " + args[i], 0);
				}
 				audioQuality = args[i];
			} else if (args[i].equalsIgnoreCase("-autoAir")) {
				if (noNextArg(args, i)) {
					autoAir = true;
				} else {
					autoAir = args[++i].equalsIgnoreCase("true");
				}
			} else if (args[i].equalsIgnoreCase("-autoHold")) {
				if (noNextArg(args, i)) {
					autoHold = true;
				} else {
					autoHold = args[++i].equalsIgnoreCase("true");
				}
			} else if (args[i].equalsIgnoreCase("-autoShutdownTimeout")) {
				if (++i >= args.length) {
					throw new ParseException("Missing auto shutdown timeout", 0);
                }
               try {
					autoShutdownTimeout = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
					throw new ParseException("Invalid auto shutdown timeout " + args[i], 0);
				}
			}  else if (args[i].equalsIgnoreCase("-bridgeControlPort")) {
				if (++i >= args.length) {
					throw new ParseException("Missing bridge control port", 0);
                }
               try {
					bridgeControlPort = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
    				throw new ParseException("Invalid Bridge Control Port:  " + args[i], 0);
				}
 			} else if (args[i].equalsIgnoreCase("-bridgeIP")) {
				if (++i >= args.length) {
					throw new ParseException("Missing bridge IP address", 0);
                }
 				bridgeIP = args[i];
			} else if (args[i].equalsIgnoreCase("-bridgeSIPPort")) {
				if (++i >= args.length) {
					throw new ParseException("Missing bridge SIP port", 0);
                }
				try {
					bridgeSIPPort = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
					throw new ParseException("Invalid SIP Port:  " + args[i], 0);
				}
			} else if (args[i].equalsIgnoreCase("-callTimeout")) {
				if (++i >= args.length) {
					throw new ParseException("Missing timeout value", 0);
                }
 				try {
					callTimeout = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
					throw new ParseException("Invalid call Timeout:  " + args[i], 0);
				}
 			} else if (args[i].equalsIgnoreCase("-callAnswerTreatment")) {
				if (++i >= args.length) {
					throw new ParseException("Missing call answer treatment", 0);
                }
 				callAnswerTreatment = args[i];
 			} else if (args[i].equalsIgnoreCase("-clientBackboneTalkConfigDirectory")) {
				if (++i >= args.length) {
					throw new ParseException("Missing disable reason", 0);
                }
 				clientBackboneTalkConfigDirectory = args[i];
 			} else if (args[i].equalsIgnoreCase("-clientBackboneTalkDirectory")) {
				if (++i >= args.length) {
					throw new ParseException("Missing disable reason", 0);
                }
 				clientBackboneTalkDirectory = args[i];
 			} else if (args[i].equalsIgnoreCase("-conferenceAudioQuality")) {
				if (++i >= args.length) {
					throw new ParseException("Missing conference audio quality", 0);
                }
				// Same name check as -audioQuality, applied separately to the conference setting.
				if (!args[i].equalsIgnoreCase("low") 
				    && !args[i].equalsIgnoreCase("g722")
					&& !args[i].equalsIgnoreCase("opus")
					&& !args[i].equalsIgnoreCase("opus_16k")
					&& !args[i].equalsIgnoreCase("opus_stereo")
					&& !args[i].equalsIgnoreCase("opus_16k_stereo")
					&& !args[i].equalsIgnoreCase("opus48k")
					&& !args[i].equalsIgnoreCase("opus_48k")
					&& !args[i].equalsIgnoreCase("opus_48k_stereo")
					&& !args[i].equalsIgnoreCase("aac")
					&& !args[i].equalsIgnoreCase("aac_stereo")
		            && !args[i].equalsIgnoreCase("high")
					&& !args[i].equalsIgnoreCase("ultra_high")
	    		    && !args[i].equalsIgnoreCase("low_stereo")
		            && !args[i].equalsIgnoreCase("high_stereo")
	    			&& !args[i].equalsIgnoreCase("ultra_high_stereo")
		            && !args[i].equalsIgnoreCase("CD")) {
					throw new ParseException("Invalid conference audio quality " + args[i], 0);
				}
 				conferenceAudioQuality = args[i];
 			} else if (args[i].equalsIgnoreCase("-conferenceId")) {
				if (++i >= args.length) {
					throw new ParseException("Missing conference id", 0);
                }
                conferenceId = args[i];
			} else if (args[i].equalsIgnoreCase("-confirmCallDrop")) {
				// Takes no value, so a following word is read as its own option. "-confirmCallDrop
				// true" therefore fails on "true" unless invalid arguments are being ignored.
				confirmCallDrop = true;
			} else if (args[i].equalsIgnoreCase("-debug")) {
				if (noNextArg(args, i)) {
					debug = true;
                } else {
					debug = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-disableClient")) {
			    // Shows the reason and ends the process, so options after this one are never read.
			    // Each <br> in the reason becomes a line break: "a<br>b" yields lines a and b
			    // under the fixed heading.
			    String message = "This client has been disabled.\n\n";
				if (++i >= args.length) {
					throw new ParseException("Missing disable reason", 0);
                }
 				String tokens[] = args[i].split("<br>");
				for (int j = 0; j < tokens.length; j++) {
					message += tokens[j] + "\n";
				}
				// System.exit(-1) ends the process once the MessageDialog constructor returns, so
				// the loop never continues past this option.
				new MessageDialog(new JFrame(), message);
				System.exit(-1);
			} else if (args[i].equalsIgnoreCase("-echoServerIP")) {
				if (++i >= args.length) {
					throw new ParseException("Missing echo server IP address", 0);
                }
 				echoServerIP = args[i];
			} else if (args[i].equalsIgnoreCase("-echoServerPort")) {
				if (++i >= args.length) {
					throw new ParseException("Missing echo server port", 0);
                }
 				try {
					echoServerPort = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
					throw new ParseException("Invalid echo server port " + args[i], 0);
				}
	 		} else if (args[i].equalsIgnoreCase("-enableMultiSession")) {
				enableMultiSession = true;
				if (noNextArg(args, i)) {
					enableMultiSession = true;
                } else {
					enableMultiSession = args[++i].equalsIgnoreCase("true");
                }
	 		} else if (args[i].equalsIgnoreCase("-enableMultiSessionMenu")) {
				enableMultiSessionMenu = true;
				if (noNextArg(args, i)) {
					enableMultiSessionMenu = true;
                } else {
					enableMultiSessionMenu = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-firstServerPort")) {
				if (++i >= args.length) {
					throw new ParseException("Missing first server port", 0);
                }
 				int port = 0;
				try {
					port = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
					throw new ParseException("Invalid First Server Port:  " + args[i], 0);
				}
				// Derives three ports from one base: 5000 gives SIP 5000, control 5002 and echo
				// 5004. Options apply in order, so a -bridgeSIPPort placed after this one
				// overrides the derived SIP port, and one placed before it is overwritten.
				bridgeSIPPort = port;
				bridgeControlPort = port + 2;
				echoServerPort = port + 4;
 			} else if (args[i].equalsIgnoreCase("-guestAnswerTreatment")) {
				if (++i >= args.length) {
					throw new ParseException("Missing guest answer treatment", 0);
                }
 				guestAnswerTreatment = args[i];
			} else if (args[i].equalsIgnoreCase("-guestId")) {
				if (++i >= args.length) {
					throw new ParseException("Missing guest id", 0);
                }
 				guestId = args[i];
 			} else if (args[i].equalsIgnoreCase("-guestPhoneNumber")) {
				if (++i >= args.length) {
					throw new ParseException("Missing guest phone number", 0);
                }
 				guestPhoneNumber = args[i];
			} else if (args[i].equalsIgnoreCase("-ignoreArguments")) {
				// Given bare, or followed by "true", this option returns from parseArgs at once:
				// later options are not read and the expiration check after the loop is skipped.
				// Any other following word is consumed and parsing continues.
				if (noNextArg(args, i)) {
					return;
                } 
				if (args[++i].equalsIgnoreCase("true")) {
						return;
					}
            } else if (args[i].equalsIgnoreCase("-ignoreInvalidArguments")) {
                if (noNextArg(args, i)) {
					ignoreInvalidArguments = true;
                } else {
					ignoreInvalidArguments = args[++i].equalsIgnoreCase("true");
                }
            } else if (args[i].equalsIgnoreCase("-ignoreInvalidSoftphoneArguments")) {
                if (noNextArg(args, i)) {
					ignoreInvalidSoftphoneArguments = true;
                } else {
					ignoreInvalidSoftphoneArguments = args[++i].equalsIgnoreCase("true");
                }
            } else if (args[i].equalsIgnoreCase("-inputs")) {
				if (++i >= args.length) {
					throw new ParseException("Missing inputs", 0);
                }
 				// "mic1,mic2" gives two names. String.split keeps empty pieces in the middle of
 				// the list but drops trailing empty ones.
 				inputs = args[i].split(",");
			} else if (args[i].equalsIgnoreCase("-screener")) {
				if (noNextArg(args, i)) {
					isScreener = true;
                } else {
					isScreener = args[++i].equalsIgnoreCase("true");
                }
                         } else if (args[i].equalsIgnoreCase("-jbFullAlgorithm")) {
				if (++i >= args.length) {
					throw new ParseException("Missing jbFullAlgorithm", 0);
                }
				try {
					// A non-numeric value is swallowed, leaving the -1 set by the constructor or
					// an earlier value.
					jbFullAlgorithm = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
				}
             } else if (args[i].equalsIgnoreCase("-jbSoftphoneFullAlgorithm")) {
				if (++i >= args.length) {
					throw new ParseException("Missing jbSoftphoneFullAlgorithm", 0);
                }
				try {
					jbSoftphoneFullAlgorithm = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
				}
             
			 } else if (args[i].equalsIgnoreCase("-jitsi")) {
				if (noNextArg(args, i)) {
					jitsi = true;
                } else {
					jitsi = args[++i].equalsIgnoreCase("true");
                }
            } else if (args[i].equalsIgnoreCase("-logToServer")) {
            	// Accepted but ignored.
            } else if (args[i].equalsIgnoreCase("-listenOnly")) {
				if (noNextArg(args, i)) {
					listenOnly = true;
                } else {
					listenOnly = args[++i].equalsIgnoreCase("true");
                }
 			} else if (args[i].equalsIgnoreCase("-mainAnswerTreatment")) {
				if (++i >= args.length) {
					throw new ParseException("Missing main answer treatment", 0);
                }
 				mainAnswerTreatment = args[i];
 			} else if (args[i].equalsIgnoreCase("-mainId")) {
				if (++i >= args.length) {
					throw new ParseException("Missing main id", 0);
                }
 				mainId = args[i];
 			} else if (args[i].equalsIgnoreCase("-maxIncomingCalls")) {
				if (++i >= args.length) {
					throw new ParseException("Missing maxIncomingCalls", 0);
                }
				try {
					// Same silent handling as the jitter buffer options: a bad number leaves the
					// previous value in place.
					maxIncomingCalls = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
				}
			} else if (args[i].equalsIgnoreCase("-minJitterBufferSize")) {
				if (++i >= args.length) {
					throw new ParseException("Missing minJitterBufferSize", 0);
                }
				try {
					minJitterBufferSize = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
				}
            } else if (args[i].equalsIgnoreCase("-minSoftphoneJitterBufferSize")) {
				if (++i >= args.length) {
					throw new ParseException("Missing minSoftphoneJitterBufferSize", 0);
                }
				try {
					minSoftphoneJitterBufferSize = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
				}
           } else if (args[i].equalsIgnoreCase("-maxJitterBufferSize")) {
				if (++i >= args.length) {
					throw new ParseException("Missing maxJitterBufferSize", 0);
                }
				try {
					maxJitterBufferSize = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
				}
           } else if (args[i].equalsIgnoreCase("-maxSoftphoneJitterBufferSize")) {
				if (++i >= args.length) {
					throw new ParseException("Missing maxSoftphoneJitterBufferSize", 0);
                }
				try {
					maxSoftphoneJitterBufferSize = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
				}
			} else if (args[i].equalsIgnoreCase("-maxJitterBufferSilence")) {
				if (++i >= args.length) {
					throw new ParseException("Missing maxJitterBufferSilence", 0);
                }
				try {
					maxJitterBufferSilence = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
				}
            } else if (args[i].equalsIgnoreCase("-maxSoftphoneJitterBufferSilence")) {
				if (++i >= args.length) {
					throw new ParseException("Missing maxSoftphoneJitterBufferSilence", 0);
                }
				try {
					maxSoftphoneJitterBufferSilence = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
				}
			} else if (args[i].equalsIgnoreCase("-microphone")) {
				if (++i >= args.length) {
					throw new ParseException("Missing microphone", 0);
                }
 				microphone = args[i];
			} else if (args[i].equalsIgnoreCase("-name")) {
				if (++i >= args.length) {
					throw new ParseException("Missing name", 0);
                }
 				name = args[i];
			} else if (args[i].equalsIgnoreCase("-newInstance")) {
				// Takes no value; any following word is read as a separate option.
				newInstance = true;
			} else if (args[i].equalsIgnoreCase("-noScreener")) {
				if (noNextArg(args, i)) {
					noScreener = true;
                } else {
 					noScreener = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-noSignOn")) {
 	           // Set before the value is examined, so even "-noSignOn false" counts as specified.
 	           noSignOnSpecified = true;
				if (noNextArg(args, i)) {
					noSignOn = true;
                } else {
					noSignOn = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-notifyBySMS")) {
				if (++i >= args.length) {
					throw new ParseException("Missing phone numbers", 0);
                }
				notifyBySMS = args[i];
			} else if (args[i].equalsIgnoreCase("-notifyBySMSReasons")) {
				if (++i >= args.length) {
					throw new ParseException("Missing reasons", 0);
                }
				notifyBySMSReasons = args[i];
			} else if (args[i].equalsIgnoreCase("-numberOfLines")) {
				if (++i >= args.length) {
					throw new ParseException("Missing number of lines", 0);
                }
               // A parse failure is swallowed, and then zero is rejected. "-numberOfLines abc"
               // leaves the field unchanged, which is 0 if nothing set it earlier, so
               // ParseException follows. "-numberOfLines 0" fails the same way. Negative values
               // pass.
               try {
					numberOfLines = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
				}
				if (numberOfLines == 0) {
					throw new ParseException("Invalid number of lines" + args[i], 0);
				}
			} else if (args[i].equalsIgnoreCase("-offThresh")) {
				if (++i >= args.length) {
					throw new ParseException("Missing off threshold", 0);
                }
				try {
					offThresh = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
					throw new ParseException("Invalid off threshold " + args[i], 0);
				}
			} else if (args[i].equalsIgnoreCase("-oldSoftphone")) {
				oldSoftphone = true;
			} else if (args[i].equalsIgnoreCase("-outputs")) {
				if (++i >= args.length) {
					throw new ParseException("Missing outputs", 0);
                }
 				outputs = args[i].split(",");
			} else if (args[i].equalsIgnoreCase("-bridgePassword")) {
				if (++i >= args.length) {
					throw new ParseException("Missing phone number", 0);
                }
 				// Stored as given; the constructor's log line shows this value only as asterisks,
 				// and so does the echo server password below.
 				bridgePassword = args[i];
			} else if (args[i].equalsIgnoreCase("-echoServerPassword")) {
				if (++i >= args.length) {
					throw new ParseException("Missing phone number", 0);
                }
 				echoServerPassword = args[i];
			} else if (args[i].equalsIgnoreCase("-expirationDate")) {
				if (++i >= args.length) {
					throw new ParseException("Missing expiration date", 0);
                }
 				// Only stored here. It is checked after the loop, so -expirationMessage,
 				// -expirationWarningDays and -name can appear on either side of it.
 				expirationDate = args[i];
			} else if (args[i].equalsIgnoreCase("-expirationMessage")) {
				if (++i >= args.length) {
					throw new ParseException("Missing expiration message", 0);
                }
 				expirationMessage = args[i];
			} else if (args[i].equalsIgnoreCase("-expirationWarningDays")) {
				if (++i >= args.length) {
					throw new ParseException("Missing expiration warning days", 0);
                }
 				try {
					expirationWarningDays = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
					throw new ParseException("Invalid expiration warning days", 0);
				}
			} else if (args[i].equalsIgnoreCase("-expirationWarningDaysMessage")) {
				if (++i >= args.length) {
					throw new ParseException("Missing expiration warning days message", 0);
                }
 				expirationWarningDaysMessage = args[i];
			} else if (args[i].equalsIgnoreCase("-flashDJButtons")) {
				// Already true by default, so a bare flag changes nothing; only a following word
				// other than "true" turns the flashing off.
				flashDJButtons = true;
				if (noNextArg(args, i)) {
					flashDJButtons = true;
                } else {
					flashDJButtons = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-getConfigFromServer")) {
				// Assigns true, which is already the declared value, and consumes no following
				// word.
				getConfigFromServer = true;
			} else if (args[i].equalsIgnoreCase("-phoneNumber")) {
				if (++i >= args.length) {
					throw new ParseException("Missing phone number", 0);
                }
 				// An exact, case-sensitive match: "None" leaves phoneNumber as it was, but "none"
 				// is stored as the number.
 				if (!args[i].equals("None")) {
					phoneNumber = args[i];
                }
 			} else if (args[i].equalsIgnoreCase("-pingTimeout")) {
				if (++i >= args.length) {
					throw new ParseException("Missing ping timeout", 0);
                }
 				try {
					// Parsed as a double, so fractional seconds such as 2.5 are accepted.
					pingTimeout = Double.parseDouble(args[i]);
				} catch (NumberFormatException e) {
					throw new ParseException("Invalid ping timeout " + args[i], 0);
				}
			} else if (args[i].equalsIgnoreCase("-queueWaitingCalls")) {
				if (++i >= args.length) {
					throw new ParseException("Missing number of max waiting calls", 0);
                }
 				try {
					queueWaitingCalls = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
					throw new ParseException("Invalid max number of waiting calls", 0);
				}
			} else if (args[i].equalsIgnoreCase("-recordToCall")) {
				if (noNextArg(args, i)) {
					recordToCall = true;
                } else {
					recordToCall = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-recordToMe")) {
				if (noNextArg(args, i)) {
					recordToMe = true;
                } else {
					recordToMe = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-recordFromCall")) {
				if (noNextArg(args, i)) {
					recordFromCall = true;
                } else {
					recordFromCall = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-recordFromMe")) {
				if (noNextArg(args, i)) {
					recordFromMe = true;
                } else {
					recordFromMe = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-remoteShutdownDelay")) {
				if (++i >= args.length) {
					throw new ParseException("Missing remote shutdown delay", 0);
                }
 				try {
					remoteShutdownDelay = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
					throw new ParseException("Invalid remote shutdown delay " + args[i], 0);
				}
			}  else if (args[i].equalsIgnoreCase("-reserveLastLine")) {
				if (noNextArg(args, i)) {
					reserveLastLine = true;
                } else {
					reserveLastLine = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-screenerOnly")) {
				screenerOnly = true;
			} else if (args[i].equalsIgnoreCase("-sendLogToServer")) {
				if (noNextArg(args, i)) {
					sendLogToServer = true;
                } else {
					sendLogToServer = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-sendRecordingsToServer")) {
				if (noNextArg(args, i)) {
					sendRecordingsToServer = true;
                } else {
					sendRecordingsToServer = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-serverConfigURL")) {
				if (++i >= args.length) {
					throw new ParseException("Missing server Config URL", 0);
                }
 				serverConfigURL = args[i];
			} else if (args[i].equalsIgnoreCase("-serverConfigURLList")) {
				if (++i >= args.length) {
					throw new ParseException("Missing server Config URL", 0);
                }
 				// Hands the raw list to ConfigurationDialog through setServerConfigURLList; the
 				// serverConfigURLList field is not assigned here.
 				setServerConfigURLList(args[i]);
			} else if (args[i].equalsIgnoreCase("-showCallLog")) {
				if (noNextArg(args, i)) {
					showCallLog = true;
                } else {
					showCallLog = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-showFullCustomerId")) {
				if (noNextArg(args, i)) {
					showFullCustomerId = true;
                } else {
					showFullCustomerId = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-showMixInputs")) {
				if (++i >= args.length) {
					throw new ParseException("Missing show mix inputs", 0);
                }
 				showMixInputs = args[i].split(",");
			} else if (args[i].equalsIgnoreCase("-showMixMicrophone")) {
				if (++i >= args.length) {
					throw new ParseException("Missing microphone", 0);
                }
 				showMixMicrophone = args[i];
			} else if (args[i].equalsIgnoreCase("-showMixOutputs")) {
				if (++i >= args.length) {
					throw new ParseException("Missing show mix outputs", 0);
                }
 				showMixOutputs = args[i].split(",");
			} else if (args[i].equalsIgnoreCase("-showMixSpeaker")) {
				if (++i >= args.length) {
					throw new ParseException("Missing speaker", 0);
                }
 				showMixSpeaker = args[i];
			} else if (args[i].equalsIgnoreCase("-showPhoneBook")) {
				if (noNextArg(args, i)) {
					showPhoneBook = true;
                } else {
					showPhoneBook = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-showQuitMenuItem")) {
				if (noNextArg(args, i)) {
					showQuitMenuItem = true;
                } else {
					showQuitMenuItem = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-showSoftphone")) {
				if (noNextArg(args, i)) {
					showSoftphone = true;
                } else {
					showSoftphone = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-showTalkListenButtons")) {
				if (noNextArg(args, i)) {
					showTalkListenButtons = true;
                } else {
					showTalkListenButtons = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-softphoneLogLevel")) {
				if (++i >= args.length) {
					throw new ParseException("Missing log level", 0);
                }
				try {
					softphoneLogLevel = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
					throw new ParseException("Invalid log level" + args[i], 0);
				}
			} else if (args[i].equalsIgnoreCase("-softphoneExitOnDisconnect")) {
				if (noNextArg(args, i)) {
					softphoneExitOnDisconnect = true;
                } else {
					softphoneExitOnDisconnect = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-speaker")) {
				if (++i >= args.length) {
					throw new ParseException("Missing speaker", 0);
                }
 				speaker = args[i];
			} else if (args[i].equalsIgnoreCase("-standAlone")) {
				if (noNextArg(args, i)) {
					standAlone = true;
                } else {
					standAlone = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-stunServer")) {
				if (++i >= args.length) {
					throw new ParseException("Missing stun server", 0);
                }
 				// "host:9000" gives host and 9000. A value with no colon splits to one piece and
 				// throws, and any pieces after the second are ignored. The port text is not
 				// checked as a number.
 				String[] tokens = args[i].split(":");
                if (tokens.length == 1) {
                    throw new ParseException("Invalid stun server", 0);
                }
                stunServer = tokens[0];
                stunServerPort = tokens[1];
            } else if (args[i].equalsIgnoreCase("-stunRetries")) {
				if (++i >= args.length) {
					throw new ParseException("Missing stun retries", 0);
                }
                try{
                    stunRetries = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
					throw new ParseException("Invalid stun retries" + args[i], 0);
				}
            } else if (args[i].equalsIgnoreCase("-stunTimeout")) {
				if (++i >= args.length) {
					throw new ParseException("Missing stun timeout", 0);
                }
                try{
                    stunTimeout = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
					throw new ParseException("Invalid stun timeout" + args[i], 0);
				}
            } else if (args[i].equalsIgnoreCase("-talentOnly")) {
				talentOnly = true;
            } else if (args[i].equalsIgnoreCase("-talkbackPhoneNumber")) {
				if (++i >= args.length) {
					throw new ParseException("Missing talkback phone number", 0);
                }
 				talkbackPhoneNumber = args[i];
			} else if (args[i].equalsIgnoreCase("-talkbackVolume")) {
				if (++i >= args.length) {
					throw new ParseException("Missing talkback volume", 0);
                }
 				try {
					// Float.parseFloat accepts any float text; no range is enforced here.
					talkbackVolume = Float.parseFloat(args[i]);
                } catch (NumberFormatException e) {
					throw new ParseException("Invalid talkback volume " + args[i], 0);
				}
			} else if (args[i].equalsIgnoreCase("-testCallName")) {
				if (++i >= args.length) {
					throw new ParseException("Missing test call name", 0);
                }
 				testCallName = args[i];
            } else if (args[i].equalsIgnoreCase("-testNetworkAtStartup")) {
				if (noNextArg(args, i)) {
					testNetworkAtStartup = true;
                } else {
					testNetworkAtStartup = args[++i].equalsIgnoreCase("true");
                }
			} else if (args[i].equalsIgnoreCase("-testNetworkPackets")) {
				if (++i >= args.length) {
					throw new ParseException("Missing test network packets number", 0);
                }
                try{
                    testNetworkPackets = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
					throw new ParseException("Invalid test network packets number " + args[i], 0);
				}
            } else if (args[i].equalsIgnoreCase("-testNetworkPeriod")) {
				if (++i >= args.length) {
					throw new ParseException("Missing test network period", 0);
                }
                try{
                    testNetworkPeriod = Integer.parseInt(args[i]);
                } catch (NumberFormatException e) {
					throw new ParseException("Invalid test network period " + args[i], 0);
				}
            }  else if (args[i].equalsIgnoreCase("-title")) {
				if (++i >= args.length) {
					throw new ParseException("Missing title", 0);
                }
 				title = args[i];
			} else if (args[i].equalsIgnoreCase("-voiceBridgeLogLevel")) {
				if (++i >= args.length) {
					throw new ParseException("Missing log level", 0);
                }
				try {
					voiceBridgeLogLevel = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
					throw new ParseException("Invalid log level" + args[i], 0);
				}
			} else if (args[i].equalsIgnoreCase("-voipAPIServer")) {
				if (++i >= args.length) {
					throw new ParseException("Missing voipAPIServer", 0);
                }
				voipAPIServer = args[i];
			} else if (args[i].equalsIgnoreCase("-voipAPIServerPort")) {
				if (++i >= args.length) {
					throw new ParseException("Missing voipAPIServerPort", 0);
                }
 				try {
					voipAPIServerPort = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
					throw new ParseException("Invalid voipAPIServerPort:  " + args[i], 0);
				}
 			} else if (args[i].equalsIgnoreCase("-watchdogServerPort")) {
				if (++i >= args.length) {
					throw new ParseException("Missing watchdog server port", 0);
                }
 				try {
					watchdogServerPort = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
					throw new ParseException("Invalid watchdog server port" + args[i], 0);
				}
			} else {
                // Without an earlier -ignoreInvalidArguments, the first unknown word stops parsing
                // with ParseException; with it, the word is logged and skipped. A stray value word
                // that no option consumed, such as the "true" after -confirmCallDrop, also lands
                // here.
                if (!ignoreInvalidArguments) {
                    throw new ParseException("Invalid argument " + args[i], 0);
                }
                log("Ignoring invalid argument: " + args[i]);
			}
		}
        // Runs after every option has been read, so the messages, warning days and name are final
        // whatever order they came in.
        if (expirationDate != null) {
            checkExpirationDate(expirationDate);
        }
    }


	/**
	 * Ends the process with a dialog when today is past the expiration date, and otherwise may
	 * show an advance warning. Expiry compares year, then month, then day, so on the expiration
	 * day itself the program still runs.
	 */
	private static void checkExpirationDate(String expirationDate) throws ParseException {
        // Expects exactly three slash-separated integers, month first. A two-part value or a plain
        // word throws ParseException.
        String[] tokens = expirationDate.split("/");
        if (tokens.length != 3) {
            throw new ParseException("Invalid date:  " + expirationDate, 0);
        }
        int month;
        int day;
        int year;
		try {
            // Calendar months start at 0, so the month is reduced by one: month 1 becomes 0,
            // matching now.get(Calendar.MONTH) in the comparison below.
            month = Integer.parseInt(tokens[0]) - 1;
            day = Integer.parseInt(tokens[1]);
            year = Integer.parseInt(tokens[2]);
        } catch (NumberFormatException e) {
            throw new ParseException("Invalid date:  " + expirationDate, 0);
        }
        // Calendar.getInstance starts at the current moment, and set changes only the year, month
        // and day, so c keeps the current time of day. The millisecond difference below is
        // therefore close to a whole number of days.
        Calendar c = Calendar.getInstance();
		c.set(year, month, day);
        Calendar now = Calendar.getInstance();
    	log("Now: month " + now.get(Calendar.MONTH) + " day " + now.get(Calendar.DATE) + " year " + now.get(Calendar.YEAR));
		log("exp month: " + month + " day " + day + " year " + year);
		long daysLeft;
		int nowYear = now.get(Calendar.YEAR);
		int nowMonth = now.get(Calendar.MONTH);
		int nowDay = now.get(Calendar.DATE);
        // Integer division truncates toward zero: an expiration three days ahead gives 3, and the
        // expiration day itself gives 0. Past dates give negative counts, but those dates take the
        // expired branch.
        daysLeft = (c.getTimeInMillis() - now.getTimeInMillis()) / 1000 / 60 / 60 / 24;

		log("nowMonth " + nowMonth + " nowDay " + nowDay + " nowYear " + nowYear);
		log("exp: " + month + "/" + day + "/" + year);
		log("now: " + nowMonth + "/" + nowDay + "/" + nowYear);
		log("daysLeft: " + daysLeft);
        boolean expired = false;
        // A later year expires regardless of month; within the same year a later month expires;
        // within the same month only a later day expires.
        if (nowYear > year) {
            expired = true;
        } else if (nowYear == year) {
            if (nowMonth > month) {
                expired = true;
            } else if (nowMonth == month) {
                if (nowDay > day) {
                    expired = true;
                }
            } 
        }
		log("expired " + expired + " expirationWarningDays " + expirationWarningDays + " daysLeft " + daysLeft);
		// When no -expirationMessage was given, the built-in text is used. Otherwise %n becomes
		// the name (empty when there is none) and each <br> becomes a line break. The process then
		// exits with status -1.
		if (expired) {
				String s;
                if (expirationMessage == null) {
					s = "Your AcmePhone demo has expired.\n" +
					"Please contact Acme if you'd like to continue using the product.";
				} else {
					s = expirationMessage;
                	// Replace %n with the name
					s = s.replaceAll("%n", name == null ? "" : name);
					String[] tokens2 = s.split("<br>");
                    s = tokens2[0];
					for (int i = 1; i < tokens2.length; i++) {
						s += "\n" + tokens2[i];
					}
 				}
				new MessageDialog(new JFrame(), s);
				System.exit(-1);
             } else if (expirationWarningDays > 0) {
				if (daysLeft <=  expirationWarningDays) {
					 String s;  
					if (expirationWarningDaysMessage == null) { 
						s = "Your license will expire in " + daysLeft + " days.\n";
						s += "Please contact Acme if you'd like to continue using the product.";
					} else {
						s = expirationWarningDaysMessage;
                    	// Replace %n with the name
						s = s.replaceAll("%n", name == null ? "" : name);
						// %d becomes the daysLeft count, so the message "Expires in %d days" reads
						// "Expires in 5 days" when 5 days remain.
						s = s.replaceAll("%d", String.valueOf(daysLeft));
						String[] tokens2 = s.split("<br>");
                    	s = tokens2[0];
						for (int i = 1; i < tokens2.length; i++) {
							s += "\n" + tokens2[i];
						}
					}
					// Unlike the expired case, the process keeps running after the warning.
					new MessageDialog(new JFrame(), s);
                } else {
					long n = daysLeft - expirationWarningDays;
					log("days until warning " + n);
				}
            }
    }


    /**
     * Passes the list on unchanged; it is declared to throw ParseException, which parseArgs lets
     * propagate.
     */
    private static void setServerConfigURLList(String urls) throws ParseException {
		ConfigurationDialog.setServerConfigURLList(urls);
    }

	/**
	 * Reports the shared static settings, not anything held by this instance, so every Args object
	 * returns the same text.
	 */
	@Override
	public String toString() {
		return getArguments();
	}





	/**
	 * Lists a fixed subset of settings as name=value lines joined by newlines, with none after the
	 * final title entry. Passwords and many other settings are left out.
	 */
	public static String getArguments() {
		String s = "";
		s += "allowRemoteShutdown=" + allowRemoteShutdown + "\n";
		s += "alternateScreenerId=" + alternateScreenerId + "\n";
   		s += "audioQuality=" + audioQuality + "\n";
	 	s += "autoHold=" + autoHold + "\n";
		s += "autoShutdownTimeout=" + autoShutdownTimeout + "\n";
		s += "bridgeControlPort=" + bridgeControlPort + "\n";
       	s += "bridgeIP=" + bridgeIP + "\n";
		s += "bridgeSIPPort=" + bridgeSIPPort + "\n";
		s += "conferenceAudioQuality=" + conferenceAudioQuality + "\n";
       	s += "confirmCallDrop=" + confirmCallDrop + "\n";
        s += "conferenceId=" + conferenceId + "\n";
		s += "echoServerIP=" + echoServerIP + "\n";
		s += "echoServerPort=" + echoServerPort + "\n";
      	s += "guestId=" + guestId + "\n";
 		s += "guestPhoneNumber=" + guestPhoneNumber + "\n";
		s += "isScreener=" + isScreener + "\n";
		s += "jitsi=" + jitsi + "\n";
		s += "listenOnly=" + listenOnly + "\n";
		s += "mainId=" + mainId + "\n";
       	s += "microphone=" + microphone + "\n";
		s += "name=" + name + "\n";
		s += "noScreener=" + noScreener + "\n";
		s += "noSignOn=" + noSignOn + "\n";
		s += "numberOfLines=" + numberOfLines + "\n";
		s += "phoneNumber=" + phoneNumber + "\n";
		s += "pingTimeout=" + pingTimeout + "\n";
      	s += "recordFromCall=" + recordFromCall + "\n";
		s += "recordFromMe=" + recordFromMe + "\n";
    	s += "recordToCall=" + recordToCall + "\n";
		s += "recordToMe=" + recordToMe + "\n";
		s += "remoteShutdownDelay=" + remoteShutdownDelay + "\n";
		s += "reserveLastLine=" + reserveLastLine + "\n";
		s += "screenerRing=" + screenerRing + "\n";
		s += "screenerRingRepeat=" + screenerRingRepeat + "\n";
		s += "screenerRingVoice=" + screenerRingVoice + "\n";
		s += "sendRecordingsToServer=" + sendRecordingsToServer + "\n";
		s += "showCallLog=" + showCallLog + "\n";
		s += "showPhoneBook=" + showPhoneBook + "\n";
		s += "showSoftphone=" + showSoftphone + "\n";
		s += "showTalkListenButtons=" + showTalkListenButtons + "\n";
		s += "speaker=" + speaker + "\n";
		s += "standAlone=" + standAlone + "\n";
		s += "testNetworkPackets=" + testNetworkPackets + "\n";
		s += "testNetworkPeriod=" + testNetworkPeriod + "\n";
		s += "title=" + title;
 		return s;
	}


/////////////////////////////////////////////
	public static void main(String[] args) {
		Args arguments = null;
        try {
            // Parsing failures print the usage text, log the message and exit with status 1. On
            // success, ConfigurationDialog.initializeArgs is called here even when the constructor
            // has already called it on the validate path.
            arguments = new Args(args);
        } catch (java.text.ParseException pe) {
            usage();
            log(pe.getMessage());
            System.exit(1);
        } 
		ConfigurationDialog.initializeArgs();
	}

}
