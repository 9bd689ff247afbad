package ws.cysano.im.model.notify;

/**
 * A recommendation to join a circle, as stored by GroupRecommendDao in the grouprecommend table:
 * the recommender proposes the recommended user (recommendedId, with public id
 * recommendedPublicId) for the circle groupId owned by groupOwnerId. status follows the
 * recommendation through the STATUS_ values; the recommended side answers with STATE_ACCEPTED or
 * STATE_NEGLECTED, which the recommender reads as STATUS_ACCEPTED or STATUS_REJECTED.
 */
public class CircleMessage {
	public static final int DEFAULT_STATUS = 0;
	public static final int STATUS_RECOMMENDED = 1;
	public static final int STATUS_ACCEPTED = 2;
	public static final int STATUS_REJECTED = 3;
	public static final int STATUS_JOINED = 4;
	public static final int STATUS_AUTO_INVITE = 5;
	public static final int STATUS_CLOSED = 6;
	public static final int STATUS_CIRCLE_DELETED = 7;

	public static final int STATE_ACCEPTED = STATUS_ACCEPTED;
	public static final int STATE_NEGLECTED = STATUS_REJECTED;

	public static final int MEMBER_TYPE_DEFAULT_ICON = 1;

	public int id;
	public long groupId;
	public long groupOwnerId;
	public long recommenderId;
	public long recommenderPublicId;
	public long recommendedId;
	public long recommendedPublicId;
	public String recommendTime;
	public int authorityId;
	public int status;
	// 0 until the recommendation has been seen (column data1)
	public int readFlag;

	// profile of the recommended user
	public int gender;
	public String headPhoto;
	public String name;
	public String city;
	public String state;
	public String country;

	// photo row of the circle, looked up for display
	public long photoId;
}
