/*
 * Shared static helpers for the app: body-measure math (BMI, length and weight unit conversion,
 * age), parsing of hex byte strings into text and bit patterns, a byte checksum, and building a
 * shared JPEG from a rendered view. For sharing, captureViewBitmap renders a view to a bitmap,
 * saveBitmapToFile writes it to one fixed JPEG path, and createShareIntent wraps that file in a
 * chooser limited to matching apps. The number and date formats are static fields shared by every
 * caller.
 */
package com.norteren.detectoiconnect;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MyApplication extends Application
{
    /**
     * "#" prints no decimal digits and "0.0" always prints exactly one with a leading zero, so
     * 3.14 becomes "3.1" and 0.96 becomes "1.0".
     */
    public final static DecimalFormat integerFormat = new DecimalFormat("#"),
            oneDecimalFormat = new DecimalFormat("0.0");
    /**
     * All four use Locale.US, so the MMM month abbreviations stay English whatever the device
     * language is.
     */
    public final static SimpleDateFormat dateFormatDayMonthYear = new SimpleDateFormat("dd-MMM-yyyy", Locale.US),
            dateTimeFormatDayMonthYear = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US),
            dateFormatMonthDayYear = new SimpleDateFormat("MM-dd-yyyy", Locale.US),
            dateTimeFormatMonthDayYear = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

    /**
     * BMI is kilograms divided by height in metres squared, e.g. 170 cm and 70 kg give 70 / 1.7² ≈
     * 24.2. Results of 100 or more, and the Infinity or NaN that a zero height yields, fail the <
     * 100 test and come back as 99.9, so the result never reaches three integer digits.
     */
    public static float weightToBmi(float heightCm, float weightKg)
    {
        float bmi = (float) (weightKg / Math.pow(heightCm / 100, 2));

        return (bmi < 100) ? bmi : 99.9F;
    }

    /**
     * Inverse of weightToBmi without its cap: 170 cm at BMI 24.2 gives 24.2 × 2.89 ≈ 69.9 kg.
     */
    public static float bmiToWeight(float heightCm, float bmi)
    {
        double weightKg = (bmi * Math.pow(heightCm / 100, 2));

        return (float) weightKg;
    }

    /**
     * Same-unit pairs and unknown codes fall through every switch and return the value unchanged.
     * For example, 170 cm to inches (0 to 1) gives 170 / 2.54 ≈ 66.9, and 1.7 m to inches goes
     * through centimetres: 1.7 × 100 / 2.54 ≈ 66.9.
     */
    public static float convertUnits(float value, int from, int to)
    {
        // 0 = cm, 1 = inches, 2 = m

        float result = value;

        switch (from)
        {
        case 0:

            switch (to)
            {
            case 1:
                result = value / 2.54F;
                break;

            case 2:
                result = value / 100F;
                break;
            }

            break;


        case 1:

            switch (to)
            {
            case 0:
                result = value * 2.54F;
                break;

            case 2:
                result = (value * 2.54F) / 100F;
                break;
            }

            break;


        case 2:

            switch (to)
            {
            case 0:
                result = value * 100;
                break;

            case 1:
                result = value * 100 / 2.54F;
                break;
            }

            break;
        }

        return result;
    }

    /**
     * Always works on the absolute value and returns text, not a number. When fromUnit equals
     * toUnit or a code is unknown, the result is that value with one decimal. Stone output is
     * "whole stones:remaining pounds" at 14 lb per stone, while stone input is a plain decimal
     * stone value.
     */
    public static String formatWeight(float weight, int fromUnit, int toUnit)
    {
        // KG=0, LBS=1, Stone=2

        float decimalRoundedResult, result = Math.abs(weight);
        String resultString = "" + oneDecimalFormat.format(result);

        switch (fromUnit)
        {
        case 0:

            // kg to pounds, rounded to steps of 0.2
            decimalRoundedResult = ((result * 10 * 22.046F) + 5) / 10;
            // Worked through for 70 kg: 70 × 10 × 22.046 = 15432.2, plus 5 and divided by 10 gives
            // 1543.72. Subtracting its remainder mod 2 (1.72) leaves 1542, and dividing by 10
            // gives 154.2 lb. Dropping that remainder cuts the value to an even tenth, which is
            // where the 0.2 lb step comes from.
            result = ((decimalRoundedResult - (decimalRoundedResult % 2)) / 10);

            switch (toUnit)
            {
            case 1:
                resultString = oneDecimalFormat.format(result);
                break;

            // For 154.2 lb, floor(154.2 / 14) = 11 stones and 154.2 % 14 = 0.2 lb, printed as
            // "11:0.2".
            case 2:
                resultString = integerFormat.format(Math.floor(result / 14.0f)) +
                               ":" +
                               oneDecimalFormat.format(result % 14.0f);
                break;
            }

            break;


        case 1:

            // Pound input is not rounded to 0.2 steps here, unlike the kilogram and stone paths;
            // 154 lb to kg is 154 / 2.20462 ≈ 69.9.
            switch (toUnit)
            {
            case 0:
                resultString = oneDecimalFormat.format(result / 2.20462F);
                break;

            case 2:
                resultString = integerFormat.format(Math.floor(result / 14.0f)) +
                               ":" +
                               oneDecimalFormat.format(result % 14.0f);
                break;
            }

            break;


        case 2:

            switch (toUnit)
            {
            case 0:
                // Divides by 0.15747 stone per kilogram to get kilograms, e.g. 11 st / 0.15747 ≈
                // 69.9 kg.
                resultString = oneDecimalFormat.format(result / 0.15747f);
                break;

            case 1:
                // Converts stone to kilograms first, then applies the same 0.2 lb step rounding as
                // the kilogram branch.
                decimalRoundedResult = ((result / 0.15747f * 10 * 22.046F) + 5) / 10;
                result = ((decimalRoundedResult - (decimalRoundedResult % 2)) / 10);
                resultString = oneDecimalFormat.format(result);
                break;
            }

            break;
        }

        return resultString;
    }

    public static int dpToPx(int dp)
    {
        // Uses the system display density, not a per-activity one. At density 2.0, 16 dp becomes
        // 32 px, and fractional results are rounded to the nearest pixel.
        return Math.round(dp * (Resources.getSystem().getDisplayMetrics().density));
    }

    /**
     * Counts whole years and takes one off when this year's birthday has not yet come. Born 15
     * June 2000, on 10 June 2024 the year difference is 24; the month matches and 10 < 15, so the
     * age is 23. A future birth date gives a negative count, which is clamped to 0. Calendar.MONTH
     * is zero-based on both sides, so the comparison still holds.
     */
    public static int calculateAge(Calendar dob)
    {
        Calendar today = Calendar.getInstance(Locale.US);
        int nowYear = today.get(Calendar.YEAR);
        int nowMonth = today.get(Calendar.MONTH);
        int nowDay = today.get(Calendar.DAY_OF_MONTH);
        int birthYear = dob.get(Calendar.YEAR);
        int birthMonth = dob.get(Calendar.MONTH);
        int birthDay = dob.get(Calendar.DAY_OF_MONTH);
        int age = nowYear - birthYear;
        if (nowMonth < birthMonth || (nowMonth == birthMonth && nowDay < birthDay))
        {
            age--;
        }

        return age < 0 ? 0 : age;
    }

    /**
     * Reads the string two hex digits at a time into bytes and decodes them as ISO-8859-1, where
     * each byte maps to the character of the same code, e.g. "4A6F" gives "Jo". A trailing odd
     * digit is ignored because the pair count is rounded down. Any non-hex pair makes the whole
     * call return an empty string.
     */
    public static String hexToString(String hex)
    {
        int hexPairCount = hex.length() / 2;
        byte[] byteArray = new byte[hexPairCount];
        String sParseString = hex;

        try
        {
            for (int index = 0; index < hexPairCount; index++)
            {
                String sParsePair = sParseString.substring(0, 2);
                sParseString = sParseString.substring(2);

                int parsePair = Integer.parseInt(sParsePair, 16);
                if (parsePair > 128)
                {
                    parsePair -= 256;
                }

                byteArray[index] = (byte) parsePair;
            }

            return new String(byteArray, "ISO8859-1");
        }
        catch (Exception e)
        {
            e.printStackTrace();

            return "";
        }
    }

    /**
     * Adds every byte except the last into one byte, so the sum wraps modulo 256: {0x10, 0xF5, x}
     * gives 0x105, kept as 0x05, and x never counts. An array of length zero or one returns 0.
     */
    public static byte checksum(byte[] data)
    {
        byte checkSum = 0;

        for (int num = 0; num < data.length - 1; num++)
        {
            checkSum += data[num];
        }

        return checkSum;
    }

    /**
     * Turns a hex value into binary digits and reads those digits as a decimal integer only so
     * %08d can left-pad them with zeros. For example, "05" becomes "101", then 101, then
     * "00000101", and "A5" becomes "10100101". It fits one byte; more than ten binary digits
     * exceed int, and Integer.parseInt throws.
     */
    @SuppressLint("DefaultLocale")
    public static String hexToBinary8(String hexString)
    {
        BigInteger bi = new BigInteger(hexString, 16);

        return String.format("%08d", Integer.parseInt(bi.toString(2)));
    }

    /**
     * Same padding trick for four bits: 5 becomes "101", then "0101". Values 0 to 15 give exactly
     * four digits; larger ones come back longer, because %04d only sets a minimum width.
     */
    @SuppressLint("DefaultLocale")
    public static String intToBinary4(int i)
    {
        return String.format("%04d", Integer.parseInt(Integer.toBinaryString(i)));
    }

    /**
     * Builds a chooser limited to apps whose package or activity name contains packageName. Each
     * match gets its own ACTION_SEND intent carrying the subject, the text and the image as a file
     * URI. The first match becomes the chooser's main target and the rest go into
     * EXTRA_INITIAL_INTENTS. Returns null when no app handles image/jpeg or none matches.
     */
    public static Intent createShareIntent(Context context, String packageName, String title, String description,
                                           File imgFile)
    {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        // This first intent only serves the query; matching targets get fresh intents below.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        Intent chooserIntent = null;

        if (!resInfo.isEmpty())
        {
            boolean added = false;
            List<Intent> intentList = new ArrayList<>();

            for (ResolveInfo resolve : resInfo)
            {
                // Both names are lowercased before the contains test but packageName is not, so it
                // only matches when given in lower case.
                if (resolve.activityInfo.packageName.toLowerCase(Locale.US).contains(packageName) ||
                    resolve.activityInfo.name.toLowerCase(Locale.US).contains(packageName))
                {
                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                    shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(imgFile));
                    shareIntent.setPackage(resolve.activityInfo.packageName);
                    intentList.add(shareIntent);

                    added = true;
                }
            }

            if (!added)
            {
                return null;
            }

            chooserIntent = Intent.createChooser(intentList.remove(0), "Send by:");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
        }

        return chooserIntent;
    }

    public static Bitmap captureViewBitmap(View targetView, int width)
    {
        targetView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The view is measured with no limits, then laid out at the requested width and its
        // unconstrained measured height; the bitmap below takes the measured width and height.
        targetView.layout(0, 0, width, targetView.getMeasuredHeight());

        targetView.buildDrawingCache();

        Bitmap captureBitmap = Bitmap.createBitmap(targetView.getMeasuredWidth(), targetView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas targetCanvas = new Canvas(captureBitmap);
        targetView.draw(targetCanvas);

        return captureBitmap;
    }

    /**
     * Compresses the whole JPEG into memory at quality 100 first, then writes it in one go to a
     * single fixed name at the root of external storage, so each call overwrites the previous
     * share image.
     */
    public static File saveBitmapToFile(Bitmap bitmap)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "iConnect_share.jpg");

        try (FileOutputStream fileOutputStream = new FileOutputStream(file))
        {
            fileOutputStream.write(bytes.toByteArray());
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            file.delete();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            file.delete();
        }

        // The file is returned even when writing failed, because the errors are only logged, but
        // it is then deleted, so no partial image or one of an earlier share goes out.
        return file;
    }
}
