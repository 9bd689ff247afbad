package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class Callplan {
	public int planId;/* for uniquely identifying a plan */
	public int planType;/* 1=voice call, 2=texting */
	public long startTime;/* start time calculated in seconds from Epoch */
	/**
	 * endTime is in seconds like startTime, so a 30-day plan spans 2592000 seconds.
	 */
	public long endTime;/* same as above */
	/**
	 * expiration counts months while the times count seconds, so the two cannot be compared
	 * directly.
	 */
	public int expiration;/* number of months until plan expires */
	public int usedMinutesIn;/* minutes of incoming voice calls used */
	public int usedMinutesOut;/* minutes of outgoing voice calls used */
	public int maxTotalMinutes;/* maximum number of minutes allowed */
	public int usedTextsIn;/* number of incoming texts used */
	public int usedTextsOut;/* number of outgoing texts used */
	public int maxTotalTexts;/* maximum number of texts allowed */
	/**
	 * Nothing here allocates callScope or textScope, so they may be null.
	 */
	public int[] callScope;/*
							 * scope includes the countries,
							 * states, and carriers
							 */
	public int[] textScope;/* same as above */
	public String planName;/* display as friendly names for the users */
	public String phoneNum; //scope the phone numbers which the plan belongs to
	public int giftFlag; //0:not gift. 1:gift
	public long giftSender; // publicUserId of the sender of the gift-number
	public String productId; //product ID of the gift
							//will be NULL if "giftFlag" equals 0
}
