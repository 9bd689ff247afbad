/*
 * Manages the rss table of feed sources, keyed in practice by url, where systemProvide and used
 * hold "0" or "1" flags. Two synchronized initializers seed built-in sources from RssSourceParser
 * for country code "86" or the default "1". Both are guarded by settings flags, so seeding happens
 * at most once per flag. saveRss inserts new sources or re-activates a disabled user source.
 * enableRss and disableRss toggle used only for sources whose systemProvided is "0", while
 * updateRssUrl rewrites only rows with systemProvide "1". The load methods read rows filtered by
 * used or by systemProvide, and each method that opens the database passes it to
 * DatabaseSchema.closeCursor when done.
 */
package ws.cysano.im.database3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ws.cysano.im.model.chat.Country;
import ws.cysano.im.ui.cmn.rssmodel.RssSource;
import ws.cysano.im.ui.cmn.rssparser.RssSourceParser;
import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.Logger;
import ws.cysano.im.util.PhoneUtil;

/**
 * Table operations
 * 
 */
public class RssSourceDao {
  /**
   * Inserts the build in rss sources once, the first time this is called.
   * 
   * @param context
   */
  public static synchronized void initBuildInRss(Context context) {

    // The guide flag is saved before any seeding, so only the first call gets past here and every
    // later call returns at once.
    if (!SettingDao.getBooleanSetting(PreferenceKeys.cmnGuideShownedKey,
        context)) {
      SettingDao.saveSetting(PreferenceKeys.cmnGuideShownedKey, true, context);
    } else {
      return;
    }

    // Any phone code other than "86" falls back to "1"; e.g. a phone code of "44" loads the "1"
    // list.
    String countryCode = "1";

    Country country =PhoneUtil.getLocalCountry(context);
    if ("86".equals(country.phoneCode)) {
      countryCode = "86";
    } 
    
    // This flag is shared with initBuildInRssIfEmpty, so whichever method reaches it first seeds
    // the table and the other skips seeding.
    boolean flag = SettingDao.getBooleanSetting(
        PreferenceKeys.cmnSystemRssHasInsertKey, context);
    if (!flag) {
      SettingDao.saveSetting(PreferenceKeys.cmnSystemRssHasInsertKey, true,
          context);
      List<RssSource> rssSources = RssSourceParser.loadRssSourcesByCountry(
          context, countryCode);
      for (Iterator<RssSource> iterator = rssSources.iterator(); iterator
          .hasNext();) {
        RssSource rssSource = (RssSource) iterator.next();
        saveRss(rssSource, context);
        Logger.log("RssSourceTableOperation",
            "insertBuildInRss:" + rssSource.toString());
      }
    }
  }

  /**
   * Seeds only on a device with no main app installed and no stored users, and only while
   * cmnSystemRssHasInsertKey is still false.
   */
  public static synchronized void initBuildInRssIfEmpty(Context context) {
    int contacts = AccountStore.getUserCount(context);
    if (AppPackageUtil.isAnyMainAppInstalled(context) || contacts > 0) {
      return;
    }
    boolean flag = SettingDao.getBooleanSetting(
        PreferenceKeys.cmnSystemRssHasInsertKey, context);
    if (!flag) {
      Country country = PhoneUtil.getLocalCountry(context);
      String countryCode = "1";
      if ("86".equals(country.phoneCode)) {
        countryCode = "86";
      }
      
      // The flag is set before the existing-row check below, so it becomes true even when system
      // rows are already present and nothing is inserted.
      SettingDao.saveSetting(PreferenceKeys.cmnSystemRssHasInsertKey, true,
          context);
      List<RssSource> rssSources = loadSystemRss(context);
      // Parser sources are loaded only when the table holds no systemProvide = 1 rows.
      if (rssSources == null || rssSources.size() == 0) {
        rssSources = RssSourceParser.loadRssSourcesByCountry(context,
            countryCode);
        for (Iterator<RssSource> iterator = rssSources.iterator(); iterator
            .hasNext();) {
          RssSource rssSource = (RssSource) iterator.next();
          saveRss(rssSource, context);
          Logger.log("RssSourceTableOperation",
              "insertBuildInRss:" + rssSource.toString());
        }
      }
    }
  }

  /**
   * Save rss source to DB
   * 
   * @param context
   * @param rssSource
   */
  public static boolean saveRss(RssSource rssSource, Context context) {
    // Looks the url up first. A new url is inserted with used "1" and returns true without
    // checking the insert result. An existing row is overwritten only when both used and
    // systemProvide are "0", i.e. re-adding a disabled user source. Any other existing row, e.g.
    // one with used "1", is left alone and false is returned.
    SQLiteDatabase sd = DatabaseSchema.getInstance(context)
        .getWritableDatabase();
    boolean result = true;
    String select = "select * from rss where url = ?";
    Cursor c = sd.rawQuery(select, new String[] { rssSource.url });
    ContentValues sqlValues = new ContentValues();
    sqlValues.put("name", rssSource.name);
    sqlValues.put("url", rssSource.url);
    sqlValues.put("systemProvide", rssSource.systemProvided);
    sqlValues.put("used", "1");
    sqlValues.put("countryCode", rssSource.countryCode);
    if (c == null || c.getCount() == 0) {
      sd.insert("rss", null, sqlValues);
    } else {
      c.moveToFirst();
      String used = c.getString(c.getColumnIndex("used"));
      String systemProvide = c.getString(c
          .getColumnIndex("systemProvide"));
      if ("0".equals(used) && "0".equals(systemProvide)) {
        if (sd.update("rss", sqlValues, "url = ?",
            new String[] { rssSource.url }) <= 0) {
          result = false;
        }
      } else {
        result = false;
      }
    }
    DatabaseSchema.closeCursor(sd, c);
    return result;
  }

  /**
   * Disable a RSS source from using.
   * 
   * @param context
   * @param rssSource
   */
  public static boolean disableRss(RssSource rssSource, Context context) {
    SQLiteDatabase sd = DatabaseSchema.getInstance(context)
        .getWritableDatabase();
    boolean result = true;
    // The check uses the systemProvided value of the passed object, not the stored row, and system
    // sources return false. Name and countryCode are rewritten along with used, and false also
    // comes back when no row has this url.
    if ("0".equals(rssSource.systemProvided)) {
      String where = "url = ?";
      String[] whereargs = new String[] { rssSource.url };
      ContentValues sqlValues = new ContentValues();
      sqlValues.put("name", rssSource.name);
      sqlValues.put("url", rssSource.url);
      sqlValues.put("systemProvide",
          rssSource.systemProvided);
      sqlValues.put("used", "0");
      sqlValues.put("countryCode", rssSource.countryCode);
      int i = sd.update("rss", sqlValues, where, whereargs);
      if (i <= 0)
        result = false;
    } else {
      result = false;
    }
    DatabaseSchema.closeCursor(sd, null);
    return result;
  }

  /**
   * Enable RSS Source
   * 
   * @param context
   * @param rssSource
   */
  public static boolean enableRss(RssSource rssSource, Context context) {
    SQLiteDatabase sd = DatabaseSchema.getInstance(context)
        .getWritableDatabase();
    boolean result = true;
    // Same rules as disableRss, except that used is set back to "1".
    if ("0".equals(rssSource.systemProvided)) {
      String where = "url = ?";
      String[] whereargs = new String[] { rssSource.url };
      ContentValues sqlValues = new ContentValues();
      sqlValues.put("name", rssSource.name);
      sqlValues.put("url", rssSource.url);
      sqlValues.put("systemProvide",
          rssSource.systemProvided);
      sqlValues.put("used", "1");
      sqlValues.put("countryCode", rssSource.countryCode);
      int i = sd.update("rss", sqlValues, where, whereargs);
      if (i <= 0)
        result = false;
    } else {
      result = false;
    }
    DatabaseSchema.closeCursor(sd, null);
    return result;
  }

  /**
   * Delete rss source
   * 
   * @param context
   * @param rss
   */
  public static boolean deleteRss(RssSource rss, Context context) {
    SQLiteDatabase sd = DatabaseSchema.getInstance(context)
        .getWritableDatabase();
    boolean result = true;
    String where = "url  = ?";
    String args[] = new String[] { rss.url };
    // Deletes whatever the systemProvide flag is, and returns true only when at least one row was
    // removed.
    result = sd.delete("rss", where, args) > 0;
    DatabaseSchema.closeCursor(sd, null);
    return result;
  }

  /**
   * Load used RSS source
   * 
   * @param context
   */
  public static List<RssSource> loadUsedRss(Context context) {
    SQLiteDatabase sd = DatabaseSchema.getInstance(context)
        .getWritableDatabase();
    List<RssSource> list = new ArrayList<RssSource>();
    // Returns system and user sources alike whenever used is "1", and an empty list when none
    // match.
    Cursor c = sd
        .rawQuery("select * from rss where used= ?", new String[] { "1" });
    while (c.moveToNext()) {
      RssSource rss = new RssSource();
      rss.name = c.getString(c
          .getColumnIndex("name"));
      rss.url = c.getString(c.getColumnIndex("url"));
      rss.used = c.getString(c.getColumnIndex("used"));
      rss.systemProvided = c.getString(c
          .getColumnIndex("systemProvide"));
      rss.countryCode = c.getString(c
          .getColumnIndex("countryCode"));
      list.add(rss);
    }
    DatabaseSchema.closeCursor(sd, c);
    return list;
  }

  /**
   * Load system provide rss source
   * 
   * @param context
   */
  public static List<RssSource> loadSystemRss(Context context) {
    Cursor c = null;
    SQLiteDatabase sd = DatabaseSchema.getInstance(context)
        .getWritableDatabase();
    List<RssSource> list = null;
    // If an exception is thrown partway through, the rows read so far are returned and the finally
    // block still closes the cursor and database.
    try {
      list = new ArrayList<RssSource>();
      c = sd.rawQuery("select * from rss where systemProvide = 1", null);
      while (c.moveToNext()) {
        RssSource rss = new RssSource();
        rss.name = c.getString(c
            .getColumnIndex("name"));
        rss.url = c.getString(c.getColumnIndex("url"));
        rss.used = c.getString(c.getColumnIndex("used"));
        rss.systemProvided = c.getString(c
            .getColumnIndex("systemProvide"));
        rss.countryCode = c.getString(c
            .getColumnIndex("countryCode"));
        list.add(rss);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DatabaseSchema.closeCursor(sd, c);
    }
    return list;
  }

  /**
   * Load non system provide RSS source
   * 
   * @param context
   */
  public static List<RssSource> loadNonSystemRss(Context context) {
    Cursor c = null;
    SQLiteDatabase sd = DatabaseSchema.getInstance(context)
        .getWritableDatabase();
    List<RssSource> list = null;
    // Mirrors loadSystemRss for rows with systemProvide = 0, with the same partial-result
    // behaviour on exceptions.
    try {
      list = new ArrayList<RssSource>();
      c = sd.rawQuery("select * from rss where systemProvide = 0", null);
      while (c.moveToNext()) {
        RssSource rss = new RssSource();
        rss.name = c.getString(c
            .getColumnIndex("name"));
        rss.url = c.getString(c.getColumnIndex("url"));
        rss.used = c.getString(c.getColumnIndex("used"));
        rss.systemProvided = c.getString(c
            .getColumnIndex("systemProvide"));
        rss.countryCode = c.getString(c
            .getColumnIndex("countryCode"));
        list.add(rss);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DatabaseSchema.closeCursor(sd, c);
    }
    return list;
  }

  /**
   * Update RSS url.
   * 
   * @param oldRss
   * @param newRss
   * @param context
   */
  public static void updateRssUrl(RssSource oldRss, RssSource newRss,
      Context context) {
    // Only a row matching the old url and systemProvide "1" gets the new url and name, and used
    // and countryCode stay as they were. If no row matches, nothing changes and no result is
    // reported.
    String where = null;
    ContentValues sqlValues = new ContentValues();
    sqlValues.put("url", newRss.url);
    sqlValues.put("name", newRss.name);
    StringBuffer updateWhere = new StringBuffer();
    updateWhere.append("url").append(" = ? and ")
        .append("systemProvide").append(" = ? ");
    where = updateWhere.toString();
    SQLiteDatabase sd = DatabaseSchema.getInstance(context)
        .getWritableDatabase();
    sd.update("rss", sqlValues, where, new String[] {
        oldRss.url, "1" });
    DatabaseSchema.closeCursor(sd, null);
  }
}
