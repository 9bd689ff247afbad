package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 *  <pre>
 *  For RPC Arg[0] 
		[NOT_EXT][TARGET_LEVEL:1] The max level this device could support
		[NOT_EXT_SUBTYPE_PUSHONLY][TARGET_LEVEL:1] The max level this device could support 
			if the message only for push
		[NOT_EXT_SUBTYPE_PUSHONLY_META][TARGET_LEVEL:1] The max level this device could support 
			if the message only for push but need save metadata
		
	For RPC Arg[1]
		[NOT_EXT][TARGET_LEVEL:1] Empty ""
		[NOT_EXT_SUBTYPE_PUSHONLY][TARGET_LEVEL:1] Push Text
		[NOT_EXT_SUBTYPE_PUSHONLY_META][TARGET_LEVEL:1] MetaData
</pre>
 */
public class DtMessageExtend {

	/* For RPC Arg[0]
	[NOT_EXT][TARGET_LEVEL:1] The max level this device could support
	[NOT_EXT_SUBTYPE_PUSHONLY][TARGET_LEVEL:1] The max level this device could support 
		if the message only for push
	[NOT_EXT_SUBTYPE_PUSHONLY_META][TARGET_LEVEL:1] The max level this device could support 
		if the message only for push but need save metadata
	*/
	public int mySupportMaxMsgFormatLevel;
	/**
	 * The pushonly Strings start null; nothing here chooses between them by message subtype.
	 */
	public String pushonlyMeta;
	public String pushonlyText;
	
	/* For RPC Arg[1]
	[NOT_EXT][TARGET_LEVEL:1] Empty ""
	[NOT_EXT_SUBTYPE_PUSHONLY][TARGET_LEVEL:1] Push Text
	[NOT_EXT_SUBTYPE_PUSHONLY_META][TARGET_LEVEL:1] MetaData
*/
	public int targetMsgFormatLevelRequire;
	/**
	 * pushTemplate and pushDisplayName also start null and are not checked against the format
	 * levels.
	 */
	public String pushTemplate;
	public String pushDisplayName;
}
