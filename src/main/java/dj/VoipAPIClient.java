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
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

public class VoipAPIClient extends Thread {

	private static final Logger logger = Logger.getLogger(VoipAPIClient.class.getName());
	private int UTCOffset;

	private static VoipAPIClient voipAPIClient;

	private static void log(String message) {
		DJJFrame.log(message);
	}

	public static VoipAPIClient getInstance() {
		if (voipAPIClient == null) {
			voipAPIClient = new VoipAPIClient();
		}
		return voipAPIClient;
	}

	private VoipAPIClient() {

		UTCOffset = Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis()) / 1000 / 3600;

		if (Args.voipAPIServer != null) {
			server = Args.voipAPIServer;
		} else {
			log("VoipAPI Server using voice bridge IP");
			server = Args.bridgeIP;
		}

		if (Args.voipAPIServerPort != 0) {
			serverPort = Args.voipAPIServerPort;
		} else {
			// use bridge port + 9
			log("VoipAPI Server using voice bridge SIP port + 9");
			serverPort = Args.bridgeSIPPort + 9;
		}
		log("VoipAPI server " + server + " VoipAPI server port " + serverPort);

		try {
			connect();
		} catch (IOException e) {
			log("Unable to connect to " + server + " port " + serverPort + ".  Retrying once every 2 seconds.");
		}

		// this Timer will try to connect every two seconds
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				if (connected) {
					return;
				}
				try {
					connect();
				} catch (IOException e) {
				}
			}
		}, 2000L, 2000L);
	}
	private static int serverPort;
	private static String server;
	private Socket socket;
	private DataOutputStream output;
	private BufferedReader bufferedReader;
	private InetSocketAddress isa;
	private volatile boolean connected;

	private void closeSocket() {
		connected = false;
		try {
			socket.close();
		} catch (IOException e1) {
		}
	}

	private void connect() throws IOException {

		try {
			isa = new InetSocketAddress(InetAddress.getByName(server), serverPort);
		} catch (UnknownHostException ex) {
			throw new IOException("Invalid Server IP Address " + server);
		}

		socket = new Socket();
		try {
			socket.connect(isa);
		} catch (IOException e1) {
			throw new IOException("Unable to connect to " + isa + ": " + isa + " " + e1.getMessage());
		}

		log("voipAPIClient:  connected");

		try {
			output = new DataOutputStream(socket.getOutputStream());
		} catch (IOException ex) {
			throw new IOException("Unable to get output stream to server: " + ex.getMessage());
		}

		try {
			bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		} catch (IOException e2) {
			throw new IOException("Unable to get buffered reader to server: " + e2.getMessage());
		}

		connected = true;

		new VoipAPIReader(bufferedReader);
		write("SMS_ENABLE`" + Args.bridgeIP + "`" + Args.phoneNumber);

	}
	/**
	 * CDR listeners.
	 */
	private ArrayList<CDRListener> cdrListeners = new ArrayList<CDRListener>();

	/**
	 * Adds CDR observer.
	 *
	 * @param listener The observer.
	 */
	public void addCDRListener(CDRListener listener) {
		synchronized (cdrListeners) {
			cdrListeners.add(listener);
		}
	}

	/**
	 * Removes CDR observer.
	 *
	 * @param listener The observer.
	 */
	public void removeCDRListener(CDRListener listener) {
		synchronized (cdrListeners) {
			cdrListeners.remove(listener);
		}
	}

	/**
	 * Sends new event to all CDR observers.
	 */
	public void notifyCDRListeners(String message) {
		synchronized (cdrListeners) {
			for (CDRListener listener : cdrListeners) {
				listener.cdrMessage(message);
			}
		}
	}
	/**
	 * Billing listeners.
	 */
	private ArrayList<BillingDateListener> billingDateListeners = new ArrayList<BillingDateListener>();

	/**
	 * Adds BillingDate observer.
	 *
	 * @param listener The observer.
	 */
	public void addBillingDateListener(BillingDateListener listener) {
		synchronized (billingDateListeners) {
			billingDateListeners.add(listener);
		}
	}

	/**
	 * Removes BillingDate observer.
	 *
	 * @param listener The observer.
	 */
	public void removeBillingDateListener(BillingDateListener listener) {
		synchronized (billingDateListeners) {
			billingDateListeners.remove(listener);
		}
	}

	/**
	 * Sends new event to all BillingDate observers.
	 */
	public void notifyBillingListeners(String message) {
		synchronized (billingDateListeners) {
			for (BillingDateListener listener : billingDateListeners) {
				listener.billingDateMessage(message);
			}
		}
	}
	/**
	 * SMS listeners.
	 */
	private ArrayList<SMSListener> smsListeners = new ArrayList<SMSListener>();

	/**
	 * Adds sms listener
	 *
	 * @param listener The observer.
	 */
	public void addSMSListener(SMSListener listener) {
		synchronized (smsListeners) {
			smsListeners.add(listener);
		}
	}

	/**
	 * Removes sms observer.
	 *
	 * @param listener The observer.
	 */
	public void removeSMSListener(SMSListener listener) {
		synchronized (smsListeners) {
			smsListeners.remove(listener);
		}
	}

	/**
	 * Sends new event to all sms observers.
	 */
	public void notifySMSListeners(String line, boolean smsSend) {
		log("Notify sms listeners: " + smsListeners.size() + " " + line);
		synchronized (smsListeners) {
			for (SMSListener listener : smsListeners) {
				if (smsSend) {
					listener.smsMessageSent(line);
				} else {
					listener.smsMessageReceived(line);
				}
			}
		}
	}

	public class VoipAPIReader extends Thread {

		private BufferedReader bufferedReader;

		public VoipAPIReader(BufferedReader bufferedReader) {
			this.bufferedReader = bufferedReader;
			start();
		}

		public void run() {

			String line = null;

			while (connected) {
				try {
					line = bufferedReader.readLine();
				} catch (IOException ex) {
					log("VoipAPIREADER unable to readLine! " + ex.getMessage());
					break;
				}

				if (line == null) {
					log("VoipAPIREADER unable to get data readLine returned null!");
					break;
				}

				if (line.startsWith("CDR")) {
					notifyCDRListeners(line);
				} else if (line.startsWith("BILLING")) {
					notifyBillingListeners(line);
				} else if (line.startsWith("SMS_SEND")) {
					notifySMSListeners(line, true);
				} else if (line.startsWith("SMS_RECEIVE")) {
					notifySMSListeners(line, false);
				} else if (line.startsWith("SMS_ENABLE")) {
					log(line);
				} else {
					log("Invalid line: " + line);
				}
			}

			log("VoipAPIReader disconnected");
			closeSocket();
		}
	}

	private void write(String data) throws IOException {
		data = data + "\n";
		try {
			output.write(data.getBytes());
		} catch (IOException ex) {
			closeSocket();
			throw new IOException("Unable to write data " + ex.getMessage());
		}
	}

	public void getCDR(String startDate, String endDate, boolean summary) throws IOException {
		if (!connected) {
			throw new IOException("getCDR:  not connected");
		}
		String request;
		if (summary) {
			request = "CDR_SUMMARY";
		} else {
			request = "CDR";
		}
		write(request + "`" + Args.conferenceId + "`" + startDate + "`" + endDate + "`" + UTCOffset);
	}

	public void getPreviousBillingDate() throws IOException {
		if (!connected) {
			throw new IOException("getPreviousBillingDate:  not connected");
		}
		write("BILLING_DATE`" + Args.conferenceId);
	}

	public synchronized void sendSMS(String name, String from, String to, String message) throws IOException {
		if (!connected) {
			throw new IOException("sendSMS:  not connected");
		}
		from = PhoneBookEntry.cleanPhoneNumber(from);
		to = PhoneBookEntry.cleanPhoneNumber(to);
		write("SMS_SEND`" + name.replaceAll("[`\r\n]", " ") + "`" + from + "`" + to + "`" + message.replaceAll("[`\r\n]", " "));
	}

	public static void main(String args[]) {

		if (args.length != 2) {
			log("Usage: java VoipAPIClient <server address> <server port>");
			System.exit(1);
		}
		Args.voipAPIServer = args[0];
		if (args.length == 2) {
			try {
				Args.voipAPIServerPort = Integer.parseInt(args[1]);
			} catch (NumberFormatException ex) {
				log("Invalid server port:  " + args[1]);
				System.exit(2);
			}
		}
		try {
			VoipAPIClient voipAPIClient = new VoipAPIClient();
			voipAPIClient.getCDR("2017-09-01", "2017-09-28", false);
		} catch (IOException e) {
			log(e.getMessage());
			System.exit(4);
		}
	}
}
