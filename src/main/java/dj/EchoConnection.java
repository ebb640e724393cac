package dj;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

/**
 * This class is responsible for communicating with the Echo Server.
 */
public class EchoConnection extends Thread {

	/**
	 * Logger.
	 */
	private static final Logger logger = Logger.getLogger(EchoConnection.class.getName());

	/**
	 * EchoConnectionListener to be notified of messages received from the echo server.
	 */
	private volatile EchoConnectionListener listener;

	/**
	 * Remember whether this is the screener or not.
	 */
	private boolean isScreener;
	
	/**
	 * Mix manager, also receives every logged message as a comment.
	 */
	private MixManager mixManager;

	/**
	 * Echo Server.
	 */
	private InetSocketAddress echoServerIsa;

	/**
	 * Socket to Echo Server.
	 */
	private Socket socket;

	/**
	 * Whether we are currently connected to the Echo Server.
	 */
	private boolean connected;
	
	/**
	 * Conference Id.
	 */
	private String conferenceId;
	
	/**
	 * Stand alone mode.
	 */
	private boolean standAlone;
	
	/**
	 * Server version.
	 */
	public static String serverVersion;
	
	/**
	 * Last ping time.
	 */
	private long lastPingTime;

	/**
	 * Output stream to echoServer.
	 */
	private DataOutputStream output;

	/**
	 * Reader for Echo Server.
	 */
	private Reader reader;
	
	/**
	 * Whether this connection is shutting down.
	 */
	private boolean done;
	
	/**
	 * Whether this connection has already been disconnected.
	 */
	private boolean disconnected;
	
	/**
	 * Logs a message.
	 * @param message
	 */
	private void log(String message) {
		log(Level.INFO, message);
	}
	
	/**
	 * Logs a message.
	 * @param level
	 * @param message
	 */
	private void log(Level level, String message) {
		// The role is added to every message. Each message also goes to the mix manager as a
		// comment. A failure there is only logged locally, so logging never throws.
		message += " " + (isScreener ? "Screener" : "DJ");
		logger.log(level, message);
		try {
			mixManager.sendComment(message);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Unable to send comment: " + e.getMessage());
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param listener EchoConnectionListener
	 * @param isScreener 
	 * @throws IOException
	 */
	public EchoConnection(EchoConnectionListener listener, boolean isScreener, MixManager mixManager) throws IOException {
		this.listener = listener;
		this.isScreener = isScreener;
		this.mixManager = mixManager;
		standAlone = Args.standAlone;
		// Stand-alone mode opens no socket and starts no reader or pinger. connected is true, so
		// isConnected reports true, and echoConnected runs on a separate thread.
		if (standAlone) {
			connected = true;
			new Thread(listener::echoConnected).start();
			return;
		}
		conferenceId = Args.conferenceId;
		String echoServerIPAddress = Args.echoServerIP;
		// An empty address is rejected before lookup, and this thread is not started.
		if (echoServerIPAddress.length() == 0) 
			throw new IOException("No Echo Server IP Address! Reconfigure and try again.");
		int echoServerPort = Args.echoServerPort;
		try {
			echoServerIsa = new InetSocketAddress(InetAddress.getByName(echoServerIPAddress), echoServerPort);
		} catch (UnknownHostException e) {
			throw new IOException("Invalid Echo Server IP Address " + echoServerIPAddress);
		}
		// Connecting happens in run() on this thread, so the constructor does not wait for the
		// server.
		start();
	} // constructor.
	
	/**
	 * Pinger.
	 */
	class Pinger {
		
		/**
		 * Ping timeout.
		 */
		int pingTimeout = (int) (Args.pingTimeout * 1000);

		/**
		 * Constructor.
		 */
		public Pinger() {
			log("Ping timeout ms " + pingTimeout);
			new PingSender();
			new PingReceiver();
		}
		
		/**
		 * Sends ping messages to server.
		 */
		class PingSender extends Thread {
			
			public PingSender() {
				start();
			}

			/**
			 * Sends ping messages to server.
			 */
			public void run() {
				while (!done) {
					try {
						send("PING from client");
					} catch (IOException e) {
						// A failed PING tears down the connection. The break stops this thread
						// afterwards.
						disconnected(isScreener, DJJFrame.getMyCallId(), "Unable to send PING!");
						DJJFrame.sendSMS("CLIENT_PING_SEND_FAILED", "Unable to send PING!");
						break;
					}
					// NB:  magic number!
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				} // while true.
				log("PingSender exiting");
			} // PingSender.run
		} // PingSender
		
		/**
		 * Ping receiver.
		 */
		class PingReceiver extends Thread {
			
			public PingReceiver() {
				start();
			}

			/**
			 * Ping receiver.
			 */
			public void run() {
				// The timeout is counted from when the pinger starts, not from zero.
				lastPingTime = System.currentTimeMillis();
				while (!done) {
					long elapsed = System.currentTimeMillis() - lastPingTime;
					// The limit is twice the timeout. For example, 5 seconds gives 5000 ms, so a
					// disconnect follows after more than 10000 ms without a PING. Checks run every
					// 2 s, so detection can be up to about 2 s late.
					if (elapsed > pingTimeout * 2) {
						disconnected(isScreener, DJJFrame.getMyCallId(), "No PING from server! " +  (elapsed));
						DJJFrame.sendSMS("CLIENT_PING_TIMEOUT", "No PING from server! " +  (elapsed));
						break;
					}
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}
				log("PingReceiver exiting!");
			} // PingReceiver.run
		} // PingReceiver
	} // Pinger.

	
	/**
	 * Connects to the Echo Server, starts the reader and pinger and announces this client.
	 */
	public void run() {
		// Retries once a second until connected or done. Only the first failure is logged.
		boolean firstTime = true;
		while (!done) {
			try {
				// Each attempt closes the previous socket and uses a new one.
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {	
					}
				}
				socket = new Socket();
				socket.connect(echoServerIsa);
			} catch (IOException e) {
				if (firstTime) {
					log("retrying once a second to connect to EchoServer at " + echoServerIsa + ": " + e.getMessage());
					firstTime = false;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
				continue;
			} // catch.
			break;
		} // loop while trying to connect.
		log("Successfully Connected to Echo Server at " + echoServerIsa + " local port " + socket.getLocalPort());
		try {
			output = new DataOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			log(Level.SEVERE, "Unable to get output stream to EchoServer: " + e.getMessage());
			disconnected(isScreener, DJJFrame.getMyCallId(), "Unable to get output stream to EchoServer: " + e.getMessage());
			return;
		}
		
		try {
			reader = new Reader(socket); // for reading.
		} catch (IOException e) {
			log(Level.SEVERE, "Unable to get input stream to EchoServer: " + e.getMessage());
			disconnected(isScreener, DJJFrame.getMyCallId(), "Unable to get input stream to EchoServer: " + e.getMessage());
			return;
		}
		// Set only after both streams exist. Until then send drops messages.
		connected = true;
		
		/*
		 * Send the password.
		 */
		if (Args.echoServerPassword != null) {
			log(Level.INFO, "Sending password");
			try {
				send(Args.echoServerPassword);
			} catch (IOException e) {
				log(Level.SEVERE, "Unable to send password to EchoServer: " + e.getMessage());
				disconnected(isScreener, DJJFrame.getMyCallId(), "Unable to send password to EchoServer: " + e.getMessage());
				return;
			}
		}
		
		/*
		 * Start pinging.
		 */
		if (Args.pingTimeout > 0) {
			new Pinger();
		} else {
			log("Ping timeout is <= 0.  Not starting pinger.");
		}
		
		/*
		 * Say we're connected.
		 */
		try {
			sendConnectedMessage();
		} catch (IOException e) {
			log(Level.SEVERE, "Unable to send connected message: " + " " + e.getMessage());
		}
		
		/*
		 * Send our phone number.
		 */
		if (Args.phoneNumber != null) {
			try {
				sendPhoneNumber();
			} catch (IOException e) {
				log(Level.SEVERE, "Unable to send phone number: " + " " + e.getMessage());
			}
		}
		// Runs on this thread, after the announcements have been sent.
		listener.echoConnected();
		} // run.
	
	/**
	 * Sends a connected message.
	 * @throws IOException 
	 */
	private void sendConnectedMessage() throws IOException {
		send("OSNAME`" + BackboneTalk.getOsName() + " " + BackboneTalk.getOsVersion());
		send("CONNECTED`" + DJJFrame.getMyCallId() + "`" + Version.getVersion() + "`" + Version.getBuildDate() + "`" + Args.isScreener + "`" + Args.numberOfLines);
	}
	
	/**
	 * Sends phone number.
	 * @throws IOException 
	 */
	private void sendPhoneNumber() throws IOException {
		send("PHONE_NUMBER`" + Args.phoneNumber);
	}

	/**
	 * Sends an established message.
	 * 
	 * @param callId String
	 * @throws IOException
	 */
	public void sendEstablishedMessage(String callId) throws IOException {
		send("ESTABLISHED`" + callId);
	}
	
	/**
	 * Sends a TALK message.
	 * 
	 * @param isTalking boolean
	 * @throws IOException
	 */
	public void sendTalkMessage(boolean isTalking) throws IOException {
		send("TALK`" + isTalking);
	}
	
	/**
	 * Sends a LISTEN message.
	 * 
	 * @param isListening boolean
	 * @throws IOException
	 */
	public void sendListenMessage(boolean isListening) throws IOException {
		send("LISTEN`" + isListening);
	}
	
	/**
	 * Sends a MICVOLUME message.
	 * 
	 * @param micVolume int
	 * @param isScreener 
	 * @throws IOException
	 */
	public void sendMicVolumeMessage(int micVolume, boolean isScreener) throws IOException { 
		send("MICVOLUME`" + micVolume + "`" + isScreener);
	}
	
	/**
	 * Sends a CALLERVOLUME message.
	 * 
	 * @param callerPanelId int
	 * @param volume int
	 * @throws IOException
	 */
	public void sendCallerVolumeMessage(int callerPanelId, int volume) throws IOException {	
		send("CALLERVOLUME`" + callerPanelId + "`" + volume);
	}
	
	/**
	 * Sends a busy all message.
	 * 
	 * @param busyAll boolean
	 * @throws IOException
	 */
	public void sendBusyAllMessage(boolean busyAll) throws IOException {
		send("BUSYALL`" + busyAll);
	}
	
	/**
	 * Sends an auto air message.
	 * 
	 * @throws IOException
	 */
	public void sendAutoAirMessage() throws IOException {
		send("AUTOAIR`" + Args.autoAir);
	}
	
	/**
	 * Sends an auto hold message.
	 * 
	 * @throws IOException
	 */
	public void sendAutoHoldMessage() throws IOException {
		send("AUTOHOLD`" + Args.autoHold);
	}
	
	/**
	 * Sends a number of lines message.
	 * @throws IOException 
	 */
	public void sendNumberOfLinesMessage() throws IOException {
		send("NUMBER_OF_LINES`" + Args.numberOfLines);
	}
	
	/**
	 * Sends a record conference message.
	 * @throws IOException 
	 */
	public void sendRecordMessage(boolean record) throws IOException {
		send("RECORD_CONFERENCE`" + record);
	}
	
	/**
	 * Sends a MONITORVOLUME message.
	 * 
	 * @param monitorVolume int
	 * @throws IOException
	 */
	public void sendMonitorVolumeMessage(int monitorVolume) throws IOException {
		send("MONITORVOLUME`" + monitorVolume);
	}
	
	/**
	 * Sends a chat line to the echo server.
	 * 
	 * @param name String
	 * @param s String
	 * @throws IOException
	 */
	public void sendChatText(String name, String s) throws IOException {
		// Backticks, CR and LF in the text become spaces, so the text cannot add fields or end the
		// line. The name is sent as given.
		send("CHAT`" + name + "`" + s.replaceAll("[`\r\n]", " "));
	}
	
	/**
	 * Sends configuration info.
	 * @throws IOException 
	 */
	public void sendConfigurationInfo() throws IOException {
		log("CONFIGURATION_INFO`" + Args.mainId + "`" + Args.guestId + "`" + (Args.autoAir ? "true" : "false") + "`" + (Args.autoHold ? "true" : "false") + "`" + (Args.allowTalkback ? "true" : "false") + "`" + 
				(Args.allowTalkbackToDJ ? "true" : "false") + "`" + (Args.allowTalkbackToHQ ? "true" : "false") + "`" + (Args.allowTalkbackToLQ ? "true" : "false") + "`true");
		send("CONFIGURATION_INFO`" + Args.mainId + "`" + Args.guestId + "`" + (Args.autoAir ? "true" : "false") + "`" + (Args.autoHold ? "true" : "false") + "`" + (Args.allowTalkback ? "true" : "false") + "`" + 
				(Args.allowTalkbackToDJ ? "true" : "false") + "`" + (Args.allowTalkbackToHQ ? "true" : "false") + "`" + (Args.allowTalkbackToLQ ? "true" : "false") + "`true");
	}

	/**
	 * Requests configuration info.
	 * @throws IOException 
	 */
	public void sendConfigurationInfoRequest() throws IOException {
		send("CONFIGURATION_INFO_REQUEST");
	}
	
	/**
	 * Sends a dump switch message.
	 * @param dump 
	 * @throws IOException 
	 */
	public void sendDumpMessage(boolean dump) throws IOException {
		send("DUMP`" + dump);
	}
	
	/**
	 * Sends a DIAL message.
	 * 
	 * @param callId String
	 * @param callerPanelId int
	 * @throws IOException
	 */
	public void sendDialMessage(String callId, int callerPanelId) throws IOException {
		send("DIAL`" + callId + "`" + callerPanelId);
	}
	
	/**
	 * Sends a STATE message.
	 * 
	 * @param state State
	 * @param callerPanelId int
	 * @throws IOException
	 */
	public void sendStateMessage(CallerPanel.State state, int callerPanelId) throws IOException {
		send("STATE`" + state + "`" + callerPanelId);
	}

	/**
	 * Sends a CALLERINFO request.
	 * 
	 * @param callerPanelId int
	 * @throws IOException
	 */
	public void sendCallerInfoRequest(int callerPanelId) throws IOException {
		send("CALLERINFOREQUEST`" + callerPanelId);
	}
	
	/**
	 * Sends CALLERINFO.
	 * 
	 * @param callerPanelId int
	 * @param callerInfo CallerInfo
	 * @throws IOException
	 */
	public void sendCallerInfo(int callerPanelId, CallerInfo callerInfo) throws IOException {
		send("CALLERINFO`" + callerPanelId + "`" + callerInfo.stateString + "`" + callerInfo.lineId + "`" + callerInfo.callId+ "`" + 
		callerInfo.name + "`" + callerInfo.location + "`" + callerInfo.topic + "`" + (callerInfo.blackListed ? "true" : "false") + "`" + callerInfo.phoneNumber + 
		"`" + callerInfo.startTime + "`" + callerInfo.volume + "`" + callerInfo.isBusy + "`" + callerInfo.payload);
	}

	/**
	 * Sends call elapsed time.
	 * @param callerPanelId
	 * @param elapsedTime
	 * @throws IOException 
	 */
	public void sendCallElapsedTime(int callerPanelId, long elapsedTime) throws IOException {
		send("CALLELAPSEDTIME`" + callerPanelId + "`" + elapsedTime);
	}
	
	/**
	 * Sends call info.
	 * @param id
	 * @param text
	 * @throws IOException 
	 */
	public void sendCallInfo(int id, String text) throws IOException {
		send("CALLINFO`" + id + "`" + text);
	}
	
	/**
	 * Sends a special call message.
	 * 
	 * @param specialCall SpecialCall
	 * @param callStarted boolean
	 * @throws IOException
	 */
	public void sendSpecialCall(SpecialCall specialCall, boolean callStarted) throws IOException {
		send("SPECIALCALL`" + specialCall.callId + "`" + specialCall.type + "`" + (callStarted ? "true" : "false"));
	}
	
	/**
	 * Sends an attenuation change.
	 * 
	 * @param callerPanelId int
	 * @param attenuation int
	 * @throws IOException
	 */
	public void sendAttenuation(int callerPanelId, int attenuation) throws IOException {
		send("ATTENUATION`" + callerPanelId + "`" + attenuation);
	}
	
	/**
	 * Sends an off threshold change.
	 * 
	 * @param callerPanelId int
	 * @param offThresh int
	 * @throws IOException
	 */
	public void sendOffThresh(int callerPanelId, int offThresh) throws IOException {
		send("OFF_THRESH`" + callerPanelId + "`" + offThresh);
	}

	/**
	 * Sends a add phone book entry.
	 * @param entry
	 * @throws IOException 
	 */
	public void sendAddPhoneBookEntry(PhoneBookEntry entry) throws IOException {
		// Entries without a name or phone number are logged and not sent.
		if (entry.name == null || entry.phoneNumber == null) {
			log("sendAddPhoneBookEntry: bad phoneBookEntry");
			return;
		}
		send("ADD_PHONE_BOOK_ENTRY`" + entry.name + "`" + entry.phoneNumber + "`" + entry.location + "`" + entry.blackListed);
	}
	
	/**
	 * Sends a remove phone book entry.
	 * @param name
	 * @param phoneNumber
	 * @throws IOException 
	 */
	public void sendRemovePhoneBookEntry(String name, String phoneNumber) throws IOException {
		if (name == null || phoneNumber == null) {
			log("sendRemovePhoneBookEntry:  bad phoneBookEntry");
			return;
		}
		send("REMOVE_PHONE_BOOK_ENTRY`" + name + "`" + phoneNumber);
	}

	/**
	 * Sends add a call log entry.
	 * @param entry
	 * @throws IOException 
	 */
    public void sendAddCallLogEntry(CallLogEntry entry) throws IOException {
		if (entry.name == null || entry.phoneNumber == null) {
			log("sendAddCallLogEntry:  bad CallLogEntry");
			return;
		}
		send("ADD_CALL_LOG_ENTRY`" + entry.name + "`" + entry.phoneNumber + "`" + entry.location + "`" + entry.blackListed + "`" + entry.topic + "`" + entry.incoming + 
		"`" + entry.startTime + "`" + entry.duration);
    }

	/**
	 * Sends a call log request.
	 * @throws IOException 
	 */
	public void sendCallLogRequest() throws IOException {
		send("CALL_LOG_REQUEST");
	}

	/**
	 * Sends data to Echo Server.
	 * 
	 * Note:  We append the conference id plus a newline to the data. 
	 * 
	 * @param s String
	 * @throws IOException 
	 */
	private void send(String s) throws IOException {
		// In stand-alone mode every message is dropped silently, because no socket is ever opened.
		if (standAlone)  return;
		// After disconnected() runs, done is true and listener is null, so later sends are dropped
		// with a log line instead of an exception.
		if (!connected || done || listener == null) {
			log("Unable to send:  Not connected!");
			return;
		}
		// Null fields become empty fields, so the server never sees the literal text "null". For
		// example, "CALLINFO`3`null" is sent as "CALLINFO`3`".
		if (s.indexOf("`null") >= 0) {
			log("replacing `null with ` in " + s);
			s = s.replaceAll("`null", "`");
		}
		// A message containing "PING" or "CALLELAPSEDTIME" anywhere, or equal to the password, is
		// not logged. This keeps the password out of the log and the mix manager comments, and
		// keeps frequent messages from flooding them.
		if (s.indexOf("PING") < 0 && s.indexOf("CALLELAPSEDTIME") < 0 && !s.equals(Args.echoServerPassword)) {
			log("ECHO client sending '" + s + "'");
		}
		// Every outgoing message ends with the conference id and a newline. For example,
		// sendTalkMessage(true) writes "TALK`true`" followed by the conference id and "\n". The
		// server reads one line per message.
		s += "`" + conferenceId;
		s += "\n";
		if (output != null) {
			output.write(s.getBytes());
		} else {
			throw new IOException("Unable to send:   output stream is null.");
		}
	}

	/**
	 * Reader thread for Echo Server. 
	 */
	class Reader extends Thread {

		/**
		 * BufferedReader for reading lines from socket.
		 */
		private BufferedReader bufferedReader;
		
		/**
		 * Whether this reader has been stopped.
		 */
		private boolean done;

		/**
		 * Constructor, creates buffered reader and starts reading lines
		 * from Echo Server.
		 * 
		 * @param socket Socket
		 * @throws IOException
		 */
		public Reader(Socket socket) throws IOException {
			bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			start();
		}
		
		/**
		 * Stops reading and closes the buffered reader.
		 */
		public void done() {
			if (done) return;
			done = true;
			try {
				bufferedReader.close();
			} catch (IOException e) {
				log(Level.SEVERE, "Unable to close bufferedReader: " + e.getMessage());
			}
		}

		/**
		 * Read lines from Echo Server until done.
		 */
		public void run() {	
			while (!done) {
				String line;
				try {
					line = bufferedReader.readLine();
					// A null line means the server closed the stream.
					if (line == null) {
						disconnected(isScreener, DJJFrame.getMyCallId(), "Unable to read data!");
						return;
					}
					// PING and call log lines are not logged, to keep the log short.
					if (!line.startsWith("PING") && !line.startsWith("ADD_CALL_LOG_ENTRY")) {
						log("Got line " + line);
					}
				} catch (IOException e) {
					disconnected(isScreener, DJJFrame.getMyCallId(), e.getMessage());
					return;
				}
				// Any exception from processLine, such as a bad number, a missing field or an
				// unknown enum name, is logged with its stack trace. Reading then goes on, so one
				// bad line does not stop the reader.
				try {
					processLine(line);
				} catch (Exception e) {
					log("Exception! " + e.getMessage());
					e.printStackTrace();
					StackTraceElement[] stackTraceElements = e.getStackTrace();
					for (int i = 0; i < stackTraceElements.length; i++) {
						log(stackTraceElements[i].toString());
					}
				}
			} // loop until done.
		}

		/**
		 * Process incoming line.
		 * 
		 * @param line String
		 */
		private void processLine(String line) {
			// The listener is copied once, because disconnected() may set the field to null from
			// another thread. The null checks and the calls below then use the same reference.
			EchoConnectionListener listener = EchoConnection.this.listener;
			// PING, DUPLICATE, SHUTDOWN_* and COMMAND are matched by prefix on the raw line,
			// before any tokenizing or padding.
			if (line.startsWith("PING"))  {
				// Written by this reader thread and read by PingReceiver, which disconnects if it
				// goes stale.
				lastPingTime = System.currentTimeMillis();
				return;
			}
			if (line.startsWith("DUPLICATE"))  {
				listener.duplicate();
				return;
			}
			if (line.startsWith("SHUTDOWN_REQUEST")) {
				if (listener != null) 
					listener.shutdownRequest();
				return;
			}
			if (line.startsWith("SHUTDOWN_NOW")) {
				// Any "true" in a SHUTDOWN_NOW line is treated as a rejected password: a dialog is
				// shown and the process exits with status 999. Otherwise the third field, if
				// present, is forwarded as an SMS.
				if (line.indexOf("true") >= 0) {
					new MessageDialog(new JFrame(), "Invalid EchoServer password");
					System.exit(999);
				} else {
					String[] tokens = line.split("`");
					if (tokens.length >= 3) DJJFrame.sendSMS("SERVER_EXCEPTION", tokens[2]);
				}
				return;
			}
			if (line.startsWith("COMMAND")) {
				handleCommand(line);
				return;
			}
			// Tokenize line.
			line = line.replaceAll("``", "` `");
			if (line.endsWith("`")) line += " ";
			String tokens[] = line.split("`");
			for (int i = 0; i < tokens.length; i++) {
				tokens[i] = tokens[i].trim();
			}
			if (tokens[0].equals("NAME")) {
				if (tokens.length != 3) {
					log(Level.SEVERE, "Bad line:  " + line);
					return;
				}
				if (listener != null) listener.setName(tokens[2]);
				return;
			}
			if (tokens[0].equals("STATE")) {
				if (tokens.length != 4) {
					log(Level.SEVERE, "Bad line:  " + line);
					return;
				}
				int callerPanelId = Integer.parseInt(tokens[2]);
				if (listener != null) listener.setLocalState(tokens[1], callerPanelId);
				return;
			}
			if (tokens[0].equals("SERVER_VERSION")) {
				serverVersion = tokens[1];
				return;
			}
			if (tokens[0].equals("CONNECTED")) {
				String phoneNumberInfo = "";
				if (tokens.length >= 6) {
					phoneNumberInfo = tokens[5];
				}
				if (tokens.length >= 8) {
					DJJFrame.setNumberOfDJs(Integer.parseInt(tokens[6]));
					DJJFrame.setNumberOfScreeners(Integer.parseInt(tokens[7]));
				}
				if (listener != null) {
					// Any role containing "SCREENER" is reported as a screener. tokens[4] must be
					// an integer. The phone info is optional from 6 fields, and the DJ and
					// screener counts are read from 8 fields.
					if (tokens[1].equalsIgnoreCase("SCREENER")) {
						listener.connected(true, tokens[1], tokens[2].equalsIgnoreCase("true"), tokens[3].equalsIgnoreCase("true"),
								Integer.parseInt(tokens[4]), phoneNumberInfo);
					} else if (tokens[1].indexOf("SCREENER") >= 0) {
						listener.connected(true, tokens[1], tokens[2].equalsIgnoreCase("true"), tokens[3].equalsIgnoreCase("true"),
								Integer.parseInt(tokens[4]), phoneNumberInfo);
					} else {
						listener.connected(false, tokens[1], tokens[2].equalsIgnoreCase("true"), tokens[3].equalsIgnoreCase("true"),
								Integer.parseInt(tokens[4]), phoneNumberInfo);
					}
				}
				return;
			}
			if (tokens[0].equals("DISCONNECTED")) {
				if (listener != null) {
					if (tokens.length >= 5) {
						// As in CONNECTED, the DJ count comes before the screener count. Here they
						// are fields 3 and 4.
						DJJFrame.setNumberOfScreeners(Integer.parseInt(tokens[4]));
						DJJFrame.setNumberOfDJs(Integer.parseInt(tokens[3]));
					}
					if (tokens[1].indexOf("SCREENER") >= 0) {
						// A DISCONNECTED for our own call id runs the full teardown. For any other
						// id it is only passed to the listener.
						disconnected(true, tokens[1], "RECEIVED DISCONNECTED MESSAGE");
					} else {
						disconnected(false, tokens[1], "RECEIVED DISCONNECTED MESSAGE");
					}
				}
				return;
			}
			if (tokens[0].equals("ESTABLISHED")) {
				if (listener != null) listener.established(tokens[1]);
				return;
			}
			if (tokens[0].equals("CHAT")) {
				if (tokens.length < 3) {
					log(Level.SEVERE, "Bad line:  " + line);
					return;
				}
				if (listener != null) listener.chatLine(tokens[1], tokens[2]);
				return;
			}
			if (tokens[0].equals("CONFIGURATION_INFO")) {
				if (tokens.length != 11) {
					log(Level.SEVERE, "Bad line:  " + line);
					return;
				}
				if (listener != null) listener.setConfigurationInfo(tokens[1], tokens[2], tokens[3].equalsIgnoreCase("true"),
						tokens[4].equalsIgnoreCase("true"), tokens[5].equalsIgnoreCase("true"), tokens[6].equalsIgnoreCase("true"), 
						tokens[7].equalsIgnoreCase("true"), tokens[8].equalsIgnoreCase("true"), tokens[9].equalsIgnoreCase("true"));
				return;
			}
			if (tokens[0].equals("DIAL")) {
				if (tokens.length != 4) {
					log(Level.SEVERE, "Bad line:  " + line);
					return;
				}
				int callerPanelId;
				try {
					callerPanelId = Integer.parseInt(tokens[2]);
				} catch (NumberFormatException e) {
					log(Level.SEVERE, "Invalid caller panel number:  " + tokens[2]);
					return;
				}
				if (listener != null) 
					listener.dial(tokens[1], callerPanelId);
				return;
			}
			if (tokens[0].equals("TALK")) {
				if (listener != null) listener.talk(tokens[1].equalsIgnoreCase("true"));
				return;
			}
			if (tokens[0].equals("LISTEN")) {
				if (listener != null) listener.listen(tokens[1].equalsIgnoreCase("true"));
				return;
			}
			if (tokens[0].equals("MICVOLUME")) {
				int volume;
				try {
					volume = Integer.parseInt(tokens[1]);
				} catch (NumberFormatException e) {
					log(Level.SEVERE, "Invalid volume:  " + tokens[1]);
					return;
				}
				if (listener != null) listener.micVolume(volume, tokens[2].equalsIgnoreCase("true"));
				return;
			}
			if (tokens[0].equals("SPECIALCALL")) {
				if (tokens.length < 4) {
					log(Level.SEVERE, "Missing tokens:  " + line);
					return;
				}
				SpecialCall.Type type = SpecialCall.Type.valueOf(tokens[2]);
				SpecialCall specialCall = new SpecialCall(tokens[1], type);
				listener.handleSpecialCall(specialCall, tokens[3].equalsIgnoreCase("true"), false);
				return;
			}
			if (tokens[0].equals("SPECIALCALLLIST")) {
				// The rest of the line is read as pairs of call id and type. An odd count is
				// rejected. An unknown type makes valueOf throw, and run() catches and logs it.
				line = line.substring("SPECIALCALLLIST`".length());
				String[] s = line.split("`");
				if (s.length % 2 != 0) {
					log(Level.SEVERE, "Missing tokens:  " + line);
					return;
				}
				ArrayList<SpecialCall> specialCalls = new ArrayList<SpecialCall>();
				for (int i = 0; i < s.length; i += 2) {
					SpecialCall.Type type = SpecialCall.Type.valueOf(s[i + 1]);
					specialCalls.add(new SpecialCall(s[i], type));
				}
				listener.updateSpecialCallList(specialCalls);
				return;
			}
			if (tokens[0].equals("CALLERINFOREQUEST")) {
				if (listener != null) listener.sendCallerInfo(Integer.parseInt(tokens[1]));
				return;
			}
			if (tokens[0].equals("CALLERINFO")) {
				// No length check here. A short line throws ArrayIndexOutOfBoundsException, which
				// run() catches. A payload of "null" is read as "0".
				String payload = tokens[13];
				if (payload.equals("null")) payload = "0";
				CallerInfo callerInfo = new CallerInfo(tokens[2], tokens[3], tokens[4], tokens[5], tokens[6], tokens[7], tokens[8].equals("true"), tokens[9], 
						Long.parseLong(tokens[10]), Integer.parseInt(tokens[11]), tokens[12].equals("true"), payload);
				if (listener != null) listener.setCallerInfo(Integer.parseInt(tokens[1]), callerInfo);
				return;
			}
			if (tokens[0].equals("CALLERVOLUME")) {
				int callerPanelId;
				try {
					callerPanelId = Integer.parseInt(tokens[1]);
				} catch (NumberFormatException e) {
					log(Level.SEVERE, "Invalid volume:  " + tokens[1]);
					return;
				}
				int volume;
				try {
					volume = Integer.parseInt(tokens[2]);
				} catch (NumberFormatException e) {
					log(Level.SEVERE, "Invalid volume:  " + tokens[2]);
					return;
				}
				if (listener != null) listener.callerVolume(callerPanelId, volume);
				return;
			}
			if (tokens[0].equals("MONITORVOLUME")) {
				if (listener != null) listener.monitorVolume(Integer.parseInt(tokens[1]));
				return;
			}
			if (tokens[0].equals("NUMBER_OF_LINES")) {
				if (listener != null) listener.numberOfLines(Integer.parseInt(tokens[1]));
				return;
			}
			if (tokens[0].equals("BUSYALL")) {
				if (listener != null) listener.busyAll(tokens[1].equalsIgnoreCase("true"));
				return;
			}	
			if (tokens[0].equals("AUTOAIR")) {
				if (listener != null) listener.autoAir(tokens[1].equalsIgnoreCase("true"));
				return;
			}
			if (tokens[0].equals("AUTOHOLD")) {
				if (listener != null) listener.autoHold(tokens[1].equalsIgnoreCase("true"));
				return;
			}		
			if (tokens[0].equals("RECORD_CONFERENCE")) {
				if (listener != null) listener.record(tokens[1].equalsIgnoreCase("true"));
				return;
			}		
			if (tokens[0].equals("ATTENUATION")) {
				if (listener != null) listener.setAttenuation(Integer.parseInt(tokens[2]));
				return;
			}
			if (tokens[0].equals("OFF_THRESH")) {
				if (listener != null) listener.setOffThresh(Integer.parseInt(tokens[2]));
				return;
			}
			if (tokens[0].equals("DUMP")) {
				if (listener != null) listener.dump(tokens[1].equalsIgnoreCase("true"));
				return;
			}
			if (tokens[0].equals("ADD_PHONE_BOOK_ENTRY")) {
				if (tokens[1] == null || tokens[2] == null || tokens[3] == null || tokens[4] == null) {
					log("Received bad phoneBookEntry");
					return;
				}
				if (listener != null) listener.addPhoneBookEntry(new PhoneBookEntry(tokens[1], tokens[2], tokens[3], tokens[4].equals("true")));
				return;
			}
			if (tokens[0].equals("REMOVE_PHONE_BOOK_ENTRY")) {
				if (tokens.length < 3 || tokens[1] == null || tokens[2] == null) {
					log("Received bad phoneBookEntry");
					return;
				}
				if (listener != null) listener.removePhoneBookEntry(tokens[1], tokens[2]);
				return;
			}
			if (tokens[0].equals("ADD_CALL_LOG_ENTRY")) {
				// Lines with fewer than 9 fields are rejected.
				if (tokens.length < 9) {
					log("Bad call log entry!  Server needs to be updated");
					return;
				}
				if (tokens[1] == null || tokens[2] == null || tokens[3] == null || tokens[5] == null) {
					log("Received bad phoneBookEntry");
					return;
				}
				if (listener != null) 
					listener.addCallLogEntry(new CallLogEntry(tokens[1], tokens[2], tokens[3], tokens[4].equals("true"),
							tokens[5], tokens[6].equals("true"), tokens[7], tokens[8]));
				return;
			}
			log(Level.SEVERE, "Got unexpected message: " + line);
		}  // processLine.
		
		/**
		 * Handle commands and responses.
		 * @param line
		 */
		private void handleCommand(String line) {
			// The raw line is expected as "COMMAND`name=size:screener:showMix`SUCCESS", or with an
			// error message as a fourth field. For example, "COMMAND`minjb=40:true:false`SUCCESS"
			// gives isMin true, jbSize 40, isScreener true and isShowMix false. This matches the
			// format sent by setJitterBufferSize.
			String[] tokens = line.split("`");
			if (tokens.length < 3) {
				log(Level.SEVERE, "Bad command");
				return;
			}
			String response = tokens[2];
			if (!response.equals("SUCCESS")) {
				if (tokens.length < 4) {
					log(Level.SEVERE, "Missing error message!");
					return;
				}
				// A failed response is passed on as "status`message".
				response += "`" + tokens[3];
			}
			tokens = tokens[1].split("=");
			String[] values = null;
			if (tokens.length > 1) {
				values = tokens[1].split(":");				
			}
			if (tokens[0].equalsIgnoreCase("minjb") || tokens[0].equalsIgnoreCase("maxjb")) {
				if (values == null || values.length < 3) {
					log(Level.SEVERE, "missing jb size");
					return;
				}
				int jbSize;
				try {
					jbSize = Integer.parseInt(values[0]);
				} catch (NumberFormatException e) {
					log(Level.SEVERE, "Invalid jb size");
					return;
				}
				// This flag comes from the command, not from this connection's own role.
				boolean isScreener = false;
				if (values[1].equalsIgnoreCase("true")) isScreener = true;
				boolean isShowMix = false;
				if (values[2].equalsIgnoreCase("true")) isShowMix = true;
				listener.setJitterBufferSize(response, tokens[0].equalsIgnoreCase("minjb"), jbSize, isScreener, isShowMix);
				return;
			}
			log(Level.SEVERE, "Unknown command " + tokens[0]);
		}	
	}

	/**
	 * Sets the jitter buffer size.
	 * 
	 * @param isMin boolean
	 * @param jbSize int
	 * @param isScreener 
	 * @param isShowMix 
	 * @throws IOException 
	 */
	public void setJitterBufferSize(boolean isMin, int jbSize, boolean isScreener, boolean isShowMix) throws IOException {
		// The reply to this command is handled by Reader.handleCommand.
		send("COMMAND`" + (isMin ? "minjb=" : "maxjb=") + jbSize + ":" + isScreener + ":" + isShowMix);
	}

	/**
	 * Answers whether or not we are connected to the Echo Server.
	 * 
	 * @return boolean
	 */
	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * Called when we get disconnected from the Echo Server.
	 * 
	 * @param isScreener boolean
	 * @param callId String
	 * @param reason String
	 */
	private void disconnected(boolean isScreener, String callId, String reason) {
		disconnected(isScreener, callId, reason, false);
	}
	
	/**
	 * Called when we get disconnected from the Echo Server.
	 * 
	 * @param isScreener boolean
	 * @param callId String
	 * @param reason String
	 */
	private void disconnected(boolean isScreener, String callId, String reason, boolean isDuplicate) {
		log("DISCONNECTED " + reason + " isScreener " +  isScreener + " callId " + callId + " " + "isDuplicate " + isDuplicate + " already disconnected " + disconnected + 
				" numberOfDJs " + DJJFrame.numberOfDJs() + " numberOfScreeners " + DJJFrame.numberOfScreeners());
		// Only a disconnect for our own call id tears this connection down. Others are just
		// reported.
		if (!callId.equals(DJJFrame.getMyCallId())) {
			listener.disconnected(isScreener, callId, reason);
			return;
		}
		
		/*
		 * We use synchronization to avoid a round robin of disconnected messages.
		 */
		synchronized(this) {
			if (disconnected) {
				log("Already Disconnected!");
				return;
			}
			disconnected = true;
			// Setting done stops the connect retry loop and both pinger loops, and makes send drop
			// messages.
			done = true;
		}
		// Closing the socket makes a blocked readLine in the reader fail. That leads back here and
		// returns at the check above.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				log(Level.SEVERE, "Unable to close sockets: " + " " + e.getMessage());
			}
		}
		socket = null;
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				log(Level.SEVERE, "Unable to close output: " + " " + e.getMessage());
			}
		}
		if (reader != null) 
			reader.done();
		// When isDuplicate is true, the listener is not notified.
		if (isDuplicate) {
			log("Not notifying listeners:  Duplicate");
		} else {
			log("EchoConnection disconnected() "+ this);
			listener.disconnected(isScreener, callId, reason);
		}
		// With the listener null, send refuses to write and processLine skips its guarded
		// callbacks.
		listener = null;
		connected = false;
	}
	
}
