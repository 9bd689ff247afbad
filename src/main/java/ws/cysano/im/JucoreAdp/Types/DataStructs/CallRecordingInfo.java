package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * Recording record; only the status codes listed at the status field are given a meaning here.
 */
public class CallRecordingInfo {
	public long L32_recordingId;
	public long H32_recordingId; // recordingId
	public String phoneNum; // caller phone number
	public String url;
	/**
	 * payTime and createTime are doubles, while duration is a long.
	 */
	public double payTime;
	public boolean isPaid; // if the recording is paid. when false,do not display spec size url.
	public double createTime;
	public int lifeTime;// the lifetime, in days, of the record
	public int signLifeTime;
	public String anchorPoints;
	public int status;// the status of the recording. 2 sip ok. 3 finished, 4
						// failed
	public String callerName;
	public String callerNumberAC;  //If CallerNumber is masked call, 
									//server will append this AC into user visible 
									//number to provide human better experience
	public String callerNumberRM;  //For MT wrong call record
									//server will append this RM to master number to
									//provide human better experience
	public String callerNumberCC; // caller's country code e.g.  +1
	public boolean hasTrial; //recording file exist or not.
	/**
	 * recordType values other than 0 and 1 are not listed in this class.
	 */
	public int recordType; 	//recording type:
								//0 : normal
								//1 : server emergency recording
	public long duration;
	public float price;
}
