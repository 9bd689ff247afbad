/*
 * Stores and reads group recommendation records in the grouprecommend SQLite table, mapping each
 * row to and from a CircleMessage. Every method that reaches the database gets it from
 * DatabaseSchema.getInstance(context).getWritableDatabase(). It then passes that database, and any
 * cursor, to DatabaseSchema.closeCursor in a finally block. Writes pick rows by id, groupid,
 * recommendedid or recommenderId. The data1 column acts as a read flag: insertGroupRecommend sets
 * it from msg.readFlag, flagGroupRecommends sets it to 1, and countUnreadRecommends counts rows
 * where it is still 0. Exceptions raised inside the try blocks are printed and not rethrown, so
 * boolean results and empty results do not reflect database errors.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ws.cysano.im.model.notify.CircleMessage;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.StringUtil;

/**
 * Holds no fields, so calls share nothing but the database handed out by DatabaseSchema.
 */
public class GroupRecommendDao {

	/**
	 * Writes every CircleMessage field except id into a new row, storing readFlag in data1.
	 * Returns false only for a null context. Once a context is given it returns true even if a put
	 * or the insert threw, because the catch only prints.
	 */
	public static boolean insertGroupRecommend(CircleMessage msg, Context context) {
		boolean bln = true;
		if (context == null) {
			bln = false;
		} else {
			SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
			ContentValues values = new ContentValues();
	        try{
	    		values.put("groupid",msg.groupId);
	    		values.put("groupownerId",msg.groupOwnerId);
	    		values.put("recommenderId",msg.recommenderId);
	    		values.put("recommenderpublicId",msg.recommenderPublicId);
	    		values.put("recommendedid",msg.recommendedId);
	    		values.put("recommendedpublicid",msg.recommendedPublicId);
	    		values.put("recommendTime",msg.recommendTime);
	    		values.put("authorityId",msg.authorityId);
	    		values.put("status",msg.status);
	    	    values.put("gender",msg.gender);
	    	    values.put("headPhoto",msg.headPhoto);
	    	    values.put("name",msg.name);
	    	    values.put("address_city",msg.city);
	    	    values.put("address_state",msg.state);
	    	    values.put("address_country",msg.country);
	    	    values.put("data1",msg.readFlag);
	        	// The row id that insert returns is not kept, so msg.id is not set. Calling
	        	// updateGroupRecommend afterwards needs an id read back through getGroupRecommend
	        	// or listGroupRecommends.
	        	db.insert("grouprecommend", null, values);		    	
	        }catch(Exception e){
	        	e.printStackTrace();
	        } finally {
				// Runs in finally so the database is handed to closeCursor even after an
				// exception; no cursor was opened here, hence null.
				DatabaseSchema.closeCursor(db, null);
			}
	    }
        return bln;
	}
	
	
	/**
	 * Overwrites every column except id and data1 on the row whose id equals msg.id, so the row's
	 * read flag survives the update. Returns true whenever context is non-null, including when no
	 * row matched or the update threw.
	 */
	public static boolean updateGroupRecommend(CircleMessage msg, Context context) {
		boolean result = false;
		if (context != null) {
			SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
			ContentValues values = new ContentValues();
			try {
				values.put("groupid",
						msg.groupId);
				values.put("groupownerId",
						msg.groupOwnerId);
				values.put("recommenderId",
						msg.recommenderId);
				values.put("recommenderpublicId",
						msg.recommenderPublicId);
				values.put("recommendedid",
						msg.recommendedId);
				values.put("recommendedpublicid",
						msg.recommendedPublicId);
				values.put("recommendTime",
						msg.recommendTime);
				values.put("authorityId",
						msg.authorityId);
				values.put("status",
						msg.status);
				values.put("gender",
	    	            msg.gender);
				values.put("headPhoto",
	    	            msg.headPhoto);
				values.put("name",
	    	            msg.name);
				values.put("address_city",
	    	            msg.city);
				values.put("address_state",
	    	            msg.state);
				values.put("address_country",
	    	            msg.country);
				
				// Builds the clause "id  = ? ", whose extra spaces SQLite ignores; msg.id is bound
				// as its decimal string.
				StringBuffer sb = new StringBuffer();
				sb.append("id").append("  = ? ");				
				
                // The single update runs inside a transaction. endTransaction in finally commits
                // only if setTransactionSuccessful was reached, so an exception thrown by update
                // leaves the table unchanged.
                db.beginTransaction();
                db.update("grouprecommend", values, sb.toString(), new String[] {String.valueOf(msg.id)});
                db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				DatabaseSchema.closeCursor(db, null);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Refreshes the profile columns on every row for this recommended user, across all groups, and
	 * leaves the group, recommender and flag columns untouched. Returns true whenever context is
	 * non-null.
	 */
	public static boolean updateRecommendedProfile(long recommendedId, int gender, String name, String city, String state, String country, Context context) {
		boolean result = false;		
		// A name that StringUtil.isEmpty accepts is only logged, not rejected, so it still
		// overwrites the stored name.
		if(StringUtil.isEmpty(name)){
			Logger.log("recommendedName", "updateGroupRecommend name is null-userid="+recommendedId);
		}
		if (context != null) {
			SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
			ContentValues values = new ContentValues();
			try {		
				values.put("gender", gender);
				values.put("name", name);
				values.put("address_city", city);
				values.put("address_state", state);
				values.put("address_country", country);
				
				StringBuffer sb = new StringBuffer();
				sb.append("recommendedid").append("  = ? ");				
				
                db.beginTransaction();
                // The id is bound as its decimal text, for example 42 becomes "42", matching how
                // the other queries bind ids.
                db.update("grouprecommend", values, sb.toString(), new String[] {"" + recommendedId});
                db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				DatabaseSchema.closeCursor(db, null);
			}
			result = true;
		}
		return result;
	}
	
	
	/**
	 * Returns the first row that matches both groupId and recommendedId, or null when nothing
	 * matches or the query throws. data1 is not read, so readFlag keeps whatever value a new
	 * CircleMessage has.
	 */
	public static CircleMessage getGroupRecommend(long groupId, long recommendedId, Context context) {	
		CircleMessage temp = null;
		SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
        Cursor cursor = null;
        try{ 
        	cursor = db.query("grouprecommend",null,
					"groupid = ? and recommendedid = ?" ,
					new String[] {"" + groupId, "" + recommendedId},
					null,null,null);
							
			// Column indexes are looked up once, before the cursor moves. An empty result skips
			// the mapping and leaves temp null.
			if (cursor != null && cursor.getCount() != 0) {
				int nIdIndex = cursor
						.getColumnIndex("id");
				int nGroupIdIndex = cursor
						.getColumnIndex("groupid");				
				int nRecommendedIdIndex = cursor
						.getColumnIndex("recommendedid");
				int nRecommendedPublicIdIndex = cursor
						.getColumnIndex("recommendedpublicid");
				int nGroupOwnerIdIndex = cursor
						.getColumnIndex("groupownerId");
				int nRecommendIdIndex = cursor
						.getColumnIndex("recommenderId");
				int nRecommendPublicIdIndex = cursor
						.getColumnIndex("recommenderpublicId");
				int nRecommendTimeIndex = cursor
						.getColumnIndex("recommendTime");
				int nAuthorityIdIndex = cursor
						.getColumnIndex("authorityId");
				int nStatusIndex = cursor
						.getColumnIndex("status");
				int nGenderIndex = cursor
			            .getColumnIndex("gender");
				int nHeadPhotoIndex = cursor
			            .getColumnIndex("headPhoto");
				int nNameIndex = cursor
			            .getColumnIndex("name");
				int nCityIndex = cursor
			            .getColumnIndex("address_city");
				int nStateIndex = cursor
			            .getColumnIndex("address_state");
				int nCountryIndex = cursor
			            .getColumnIndex("address_country");
				

				// Only the first row is mapped; any further rows matching the same pair are
				// ignored.
				if(cursor.moveToFirst()){
					temp = new CircleMessage();
					temp.id = cursor.getInt(nIdIndex);
					temp.groupId = cursor.getLong(nGroupIdIndex);
					temp.recommendedId = cursor.getLong(nRecommendedIdIndex);
					temp.recommendedPublicId = cursor.getLong(nRecommendedPublicIdIndex);				
					temp.groupOwnerId = cursor.getLong(nGroupOwnerIdIndex);
					temp.recommenderId = cursor.getLong(nRecommendIdIndex);
					temp.recommenderPublicId = cursor.getLong(nRecommendPublicIdIndex);
					temp.recommendTime = cursor.getString(nRecommendTimeIndex);
					temp.authorityId = cursor.getInt(nAuthorityIdIndex);
					temp.status = cursor.getInt(nStatusIndex);
					temp.gender = cursor.getInt(nGenderIndex);
					temp.headPhoto = cursor.getString(nHeadPhotoIndex);
					temp.name = cursor.getString(nNameIndex);
					temp.city = cursor.getString(nCityIndex);
					temp.state = cursor.getString(nStateIndex);
					temp.country = cursor.getString(nCountryIndex);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			DatabaseSchema.closeCursor(db, cursor);
		}
       	return temp;	
	}

	/**
	 * Looks up the public id stored for a recommended user under the given authorityId, returning
	 * 0 when no row matches or the query throws.
	 */
	public static long getRecommendedPublicId(long recommendedId, int authorityId, Context context){		
		long recommendedPublicId = 0;		
		SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
        Cursor cursor = null;
        try{ 
        	// The " limit 1" sits inside the selection text, which becomes the WHERE clause.
        	// Because no separate limit argument is passed, at most one row comes back. For
        	// example, authorityId 3 and recommendedId 42 bind to "authorityId = 3 and
        	// recommendedid = 42 limit 1".
        	cursor = db.query("grouprecommend",null,
					"authorityId = ? and recommendedid = ? limit 1" ,
					new String[] {"" + authorityId, "" + recommendedId},
					null,null,null);

			// An empty cursor skips the read, so the result stays 0.
			if (cursor != null && cursor.getCount() != 0) {
				int nRecommendedPublicIdIndex = cursor
						.getColumnIndex("recommendedpublicid");

				if(cursor.moveToFirst()){
					recommendedPublicId = cursor.getLong(nRecommendedPublicIdIndex);				
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DatabaseSchema.closeCursor(db, cursor);
		}		
		return recommendedPublicId;
	}
	
	/**
	 * Uses the same mapping as getGroupRecommend but selects by the row id, such as an id taken
	 * from a CircleMessage that listGroupRecommends returned. Returns null when no row has that
	 * id.
	 */
	public static CircleMessage getGroupRecommendById(int msgId, Context context) {	
		CircleMessage temp = null;
		SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
        Cursor cursor = null;
        try{ 
        	cursor = db.query("grouprecommend",null,
					"id = ? ",
					new String[] {"" + msgId},
					null,null,null);

			if (cursor != null && cursor.getCount() != 0) {
				int nIdIndex = cursor
						.getColumnIndex("id");
				int nGroupIdIndex = cursor
						.getColumnIndex("groupid");				
				int nRecommendedIdIndex = cursor
						.getColumnIndex("recommendedid");
				int nRecommendedPublicIdIndex = cursor
						.getColumnIndex("recommendedpublicid");
				int nGroupOwnerIdIndex = cursor
						.getColumnIndex("groupownerId");
				int nRecommendIdIndex = cursor
						.getColumnIndex("recommenderId");
				int nRecommendPublicIdIndex = cursor
						.getColumnIndex("recommenderpublicId");
				int nRecommendTimeIndex = cursor
						.getColumnIndex("recommendTime");
				int nAuthorityIdIndex = cursor
						.getColumnIndex("authorityId");
				int nStatusIndex = cursor
						.getColumnIndex("status");
				int nGenderIndex = cursor
			            .getColumnIndex("gender");
				int nHeadPhotoIndex = cursor
			            .getColumnIndex("headPhoto");
				int nNameIndex = cursor
			            .getColumnIndex("name");
				int nCityIndex = cursor
			            .getColumnIndex("address_city");
				int nStateIndex = cursor
			            .getColumnIndex("address_state");
				int nCountryIndex = cursor
			            .getColumnIndex("address_country");			

				if(cursor.moveToFirst()){
					temp = new CircleMessage();
					temp.id = cursor.getInt(nIdIndex);
					temp.groupId = cursor.getLong(nGroupIdIndex);
					temp.recommendedId = cursor.getLong(nRecommendedIdIndex);
					temp.recommendedPublicId = cursor.getLong(nRecommendedPublicIdIndex);				
					temp.groupOwnerId = cursor.getLong(nGroupOwnerIdIndex);
					temp.recommenderId = cursor.getLong(nRecommendIdIndex);
					temp.recommenderPublicId = cursor.getLong(nRecommendPublicIdIndex);
					temp.recommendTime = cursor.getString(nRecommendTimeIndex);
					temp.authorityId = cursor.getInt(nAuthorityIdIndex);
					temp.status = cursor.getInt(nStatusIndex);			
					temp.gender = cursor.getInt(nGenderIndex);
					temp.headPhoto = cursor.getString(nHeadPhotoIndex);
					temp.name = cursor.getString(nNameIndex);
					temp.city = cursor.getString(nCityIndex);
					temp.state = cursor.getString(nStateIndex);
					temp.country = cursor.getString(nCountryIndex);
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DatabaseSchema.closeCursor(db, cursor);
		}		
		return temp;	
	}
	
	/**
	 * Returns all rows of the group in the order the query yields them. Returns null for a null
	 * context and an empty list when nothing matches, so callers must tell those two cases apart.
	 */
	public static ArrayList<CircleMessage> listGroupRecommends(long groupId, Context context) {
		if(context == null)
		{
			return null;
		}
		ArrayList<CircleMessage> groupRecommends = new ArrayList<CircleMessage>();
		SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();		
		StringBuffer sb = new StringBuffer();
		sb.append("groupid").append("  = ?");
		Cursor cursor = null;
	
		try {
			cursor = db.query("grouprecommend",
					null, sb.toString(), new String[]{String.valueOf(groupId)}, null, null, null);
			// If an exception occurs partway through the loop, the rows mapped before it stay in
			// the returned list.
			if(cursor != null){
				int nIdIndex = cursor
						.getColumnIndex("id");
				int nGroupIdIndex = cursor
						.getColumnIndex("groupid");				
				int nRecommendedIdIndex = cursor
						.getColumnIndex("recommendedid");
				int nRecommendedPublicIdIndex = cursor
						.getColumnIndex("recommendedpublicid");
				int nGroupOwnerIdIndex = cursor
						.getColumnIndex("groupownerId");
				int nRecommendIdIndex = cursor
						.getColumnIndex("recommenderId");
				int nRecommendPublicIdIndex = cursor
						.getColumnIndex("recommenderpublicId");
				int nRecommendTimeIndex = cursor
						.getColumnIndex("recommendTime");
				int nAuthorityIdIndex = cursor
						.getColumnIndex("authorityId");
				int nStatusIndex = cursor
						.getColumnIndex("status");
				int nGenderIndex = cursor
			            .getColumnIndex("gender");
				int nHeadPhotoIndex = cursor
			            .getColumnIndex("headPhoto");
				int nNameIndex = cursor
			            .getColumnIndex("name");
				int nCityIndex = cursor
			            .getColumnIndex("address_city");
				int nStateIndex = cursor
			            .getColumnIndex("address_state");
				int nCountryIndex = cursor
			            .getColumnIndex("address_country");
				
				// On an empty cursor moveToFirst fails and isAfterLast is already true, so the
				// body never runs and the list stays empty.
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					CircleMessage temp = new CircleMessage();
					temp.id = cursor.getInt(nIdIndex);
					temp.groupId = cursor.getLong(nGroupIdIndex);
					temp.recommendedId = cursor.getLong(nRecommendedIdIndex);
					temp.recommendedPublicId = cursor.getLong(nRecommendedPublicIdIndex);				
					temp.groupOwnerId = cursor.getLong(nGroupOwnerIdIndex);
					temp.recommenderId = cursor.getLong(nRecommendIdIndex);
					temp.recommenderPublicId = cursor.getLong(nRecommendPublicIdIndex);
					temp.recommendTime = cursor.getString(nRecommendTimeIndex);
					temp.authorityId = cursor.getInt(nAuthorityIdIndex);
					temp.status = cursor.getInt(nStatusIndex);
					temp.gender = cursor.getInt(nGenderIndex);
					temp.headPhoto = cursor.getString(nHeadPhotoIndex);
					temp.name = cursor.getString(nNameIndex);
					temp.city = cursor.getString(nCityIndex);
					temp.state = cursor.getString(nStateIndex);
					temp.country = cursor.getString(nCountryIndex);
					groupRecommends.add(temp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}

		return groupRecommends;
	}

	/**
	 * Collects recommendedid from every row with this authorityId, or returns null for a null
	 * context. The query has no DISTINCT, so an id stored in several rows, for example recommended
	 * to two groups, appears once per row.
	 */
	public static ArrayList<Long> getRecommendedIds(int authorityId, Context context) {
		if(context == null)
		{
			return null;
		}
		
		ArrayList<Long> recommendedIds = new ArrayList<Long>();
		SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();		
		StringBuffer sb = new StringBuffer();
		sb.append("authorityId").append("  = ?");
		Cursor cursor = null;
	
		try {
			cursor = db.query("grouprecommend",
					new String[]{"recommendedid"}, 
					sb.toString(), new String[]{String.valueOf(authorityId)}, 
					null, null, null);
			if(cursor != null){
				int nRecommendedIdIndex = cursor
						.getColumnIndex("recommendedid");

				// Reads each row through the one recommendedid column requested in the projection.
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {				
					long recommendedId = cursor.getLong(nRecommendedIdIndex);
					recommendedIds.add(recommendedId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseSchema.closeCursor(db, cursor);
		}

		return recommendedIds;
	}

	// Counts the group's recommendations whose data1 flag is still 0.
	public static int countUnreadRecommends(long groupId, Context context) {
		int count = 0;
		if (context != null) {
			SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
			StringBuffer sb = new StringBuffer();
			sb.append("groupid")
					.append("  = ? and ").append("data1")
					.append(" = ? ");

			Cursor cursor = null;
			try {
				// data1 is bound as the string "0", so the query matches rows inserted with
				// readFlag 0 that flagGroupRecommends has not yet touched.
				cursor = db
						.query("grouprecommend", null, sb.toString(),
								new String[] { String.valueOf(groupId), "0" }, null, null, null);
				if (null != cursor) {
					// getCount is read only after moveToNext finds a first row, so an empty cursor
					// leaves count at 0. With three unread rows, moveToNext succeeds and the
					// method returns 3.
					if (cursor.moveToNext()) {
						count = cursor.getCount();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseSchema.closeCursor(db, cursor);
			}
		}
		return count;
	}
	

	// Sets data1 to 1 on every recommendation of the group.
	public static void flagGroupRecommends(long groupId, Context context) {
		// Group ids below 1 are ignored, as is a null context; in both cases nothing is written.
		if (groupId < 1 || context == null){
			return;
		}
		
		SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("data1", 1);
		StringBuffer sb = new StringBuffer();
		sb.append("groupid").append(" = ?");
		try{
			// After this commits, the group's rows no longer count in countUnreadRecommends. Rows
			// inserted later with readFlag 0 count again.
			db.beginTransaction();
			db.update("grouprecommend", values,
					sb.toString(), new String[] { String.valueOf(groupId) });

			db.setTransactionSuccessful();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			db.endTransaction();
			DatabaseSchema.closeCursor(db, null);
		}
	}
	
	/**
	 * Removes every recommendation of the group. Returns true whenever context is non-null,
	 * whether or not rows existed or the delete threw.
	 */
	public static boolean deleteGroupRecommends(long groupId, Context context)
	{
	    boolean result = false;
	    if(context != null)
	    {
	        SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();	        
	        StringBuffer sb = new StringBuffer();
	        sb.append("groupid").append("  = ? ");
	        try
	        {  
	            db.delete("grouprecommend", sb.toString(), new String[] {String.valueOf(groupId)});  
	        } catch (Exception e)
	        {
	            e.printStackTrace();
	        } finally
	        {
	            DatabaseSchema.closeCursor(db, null);
	        }
	        result = true;
	    }
	    return result;
	}
	
	/**
	 * Removes only the rows that pair this group with this recommended user; other groups keep
	 * their rows for the same user. Returns true whenever context is non-null.
	 */
	public static boolean deleteRecommended(long groupId, long recommendedId, Context context)
	{
	    boolean result = false;
	    if(context != null)
	    {
	        SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();	        
	        StringBuffer sb = new StringBuffer();	        
	        sb.append("groupid = ? and recommendedid = ?");
	        try
	        {  
	            db.delete("grouprecommend", sb.toString(), new String[] {"" + groupId, "" + recommendedId});  
	        } catch (Exception e)
	        {
	            e.printStackTrace();
	        } finally
	        {
	            DatabaseSchema.closeCursor(db, null);
	        }
	        result = true;
	    }
	    return result;
	}
	
	/**
	 * Removes the rows this recommender created in this group. The match is on recommenderId, not
	 * recommendedid, so the recommender's rows in other groups remain. Returns true whenever
	 * context is non-null.
	 */
	public static boolean deleteRecommendedByRecommender(long groupId, long recommenderId, Context context)
	{
	    boolean result = false;
	    if(context != null)
	    {
	        SQLiteDatabase db = DatabaseSchema.getInstance(context).getWritableDatabase();	        
	        StringBuffer sb = new StringBuffer();	        
	        sb.append("groupid = ? and recommenderId = ?");
	        try
	        {  
	            db.delete("grouprecommend", sb.toString(), new String[] {"" + groupId, "" + recommenderId});  
	        } catch (Exception e)
	        {
	            e.printStackTrace();
	        } finally
	        {
	            DatabaseSchema.closeCursor(db, null);
	        }
	        result = true;
	    }
	    return result;
	}
}
