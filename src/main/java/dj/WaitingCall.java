package dj;

public class WaitingCall {
	
	public String callId;
	public CallLogEntry entry;
	public boolean guest;
	public String payload;
	
	public WaitingCall(String callId, CallLogEntry entry, boolean guest, String payload) {
		this.callId = callId;
		this.entry = entry;
		this.guest = guest;
		this.payload = payload;
	}

}
