/*
 * Declares the walkie-talkie operations: creating and destroying an instance, playing, pausing and
 * stopping voice by stream ID, stopping a recording with an int result, and moving voice data
 * between local paths, transfers and byte buffers using key modulus and exponent arrays.
 */
package ws.cysano.im.JucoreAdp.WalkieTalkie;

public interface IWalkieTalkieInstance {

	public abstract boolean CreateWalkieTalkie(
			String smtpServer, 
			String transferServer, 
			int maxRecorderTime, 
			long subscriptionID,
			byte[] userPublicKeyModulus, 
			byte[] userPublicKeyExponet,
			int minFreeSpace,
			boolean isAutoStop);

	public abstract boolean DestroyWalkieTalkie();

	public abstract boolean WTPlayVoice(long streamID);

	public abstract boolean WTPauseVoice(long streamID);

	public abstract boolean WTStopVoice(long streamID);

	public abstract int WTStopRecord();

	public abstract boolean WTVoiceDataLocal2Transfer(
			String strReceiverAddress,
			String strSubject, 
			byte[] userPublicKeyModulus,
			byte[] userPublicKeyExponet);

	public abstract boolean WTVoiceDataTransfer2Local(
			String tmpContentPath,
			String strVoicePath,
			byte[] userPrivateKeyModulus,
			byte[] userPrivateKeyExponet);

	/**
	 * Takes only a modulus array, with no exponent, and returns the voice data as bytes.
	 */
	public abstract byte[] WTVoiceDataLocal2Buffer(
			String strVoicePath,
			byte[] userPrivateKeyModulus);

	/**
	 * Writes data starting at offset to the voice path.
	 */
	public abstract boolean WTVoiceDataBuffer2Local(
			String strVoicePath, 
			byte[] data, 
			int offset,
			byte[] userPrivateKeyModulus);

}
