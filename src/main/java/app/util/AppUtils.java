/*
 * Static helpers for screens: keyboard and network checks, one-line text layout, screen size, date
 * formatting and parsing, number and text clean-up, storage paths, and a sign-up prompt shown on a
 * schedule. Each date helper builds a new SimpleDateFormat with an English locale, so month and
 * day names do not follow the device language, and all of them except formatIsoDateGmt and
 * parseGmtDateToMillis use the device time zone. Those two share one pattern and zone, so a string
 * from the first parses back to the same millis through the second.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.login.SignUpActivity;
import com.elnovel.invoice.ui_tab.login.SignUpActivityTab;
import com.elnovel.invoicepro.a.R;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import license.LicenseChecker;
import permission.PermissionUtils;

public final class AppUtils {

    /**
     * matches() needs the whole string to match the one-character class, so this is true only for
     * a single ASCII letter: "a" passes, "ab" and "" do not.
     */
    public static boolean isAlphabetic(String str) {
        Pattern pattern = Pattern.compile("[a-zA-Z]");
        return pattern.matcher(str).matches();
    }

    public static void hideKeyboard(Context context, IBinder windowToken) {
        // Any failure here, such as the service lookup failing, is swallowed and the keyboard is
        // left as it was.
        try {
            InputMethodManager imm =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex) {
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        // A null context, no active network, or an active network that is not available all give
        // false.
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            } else {
                return false;
            }
        }
        return false;
    }

    public static StaticLayout buildEllipsizedLayout(String text, TextPaint paint, int maxWidth,
                                                     Layout.Alignment alignment) {
        // Lays the text out on one line no wider than maxWidth, ending it with an ellipsis when it
        // does not fit; StaticLayout.Builder needs API level 23.
        return StaticLayout.Builder
                .obtain(text, 0, text.length(), paint, maxWidth)
                .setIncludePad(true)
                .setMaxLines(1)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setAlignment(alignment)
                .build();
    }

    public static boolean isXiaomiDevice() {
        // Exact, case-sensitive comparison with the manufacturer string.
        return Build.MANUFACTURER.equals("Xiaomi");
    }

    /**
     * Pixel width of the default display, read through the activity's window manager.
     */
    public static int getScreenWidth(Activity activity) {
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    public static int getScreenHeight(Activity activity) {
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        return display.getHeight();
    }

    /**
     * Works from a timestamp and a flag in the private preferences: with no timestamp yet it shows
     * the prompt and stores the current time, and once a week has passed since then it shows the
     * prompt again and turns the flag off. Calls in between show nothing.
     */
    public static void showSignUpDialogIfDue(final Context context) {
        final SharedPreferences appPrefs = context.getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);
        boolean needShow = appPrefs.getBoolean("show_sign_dialog", true);
        // With the flag off every call ends here.
        if (!needShow) {
            return;
        }
        long showTime = appPrefs.getLong("show_sign_time", 0L);
        long currentMillis = System.currentTimeMillis();

        if (showTime <= 0L) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(R.string._register);
            alertDialog.setMessage(R.string.register_msg);
            alertDialog.setPositiveButton(R.string.sign_up, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    // Tablets open the tablet sign-up screen; bind_email is passed in both cases.
                    if (MyApplication.isTablet) {
                        intent.setClass(context, SignUpActivityTab.class);
                    } else {
                        intent.setClass(context, SignUpActivity.class);
                    }
                    intent.putExtra("bind_email", true);
                    context.startActivity(intent);
                }
            });
            alertDialog.setNegativeButton(R.string.cancel, null);
            alertDialog.create().show();
            // commit() writes synchronously, so the time is stored before the method returns.
            appPrefs.edit()
                    .putLong("show_sign_time", currentMillis)
                    .commit();
        } else if (currentMillis - showTime >= (long) 7 * 24 * 3600 * 1000) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(R.string._register);
            alertDialog.setMessage(R.string.register_msg);
            alertDialog.setPositiveButton(R.string.sign_up, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    if (MyApplication.isTablet) {
                        intent.setClass(context, SignUpActivityTab.class);
                    } else {
                        intent.setClass(context, SignUpActivity.class);
                    }
                    intent.putExtra("bind_email", true);
                    context.startActivity(intent);
                }
            });
            alertDialog.setNegativeButton(R.string.cancel, null);
            alertDialog.create().show();
            app.outline.StringAndPrefsUtils.commitBoolean(appPrefs, "show_sign_dialog", false);
        }
    }

    public static SharedPreferences getAppPreferences(Context context) {
        return context.getSharedPreferences("com.appxy.invoice", Context.MODE_PRIVATE);
    }

    /**
     * Zero or negative input gives null. The zone id resolves to GMT, so the text is UTC followed
     * by a literal Z.
     */
    public static String formatIsoDateGmt(long rawDate) {
        String isoTime = null;
        if (rawDate > 0) {
            SimpleDateFormat dateFormat =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            dateFormat.setTimeZone(java.util.TimeZone.getTimeZone("GMT00:00"));
            Date date = new Date(rawDate);
            isoTime = dateFormat.format(date);
        }
        return isoTime;
    }

    /**
     * Same text as formatIsoDateGmt but in the device time zone, with the literal Z still
     * appended.
     */
    public static String formatIsoDateLocal(long rawDate) {
        String isoTime = null;
        if (rawDate > 0) {
            SimpleDateFormat dateFormat =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            Date date = new Date(rawDate);
            isoTime = dateFormat.format(date);
        }
        return isoTime;
    }

    /**
     * Null, empty or unparsable text all give 0, which cannot be told apart from the epoch itself.
     */
    public static long parseGmtDateToMillis(String isoDate) {
        if (TextUtils.isEmpty(isoDate)) {
            return 0L;
        }
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        dateFormat.setTimeZone(java.util.TimeZone.getTimeZone("GMT00:00"));
        try {
            Date date = dateFormat.parse(isoDate);
            return date.getTime();
        } catch (ParseException pex) {
            pex.printStackTrace();
        }
        return 0L;
    }

    /**
     * As parseGmtDateToMillis, but the text is read as local time; the trailing Z is matched as a
     * literal, not as a zone.
     */
    public static long parseDateToMillis(String isoDate) {
        if (TextUtils.isEmpty(isoDate)) {
            return 0L;
        }
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        try {
            Date date = dateFormat.parse(isoDate);
            return date.getTime();
        } catch (ParseException pex) {
            pex.printStackTrace();
        }
        return 0;
    }

    /**
     * Boxed result: true only when PermissionUtils.checkSelfPermission reports PERMISSION_GRANTED.
     */
    public static Boolean checkPermissionGranted(Context context, String permission) {
        if (PermissionUtils.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    public static String formatDateTime(long rawDate) {
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.ENGLISH);
        Date date = new Date(rawDate);
        return dateFormat.format(date);
    }

    public static String formatMediumDate(long rawDate) {
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
        Date date = new Date(rawDate);
        return dateFormat.format(date);
    }

    public static String formatMediumDateAlt(long rawDate) {
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
        Date date = new Date(rawDate);
        return dateFormat.format(date);
    }

    public static String formatDottedDate(long rawDate) {
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH);
        Date date = new Date(rawDate);
        return dateFormat.format(date);
    }

    public static String formatTime(long rawDate) {
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        Date date = new Date(rawDate);
        return dateFormat.format(date);
    }

    public static String formatWeekdayDate(long rawDate) {
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("E, MMM dd yyyy", Locale.ENGLISH);
        Date date = new Date(rawDate);
        return dateFormat.format(date);
    }

    public static String formatWeekdayTime(long rawDate) {
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("E HH:mm", Locale.ENGLISH);
        Date date = new Date(rawDate);
        return dateFormat.format(date);
    }

    public static String formatMonthDayTime(long rawDate) {
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("MMM dd, HH:mm", Locale.ENGLISH);
        Date date = new Date(rawDate);
        return dateFormat.format(date);
    }

    public static String formatMonthDay(long rawDate) {
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("MMM dd", Locale.ENGLISH);
        Date date = new Date(rawDate);
        return dateFormat.format(date);
    }

    public static String formatMonthYear(long rawDate) {
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("MMM yyyy", Locale.ENGLISH);
        Date date = new Date(rawDate);
        return dateFormat.format(date);
    }

    /**
     * Gives the day as a number of the form yyyyMMdd in the device time zone, so comparing two
     * results compares calendar days and ignores times.
     */
    public static long formatYyyymmdd(long rawDate) {
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        Date date = new Date(rawDate);
        String result = dateFormat.format(date);
        return Long.parseLong(result);
    }

    public static String formatDecimal(double value) {
        // new BigDecimal(double) keeps the double's exact binary value, which is then rounded half
        // up to two places: 3.14159 gives 3.14 and 2.5 gives 2.50. With scale 2 the engineering
        // string never uses exponent form.
        BigDecimal bigDecimal = new BigDecimal(value);
        BigDecimal roundDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
        return roundDecimal.toEngineeringString();
    }

    /**
     * Keeps only the last dot or comma of a typed number, as its decimal point: "1,234.50" gives
     * "1234.50" and "12,50" gives "12.50".
     */
    public static String toDecimalPoint(String number) {
        // The lookahead deletes each dot or comma that has another one after it, then any comma
        // left becomes a dot; a number with no separator passes through unchanged.
        return number.replaceAll("[.,](?=.*[.,])", "").replace(",", ".");
    }

    /**
     * Trims, then doubles each single quote, the escaping used inside SQL string literals; null or
     * empty input comes back as given.
     */
    public static String escapeQuotes(String src) {
        if (!TextUtils.isEmpty(src)) {
            return src.trim().replace("'", "''");
        } else {
            return src;
        }
    }

    // Falls back to the device clock when the server date cannot be read.
    public static long getNetworkTime() {
        long time = System.currentTimeMillis();
        try {
            // This blocks on the network, and Android forbids it on the main thread. getDate()
            // returns 0 when the response has no Date header, and then the device clock is kept. The time
            // server is a setting; with none set the device's clock is used.
            URL url = new URL(System.getProperty("invoice.clock.url"));
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            long serverTime = urlConnection.getDate();
            if (serverTime != 0) {
                time = serverTime;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    public static String getMonthName(Context context, int month) {
        Resources res = context.getResources();
        String[] monthArray = res.getStringArray(R.array.month_array);
        // month counts from 1, so 1 reads index 0; values outside the array's range throw.
        return monthArray[month - 1];
    }

    /**
     * Uses the external app files directory when storage is mounted and that directory is
     * available, otherwise the internal files directory.
     */
    public static String getStorageDirPath(Context context) {
        File dirFile;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            dirFile = context.getExternalFilesDir(null);
            if (dirFile == null) {
                dirFile = context.getFilesDir();
            }
        } else {
            dirFile = context.getFilesDir();
        }
        return dirFile.getPath();
    }

    public static boolean isValidEmail(String email) {
        // Null or empty is rejected before the platform email pattern is matched against the whole
        // string.
        return !TextUtils.isEmpty(email)
                && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static int dpToPx(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results to the nearest pixel: 10 dp at
        // density 2.625 is 26.25, plus 0.5 is 26.75, which truncates to 26.
        return (int) (dpValue * scale + 0.5f);
    }

    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
        }
        // Reached only when the package lookup fails.
        return "";
    }

    public static boolean checkLicense(Context context) {
        LicenseChecker verifier = new LicenseChecker(context);
        // Returns whatever LicenseChecker.isValid reports for this context.
        return verifier.isValid();
    }

    // Joins fixed slices of a string resource.
    public static String getResourceSubstring(Context context) {
        StringBuilder builder = new StringBuilder();
        String verify = context.getResources().getString(R.string.accept);
        // The resource must be at least 163 characters long, or substring throws
        // StringIndexOutOfBoundsException.
        builder.append(verify.substring(128, 147));
        builder.append(verify.substring(13, 31));
        builder.append(verify.substring(47, 63));
        builder.append(verify.substring(152, 163));
        return builder.toString();
    }

    public static String buildSuffixedString(Context context) {
        String give = context.getResources().getString(R.string.give);
        // The resource needs at least 32 characters for this slice. Further slicing happens in
        // app.invoice.AppUtils.appendSubstring.
        return app.invoice.AppUtils.appendSubstring(give, 63, 73, new StringBuilder(give.substring(20, 32)), "==");
    }

    /**
     * Joins a start and an end into one range and leaves out what they share: type 0 shows times,
     * any other type shows dates only. The year is dropped when both fall in the current year, and
     * on a single day the end shrinks to its time, or for dates-only the range becomes one date.
     * Example with type 0, two times on one day of the current year: MMM dd, HH:mm - HH:mm.
     */
    public static String formatDateRange(long firstDate, long secondDate, int type) {
        // The current year is read before the calendar is moved to firstDate.
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(firstDate);
        int firstYear = calendar.get(Calendar.YEAR);
        int firstMonth = calendar.get(Calendar.MONTH);
        int firstDay = calendar.get(Calendar.DAY_OF_MONTH);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(secondDate);
        int secondYear = calendar2.get(Calendar.YEAR);
        int secondMonth = calendar2.get(Calendar.MONTH);
        int secondDay = calendar2.get(Calendar.DAY_OF_MONTH);
        if (type == 0) {
            if (firstYear == secondYear) {
                if (currentYear == firstYear) {
                    // Month and day alone decide same date here because the years already match.
                    if (firstMonth == secondMonth && firstDay == secondDay) {
                        return AppUtils.formatMonthDayTime(firstDate) + " - "
                                + AppUtils.formatTime(secondDate);
                    } else {
                        return AppUtils.formatMonthDayTime(firstDate) + " - "
                                + AppUtils.formatMonthDayTime(secondDate);
                    }
                } else {
                    // In a past or future year the year is shown only on the start, since both
                    // ends share it.
                    if (firstMonth == secondMonth && firstDay == secondDay) {
                        return AppUtils.formatDateTime(firstDate) + " - "
                                + AppUtils.formatTime(secondDate);
                    } else {
                        return AppUtils.formatDateTime(firstDate) + " - "
                                + AppUtils.formatMonthDayTime(secondDate);
                    }
                }
            } else {
                // Different years: both ends are shown in full.
                return AppUtils.formatDateTime(firstDate) + " - " + AppUtils.formatDateTime(secondDate);
            }
        } else {
            if (firstYear == secondYear) {
                if (currentYear == firstYear) {
                    if (firstMonth == secondMonth && firstDay == secondDay) {
                        // A single day in date-only form is shown once, without a range.
                        return AppUtils.formatMonthDay(firstDate);
                    } else {
                        return AppUtils.formatMonthDay(firstDate) + " - "
                                + AppUtils.formatMonthDay(secondDate);
                    }
                } else {
                    if (firstMonth == secondMonth && firstDay == secondDay) {
                        return AppUtils.formatMediumDateAlt(firstDate);
                    } else {
                        return AppUtils.formatMediumDateAlt(firstDate)
                                + " - " + AppUtils.formatMonthDay(secondDate);
                    }
                }
            } else {
                return AppUtils.formatMediumDateAlt(firstDate)
                        + " - " + AppUtils.formatMediumDateAlt(secondDate);
            }
        }
    }

}
