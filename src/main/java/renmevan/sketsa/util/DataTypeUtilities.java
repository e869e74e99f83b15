/*
 * Checks and converts attribute text typed by the user into numbers and lists. Every failure
 * becomes a ParseException whose message quotes the trimmed input. Length checks strip a unit or
 * read a percent, then reuse the plain number check. The list variants split on spaces and commas
 * and check each token in turn. The point and path checks only test syntax with Batik parsers. A
 * single shared percent formatter is guarded by synchronization.
 */
package renmevan.sketsa.util;

import java.awt.geom.Point2D;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.batik.parser.DefaultPathHandler;
import org.apache.batik.parser.DefaultPointsHandler;
import org.apache.batik.parser.PathHandler;
import org.apache.batik.parser.PathParser;
import org.apache.batik.parser.PointsHandler;
import org.apache.batik.parser.PointsParser;

public class DataTypeUtilities {

    /**
     * NumberFormat is not thread-safe, which is why validateLength parses inside a synchronized
     * block on this instance; it follows the default locale.
     */
    private static final NumberFormat percentFormat =
        NumberFormat.getPercentInstance();

    public static Number validateInteger(String source) throws ParseException {
        String tmp = source.trim();
        Number number;
        try {
            // Text such as "3.5" or "" makes Integer.valueOf throw, and the error is rethrown as a
            // ParseException with offset -1; a null source fails at trim() before the try block.
            number = Integer.valueOf(tmp);
        } catch (Exception e) {
            throw new ParseException("Invalid value: \"" + tmp + "\"", -1);
        }
        return number;

    }

    public static Number validateNumber(String source) throws ParseException {
        String tmp = source.trim();
        Number number;
        try {
            // Float.valueOf also accepts exponent forms, so "1e3" gives 1000.0.
            number = Float.valueOf(tmp);
        } catch (Exception e) {
            throw new ParseException("Invalid value: \"" + tmp + "\"", -1);
        }
        return number;
    }

    public static Number validateLength(String source) throws ParseException {
        String tmp = source.trim();
        Number number;
        if (tmp.endsWith("%")) {
            // value in percent
            synchronized (percentFormat) {
                // The parse result is a fraction, not a percent: "50%" gives 0.5, whereas "50px"
                // gives 50.0.
                ParsePosition pos = new ParsePosition(0);
                number = percentFormat.parse(tmp, pos);
                // The parse stops at the first character it cannot use, so an index short of the
                // length means junk or a failed parse; the reported offset is that index plus one.
                if (pos.getIndex() < tmp.length()) {  // validate the entire string
                    throw new ParseException("Invalid value: \"" + tmp + "\"", pos.getIndex() + 1);
                }
            }
        } else {
            // Lower-casing lets upper-case units match: "12.5PX" becomes "12.5px", then "12.5",
            // then 12.5. Units are dropped, not converted, so "1in" and "1px" both give 1.0.
            String tmp1 = tmp.toLowerCase();
            // remove units if exists
            if (tmp1.endsWith("px") ||
                tmp1.endsWith("cm") ||
                tmp1.endsWith("mm") ||
                tmp1.endsWith("in") ||
                tmp1.endsWith("pt") ||
                tmp1.endsWith("pc") ||
                tmp1.endsWith("em") ||
                tmp1.endsWith("ex")) {
                tmp1 = tmp1.substring(0, tmp1.length() - 2);
            }

            try {
                number = validateNumber(tmp1);
            } catch (ParseException pe) {
                // The message is rebuilt with the original text, so the user sees "12.5qq", not
                // the lower-cased copy.
                throw new ParseException("Invalid value: \"" + tmp + "\"", pe.getErrorOffset());
            }
        }
        return number;
    }


    public static List<Number> validateLengthList(String source) throws ParseException {
        String s = source.trim();
        List<Number> l = new ArrayList<Number>();
        // For example, "1, 2  3" gives the tokens 1, 2 and 3. Empty input gives an empty list
        // instead of an error.
        StringTokenizer tokens = new StringTokenizer(s, " ,"); // remove multiple white space
        while (tokens.hasMoreTokens()) {
            Number number =  validateLength(tokens.nextToken());
            l.add(number);
        }
        return l;
    }

    /**
     * The numeric part is normalised through a double and compared with its unit, ignoring case:
     * "10px" and "10.0PX" both become "10.0px" and match, while "10" and "10px" do not.
     */
    public static boolean identicalLength(String source1, String source2) throws ParseException {
        boolean b = false;

        String[] split1 = splitLength(source1.trim());
        String[] split2 = splitLength(source2.trim());

        Number n1 = validateNumber(split1[0]);
        Number n2 = validateNumber(split2[0]);

        String s1 = n1.doubleValue() + split1[1];
        String s2 = n2.doubleValue() + split2[1];

        if (s1.equalsIgnoreCase(s2)) b = true;
        
        return b;
    }

    /**
     * Splitting the length and its type: d+units
     *
     * @return splitted length and units
     * e.g.: 25.65em will return [25.65, em]
     */
    private static String[] splitLength(String length) {
        // The suffixes are checked in order: a percent sign first, then the two-letter units, then
        // "ems" and "exs".
        String[] strs = {"", ""};
        // check for percentage
        if (length.endsWith("%")) {
            strs[0] = length.substring(0, length.length() -1);
            strs[1] = length.substring(length.length() -1, length.length());
        } else if (length.endsWith("px") ||
            length.endsWith("cm") ||
            length.endsWith("mm") ||
            length.endsWith("in") ||
            length.endsWith("pt") ||
            length.endsWith("pc") ||
            length.endsWith("em") ||
            length.endsWith("ex")) {
            strs[0] = length.substring(0, length.length() -2);
            strs[1] = length.substring(length.length() -2, length.length());
        } else  if (length.endsWith("ems") || length.endsWith("exs")) {
            strs[0] = length.substring(0, length.length() -3);
            strs[1] = length.substring(length.length() -3, length.length());
        } else {
            // With no known unit, the whole string is treated as the number and the unit is left
            // empty.
            strs[0] = length;
            strs[1] = "";
        }
        return strs;
    }

    /**
     * The method returns two numbers; a single value is repeated, so "2" gives [2.0, 2.0], and any
     * token after the second is ignored.
     */
    public static Number[] validateNumberOptional(String source) throws ParseException {
        String s = source.trim();
        // Empty input is rejected up front because nextToken() would otherwise throw.
        if (s.length() == 0) {
            throw new ParseException("Invalid value: \"" + s + "\"", -1);
        }
        Number numbers[] = new Number[2];
        Number number;
        StringTokenizer tokens = new StringTokenizer(s, " ,"); // remove multiple white space
        number = validateNumber(tokens.nextToken());
        numbers[0] = new Float(number.floatValue());
        if (tokens.hasMoreTokens()) {
            number = validateNumber(tokens.nextToken());
            numbers[1] = new Float(number.floatValue());
        } else {
            numbers[1] = new Float(numbers[0].floatValue());  // same as first
        }
        return numbers;
    }

    /**
     * Unlike validateLengthList, this method rejects empty input.
     */
    public static List<Number> validateNumberList(String source) throws ParseException {
        String s = source.trim();
        if (s.length() == 0) {
            throw new ParseException("Invalid value: \"" + s + "\"", -1);
        }
        List<Number> l = new ArrayList<Number>();
        StringTokenizer tokens = new StringTokenizer(s, " ,");
        while (tokens.hasMoreTokens()) {
            Number number =  validateNumber(tokens.nextToken());
            l.add(number);
        }
        return l;
    }

    public static List<Point2D> validatePointList(String source) throws ParseException {

        // The default handler ignores its callbacks, so parsing only tests the syntax.
        PointsHandler handler = DefaultPointsHandler.INSTANCE;
        PointsParser parser = new PointsParser();
        parser.setPointsHandler(handler);
        try {
            parser.parse(source);
        } catch (Exception ex) {
            throw new ParseException("Invalid points value", -1);
        }
        // Success is signalled only by not throwing; no points are collected.
        return null;
    }

    public static List validatePathData(String source) throws ParseException {
        PathHandler handler = DefaultPathHandler.INSTANCE;
        PathParser parser = new PathParser();
        parser.setPathHandler(handler);
        try {
            parser.parse(source);
        } catch (Exception ex) {
            throw new ParseException("Invalid Path data value", -1);
        }
        // As with the points check, a path that parses returns null.
        return null;
    }

    public static String[] parseViewBox(String viewBox) {
        // Runs of whitespace and commas split the string: "0 0,100 50" gives four parts, the count
        // is not checked, and leading whitespace yields an empty first element.
        String[] strs = viewBox.split("[\\s,]+");
        return strs;
    }

}
