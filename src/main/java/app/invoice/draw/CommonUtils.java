/*
 * Static helpers for setting text and colors from resources, building strings into a StringBuilder
 * the caller passes in, parsing map values, BigDecimal arithmetic, setting Calendar fields, ASN.1
 * values and drawing text lines on a Canvas. Helpers that append to a caller's builder return its
 * whole content, so text already in the builder becomes part of the result.
 */
package app.invoice.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.widget.TextView;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.spongycastle.asn1.ASN1ObjectIdentifier;

public final class CommonUtils {
    public static void setTextColorFromResource(Context context, int resId, TextView view) {
        view.setTextColor(context.getResources().getColor(resId));
    }

    public static void appendAndSetText(StringBuilder sb, String text, String suffix, TextView view) {
        sb.append(text);
        sb.append(suffix);
        view.setText(sb.toString());
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static void setTextFromResource(Context context, int resId, TextView view) {
        view.setText(context.getResources().getString(resId));
    }

    /**
     * divide without a scale throws ArithmeticException when the quotient does not terminate (1
     * divided by 3, for example) or when the divisor is 0. divideWithScale rounds during the
     * division instead.
     */
    public static double divideToDouble(int divisor, BigDecimal value, int scale, int roundingMode) {
        return value.divide(new BigDecimal(divisor)).setScale(scale, roundingMode).doubleValue();
    }

    /**
     * The parsed text is any earlier builder content, then the map value, then the suffix, so a
     * value of 12 with an empty suffix in a fresh builder gives 12.0. A missing key appends
     * "null", which Double.parseDouble rejects with NumberFormatException.
     */
    public static double parseMapDouble(Map map, String key, StringBuilder sb, String suffix) {
        sb.append(map.get(key));
        sb.append(suffix);
        return Double.parseDouble(sb.toString());
    }

    /**
     * Same scheme as parseMapDouble. The combined text must be a plain integer within int range,
     * or Integer.parseInt throws NumberFormatException.
     */
    public static int parseMapInt(Map map, String key, StringBuilder sb, String suffix) {
        sb.append(map.get(key));
        sb.append(suffix);
        return Integer.parseInt(sb.toString());
    }

    /**
     * Fields not set here keep the values cal already held, so the returned millis include its
     * existing time of day.
     */
    public static long setCalendarTime(Calendar cal, int field1, int value1, int field2, int value2) {
        cal.set(field1, value1);
        cal.set(field2, value2);
        return cal.getTimeInMillis();
    }

    public static long parseMapLong(Map map, String key, StringBuilder sb, String suffix) {
        sb.append(map.get(key));
        sb.append(suffix);
        return Long.parseLong(sb.toString());
    }

    public static Paint.FontMetrics setTextSizeAndGetMetrics(float textSize, float scale, Paint paint) {
        paint.setTextSize(textSize * scale);
        return paint.getFontMetrics();
    }

    /**
     * An indexFromEnd of 1 returns the last element, and 0 is out of bounds.
     */
    public static Object getFromEnd(ArrayList list, int indexFromEnd) {
        return list.get(list.size() - indexFromEnd);
    }

    public static String appendResourceString(Context context, int resId, StringBuilder sb, String suffix) {
        sb.append(context.getResources().getString(resId));
        sb.append(suffix);
        return sb.toString();
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String appendDouble(StringBuilder sb, String text, double value) {
        sb.append(text);
        sb.append(value);
        return sb.toString();
    }

    public static String appendMapValue(Map map, String key, StringBuilder sb, String suffix) {
        sb.append(map.get(key));
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendSequenceSize(ASN1Sequence sequence, StringBuilder sb) {
        sb.append(sequence.size());
        return sb.toString();
    }

    public static String appendTagNumber(ASN1TaggedObject taggedObject, StringBuilder sb) {
        sb.append(taggedObject.getTagNo());
        return sb.toString();
    }

    public static String concatIdentifier(DERObjectIdentifier oid, String suffix) {
        return oid + suffix;
    }

    public static String appendSpongySequenceSize(org.spongycastle.asn1.ASN1Sequence sequence, StringBuilder sb) {
        sb.append(sequence.size());
        return sb.toString();
    }

    public static StringBuilder newBuilderWithAlign(Paint paint, Paint.Align align) {
        paint.setTextAlign(align);
        return new StringBuilder();
    }

    public static StringBuilder concatThree(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    /**
     * new BigDecimal(double) takes the exact binary value, so 0.1 becomes
     * 0.1000000000000000055511151231257827021181583404541015625 before the multiplication.
     */
    public static BigDecimal multiplyBy(double multiplier, BigDecimal value) {
        return value.multiply(new BigDecimal(multiplier));
    }

    public static BigDecimal divideWithScale(int divisor, BigDecimal value, int scale, int roundingMode) {
        return value.divide(new BigDecimal(divisor), scale, roundingMode);
    }

    public static Calendar createCalendar(int field1, int value1, int field2, int value2) {
        Calendar cal = Calendar.getInstance();
        cal.set(field1, value1);
        cal.set(field2, value2);
        return cal;
    }

    /**
     * intern returns a shared instance for equal identifiers.
     */
    public static ASN1ObjectIdentifier internOid(String oidString) {
        return new ASN1ObjectIdentifier(oidString).intern();
    }

    public static void setPaintColorFromResource(Context context, int resId, Paint paint) {
        paint.setColor(context.getResources().getColor(resId));
    }

    public static void setTextPaintColorFromResource(Context context, int resId, TextPaint paint) {
        paint.setColor(context.getResources().getColor(resId));
    }

    /**
     * The text is drawn at y = canvasHeight - baseline, whatever currentY is. The return value is
     * currentY advanced by one line, so 100 with a line height of 20 gives 120.
     */
    public static float drawTextLine(float canvasHeight, float baseline, Canvas canvas, String text, float startX, Paint paint, float currentY, float lineHeight) {
        canvas.drawText(text, startX, canvasHeight - baseline, paint);
        return currentY + lineHeight;
    }

    /**
     * Same as drawTextLine, plus the extra spacing in the returned position: 100 + 20 + 5 gives
     * 125.
     */
    public static float drawTextLineWithSpacing(float canvasHeight, float baseline, Canvas canvas, String text, float startX, Paint paint, float currentY, float lineHeight, float extraSpacing) {
        canvas.drawText(text, startX, canvasHeight - baseline, paint);
        return currentY + lineHeight + extraSpacing;
    }

    /**
     * Computes a*b + c + d, so (2, 3, 4, 5) gives 15.
     */
    public static int multiplyAdd(int a, int b, int c, int d) {
        return a * b + c + d;
    }
}
