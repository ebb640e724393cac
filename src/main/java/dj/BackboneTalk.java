/*
 * Shows a login window that collects a customer id, a user name, a role and an auto-login choice,
 * turns the customer id into startup arguments, and then launches the main frame. main sets up
 * file logging, detects the operating system and look and feel, and builds the window on the event
 * thread. The constructor parses the command line, restores saved preferences through
 * ConfigurationDialog, falls back to backup files, and may log in at once when auto login is on.
 * Login runs getConfigurationInfo, which tries a direct URL, then each entry of the static urls
 * list, then a local backup, and feeds the text through formatArgs into Args. ok then copies the
 * form into Args, saves only changed preferences, hides the window and starts DJJFrame.
 */
package dj;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.ButtonGroup;
import javax.swing.ComboBoxEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Implements DocumentListener so that text inserted into the customer id editor re-runs
 * enableOkButton.
 */
public class BackboneTalk extends JFrame implements DocumentListener {
	
	/**
	 * Names of backup files passed to read and write; they resolve inside
	 * Args.clientBackboneTalkDirectory when set, otherwise inside ~/BackboneTalk.
	 */
	public static final String CUSTOMER_ID_LIST = ".CustomerIdList";
	public static final String USER_NAME = ".UserName";
	
    /**
     * setupLogger walks up from this logger to the root logger and attaches the file handler
     * there, so every java.util.logging logger in the process writes to the same file.
     */
    private static final Logger logger = Logger.getLogger(BackboneTalk.class.getName());
    /**
     * setupLogger fills these three fields; logFilePath may end up pointing at a system temp file
     * when the log directory cannot be used.
     */
    private static String logDirPath;
    private static String logFilePath;
    private static String logFileName;
    
    /**
     * Placeholder shown in gray when no customer id is known; while it shows, defaultCustomerId
     * keeps Login disabled.
     */
    private static final String DEFAULT_CUSTOMER_ID = "Enter your Customer Id...";
    private static final String DEFAULT_NAME = "Enter your name...";
    
    /**
     * True while the matching field still shows its placeholder; enableOkButton refuses to enable
     * Login while either flag is set, and the first key release (id) or focus gain (name) clears
     * it.
     */
    private boolean defaultCustomerId;
    private boolean defaultName;
    
    /**
     * Kept so that ok can pass the same command-line arguments on to DJJFrame.initialize.
     */
    private String[] arguments;
    
	public static void log (String message) {
		log(Level.INFO, message);
	}
    	
	/**
	 * Every message in this class goes through DJJFrame.log, including the ones setupLogger writes
	 * while it is still choosing the file.
	 */
	public static void log (Level level, String message) {
		DJJFrame.log(level, message);
	}
	
	public static String getLogDirPath() {
		return logDirPath;
	}
	
	public static String getLogFilePath() {
		return logFilePath;
	}
	
	public static String getLogFileName() {
		return logFileName;
	}
	
	/**
	 * Maps the short key shown in the combo box, without its asterisks, to the full customer id;
	 * for example "acme" maps to "acme:42". addItems fills it, and both Login paths look up the
	 * stripped selection here, falling back to the raw text when no entry exists.
	 */
	private HashMap<String, String> customerIdHashMap = new HashMap<String, String>();
	
	/**
	 * Preferences as they stood at startup; ok compares the submitted values against these and
	 * writes to ConfigurationDialog only what changed. originalCustomerIdList is the stored list
	 * joined with commas.
	 */
	private String originalCustomerIdList;
	private String originalUserName;
	private String originalRole;
	private boolean originalNoSignOn;
    
    /**
     * Set by main from system properties before the window is built; isMacOS, isWindows and
     * isLinux are derived from osName.
     */
    public static String osName;
    public static String osVersion;
    
    private static boolean isMacOS;
    private static boolean isWindows;
    private static boolean isLinux;
    
    /**
     * Runs on the event thread from main. The order matters: Args must be parsed before the role
     * and auto-login decisions read it, and the combo box must be filled before the placeholder
     * and Login-button logic inspect it.
     */
    private BackboneTalk(String[] arguments) {
    	this.arguments = arguments;
    	log("Java version: " + System.getProperty("java.version"));
    	log("Java home: " + System.getProperty("java.home"));
    	log("Build date: " + Version.getBuildDate());
    	log("Version: " + Version.getVersion());
    	log("CLASS PATH:  " + System.getProperty("java.class.path"));
        initComponents();
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Resets the stored server URL list to empty before getServerURLList reads it below.
        ConfigurationDialog.setServerConfigURLList("");
        
        // A parse failure prints usage and ends the process with status 40, so nothing after this
        // block runs on bad arguments.
        try {
        	new Args(arguments);
        } catch (ParseException e) {
        	Args.usage();
        	log(Level.SEVERE, e.getMessage());
        	System.exit(40);
        }
        
        // Must follow argument parsing; it appends to the static urls list that
        // getConfigurationInfo walks.
        getServerURLList();
        
        Launcher.logDiskSpace();
    	new VersionCheckDialog(new JFrame(), false);
 		
        // If new instance set the role to opposite of preference
 		
 		if (Args.newInstance) {
 			// A new instance takes the opposite of the preferred role. Unless the multi-session
 			// menu is enabled, the radio button for the other role is disabled, which locks the
 			// flipped role. For example, a Talent preference becomes Screener, and the Talent
 			// button is greyed out.
 			Args.isScreener = !Args.isScreener;
 			log("New instance: " + Args.isScreener + Args.enableMultiSessionMenu);
 			if (!Args.enableMultiSessionMenu) {
 				if (Args.isScreener) {
 					DJTalentRadioButton.setEnabled(false);
 				} else {
 					producerScreenerRadioButton.setEnabled(false);
 				}
 			}
 		} else {
 			// Otherwise the saved last role decides; only the exact string "Screener" selects that
 			// role, and any other value or no value means Talent.
 			String lastRole = ConfigurationDialog.getLastRole();
 			if (lastRole != null) {
 				Args.isScreener = lastRole.equals("Screener");
 			} else {
 				Args.isScreener = false;
 			}
 		}
 		
 		// Only the screener button is set. The button group deselects Talent when this is true,
 		// and false leaves Talent selected as initComponents left it.
 		producerScreenerRadioButton.setSelected(Args.isScreener);
 		
        log(Level.INFO, "user.dir " + System.getProperty("user.dir"));
        okButton.requestFocus();
        // Registers this frame on the editor's document so inserted text re-runs enableOkButton
        // through insertUpdate and changedUpdate.
        JTextComponent tc = (JTextComponent)customerIdComboBox.getEditor().getEditorComponent();
        tc.getDocument().addDocumentListener(this);
 		
        log(Level.INFO, "new instance " + Args.newInstance + " my role " + Args.isScreener);
        // A new instance never auto-logs in and the checkbox is locked off. Otherwise, when the
        // command line did not specify the option, the saved auto-login preference decides.
        if (Args.newInstance) {
        	Args.noSignOn = false;
        	autoLoginCheckBox.setSelected(false);
        	autoLoginCheckBox.setEnabled(false);
 		} else if (!Args.noSignOnSpecified){
 			Args.noSignOn = ConfigurationDialog.getAutoLogin();
 			log(Level.INFO, "noSign on from config is " + Args.noSignOn);
 		} 
        
        String name = ConfigurationDialog.getUserName();
        
        log(Level.INFO, "USER NAME "+ name + " role " + Args.isScreener);
        if (name != null && name.length() > 0) {
        	nameTextField.setText(name);
        }
        
        autoLoginCheckBox.setSelected(Args.noSignOn);
        log(Level.INFO, "noSignOn " + Args.noSignOn);
        
        String[] list = ConfigurationDialog.getCustomerIdList();
        
        // Joins the stored ids with commas, for example {"a:1","b:2"} becomes "a:1,b:2"; the
        // result stays empty when nothing is stored.
        originalCustomerIdList = "";
        if (list != null) {
        	for (int i = 0; i < list.length; i++) {
        		if (i > 0) {
        			originalCustomerIdList = originalCustomerIdList + ",";
        		}
        		originalCustomerIdList = originalCustomerIdList + list[i];
        	}
        }
        
        log(Level.INFO, "Original CustomerIdList: " + originalCustomerIdList);
        originalUserName = ConfigurationDialog.getUserName();
        log(Level.INFO, "Original user name: " + originalUserName);
        
        originalRole = ConfigurationDialog.getLastRole();
        log(Level.INFO, "Original role: " + originalRole);
        
        originalNoSignOn = Args.noSignOn;
        log(Level.INFO, "Original noSignOn: " + originalNoSignOn);
        
        String[] customerIdList = ConfigurationDialog.getCustomerIdList();
        
        if (customerIdList != null) {
        	String s = "CustomerIdList: ";
        	for (int i = 0; i < customerIdList.length; i++) {
        		s = s + customerIdList[i] + " ";
        	}
        	log(s);
        } else {
        	log("CustomerIdList is null.");
        }
        
       	// With auto login on, the first stored id is resolved immediately and ok() logs in. The
       	// return skips the rest of setup, so this window is never made visible. A failed lookup is
       	// only logged, and the normal form is built below.
       	if (customerIdList != null) {
       		addItems(customerIdList);
            if (Args.noSignOn) {
            	try {
            		Args.name = nameTextField.getText();
            		getConfigurationInfo(customerIdList[0]);
            		ok();
            		return;
            	} catch (IOException e) {
            		log(Level.INFO, e.getMessage());
            	} catch (ParseException e) {
            		log(Level.INFO, e.getMessage());
            	}
            }
		}
       	
        // An explicit server config URL from the arguments replaces every stored id and becomes
        // the only combo box entry.
        if (Args.serverConfigURL != null && Args.serverConfigURL.length() > 0) {
        	log("Removing all items from customerIdCombox");
        	customerIdComboBox.removeAllItems();
        	customerIdHashMap.clear();
        	customerIdComboBox.addItem(Args.serverConfigURL);
        }
            
        // Starts disabled; the enableOkButton calls further down decide the real state once the
        // fields are filled.
        okButton.setEnabled(false);
        getRootPane().setDefaultButton(okButton);
        
		JTextField customerIdTextField = (JTextField)customerIdComboBox.getEditor().getEditorComponent();
        // Any key release in the customer id editor drops the placeholder flag, restores black
        // text and re-checks the button, so the placeholder counts as cleared after the first
        // keystroke.
        customerIdTextField.addKeyListener(new KeyListener() {
        	
			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
				JTextField textField = (JTextField) e.getSource();
				  
				log("Customer Id key released: " + textField.getText() + " defaultCustomerId " + defaultCustomerId);
				if (defaultCustomerId) {
					defaultCustomerId = false;
				}
				
				enableOkButton();
				textField.setForeground(Color.BLACK);
			}

			@Override
			public void keyTyped(KeyEvent e) {
			}
        });
        
        ComboBoxEditor editor = customerIdComboBox.getEditor();
        JTextField textField  = (JTextField) editor.getEditorComponent();
        
        log("customer item count: " + customerIdComboBox.getItemCount());
        
        if (customerIdComboBox.getItemCount() > 0) {
        	
        	// Snapshot of the entries, guarded by the list's own lock; reloadComboBox restores
        	// from it whenever the combo box is later found empty.
        	synchronized (comboBoxItems) {
        		for (int i = 0; i < customerIdComboBox.getItemCount(); i++) {
        			comboBoxItems.add((String) customerIdComboBox.getItemAt(i));
        		}
        	}
        	
			log("First customer Id is " + textField.getText());
			// Selecting an index fires item events into customerIdComboBoxItemStateChanged; the
			// empty check afterwards re-adds the snapshot if the list was emptied in the meantime.
			customerIdComboBox.setSelectedIndex(0);
			
			if (customerIdComboBox.getItemCount() <= 0) {
				log("Combobox is now empty!");
				reloadComboBox();
			}
		} else {
			
			log("There are no customer Id's: '" + customerIdList + "'");
			
			// With no stored ids, this tries the backup list written by updateCustomerIdList. read
			// returns "" for a missing file, so the length test chooses between restoring the
			// comma list and showing the gray placeholder.
			String s = read(CUSTOMER_ID_LIST);
			
			DJJFrame.sendSMS("LOGIN_ERROR", "Backup customer Id's: '" + s + "'");
			
			if (s.length() > 0) {
				DJJFrame.sendSMS("LOGIN_ERROR", "There are no customer Id's! '" + customerIdList + "'");
				// A backup of "a:1,b:2" yields two entries, and the stored preference is restored
				// from the same text.
				customerIdList = s.split(",");
				log("USING BACKUP CUSTOMER ID INFO: " + s); 
				addItems(customerIdList);
				ConfigurationDialog.setCustomerIdList(s);
			} else {
				log("THERE IS NO BACKUP CUSTOMER ID INFO"); 
				textField.setText(DEFAULT_CUSTOMER_ID);
				textField.setForeground(Color.GRAY);
				defaultCustomerId = true;
			}
			
			// Selecting all the text lets the first keystroke replace whatever is shown.
			textField.selectAll();
		}
        
        enableOkButton();
        
        // The name uses the same fallback: the backup file first, otherwise a light-gray
        // placeholder that keeps Login disabled until the field gains focus.
        if (nameTextField.getText().length() == 0) {
				
			log("There is no name saved in preferences!");
			DJJFrame.sendSMS("LOGIN_ERROR", "There is no name saved in preferences!");
			
			name = read(USER_NAME);
			
			DJJFrame.sendSMS("LOGIN_ERROR", "Backup user name: '" + name + "'");
			
			if (name.length() > 0) {
				log("USING BACKUP USER NAME " + name);
				nameTextField.setText(name);
			} else {
				log("THERE IS NO BACKUP USER NAME"); 
				nameTextField.setText(DEFAULT_NAME);
				defaultName = true;
					
				nameTextField.setFont(new Font("Lucida Grande", 1, 14));
				nameTextField.setForeground( new Color(204, 204, 204));
			}
		}
        	
        
        nameTextField.addFocusListener(new FocusListener() {
        	
			@Override
			public void focusGained(FocusEvent e) {
		        // Deferred with invokeLater so it runs after the focus event is handled; the
		        // placeholder is cleared only the first time, while the color reset repeats
		        // harmlessly.
		        SwingUtilities.invokeLater(new Runnable() {
		        	public void run() {
		        		if (defaultName) {
		        			defaultName = false;
		        			BackboneTalk.this.nameTextField.setText("");
		        		}
						
						BackboneTalk.this.nameTextField.setForeground( Color.BLACK);
		        	}
		        });
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
        		
        });
        
        enableOkButton();
        
        // Reached only when auto login did not return early.
        setVisible(true);
    }
        
    public static String getOsName() {
		return osName;
	}

	public static String getOsVersion() {
		return osVersion;
	}

	public static boolean isMacOS() {
		return isMacOS;
	}

	public static boolean isWindows() {
		return isWindows;
	}

	public static boolean isLinux() {
		return isLinux;
	}

	/**
	 * Copy of the combo box entries taken in the constructor; reads and writes synchronize on the
	 * list itself.
	 */
	private ArrayList<String> comboBoxItems = new ArrayList<String>();
    
    /**
     * Re-adds every saved entry and selects the first. Callers invoke it only when the combo box
     * is empty, so entries are not doubled. The printed stack trace records the caller on standard
     * error without throwing.
     */
    private void reloadComboBox() {
    	synchronized (comboBoxItems) {
    		new Exception("Reload comboBox " + comboBoxItems.size()).printStackTrace();
    		for (String item : comboBoxItems) {
    			customerIdComboBox.addItem(item);
    		}
    		
    		if (customerIdComboBox.getItemCount() > 0) {
    			customerIdComboBox.setSelectedIndex(0);
    		}
    	}
    }
    
    /**
     * Static and ordered: configured URLs come first, then the fixed fallbacks over https and then
     * http. getConfigurationInfo tries them in this order and stops at the first success.
     */
    private static ArrayList<String> urls = new ArrayList<String>();
    
    public static String customerName;

    /**
     * Last enabled state computed by enableOkButton, used to notice when it flips.
     */
    private boolean previousEnabled;
	private JRadioButton DJTalentRadioButton;
    private JCheckBox autoLoginCheckBox;
    private ButtonGroup buttonGroup1;
    private JButton cancelButton;
    private JComboBox customerIdComboBox;
    private JLabel customerIdLabel;
    private JLabel errorLabel;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel4;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;
    private JTextField nameTextField;
    private JButton okButton;
    private JRadioButton producerScreenerRadioButton;

	/**
	 * Splits the configured comma list, trims each entry and appends it in order, then appends the
	 * fixed fallbacks. Bases without a path later get the customer config path added by
	 * getConfigurationInfo.
	 */
	private static void getServerURLList() {
		String urlList = ConfigurationDialog.getServerConfigURLList();
		if (urlList != null && urlList.length() > 0) {
		
			String[] tokens = urlList.split(",");
			for (int i = 0; i < tokens.length; i++) {
				log(Level.INFO, "Added server config URL: '" + tokens[i] + "'");
				urls.add(tokens[i].trim());
			}
		}
		
		// Hard code
		
		urls.add("https://confighub.example");
		urls.add("https://203.0.113.10");
		urls.add("https://203.0.113.11");
		urls.add("https://203.0.113.12");
		urls.add("https://203.0.113.13");
		
		urls.add("http://confighub.example");
		urls.add("http://203.0.113.10");
		urls.add("http://203.0.113.11");
		urls.add("http://203.0.113.12");
		urls.add("http://203.0.113.13");
	}
	
	public static ArrayList<String> getServerURLs() {
		return urls;
	}
	
	/**
	 * Builds ~/BackboneTalk/Recordings and ~/BackboneTalk/log and picks a log file named from
	 * DJJFrame.getDate. It falls back to /tmp, then to a temp file, and ends the process with
	 * status 1 if none can be made. Finally it attaches a FileHandler with SimpleFormatter to the
	 * root logger.
	 */
	private static void setupLogger() {
		
		String date = DJJFrame.getDate();
		logFileName = "BackboneTalk-";
		logFileName = logFileName + date + ".log";

		String homeDir = System.getProperty("user.home");
		String backboneTalkPath = homeDir + File.separator + "BackboneTalk";
		
		File file = new File(backboneTalkPath + File.separator + "Recordings");
		file.mkdirs();
				
		logDirPath = backboneTalkPath + File.separator + "log";
		File logDir = new File(logDirPath);
		logDir.mkdirs();
		
		File logFile = null;
		
		boolean fileCreated = false;
		// mkdirs reports failure only through its return value, so existence, type and writability
		// are checked explicitly before the file is placed.
		if (!logDir.exists() || !logDir.isDirectory() || !logDir.canWrite()) {
			log(Level.INFO, "Directory isn't writable: " + logDir.getAbsolutePath() + ". Trying /tmp");
			logDir = new File("/tmp");
		}
		
		if (logDir.exists() && logDir.isDirectory() && logDir.canWrite()) {
			logFile = new File(logDir.getAbsolutePath() + File.separator + logFileName);
			
			try {
				log(Level.INFO, "Trying to create Log file " + logFile.getAbsolutePath());
				logFile.createNewFile();
				logFilePath = logFile.getAbsolutePath();
				fileCreated = true;
			} catch (IOException e) {
				log(Level.INFO, "Unable to create log file: " + e.getMessage());
			}
			
		} else {
			log(Level.INFO, "Log directory is not writable:  " + logDir.getAbsolutePath() + " Creating temporary file.");
		}
		
		if (!fileCreated) {
			try {
				// The log name is used as the prefix, giving a file such as
				// BackboneTalk-<date>.log<digits>.log in the system temp folder.
				logFile = File.createTempFile(logFileName, ".log");
				logFilePath = logFile.getAbsolutePath();
				log(Level.INFO, "Created log file: " + logFile.getAbsolutePath());
			} catch (IOException e) {
				log("Unable to create temp file for log: " + e.getMessage());
				System.exit(1);
			}
		}
		
		// Walks getParent until null; the last non-null logger is the root.
		Logger rootLogger = logger;
		Logger l = logger;
		while ((l = l.getParent()) != null) {
			rootLogger = l;
		}
		
		try {
			// FileHandler opens the chosen path itself; a failure here leaves logging without a
			// file but does not stop startup.
			FileHandler handler = new FileHandler(logFile.getAbsolutePath());
			handler.setFormatter(new SimpleFormatter());
			rootLogger.addHandler(handler);
		} catch (IOException e) {
			log (Level.SEVERE, "Unable to create FileHandler for logging:  " + e.getMessage());
		}
	}

	/**
	 * Derives a short key per id. URL-like ids (http, https, file) are their own key; other ids
	 * are cut at the first ':' or, when there is none, at the first '_'. For example, "acme:42"
	 * and "acme_42" both give "acme", and the second is skipped as a duplicate key.
	 */
	private void addItems(String[] customerIdList) {
		for (int i = 0; i < customerIdList.length; i++) {
			String fullCustomerId = customerIdList[i];
			String customerId;
			if (fullCustomerId.startsWith("http://") || fullCustomerId.startsWith("https://") || fullCustomerId.startsWith("file://")) {
				customerId = fullCustomerId;
			} else {
				// split on ":" returns one token when no colon exists, which triggers the
				// underscore split; for "a:b:c" the key is "a".
				String[] tokens = fullCustomerId.split(":");
				if (tokens.length == 1) {
					tokens = fullCustomerId.split("_");
				}
				
				customerId = tokens[0];
				log(Level.INFO, "addItems: fullCustomerId " + fullCustomerId + " customerId " + customerId + " tokens length " + tokens.length);
			}
			
			log(Level.INFO, "addItems: customerId " + customerId + " fullCustomerId " + fullCustomerId);

        	
			String s = customerIdHashMap.get(customerId);
			if (s == null) {
				// The first id seen for a key wins the map entry. An empty id is mapped under the
				// key "" but never shown.
				customerIdHashMap.put(customerId, fullCustomerId);

	        	if (!fullCustomerId.startsWith("http://") && !fullCustomerId.startsWith("https://") && !fullCustomerId.startsWith("file://") && fullCustomerId.length() > 0) {
	        		// Non-URL ids are shown as the key plus five asterisks, hiding the rest; both
	        		// Login paths strip the asterisks again before the map lookup.
	        		s = customerId + "*****";
	        		customerIdComboBox.addItem(s);
	        		log(Level.INFO, "Added to comboBox: " + s + " number of items: " + customerIdComboBox.getItemCount());
	        	} else if (fullCustomerId.length() > 0) {
	        		customerIdComboBox.addItem(fullCustomerId);
	        	}
			} else {
				log(Level.INFO, "addItems: Duplicate customer Id: " + s);
			}
		}
	}

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The window closes with DISPOSE_ON_CLOSE here, but the constructor overrides this with
        // EXIT_ON_CLOSE right after initComponents returns.
        buttonGroup1 = new ButtonGroup();
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        okButton = new JButton();
        DJTalentRadioButton = new JRadioButton();
        nameTextField = new JTextField();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        producerScreenerRadioButton = new JRadioButton();
        cancelButton = new JButton();
        customerIdLabel = new JLabel();
        errorLabel = new JLabel();
        customerIdComboBox = new JComboBox();
        autoLoginCheckBox = new JCheckBox();
        jLabel4 = new JLabel();

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jScrollPane1.setViewportView(jTextArea1);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Backbone Talk");
        setIconImage(new ImageIcon(getClass().getResource("/dj/Backbone-Talk-Icon.png")).getImage());

        okButton.setText("Login");
        okButton.setEnabled(false);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        buttonGroup1.add(DJTalentRadioButton);
        DJTalentRadioButton.setSelected(true);
        DJTalentRadioButton.setText("Talent");
        DJTalentRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DJTalentRadioButtonActionPerformed(evt);
            }
        });

        nameTextField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                nameTextFieldKeyReleased(evt);
            }
        });

        jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel1.setText("Your Name:");

        jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel2.setText("Role:");

        buttonGroup1.add(producerScreenerRadioButton);
        producerScreenerRadioButton.setText("Producer / Screener");
        producerScreenerRadioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                producerScreenerRadioButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        customerIdLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        customerIdLabel.setText("Customer Id:");
        customerIdLabel.setToolTipText("");
        customerIdLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                customerIdLabelMouseClicked(evt);
            }
        });

        // Editable, so getSelectedItem also returns text the user typed that is not in the list.
        customerIdComboBox.setEditable(true);
        customerIdComboBox.setFont(new Font("Lucida Grande", 1, 13));
        customerIdComboBox.setForeground( new Color(204, 204, 204));
        customerIdComboBox.setToolTipText("");
        customerIdComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                customerIdComboBoxItemStateChanged(evt);
            }
        });
        customerIdComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                customerIdComboBoxActionPerformed(evt);
            }
        });

        autoLoginCheckBox.setText("Auto Login");
        autoLoginCheckBox.setToolTipText("<html><strong>Auto Login</strong> saves your current configuration for when you restart. <br></html>");
        autoLoginCheckBox.setHorizontalAlignment(SwingConstants.TRAILING);
        autoLoginCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);
        autoLoginCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                autoLoginCheckBoxActionPerformed(evt);
            }
        });

        jLabel4.setText("You can change later in Configure");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(autoLoginCheckBox, GroupLayout.PREFERRED_SIZE, 122, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jLabel4, GroupLayout.DEFAULT_SIZE, 246, Short.MAX_VALUE))
                    .add(GroupLayout.TRAILING, errorLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(72, 72, 72)
                        .add(cancelButton, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(okButton, GroupLayout.PREFERRED_SIZE, 99, GroupLayout.PREFERRED_SIZE)
                        .add(54, 54, 54))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(GroupLayout.TRAILING, jLabel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(GroupLayout.TRAILING, customerIdLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .add(GroupLayout.TRAILING, jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.TRAILING, false)
                            .add(layout.createSequentialGroup()
                                .add(DJTalentRadioButton)
                                .addPreferredGap(LayoutStyle.RELATED, 42, Short.MAX_VALUE)
                                .add(producerScreenerRadioButton))
                            .add(nameTextField)
                            .add(customerIdComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .add(27, 27, 27))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(31, 31, 31)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(customerIdComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(customerIdLabel))
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(21, 21, 21)
                        .add(jLabel1)
                        .add(31, 31, 31))
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(nameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(26, 26, 26)))
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(DJTalentRadioButton)
                    .add(producerScreenerRadioButton))
                .add(18, 18, 18)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(autoLoginCheckBox)
                    .add(jLabel4))
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(errorLabel, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                .add(18, 18, 18)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(cancelButton)
                    .add(okButton))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Strips asterisks from the selection unless it is exactly "*", which getConfigurationInfo
     * treats as the saved-arguments shortcut. The stripped key is mapped back to the full id, or
     * the text is used as is. A lookup error is shown in the error label, the window stays open,
     * and only success reaches ok.
     */
    private void okButtonActionPerformed(ActionEvent evt) {
    	log("Action: " + "BackboneTalk ok button");
    	try {
    		String item = (String) customerIdComboBox.getSelectedItem();
    		if (!item.equals("*")) {
    			item = item.replaceAll("[*]", "");
    		}
    		
    		String fullCustomerId = customerIdHashMap.get(item);
    		if (fullCustomerId == null) {
    			fullCustomerId = item;
    		}
    		
    		log(Level.INFO, "Selected item " + item + " fullCustomerId " + fullCustomerId);
    		
    		Args.name = nameTextField.getText();
    		getConfigurationInfo(fullCustomerId);
    	} catch (IOException e) {
    		log(Level.WARNING, e.getMessage());
    		errorLabel.setText(e.getMessage());
    		return;
    	} catch (ParseException e) {
    		log(Level.WARNING, e.getMessage());
    		errorLabel.setText(e.getMessage());
    		return;
    	}
    	
    	ok();
    }

	/**
	 * Copies the form into Args and sets the STUN system properties only for positive values. It
	 * records the chosen id at the front of the stored list, derives the customer name, saves only
	 * the preferences that changed, hides the window and hands off to DJJFrame.
	 */
	private void ok() {
		Args.name = nameTextField.getText();
    	Args.isScreener = producerScreenerRadioButton.isSelected();
    	Args.noSignOn = autoLoginCheckBox.isSelected();
    	
    	if (Args.stunRetries > 0) {
    		System.setProperty("com.sun.stun.CLIENT_RETRIES", String.valueOf(Args.stunRetries));
    	}
    	
    	if (Args.stunTimeout > 0) {
    		System.setProperty("com.sun.stun.CLIENT_TIMEOUT", String.valueOf(Args.stunTimeout));
    	}
    	
    	log(Level.INFO, "Name: " + Args.name + ", Role: " + (Args.isScreener ? "Screener" : "Talent") + " AutoLogin " + Args.noSignOn);
    	
    	String item = ((String) customerIdComboBox.getSelectedItem());
    	// Here every asterisk is removed, so a selection of just "*" becomes the empty string, and
    	// the list update below is skipped because the length test fails.
    	item = item.replaceAll("[*]", "");
				
		String fullCustomerId = customerIdHashMap.get(item);
		if (fullCustomerId == null) {
			fullCustomerId = item;
		}
		
		Args.fullCustomerId = fullCustomerId;
		
		if (fullCustomerId.length() > 0) {
			updateCustomerIdList(null, fullCustomerId);
		}

		// The customer name is set only when the id splits into exactly two parts, on ':' first
		// and otherwise on '_'. "acme:42" gives "acme"; for "a:b:c" the underscore split is tried,
		// and if that is not two parts either, Args.customerName is left unchanged.
		String[] tokens = fullCustomerId.split(":");
		if (tokens.length != 2) {
			tokens = fullCustomerId.split("_");
		}
		
		if (tokens.length == 2) {
			Args.customerName = tokens[0];
		}
    	
    	log(Level.INFO, "Customer Id: " + item + " fullCustomerId " + fullCustomerId);
    	
    	// The name preference and its backup file are written only when the name differs from the
    	// one loaded at startup, including when none was loaded.
    	if (originalUserName != null && originalUserName.equals(Args.name)) {
    		log(Level.INFO, "No change in user name");
    	} else {
    		ConfigurationDialog.setUserName(Args.name);
    		log(Level.INFO, "Set user name to " + ConfigurationDialog.getUserName());
    		
    		// Save backup
    		
    		write(USER_NAME, Args.name);
    	}
    	
    	// Ignore the last role if newInstance is true
    	
    	String s;
    	// The role string uses the same "Screener"/"Talent" spelling that the constructor compares
    	// against getLastRole.
    	s = Args.isScreener ? "Screener" : "Talent";
    	log(Level.INFO, "Set lastRole " + s + " isScreener " + Args.isScreener + " noSignOn " + Args.noSignOn);
				
    	
    	// A new instance never saves its role, because that role was flipped from the preference
    	// in the constructor.
    	if (Args.newInstance || (originalRole != null && originalRole.equals(s))) {
    		log(Level.INFO, "No change in role");
    	} else {
    		ConfigurationDialog.setLastRole(s);
			log(Level.INFO, "Set last role to " + ConfigurationDialog.getLastRole());
    	}
    	
    	if (originalNoSignOn != Args.noSignOn) {
    		ConfigurationDialog.setAutoLogin(Args.noSignOn);
    		log(Level.INFO, "Set autoLogin to " + ConfigurationDialog.getAutoLogin());
    	} else {
    		log(Level.INFO, "No change in auto login");
    	}
    	
    	// Syncs the stored show-softphone preference with Args, writing only on a difference.
    	if (ConfigurationDialog.showSoftphone() != Args.showSoftphone) {	
    		ConfigurationDialog.setShowSoftphonePreference(Args.showSoftphone);
    		log(Level.INFO, "Set show softphone to " + ConfigurationDialog.showSoftphone());
    	} else {
    		log(Level.INFO, "No change in show softphone");
    	}
    	
    	this.setVisible(false);
    	
    	DJJFrame.sendSMS("LOGIN_SUCCESS", "Successfully logged in");
    	
    	// The main frame is initialized later on the event queue, after this handler and the hide
    	// above have finished.
    	EventQueue.invokeLater(new Runnable() {
    		public void run() {
    			if (Args.testNetworkAtStartup) {
					new NetworkTester();
    			}

				DJJFrame.getInstance().initialize(arguments);
				}
			});
    	
    	new DeadlockDetector();
	}
	
	/**
	 * Separates a failed connection from a reachable server that had no usable data;
	 * getConfigurationInfo counts these failures to decide that the network is down.
	 */
	class NetworkDownException extends Exception {

		public NetworkDownException(String message) {
			super(message);
		}
	}

	/**
	 * Resolves an id into Args. "*" reads the SavedArguments backup, and URL-like ids are fetched
	 * directly, with a connection failure becoming an IOException. Otherwise each server URL is
	 * tried twice. A ParseException from any server is fatal, and if every second attempt failed
	 * to connect it throws "Unable to access the network!". After that it tries the per-customer
	 * backup, then fails with "Invalid Customer Id!".
	 */
	private void getConfigurationInfo(String fullCustomerId) throws IOException, ParseException {

		// If the saved arguments cannot be read, the errors are only logged and "*" falls through
		// to be handled like any other id.
		if (fullCustomerId.equals("*")) {
			try {
				readSavedArguments("SavedArguments");
    			return;
			} catch (IOException e) {
				log(Level.INFO, e.getMessage());
			} catch (ParseException e) {
				log(Level.INFO, e.getMessage());
			}
		}
		
		if (fullCustomerId.startsWith("http://") || fullCustomerId.startsWith("https://") || fullCustomerId.startsWith("file://")) {
			try {
				handleURL(fullCustomerId);
				return;
			} catch (NetworkDownException e) {
				throw new IOException("Unable to access the Network!");
			}
		}

		int n = 0;
		
		for (String urlString : urls) {
			log(Level.INFO, "getConfigurationInfo:  " + urlString);
			
			// Try access to the URL
			
			URL url;
			
			try {
				url = new URL(urlString);
			} catch(MalformedURLException e) {
				log(Level.WARNING, "Invalid url: " + urlString);
				continue;
			}
			
			String file = url.getFile();
			
			String savedUrlString = urlString + "/BackboneTalk/CustomerConfig/" + fullCustomerId;
			
			if ((file == null) || (file.length() == 0)) {
				String role = producerScreenerRadioButton.isSelected() ? "screener" : "talent";
				urlString = savedUrlString + "_" + role;
			}
			
			try {
				handleURL(urlString, fullCustomerId);
				return;
			} catch (NetworkDownException e) {
				log(Level.WARNING, e.getMessage());
				errorLabel.setText(e.getMessage());
    		} catch (IOException e) {
    			log(Level.WARNING, e.getMessage());
			} catch (ParseException e) {
				log(Level.SEVERE, e.getMessage());
				errorLabel.setText("Invalid configuration information, contact support!");
				throw new ParseException("Invalid configuration information, contact support!", 0);
			}
			
			try {
				handleURL(savedUrlString, fullCustomerId);
				return;
			} catch (NetworkDownException e) {
				log(Level.WARNING, e.getMessage());
				errorLabel.setText(e.getMessage());
				// n counts only second-attempt connection failures, so n == urls.size() means
				// every server was unreachable and no backup is consulted.
				n++;
    		} catch (IOException e) {
    			log(Level.WARNING, e.getMessage());
			} catch (ParseException e) {
				log(Level.SEVERE, e.getMessage());
				errorLabel.setText("Invalid configuration information, contact support!");
				throw new ParseException("Invalid configuration information, contact support!", 0);
			}
		}
		
		if (n == urls.size()) {
			log(Level.SEVERE, "Unable to access the network!");
			errorLabel.setText("Unable to access the network!");
			throw new ParseException("Unable to access the network!", 0);
		}
		
		// Falls back to the copy that handleURL wrote under this id after an earlier successful
		// download.
		try {
			readSavedArguments(fullCustomerId);
			return;
		} catch (IOException e) {
			log(Level.INFO, e.getMessage());
		} catch (ParseException e) {
			log(Level.INFO, e.getMessage());
		}
		
		log(Level.SEVERE, "Invalid customer Id!");
		errorLabel.setText("Invalid Customer Id!");
		throw new ParseException("Invalid Customer Id!", 0);
	}

	/**
	 * Turns configuration text into an argument array. Carriage returns are dropped, and blank
	 * lines and lines starting with '#' are skipped. A later '#' cuts the rest of the line, and
	 * the line splits at its first space into option and value. For example, "-server host a b #
	 * note" yields "-server" and "host a b " with its trailing space.
	 */
	private String[] formatArgs(String s) {
		ArrayList<String> args = new ArrayList<String>();
		String[] tokens = s.split("\n");
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = tokens[i].replaceAll("\r", "");
			if (tokens[i].length() > 0 && !tokens[i].startsWith("#")) {
				int ix = tokens[i].indexOf("#");
				if (ix > 0) {
					tokens[i] = tokens[i].substring(0, ix);
				}
				
				ix = tokens[i].indexOf(" ");
				
				if (ix > 0) {
					args.add(tokens[i].substring(0, ix));
					args.add(tokens[i].substring(ix+1));
				} else {
					args.add(tokens[i]);
				}
			}
		}
		
		return args.toArray(new String[0]);
	}
	
	/**
	 * Reads the backup file named by the argument; a missing or empty file is reported as
	 * IOException, otherwise the text is parsed and validated, and ConfigurationDialog reloads
	 * from Args.
	 */
	private void readSavedArguments(String fullCustomerId) throws IOException, ParseException {

		String s = read(fullCustomerId);
		
		if (s.length() == 0) {
			throw new IOException("Unable to read back up arguments file");
		} else {
			log(Level.INFO, "BACKUP ARGS: \n" + s);

			Args.parseArgs(formatArgs(s));
			Args.validate();
			ConfigurationDialog.initializeArgs();
		}
	}
	
	/**
	 * With no id, nothing is saved under a per-customer name, and updateCustomerIdList records the
	 * URL itself as the current entry.
	 */
	private void handleURL(String urlString) throws NetworkDownException, IOException, ParseException {
		handleURL(urlString, null);
	}

	/**
	 * A failed connect becomes NetworkDownException. A failed getInputStream becomes IOException
	 * when the exception message is exactly the URL, and NetworkDownException otherwise. The body
	 * is then read fully and parsed as arguments. On success it is saved under the id and as
	 * SavedArguments, and the id list is updated.
	 */
	private void handleURL(String urlString, String fullCustomerId) throws NetworkDownException, IOException, ParseException {
		
		log(Level.INFO, "Trying URL: " + urlString + " fullCustomerId " + fullCustomerId);
		
		URL url = null;
		
		try {
			url = new URL(urlString);
		} catch(MalformedURLException e) {
			throw new IOException("Malformed URL!");
		}
		
		URLConnection connection = url.openConnection();
		
		try {
			connection.connect();
		} catch (Exception e) {
			throw new NetworkDownException("Unable to open URL connection: " + e.getMessage());
		}
		
		InputStream in;
		
		try {
			in = connection.getInputStream();
		} catch (Exception e) {
			if (urlString.equals(e.getMessage())) { 
				throw new IOException("Unable to open URL: " + e.getMessage());
			} else {
				throw new NetworkDownException("Unable to open URL: " + e.getMessage());
			}
		}
		
		byte[] data = null;
		
		int n;
		// Reads in chunks of up to 100000 bytes and grows data by copying. For example, 150000
		// bytes arriving as 100000 and then 50000 give a 150000-byte array. The loop ends on -1,
		// or on a read that returns 0.
		do {
			
			byte[] buf = new byte[100000];
			
			 try {
				n = in.read(buf);
			} catch (IOException e) {
				in.close();
				throw new IOException("Unable to read data at " + url);
			}
			 
			 log(Level.INFO, "GOT " + n + " bytes!");
					 
			 if (n < 0) {
				break;
			}
			
			 if (data == null) {
				 data = new byte[n];
				 System.arraycopy(buf, 0, data, 0, n);
			 } else {
				 byte[] newData = new byte[data.length + n];
				 System.arraycopy(data, 0, newData, 0, data.length);
				 System.arraycopy(buf, 0, newData, data.length, n);
				 data = newData;
			 }
		} while (n > 0);
		in.close();
		
		// An empty body counts as no data, so callers move on to the next source rather than
		// treating it as a network failure.
		if (data == null || data.length == 0) {
			throw new IOException("No data available at " + url);
		}
		
		log(Level.INFO, "Using configuration from " + url);
		// new String(data) decodes with the platform default charset.
		String[] args = formatArgs(new String(data));
		log(Level.INFO, new String(data));
		
		if (args.length > 0) {
			Args.parseArgs(args);
			Args.validate();
			String s = new String(data);
			
			// Save configuration in backup file
			
			if (fullCustomerId != null && !fullCustomerId.equals("*")) {
				// "*" is not saved under its own name because it is served from SavedArguments.
				write(fullCustomerId, s);
			}

			write("SavedArguments", s);
			
			ConfigurationDialog.initializeArgs();
			updateCustomerIdList(urlString, fullCustomerId);
		} else {
			log(Level.WARNING, "No data at " + urlString);
			throw new IOException("No data available at " + url);
		}
	}

		/**
		 * Moves the current entry (the id, otherwise the URL) to the front of the stored list and
		 * drops duplicates. For example, a stored "b,a,b" with current "a" becomes "a,b". The
		 * result goes both to ConfigurationDialog and to the CUSTOMER_ID_LIST backup file.
		 */
		private void updateCustomerIdList(String urlString, String customerId) {
		// Update the list with the current selection so we try that first
		
		String currentId;
		if (customerId != null) {
			currentId = customerId;
		} else {
			currentId = urlString;
		}
		
		log(Level.INFO, "updateCustomerIdList: CustomerId: " + customerId + " current " + currentId);
		String[] customerIdList = ConfigurationDialog.getCustomerIdList();
		
		ArrayList<String> ids = new ArrayList<String>();
		
		if (customerIdList != null) {
			for (int i = 0; i < customerIdList.length; i++) {
				log(Level.INFO, "updateCustomerIdList: Entry in customerConfigList: " + customerIdList[i]);
				if (!ids.contains(customerIdList[i])) {
					log(Level.INFO, "updateCustomerIdList: Existing customer id " + customerIdList[i]);
					ids.add(customerIdList[i]);
				}
			}
		}
		
		// remove(Object) drops only the first match, which is enough because duplicates were
		// already filtered out above.
		ids.remove(currentId);
		
		String list = currentId;
		for (String cid: ids) {
			list = list + "," + cid;
 		}
		
		log(Level.INFO, "updateCustomerIdList: Updated customer id list: " + list);
		ConfigurationDialog.setCustomerIdList(list);
		
		customerIdList = ConfigurationDialog.getCustomerIdList();
		String l = "";
		for (String cid : customerIdList) {
			l = l + cid + " ";
		}
		
		log(Level.INFO, "Set customer config list to " + l);
		
		// Save the customer configuration file name info
		
		write(CUSTOMER_ID_LIST, list);
	}
	
	/**
	 * Appends a newline, deletes any existing file and recreates it before writing. Failures are
	 * only logged, so callers cannot tell whether the backup exists. The parent folder is not
	 * created here; createNewFile fails if it is missing.
	 */
	private void write(String fileName, String s) {
		s = s + "\n";
		String path;
		
		if (Args.clientBackboneTalkDirectory != null) {
			path = Args.clientBackboneTalkDirectory + File.separator + fileName;
		} else {
			path = System.getProperty("user.home");
			path = path + File.separator + "BackboneTalk" + File.separator + fileName;
		}
		
		File file = new File(path);
		file.delete();
		
		try {
			file.createNewFile();
		} catch (IOException e) {
			log("Unable to create fileName! " + e.getMessage());
			return;
		}
		
		try (BufferedWriter br = new BufferedWriter(new FileWriter(file))) {
			br.write(s, 0, s.length());
			br.flush();
		} catch (IOException e) {
			log("Unable to write file " + file.getName() + " " + e.getMessage());
		}
		
		log(Level.INFO, "wrote to " + path + ": " + s);
	}
	
	/**
	 * Joins lines with "\n" and drops the trailing newline that write added, so write("x", "a,b")
	 * followed by read("x") gives "a,b". A missing or unreadable file yields "", which is why
	 * callers test the length instead of null.
	 */
	private String read(String fileName) {
		String path;
		
		if (Args.clientBackboneTalkDirectory != null) {
			path = Args.clientBackboneTalkDirectory + File.separator + fileName;
		} else {
			path = System.getProperty("user.home");
			path = path + File.separator + "BackboneTalk" + File.separator + fileName;
		}
		
		File file = new File(path);
		String s = "";
		
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			int n = 0;
			while ((line = reader.readLine()) != null) {
				if (n++ > 0) {
					s = s + "\n";
				}
				s = s + line;
			}
		} catch (IOException e) {
			log("UNABLE TO READ FILE! " + path + e.getMessage());
		}
		
		return s;
	}
	
    private void cancelButtonActionPerformed(ActionEvent evt) {
    	log("Action: " + "BackboneTalk cancel button");
    	
    	log("item count: " + customerIdComboBox.getItemCount() + " " + comboBoxItems.size());
    	// Cancel ends the whole process with status 0; no preferences or backups are written.
    	System.exit(0);
    }

    private void nameTextFieldKeyReleased(KeyEvent evt) {
    	String s = nameTextField.getText();
    	
    	log("nameTextField key released: " + s);
    	
    	enableOkButton();
    }

    private void DJTalentRadioButtonActionPerformed(ActionEvent evt) {
    	log("Action: " + "BackboneTalk Talent checkBox " + DJTalentRadioButton.isSelected());
    }

    private void producerScreenerRadioButtonActionPerformed(ActionEvent evt) {
    	log("Action: " + "BackboneTalk Screener checkBox " + producerScreenerRadioButton.isSelected());
    }

    private void autoLoginCheckBoxActionPerformed(ActionEvent evt) {
    	log("Action: " + "BackboneTalk Auto Login checkBox " + autoLoginCheckBox.isSelected());
    }

    /**
     * Clicking the label toggles whether the combo box can be used at all.
     */
    private void customerIdLabelMouseClicked(MouseEvent evt) {
    	
    	// Used to enable or disable customer Id editing
    		
    	customerIdComboBox.setEnabled(!customerIdComboBox.isEnabled());
    	log("CustomerIdComboBox enabled:  " + customerIdComboBox.isEnabled());
    }

    private void customerIdComboBoxItemStateChanged(ItemEvent evt) {
    	log("ItemStateChanged: " + evt);
    	// Restores the snapshot if an item change left the combo box empty while entries were
    	// saved.
    	if (customerIdComboBox.getItemCount() <= 0 && comboBoxItems.size() > 0) {
    		reloadComboBox();
    	}
    }

    private void customerIdComboBoxActionPerformed(ActionEvent evt) {
    	log("ActionPerformed: " + evt);
    }
    
	/**
	 * Enables Login only when neither field shows its placeholder and both have text. When the
	 * enabled state flips and the combo box is empty, the snapshot is restored. previousEnabled is
	 * updated only on the path without a placeholder.
	 */
	private void enableOkButton() {
		if (defaultCustomerId || defaultName) {
			okButton.setEnabled(false);
			if (previousEnabled) {
				log("Previous true, now false");
				if (customerIdComboBox.getItemCount() <= 0) {
					reloadComboBox();
				}
			}
			return;
		}
		
		ComboBoxEditor editor = customerIdComboBox.getEditor();
        JTextField customerId  = (JTextField) editor.getEditorComponent();
        
        this.okButton.setEnabled(customerId.getText().length() > 0 && nameTextField.getText().length() > 0);
        
        // Reads the editor text again and assigns the final state; setEnabled is idempotent, so
        // repeating it is harmless.
        String s = ((JTextField)customerIdComboBox.getEditor().getEditorComponent()).getText();
        boolean enabled = nameTextField.getText().length() > 0 && s != null && s.length() > 0;
        okButton.setEnabled(enabled);
		if (enabled != previousEnabled) {
			log("previous " + previousEnabled + " now " + enabled);
    		if (customerIdComboBox.getItemCount() <= 0) {
    			reloadComboBox();
    		}
		
    		previousEnabled = enabled;
		}
	}

	/**
	 * changedUpdate reports attribute changes and insertUpdate reports inserted text; both re-run
	 * the button check.
	 */
	@Override
	public void changedUpdate(DocumentEvent e) {
    	enableOkButton();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
    	enableOkButton();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
	}
	
	/**
	 * Probes for the Nimbus class by name and falls back to the cross-platform look and feel; any
	 * failure while setting it is ignored, so the default stays in place.
	 */
	private static void setLookAndFeel() {
		boolean hasNimbus = false;
		try {
			Class.forName("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
			hasNimbus = true;
		} catch (ClassNotFoundException e) {
		}
		
		log("Has Nimbus: " + hasNimbus);
		
		try {
			if (hasNimbus) {
	            UIManager.setLookAndFeel(
	                "com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
			} else {
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			}
		} catch (Exception e) {
		}
	}

    /**
     * Logging is set up first so that later messages reach the file. The OS flags are set and the
     * look and feel chosen before any component exists, and then the window is built on the event
     * dispatch thread.
     */
    public static void main(final String args[]) {
    	
    	setupLogger();
    	
        osName = System.getProperty("os.name");
        osVersion = System.getProperty("os.version");
        
        log("Operating System: " + osName + " " + osVersion);
        
        // Matches substrings of os.name, and the first match wins; any other system leaves all
        // three flags false.
        if (osName.indexOf("Mac") >= 0) {
      		isMacOS = true;
       	} else if (osName.indexOf("Windows") >= 0) {
       		isWindows = true;
       	} else if (osName.indexOf("Linux") >= 0) {
       		isLinux = true;
       	} else {
       		log("Unknown OS");
       	}
        

        // Set on every system; only macOS reads this property.
        System.setProperty( "apple.laf.useScreenMenuBar", "true" );
        
        // Use Nimbus, or the cross platform LAF, on systems other than Mac
        
        if (!isMacOS) {
        	setLookAndFeel();
        }
        
        // Swing components must be created on the event dispatch thread, so construction and the
        // constructor's whole login flow run there.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                new BackboneTalk(args);
                
            }
        });
    }
}
