/*
 * Static helpers that bundle short call sequences: joining values into strings or into a caller's
 * StringBuilder or StringBuffer, showing or logging the result, BigDecimal arithmetic rounded to a
 * given scale and mode, reading an int from a Cursor's first row, and small puts into a crypto
 * provider, an ASN.1 vector or a Hashtable. Methods that take a builder append to it in place, so
 * text already in it carries into the result.
 */
package app.invoice;

import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Hashtable;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.DERSequence;


public final class AppUtils
{
  public static void printBigInteger(String paramString, BigInteger paramBigInteger, PrintStream paramPrintStream)
  {
    // Concatenation prints the BigInteger in decimal, and a null one as the text null.
    paramPrintStream.println(paramString + paramBigInteger);
  }

  public static void appendFourToBuffer(StringBuffer paramStringBuffer, String paramString1, String paramString2, String paramString3, String paramString4)
  {
    paramStringBuffer.append(paramString1);
    paramStringBuffer.append(paramString2);
    paramStringBuffer.append(paramString3);
    paramStringBuffer.append(paramString4);
  }

  public static void appendIntToView(StringBuilder paramStringBuilder, int paramInt, String paramString, TextView paramTextView)
  {
    paramStringBuilder.append(paramInt);
    paramStringBuilder.append(paramString);
    // The view shows the whole builder, including text appended before this call.
    paramTextView.setText(paramStringBuilder.toString());
  }

  public static void logAppend(StringBuilder paramStringBuilder, String paramString1, String paramString2, String paramString3)
  {
    paramStringBuilder.append(paramString1);
    paramStringBuilder.append(paramString2);
    // The third string is the log tag; the message is the full builder content after both appends.
    Log.e(paramString3, paramStringBuilder.toString());
  }

  public static double addAndRound(BigDecimal paramBigDecimal1, BigDecimal paramBigDecimal2, int paramInt1, int paramInt2)
  {
    // Rounds the exact sum before converting to double, e.g. 1.005 + 0.01 = 1.015 becomes 1.02
    // with scale 2 and BigDecimal.ROUND_HALF_UP.
    return paramBigDecimal1.add(paramBigDecimal2).setScale(paramInt1, paramInt2).doubleValue();
  }

  public static double multiplyAddAndRound(BigDecimal paramBigDecimal1, BigDecimal paramBigDecimal2, BigDecimal paramBigDecimal3, int paramInt1, int paramInt2)
  {
    // Rounds once after the exact a × b + c, e.g. 2.5 × 3 + 0.125 = 7.625 becomes 7.63 at scale 2
    // with half-up rounding.
    return paramBigDecimal1.multiply(paramBigDecimal2).add(paramBigDecimal3).setScale(paramInt1, paramInt2).doubleValue();
  }

  public static int getIntColumn(Cursor paramCursor, String paramString)
  {
    // The moveToFirst result is ignored, so the cursor must hold at least one row with a column of
    // that name.
    paramCursor.moveToFirst();
    return paramCursor.getInt(paramCursor.getColumnIndex(paramString));
  }

  public static int getTrimmedLength(EditText paramEditText)
  {
    // Whitespace-only input counts as length 0.
    return paramEditText.getText().toString().trim().length();
  }

  public static Intent createTypedIntent(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent(paramString1);
    localIntent.setType(paramString2);
    return localIntent;
  }

  public static String concatDouble(double paramDouble, String paramString)
  {
    // Java's double formatting keeps a trailing .0, so 3 with " h" gives "3.0 h".
    return paramDouble + paramString;
  }

  public static String getTrimmedText(EditText paramEditText)
  {
    return paramEditText.getText().toString().trim();
  }

  public static String appendExceptionText(Exception paramException, StringBuilder paramStringBuilder)
  {
    paramStringBuilder.append(paramException.toString());
    return paramStringBuilder.toString();
  }

  public static String appendClassName(Object paramObject, StringBuilder paramStringBuilder)
  {
    paramStringBuilder.append(paramObject.getClass().getName());
    return paramStringBuilder.toString();
  }

  public static String concatInt(String paramString, int paramInt)
  {
    return paramString + paramInt;
  }

  public static String appendSubstring(String paramString1, int paramInt1, int paramInt2, StringBuilder paramStringBuilder, String paramString2)
  {
    // The end index is exclusive: "INV-0042" with 4 and 8 appends "0042"; out-of-range indices
    // throw StringIndexOutOfBoundsException.
    paramStringBuilder.append(paramString1.substring(paramInt1, paramInt2));
    paramStringBuilder.append(paramString2);
    return paramStringBuilder.toString();
  }

  public static String concatFile(String paramString1, File paramFile, String paramString2)
  {
    return paramString1 + paramFile + paramString2;
  }

  public static String concatIoException(String paramString, IOException paramIOException)
  {
    return paramString + paramIOException;
  }

  public static String appendTwoToBuffer(StringBuffer paramStringBuffer, String paramString1, String paramString2)
  {
    paramStringBuffer.append(paramString1);
    paramStringBuffer.append(paramString2);
    return paramStringBuffer.toString();
  }

  public static String appendDouble(StringBuilder paramStringBuilder, double paramDouble, String paramString)
  {
    paramStringBuilder.append(paramDouble);
    paramStringBuilder.append(paramString);
    return paramStringBuilder.toString();
  }

  public static String appendParamClassName(CipherParameters paramCipherParameters, StringBuilder paramStringBuilder)
  {
    paramStringBuilder.append(paramCipherParameters.getClass().getName());
    return paramStringBuilder.toString();
  }

  public static StringBuffer newStringBuffer(String paramString1, String paramString2, String paramString3)
  {
    return new StringBuffer().append(paramString1).append(paramString2).append(paramString3);
  }

  public static StringBuilder newStringBuilder(String paramString1, int paramInt, String paramString2)
  {
    return new StringBuilder().append(paramString1).append(paramInt).append(paramString2);
  }

  public static StringBuilder putTwoProviderEntries(BouncyCastleProvider paramBouncyCastleProvider, String paramString1, String paramString2, String paramString3, String paramString4)
  {
    // Both pairs go into the provider's property table; the returned builder is new and empty,
    // unrelated to them.
    paramBouncyCastleProvider.put(paramString1, paramString2);
    paramBouncyCastleProvider.put(paramString3, paramString4);
    return new StringBuilder();
  }

  public static BigDecimal multiplyByInt(int paramInt, BigDecimal paramBigDecimal)
  {
    return paramBigDecimal.multiply(new BigDecimal(paramInt));
  }

  public static BigDecimal divideAndRound(int paramInt1, BigDecimal paramBigDecimal, int paramInt2, int paramInt3)
  {
    // divide without a scale needs an exact quotient: 10.00 by 4 gives 2.50, but a divisor of 3 or
    // 0 throws ArithmeticException before any rounding.
    return paramBigDecimal.divide(new BigDecimal(paramInt1)).setScale(paramInt2, paramInt3);
  }

  public static ASN1EncodableVector addSequenceToVector(ASN1EncodableVector paramASN1EncodableVector1, ASN1EncodableVector paramASN1EncodableVector2)
  {
    // The first vector becomes one DER SEQUENCE added to the second; a fresh empty vector is
    // returned for the caller's next group.
    paramASN1EncodableVector2.add(new DERSequence(paramASN1EncodableVector1));
    return new ASN1EncodableVector();
  }

  public static void appendFormattedDoubleToView(double paramDouble, StringBuilder paramStringBuilder, TextView paramTextView)
  {
    // formatDecimal comes from app.util.AppUtils, a different class with the same simple name.
    paramStringBuilder.append(app.util.AppUtils.formatDecimal(paramDouble));
    paramTextView.setText(paramStringBuilder.toString());
  }

  public static void putInteger(int paramInt, Hashtable paramHashtable, String paramString)
  {
    // A second put under the same key replaces the first.
    paramHashtable.put(paramString, new Integer(paramInt));
  }

  public static int sumFour(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // Plain int addition, so a sum past Integer.MAX_VALUE wraps to a negative value.
    return paramInt1 + paramInt2 + paramInt3 + paramInt4;
  }

  public static long multiplyAddLong(long paramLong1, long paramLong2, long paramLong3, long paramLong4)
  {
    // Evaluated as (a × b) + c + d in long arithmetic; overflow wraps without an error.
    return paramLong1 * paramLong2 + paramLong3 + paramLong4;
  }
}
