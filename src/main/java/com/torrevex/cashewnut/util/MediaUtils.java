/*
 * Static helpers for the app's folders on external storage, string splitting, JSON array
 * filtering, date formatting, a group lookup and a preferences flag. getExternalDirectory builds
 * and creates a path of the form external storage / AppConfig.dbFileName / folder, and
 * getDirectory wraps it; clearRestCache, getMediaPath and moveAttachmentToMedia work from those
 * paths. replaceSeparator relies on split, which drops a blank trailing piece, while splitToVector
 * keeps it. Several methods catch exceptions, print them and return a fallback value.
 */
package com.torrevex.cashewnut.util;

import android.content.SharedPreferences;
import android.os.Environment;

import com.torrevex.cashewnut.AppConfig;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.model.GroupInfo;
import com.torrevex.cashewnut.data.store.GroupDao;
import com.torrevex.cashewnut.data.prefs.PreferencesHelper;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;

public final class MediaUtils
{
  public static final String[] MONTH_NAMES = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
  public static final String[] MONTH_NUMBERS = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };
  /**
   * Preference key written by persistGroupType.
   */
  public static String groupTypeKey = "groupType";

  /**
   * Empties the folder but keeps it. getDirectory has just created the folder, so exists() is
   * false only when mkdirs failed.
   */
  public static void clearRestCache()
  {
    String path = getDirectory(".MediaRestCashew");
    File dir = new File(path);
    if (dir.exists())
    {
      try
      {
        FileUtils.cleanDirectory(dir);
      }
      catch (Exception e){
        e.printStackTrace();
      }
    }
  }

  /**
   * Only true is written. A false value, or a null that fails on unboxing and is caught, leaves
   * the stored value as it was.
   */
  public static void persistGroupType(Boolean enabled){
    try {
      if (enabled) {
        SharedPreferences.Editor editor =  PreferencesHelper.getInstance(CashewnutApplication.application).preferences.edit();
        editor.putBoolean(groupTypeKey, true);
        editor.commit();
      }
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Copies every entry whose position is not in indexes; for example, [a,b,c] with {1} gives
   * [a,c]. A null array is returned as null, and a JSONException returns the original array.
   */
  public static JSONArray removeIndexes(JSONArray array,Vector<Integer> indexes){
    JSONArray uArray;
    uArray = new JSONArray();
    if(array != null) {
      for (int i = 0; array.length() > i; i++) {
        if (!indexes.contains(i)) {
          try {
            uArray.put(array.get(i));
          } catch (JSONException e) {
            uArray = array;
            e.printStackTrace();
            break;
          }
        }
      }
    }else{
      uArray=array;
    }
    return uArray;
  }

  /**
   * Rejoins the pieces from split with replacement: "a,b,c" with "," and ";" gives "a;b;c". The
   * delete drops the separator after the last piece. When split yields nothing, the input is
   * returned as is.
   */
  public static String replaceSeparator(String text,String separator,String replacement){
    String[] uArray = split(text,separator);
    if (uArray.length > 0) {
      StringBuffer uBuffer = new StringBuffer();
      for (int i = 0; i < uArray.length; i++)
        uBuffer.append(uArray[i] + replacement);
      text = uBuffer.delete(uBuffer.length() - replacement.length(), uBuffer.length()).toString();
    }
    return text;
  }

  /**
   * Keeps empty leading and middle pieces but drops a blank remainder: "a,b," gives [a,b], ",a"
   * gives ["",a], and "a, " gives [a]. A null text ends in the catch and yields an empty array.
   */
  public static final String[] split(String text, String separator){
    Vector uVector;
    String[] uArray;
    try {
      uVector = new Vector();
      int i = text.indexOf(separator);
      while (i >= 0) {
        uVector.addElement(text.substring(0, i));
        text = text.substring(i + separator.length());
        i = text.indexOf(separator);
      }
      if (text.trim().length() > 0)
        uVector.addElement(text);
      uArray = new String[uVector.size()];
      if (uVector.size() > 0) {
        for (i = 0; i < uVector.size(); i++)
          uArray[i] = ((String)uVector.elementAt(i));
      }
    } catch (Exception e) {
      e.printStackTrace();
      uArray = new String[0];
    }
    return uArray;
  }

  /**
   * File drops the trailing slashes that getExternalDirectory added, so this appends "//" again;
   * callers then add a file name directly, as moveAttachmentToMedia does.
   */
  public static String getDirectory(String folderName){
    String uPath = getExternalDirectory(folderName);
    File uFolder = new File(uPath);
    if (!uFolder.exists())
      uFolder.mkdirs();
    String uFolderPath = uFolder.getAbsolutePath();
    if (!uFolderPath.endsWith("//"))
      uFolderPath += "//";
    return uFolderPath;
  }

  public static String getExternalDirectory(String folderName){
    File uFolder = new File(Environment.getExternalStorageDirectory() + "/" + AppConfig.dbFileName + "/" + folderName);
    if (!uFolder.exists())
      uFolder.mkdirs();
    String uPath = uFolder.getAbsolutePath();
    if (!uPath.endsWith("//"))
      uPath += "//";
    return uPath;
  }

  /**
   * Returns the group only when groupId is not blank and the stored group has a non-empty name and
   * groupId. Every other case returns null, including an exception such as a null result from
   * getGroup.
   */
  public static GroupInfo loadItem(String groupId){
    GroupInfo info = null;
    try {
      if (groupId != null) {
        boolean b = groupId.trim().equalsIgnoreCase("");
        if (!b) {
          info = GroupDao.getInstance().getGroup(groupId,true);
          b = info.name.equals("");
          if (!b) {
            String storedId = info.groupId;
            b = storedId == null || storedId.length() == 0;
            if (!b)
              return info;
            else
              return null;
          } else
            return null;
        }else{
          return info;
        }
      }else
        return info;
    }catch (Exception e){
      e.printStackTrace();
      info = null;
      return info;
    }
  }

  /**
   * Formats as day-Mon-year hh:mm am/pm; for example, day 3 of March at 14:05 gives "03-Mar-<year>
   * 02:05 pm". Only hours above 12 are reduced, so hours 0 and 12 print as 00 and 12. Seconds are
   * read but not printed.
   */
  public static String formatDate(Date when) {
    String _date;
    try {
      Calendar uCalendar = Calendar.getInstance();
      uCalendar.setTime(when);
      int year = uCalendar.get(Calendar.YEAR);
      int month = uCalendar.get(Calendar.MONTH)+1;
      int date = uCalendar.get(Calendar.DAY_OF_MONTH);
      int hour = uCalendar.get(Calendar.HOUR_OF_DAY);
      int minute = uCalendar.get(Calendar.MINUTE);
      int seconds = uCalendar.get(Calendar.SECOND);
      String[] uAMPM =  {"am", "pm"};
      String ampm = uAMPM[uCalendar.get(Calendar.AM_PM)];
      if (hour > 12)
        hour -= 12;
      String dateStr = date < 10 ? "0" + date : String.valueOf(date);
      String monthStr = MONTH_NAMES[month-1];
      String hourStr = hour < 10 ? "0" + hour : String.valueOf(hour);
      String minuteStr = minute < 10 ? "0" + minute : String.valueOf(minute);
      _date = dateStr+"-"+monthStr+"-"+year+" "+hourStr+":"+minuteStr+" "+ampm;

    }catch (Exception e) {
    // On failure, the fallback is the date's epoch milliseconds as text.
    _date = "" + when.getTime();
    }
    return _date;
  }

  public static String getMediaPath(boolean restCache){
    if(!restCache)
      return getDirectory("Media");
    else
      return getDirectory(".MediaRestCashew");
  }

  /**
   * Unlike split, this always adds the remainder, so "a,b," gives [a, b, ""] and a text without
   * the separator gives one element.
   */
  public static Vector<String> splitToVector(String text,String separator){
    Vector uVector = new Vector();
    int i = text.indexOf(separator);
    while (i >= 0) {
      uVector.addElement(text.substring(0, i));
      text = text.substring(i + separator.length());
      i = text.indexOf(separator);
    }
    uVector.addElement(text);
    return uVector;
  }

  /**
   * Returns true only when the file exists under attachment and renameTo moves it into Media; a
   * missing file returns false without touching Media.
   */
  public static boolean moveAttachmentToMedia(String fileName){
    boolean b = false;
    try {
      String attachmentDir=MediaUtils.getDirectory("attachment");
      String mediaDir=MediaUtils.getDirectory("Media");
      String oldpath=attachmentDir+fileName;
      String oldo=mediaDir+fileName ;
      File file=new File(oldpath);
      File fileo=new File(oldo);
      if(file.exists()){
        boolean uSuccess=file.renameTo(fileo);
        b=uSuccess;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return b;
  }

}
