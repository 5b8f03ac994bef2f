/*
 * Recognises two code formats with regular expressions and pulls them out of raw scanned text.
 * SSCC is "(00)" followed by 18 digits, 22 characters in all, and KIZ is an 85-character string of
 * fixed-width groups that begins with "01" and ends with "=". findCodesInString strips whitespace
 * and walks the text, taking each candidate it finds. getSGTIN then cuts the identifying part out
 * of a code, choosing by the code's length.
 */
package com.prinevo.shtrihksamu.Utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class Codes {

    private static final String TAG = "Codes";

    private static final Pattern SSCC = Pattern.compile("^(\\(00\\))[0-9]{18}$");
    private static final Pattern KIZ = Pattern.compile("^(01)([a-zA-Z0-9!\u201d%&\u2019*+\\-./_,:;=<>?]{14})(21)([a-zA-Z0-9!\u201d%&\u2019*+\\-./_,:;=<>?]{13})(~)(91)([a-zA-Z0-9!\u201d%&\u2019*+\\-./_,:;=<>?]{4})(~)(92)([a-zA-Z0-9!\u201d%&\u2019*+\\-./_,:;=<>?]{43})(=)$");

    public static boolean checkCodeFLC(String code) {
        return SSCC.matcher(code).matches() || KIZ.matcher(code).matches();
    }

    public static boolean checkCodeSSCC(String code) {
        return SSCC.matcher(code).matches();
    }

    public static boolean checkCodeKIZ(String code) {
        return KIZ.matcher(code).matches();
    }

    public static ArrayList<String> findCodesInString(String inputStr) {
        Log.d(TAG, "Input: " + inputStr);
        // Removing all whitespace joins codes that were split across lines, so the offsets below
        // count only visible characters.
        String str = inputStr.replaceAll("\n", "").replaceAll("\\s+", "");
        ArrayList<String> result = new ArrayList<>();
        char[] symbols = str.toCharArray();
        StringBuilder code;
        for (int i = 0; i < symbols.length; i++) {
            // An SSCC candidate is 22 characters, "(00)" plus 18 digits, taken from i to i+21; it
            // is kept only if the pattern confirms it, and otherwise the scan moves on by one
            // character.
            if (i + 21 < symbols.length && symbols[i] == '(' && symbols[i + 1] == '0' && symbols[i + 2] == '0' && symbols[i + 3] == ')') {
                code = new StringBuilder();
                for (int k = i; k <= i + 21; k++){
                    code.append(symbols[k]);
                }
                if (checkCodeSSCC(code.toString())) {
                    result.add(code.toString());
                    // Together with the loop's own increment this skips the 22 characters just
                    // used.
                    i += 21;
                }
            } else if (i + 84 < symbols.length && symbols[i] == '0' && symbols[i + 1] == '1' && symbols[i + 84] == '=') {
                // A KIZ candidate is recognised only by "01" at i and "=" at i+84 and is added
                // without a pattern check. Adding 84 here plus the loop's increment skips all 85
                // characters.
                code = new StringBuilder();
                for (int k = i; k <= i + 84; k++){
                    code.append(symbols[k]);
                }
                result.add(code.toString());
                i += 84;
            }
        }
        // When nothing is found, the whole stripped input becomes the single element, so the list
        // is never empty; for example "ab cd" yields ["abcd"].
        if (result.isEmpty()) {
            result.add(str);
        }
        Log.d(TAG, "Return: " + result);
        return result;
    }

    /**
     * For an 85-character code, joins the 14 characters after "01" (indices 2–15) with the 13
     * after "21" (indices 18–30). For a 22-character code, it returns the 18 digits after "(00)".
     * Any other length comes back unchanged, and only the length is checked, not the pattern.
     */
    public static String getSGTIN(String code) {
        if (code.length() == 85) {
            return code.substring(2, 16) + code.substring(18, 31);
        } else if (code.length() == 22) {
            return code.substring(4, 22);
        }
        return code;
    }

}
