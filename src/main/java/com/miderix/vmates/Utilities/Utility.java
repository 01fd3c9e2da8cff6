/*
 * Gathers static helpers for the app. They restart into FullscreenActivity, turn dash-separated
 * dd-MM-yyyy-HH-mm stamps into labels relative to a given calendar, and convert stamps between the
 * device zone and UTC. Others split text into fixed-size packets, do Base64 and apostrophe
 * escaping, play the sent sound, and handle files, the keyboard, locale settings and number
 * formatting. The only shared state is the AppConfig fields that setCountryPreference writes.
 * Several helpers print or swallow exceptions and return the input, an empty value or zero.
 */
package com.miderix.vmates.Utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.miderix.vmates.AppConfig;
import com.miderix.vmates.FullscreenActivity;
import com.miderix.vmates.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;

public class Utility
{
    /**
     * Asks the system to start FullscreenActivity before System.exit(0) ends the process. The
     * toast shows only if starting the activity throws.
     */
    public static void doRestart(Context context)
    {
        try
        {
            Intent intent = new Intent(context, FullscreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            System.exit(0);
        }
        catch (Exception e)
        {
            Toast.makeText(context, context.getString(R.string.alert_restart_app), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Reads time as dd-MM-yyyy-HH-mm in the device zone. A stamp on the calendar's current day
     * gives only the time, such as 02:30 PM. Another day of the same year gives MMM dd, and
     * another year gives MMM dd, yyyy. If parsing fails, the input string is returned unchanged.
     */
    public static String getShortTime(String time, Calendar calendar)
    {
        String[] splited = time.split("-");
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        String day = String.valueOf(calendar.get(Calendar.DATE));
        String dateFormat = "MMM dd";
        // Needs at least three dash-separated fields. The year is compared as text, while month
        // and day are compared as integers, so 03 matches 3.
        if (splited[2].equals(year))
        {
            if (Integer.valueOf(splited[1]).equals(Integer.valueOf(month)))
            {
                if (Integer.valueOf(splited[0]).equals(Integer.valueOf(day)))
                {
                    dateFormat = "hh:mm a";
                }
            }
        }
        else
        {
            dateFormat = "MMM dd, yyyy";
        }
        SimpleDateFormat spf = new SimpleDateFormat("dd-MM-yyyy-HH-mm");
        spf.setTimeZone(TimeZone.getDefault());
        Date date ;
        SimpleDateFormat spf2 = new SimpleDateFormat(dateFormat);
        spf2.setTimeZone(TimeZone.getDefault());
        try
        {
            date = spf.parse(time);
            time = spf2.format(date);

        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return time;
    }
    /**
     * Uses the same day check as getShortTime, but the formats for other days also carry the time
     * after "at". With showTodayText, a time-only result gets the prefix "Today, ".
     */
    public static String getLongTime(String time, Calendar calendar, boolean showTodayText)
    {
        String[] splited = time.split("-");
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
        String day = String.valueOf(calendar.get(Calendar.DATE));
        String dateFormat = "MMM dd 'at' hh:mm a";
        if (splited[2].equals(year))
        {
            if (Integer.valueOf(splited[1]).equals(Integer.valueOf(month)))
            {
                if (Integer.valueOf(splited[0]).equals(Integer.valueOf(day)))
                {
                    dateFormat = "hh:mm a";
                }
            }
        }
        else
        {
            dateFormat = "MMM dd, yyyy 'at' hh:mm a";
        }
        SimpleDateFormat spf = new SimpleDateFormat("dd-MM-yyyy-HH-mm");
        spf.setTimeZone(TimeZone.getDefault());
        Date date ;
        SimpleDateFormat spf2 = new SimpleDateFormat(dateFormat);
        spf2.setTimeZone(TimeZone.getDefault());
        try
        {
            date = spf.parse(time);
            time = spf2.format(date);
            if (showTodayText)
            {
                // Testing the chosen pattern picks out exactly the same-day case without comparing
                // the dates again.
                if (dateFormat.equals("hh:mm a"))
                {
                    time = "Today, " + time;
                }
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return time;
    }
    /**
     * When onlineStatus equals STATUS_ONLINE, ignoring case, that constant itself is returned.
     * Otherwise the time is formatted as in getLongTime, without the Today prefix.
     */
    public static String getLastSeen(String time, String onlineStatus, String mateName, Calendar calendar)
    {
        String lastSeen = "";
        if (onlineStatus.equalsIgnoreCase(AppConfig.STATUS_ONLINE))
        {
            lastSeen = AppConfig.STATUS_ONLINE;
        }
        else
        {
            String[] splited = time.split("-");
            String year = String.valueOf(calendar.get(Calendar.YEAR));
            String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
            String day = String.valueOf(calendar.get(Calendar.DATE));
            String dateFormat = "MMM dd 'at' hh:mm a";
            if (splited[2].equals(year))
            {
                if (Integer.valueOf(splited[1]).equals(Integer.valueOf(month)))
                {
                    if (Integer.valueOf(splited[0]).equals(Integer.valueOf(day)))
                    {
                        dateFormat = "hh:mm a";
                    }
                }
            }
            else
            {
                dateFormat = "MMM dd, yyyy 'at' hh:mm a";
            }
            SimpleDateFormat spf = new SimpleDateFormat("dd-MM-yyyy-HH-mm");
            spf.setTimeZone(TimeZone.getDefault());
            Date date ;
            SimpleDateFormat spf2 = new SimpleDateFormat(dateFormat);
            spf2.setTimeZone(TimeZone.getDefault());
            try
            {
                date = spf.parse(time);
                time = spf2.format(date);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            lastSeen = time;
        }
        return lastSeen;
    }
    /**
     * Parses localTime in the device zone and formats the same instant in UTC with the same
     * pattern. In a zone two hours ahead of UTC, 14:00 becomes 12:00. An input that cannot be
     * parsed is returned as given.
     */
    public static String localToUTC(String pattern, String localTime)
    {
        SimpleDateFormat spf = new SimpleDateFormat(pattern);
        spf.setTimeZone(TimeZone.getDefault());
        Date date ;
        SimpleDateFormat spf2 = new SimpleDateFormat(pattern);
        spf2.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            date = spf.parse(localTime);
            localTime = spf2.format(date);

        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return localTime;
    }
    /**
     * The reverse of localToUTC: the value is read as UTC and written in the device zone, and it
     * is returned unchanged if it cannot be parsed.
     */
    public static String UTCToLocal(String pattern, String utcTime)
    {
        SimpleDateFormat spf = new SimpleDateFormat(pattern);
        spf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date ;
        SimpleDateFormat spf2 = new SimpleDateFormat(pattern);
        spf2.setTimeZone(TimeZone.getDefault());
        try
        {
            date = spf.parse(utcTime);
            utcTime = spf2.format(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return utcTime;
    }
    /**
     * Splits message in order into chunks of at most AppConfig.PACKET_SIZE characters. If
     * PACKET_SIZE were 4, abcdefghij would give abcd, efgh and ij. The do-while runs once even for
     * an empty message, which yields one empty packet. A null message throws inside the try and
     * yields an empty list.
     */
    public static ArrayList<String> packets(String message)
    {
        ArrayList<String> packets = new ArrayList<>();
        try
        {
            do
            {
                if (message.length() > AppConfig.PACKET_SIZE)
                {
                    packets.add(message.substring(0, AppConfig.PACKET_SIZE));
                    message = message.substring(AppConfig.PACKET_SIZE);
                }
                else
                {
                    packets.add(message);
                    message = "";
                }
            }
            while (message.length() > 0);
        }
        catch (Exception ignore) {}
        return packets;
    }
    /**
     * Encodes the text's bytes in the platform default charset. Base64.DEFAULT wraps long output
     * into lines and ends it with a newline.
     */
    public static String encode(String text)
    {
        return new String(Base64.encode(text.getBytes(), Base64.DEFAULT));
    }
    /**
     * Base64.decode throws IllegalArgumentException on input that is not valid Base64, and nothing
     * here catches it.
     */
    public static String decode(String text)
    {
        return new String(Base64.decode(text.getBytes(), Base64.DEFAULT));
    }
    /**
     * Matches fully qualified class names against ActivityManager.getRunningServices and returns
     * false when none match.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Only apostrophes are replaced.
     */
    public static String escape(String text)
    {
        return text.replace("'" , "&apos;");
    }
    /**
     * Every /images/ segment becomes /images/cache/, and a URL without that segment comes back
     * unchanged.
     */
    public static String cacheImage(String url)
    {
        return url.replace("/images/", "/images/cache/");
    }
    /**
     * Returns an empty string when Patterns.WEB_URL finds no link.
     */
    public static String extractLink(String text)
    {
        String links = "";
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        // Keep the last link found in the text
        while (matcher.find())
        {
            links = matcher.group();
        }
        return links;
    }
    /**
     * Sound plays only in normal ringer mode. Silent, vibrate and any other mode stay quiet.
     */
    public static void soundSent(Context context)
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode())
        {
            case AudioManager.RINGER_MODE_NORMAL:
                play(context, "sound/sent.mp3");
                break;
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                break;
        }
    }
    /**
     * If the asset cannot be opened, the descriptor stays null and the resulting exception is
     * swallowed by the outer catch, so nothing plays. The descriptor is closed once the player
     * has its data, and the player is released when the sound has played.
     */
    private static void play(Context context, String file)
    {
        try
        {
            AssetFileDescriptor descriptor = null;
            try
            {
                descriptor = context.getResources().getAssets().openFd(file);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            MediaPlayer mediaPlayer = new MediaPlayer();
            try
            {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                // If prepare fails, the player stays unprepared, start then throws, and the outer
                // catch drops it.
                mediaPlayer.prepare();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer player)
                {
                    player.release();
                }
            });
            mediaPlayer.start();
        }
        catch (Exception ignore) {}
    }
    /**
     * When nothing has focus, a new unattached View stands in so the call still has a view to take
     * a window token from.
     */
    public static void hideKeyboard(Activity activity)
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null)
        {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Looks up the framework's navigation bar dimension by resource name, and any orientation
     * other than portrait uses the landscape entry. Returns 0 when no such resource exists.
     */
    public static int getNavigationBarHeight(Context context, int orientation)
    {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(
                orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape",
                "dimen", "android");
        if (id > 0)
        {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }
    /**
     * File.mkdir creates only the last directory, so the parent must already exist. Its result is
     * not checked.
     */
    public static void makeAppDir()
    {
        File directory = new File(Environment.getExternalStorageDirectory(), AppConfig.DIR_IMAGE);
        if( !directory.exists() )
        {
            directory.mkdir();
        }
    }
    /**
     * Parses a dd/MM/yyyy birth date and returns the full years up to today. An unparsable date
     * gives 0, and so does any other failure.
     */
    public static int getAge(String dobString)
    {
        int age = 0;
        try
        {
            Date date = null;
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            try
            {
                date = sdf.parse(dobString);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
            if(date == null)
            {
                return 0;
            }
            Calendar calendar = Calendar.getInstance();
            Calendar calendarToday = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            age = calendarToday.get(Calendar.YEAR) - calendar.get(Calendar.YEAR);
            // The birthday is moved into this year, so that a leap day in only one of the two
            // years does not shift its day of the year. Born on day 100 with today being day 99,
            // the year difference is reduced by one.
            calendar.set(Calendar.YEAR, calendarToday.get(Calendar.YEAR));
            int day = calendarToday.get(Calendar.DAY_OF_YEAR)  ;
            // Birthday not reached yet this year
            if (day < calendar.get(Calendar.DAY_OF_YEAR))
            {
                age = age - 1;
            }
        }
        catch (Exception ignore) {}
        return age;
    }
    /**
     * Deletes the app cache directory itself along with its contents, ignoring failures.
     */
    public static void clearAppCache(Context context)
    {
        try
        {
            deleteDir(context.getCacheDir());
        }
        catch (Exception ignore) {}
    }
    /**
     * Deletes depth-first, because a directory can only be removed once it is empty. It stops at
     * the first child that fails and returns false, and anything already deleted stays gone. A
     * null path, or one that is neither a file nor a directory, also gives false.
     */
    public static boolean deleteDir(File dir)
    {
        if (dir != null && dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                {
                    return false;
                }
            }
            return dir.delete();
        }
        else if (dir!= null && dir.isFile())
        {
            return dir.delete();
        }
        else
        {
            return false;
        }
    }
    /**
     * Builds a locale with language en and the given country, then stores that country and its
     * currency code and symbol in AppConfig. An empty string changes nothing. Currency.getInstance
     * throws for an unsupported country, and the catch swallows that before any field is written.
     */
    public static void setCountryPreference(String deviceCountry)
    {
        try
        {
            if (deviceCountry.length() > 0)
            {
                Locale locale = new Locale("en", deviceCountry);
                Currency currency = Currency.getInstance(locale);
                AppConfig.COUNTRY_CODE = locale.getCountry();
                AppConfig.CURRENCY_CODE = currency.getCurrencyCode();
                AppConfig.CURRENCY_SYMBOL = currency.getSymbol();
            }
        }
        catch (Exception ignore) {}
    }
    /**
     * Counts of a thousand and up get one decimal and a suffix. magnitude is the power of ten, and
     * each step of three powers selects the next suffix. 1500 has magnitude 3, so thousands is 1
     * and 1500/1000 formats as 1.5k, and 2500000 gives 2.5M. Smaller counts, such as 999, use the
     * plain grouped form.
     */
    public static String shortNumber(Long likes)
    {
        char[] c = new char[]{' ', 'k', 'M', 'B', 'T', 'P', 'E'};
        double d = likes;
        int magnitude = (int) Math.floor(Math.log10(d));
        int thousands = magnitude / 3;
        String size;
        if (magnitude >= 3 && thousands < c.length)
        {
            size = new DecimalFormat("#0.0").format(likes / Math.pow(10, thousands * 3)) +  c[thousands];
        }
        else
        {
            size = new DecimalFormat("#,##0").format(likes);
        }
        return size;
    }
}
