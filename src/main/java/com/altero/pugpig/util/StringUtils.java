/*
 * Utility string helpers: decoding bytes and URL content, '/'-separated path manipulation, lenient
 * number parsing, trimming, HTML-to-text conversion, splitting and joining lists, measuring text
 * with StaticLayout, and looking up localized resource strings. Most methods pass a null input
 * through as null and swallow encoding or parse exceptions, returning null or zero instead.
 * htmlToPlainText chains stringWithNormalisedWhitespace, a series of regex passes, and then
 * stringByStrippingHTML on each line to decode entities.
 */
package com.altero.pugpig.util;

import android.content.res.Resources;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class StringUtils {

    /**
     * Returns null when url is null, when DataUtils yields no bytes, or when UTF-8 decoding
     * throws; otherwise returns the bytes decoded as UTF-8.
     */
    public static String stringWithContentsOfURL(URL url) {
        String result = null;
        if (url != null) {
            byte[] data = DataUtils.dataWithContentsOfURL(url);
            if (data != null) {
                try {
                    result = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) { }
            }
        }
        return result;
    }

    /**
     * Passes null through rather than wrapping an empty string, so callers can tell a failed read
     * from empty content.
     */
    public static StringBuilder mutableStringWithContentsOfURL(URL url) {
        String string = stringWithContentsOfURL(url);
        return string == null ? null : new StringBuilder(string);
    }

    /**
     * Null data gives an empty string, not null; null comes back only when the encoding name is
     * unsupported.
     */
    public static String stringWithData(byte[] data, String encoding) {
        String result = null;
        try {
            result = data == null ? "" : new String(data, encoding);
        } catch (UnsupportedEncodingException e) { }
        return result;
    }

    /**
     * Decodes only length bytes starting at offset; offset and length are not checked here, and an
     * out-of-range pair is not caught.
     */
    public static String stringWithData(byte[] data, int offset, int length, String encoding) {
        String result = null;
        try {
            result = data == null ? "" : new String(data, offset, length, encoding);
        } catch (UnsupportedEncodingException e) { }
        return result;
    }

    /**
     * Returns null for a null string or an unsupported encoding name.
     */
    public static byte[] stringDataUsingEncoding(String string, String encoding) {
        byte[] bytes = null;
        if (string != null) {
            try {
                bytes = string.getBytes(encoding);
            } catch (UnsupportedEncodingException e) { }
        }
        return bytes;
    }

    /**
     * The extension is the text after the last dot, but only if that dot is not the first
     * character, does not follow a slash, and has no slash after it. Examples: "a/b.txt" gives
     * "txt"; ".profile" and "dir/.cfg" give ""; "a.b/c" gives "" because "b/c" contains a slash.
     * Null gives null.
     */
    public static String stringPathExtension(String path) {
        String result;
        if (path == null) {
            result = null;
        } else {
            int dot = path.lastIndexOf('.');
            if (dot > 0 && path.charAt(dot-1) != '/') {
                result = path.substring(dot+1);
                if (!result.contains("/"))
                    return result;
            }
            result = "";
        }
        return result;
    }

    /**
     * lastIndexOf returns -1 when there is no slash, so "file" comes back whole; a trailing slash,
     * as in "a/b/", gives "".
     */
    public static String stringLastPathComponent(String path) {
        String result;
        if (path == null) {
            result = null;
        } else {
            int slash = path.lastIndexOf('/');
            result = path.substring(slash+1);
        }
        return result;
    }

    /**
     * Lenient parse: malformed text yields 0, which cannot be told apart from a real "0".
     */
    public static int stringIntegerValue(String val) {
        int value = 0;
        try {
            value = Integer.valueOf(val);
        } catch (NumberFormatException e) { }
        return value;
    }

    /**
     * Same as above in the given radix: ("ff", 16) gives 255, while ("zz", 16) gives 0.
     */
    public static int stringIntegerValue(String val, int radix) {
        int value = 0;
        try {
            value = Integer.valueOf(val, radix);
        } catch (NumberFormatException e) { }
        return value;
    }

    /**
     * Malformed text yields 0 rather than throwing NumberFormatException.
     */
    public static float stringFloatValue(String val) {
        float value = 0;

        try {
            value = Float.valueOf(val);
        } catch (NumberFormatException ex) { }

        return value;
    }

    /**
     * Joins with exactly one slash between the parts: "a/" + "/b", "a" + "b" and "a/" + "b" all
     * give "a/b". A null path1 stays null, and a null path2 returns path1 unchanged.
     */
    public static String stringByAppendingPathComponent(String path1, String path2) {
        if (path1 == null) {
            path1 = null;
        } else if (path2 != null) {
            boolean slashedPath1 = path1.endsWith("/");
            boolean slashedPath2 = path2.startsWith("/");
            if (slashedPath1 && slashedPath2)
                path2 = path2.substring(1);
            else if (!slashedPath1 && !slashedPath2)
                path1 = path1 + "/";
            path1 = path1 + path2;
        }
        return path1;
    }

    /**
     * A null path gives null, but a null extension throws. Example: ("dir/name/", "txt") gives
     * "dir/name.txt".
     */
    public static String stringByAppendingPathExtension(String path, String ext) {
        String result;
        if (path == null) {
            result = null;
        } else if (ext == null) {
            throw new IllegalArgumentException();
        } else {
            // drop a trailing slash before adding the extension
            if (path.endsWith("/"))
                path = path.substring(0, path.length()-1);
            result = path + "." + ext;
        }
        return result;
    }

    /**
     * Removes the last component, ignoring one trailing slash. Traces: "a/b/c" has start 4 and end
     * 3, giving "a/b". "a/b/" steps start back to 2, so end is 1, giving "a". "abc" and "" both
     * end up with end 0, giving "".
     */
    public static String stringByDeletingLastPathComponent(String path) {
        String result;
        if (path == null) {
            result = null;
        } else {
            int start = path.length()-1;
            if (start > 0 && path.endsWith("/"))
                start--;
            int end = path.lastIndexOf('/', start);
            // end 0 means the only slash is the root, so it is kept ("/a" gives "/"). end -1 means
            // there is no slash at all, which becomes 0 and gives "".
            if (end <= 0)
                end++;
            result = path.substring(0, end);
        }
        return result;
    }

    public static String stringByAddingPercentEscapes(String str, String encoding) {
        // returns the string unchanged
        return str;
    }

    /**
     * Collapses each whitespace run to one space and trims both ends; str must be non-null.
     */
    public static String stringWithNormalisedWhitespace(String str) {
        return str.replaceAll("\\s+", " ").trim();
    }

    /**
     * Removes characters that belong to the set from both ends only; interior members stay. The
     * second loop stops at startIdx, so a string made entirely of members ends with startIdx ==
     * length and endIdx == length-1, giving "". Null and empty strings are returned as they are.
     */
    private static String stringByTrimmingCharactersInSet(String str, CharacterSet set) {
        if (str != null && str.length() != 0) {

            int startIdx;

            for (startIdx = 0; startIdx < str.length() && set.characterIsMember(str.charAt(startIdx)); startIdx++);

            int endIdx;

            for (endIdx = str.length()-1; endIdx >= startIdx && set.characterIsMember(str.charAt(endIdx)); endIdx--);

            str = str.substring(startIdx, endIdx + 1);
        }
        return str;
    }

    public static String stringByTrimmingWhitespaceCharacters(String str) {
        return str == null ? null : stringByTrimmingCharactersInSet(str, CharacterSet.whitespaceCharacterSet);
    }

    /**
     * Used to peek at keywords near the end of the string: an out-of-range window yields ""
     * instead of throwing, so the caller's comparison simply fails.
     */
    private static String safeSubstring(String str, int start, int end) {
        String result = "";
        try {
            result = str.substring(start, end);
        } catch(IndexOutOfBoundsException e) { }
        return result;
    }

    /**
     * A single pass that drops tags, removes the bodies of script and style elements, decodes
     * entities, collapses whitespace runs to one space, and trims the result. str must be
     * non-null.
     */
    public static String stringByStrippingHTML(String str) {

        StringBuilder cString = new StringBuilder(str.length());
        int idx = 0;

        // Loop from one character to next in array
        while (idx < str.length()) {

            // save current character in 'c'...
            char c = str.charAt(idx);
            idx++;

            // if the current character is a "<", we are entering a HTML tag....
            if (c == '<') {

                // check to see if we are entering <script> or <style> tag
                boolean isScript = safeSubstring(str, idx, idx+6).equalsIgnoreCase("script");
                // idx already points past '<', so "<script" and "<STYLE" match, but closing tags
                // like "</script" do not, because idx is on the '/'.
                boolean isStyle  = !isScript && safeSubstring(str, idx, idx+5).equalsIgnoreCase("style");

                if (isScript || isStyle) {

                    // search for matching closing tag before doing anything else
                    idx += 5;

                    // Set either by a self-closing "/>" or by finding "</" followed by the same
                    // tag name. Either way idx is left before a '>' that the tag scan below
                    // consumes.
                    boolean foundClose = false;

                    while(!foundClose && idx < str.length()) {
                        c = str.charAt(idx);
                        idx++;
                        if (c == '/' && idx < str.length() && str.charAt(idx) == '>') {
                            foundClose = true;
                        } else if (c == '>') {
                            // After the opening tag's '>', skips the element body until "</script"
                            // or "</style" (matching isScript/isStyle) appears, so the inline code
                            // is never copied to the output.
                            while(!foundClose && idx+1 < str.length()) {
                                if (str.charAt(idx) == '<' && str.charAt(idx+1) == '/') {
                                    idx += 2;
                                    if (isScript)
                                        foundClose |= safeSubstring(str, idx, idx+6).equalsIgnoreCase("script");
                                    else
                                        foundClose = false;
                                    foundClose |= isStyle && safeSubstring(str, idx, idx+5).equalsIgnoreCase("style");
                                } else {
                                    idx++;
                                }
                            }
                        }
                    }
                }

                // scan until we find a ">", which marks the end of the tag
                while (idx < str.length()) {
                    c = str.charAt(idx);
                    idx++;
                    if (c == '>')
                        break;
                }

            // if the current character is a "&", we need to resolve an HTML entity...
            } else if (c == '&') {

                // capture (pretty much everything) until closing ";"
                StringBuilder entity = new StringBuilder(10);
                // Collects characters up to ';', consuming the ';' but not storing it. A '&' with
                // no later ';' captures everything to the end of the string as the entity name.
                while (idx < str.length()) {
                    c = str.charAt(idx);
                    if (c != ';')
                        entity.append(c);
                    idx++;
                    if (c == ';')
                        break;
                }

                // now we need to replace entity with unicode character
                if (entity.length() > 0) {
                    c = entity.charAt(0);
                    // Numeric entities: "#65" is read as decimal and "#x41" as hex, both giving
                    // 'A'; a value of 0 or an unparsable number appends nothing. The label lets
                    // each named match jump past the remaining checks.
                    integers:
                    if (c == '#' && (entity.length() < 2 || Character.toLowerCase(entity.charAt(1)) != 'x')) {
                        int cp = stringIntegerValue(entity.substring(1));
                        if (cp != 0)
                            cString.appendCodePoint(cp);
                    } else if (c == '#') {
                        int cp = stringIntegerValue(entity.substring(2), 16);
                        if (cp != 0)
                            cString.appendCodePoint(cp);
                    } else {
                        String entityStr = entity.toString();

                        if (entityStr.equals("amp")) {
                            cString.append("&");
                            break integers;
                        }

                        if (entityStr.equals("nbsp")) {
                            // A non-breaking-space entity becomes an ordinary space.
                            cString.append(" ");
                            break integers;
                        }

                        if (entityStr.equals("lt")) {
                            cString.append("<");
                            break integers;
                        }

                        if (entityStr.equals("gt")) {
                            cString.append(">");
                            break integers;
                        }

                        if (entityStr.equals("quot")) {
                            cString.append("\"");
                            break integers;
                        }

                        // Any other name is wrapped back as "&name;" and handed to
                        // DeprecatedUtils.fromHtml, and its text is appended.
                        entityStr = DeprecatedUtils.fromHtml("&" + entityStr + ";").toString();
                        cString.append(entityStr);
                    }
                }

            // perform whitespace compression
            } else if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {

                // replace any following whitespace with a single space
                cString.append(' ');
                while (idx < str.length()) {
                    c = str.charAt(idx);
                    if (!Character.isWhitespace(c) && !Character.isSpaceChar(c))
                        break;
                    idx++;
                }

            } else {

                cString.append(c);

            }

        }

        // Trim removes the spaces produced by compressing whitespace at either end.
        return cString.toString().trim();
    }

    public static String stringAsJavascriptEscapedString(String string) {
        // Backslashes are doubled first, so the backslashes inserted by the next two steps are not
        // doubled again. For example, a"b becomes a\"b, and a newline becomes the two characters
        // \n.
        string = string.replaceAll("\\\\", "\\\\\\\\");
        string = string.replaceAll("\"", "\\\\\"");
        string = string.replaceAll("\n", "\\\\n");
        return string;
    }

    /**
     * Order matters: whitespace is normalised first, so the only line breaks in the output are
     * those produced by the tag rules below. Comments, script, header, footer, head, figure, CDATA
     * and declaration blocks are removed together with their contents. br, </tr> and </table>
     * become one CRLF, while </p> and </h1>…</h9> become two.
     */
    public static String htmlToPlainText(String html) {
        // Normalize the whitespace then strip out any HTML tags - applying them in the best order
        html = stringWithNormalisedWhitespace(html);

        // strip out unwanted tags
        html = html.replaceAll("(?xs)(<!--.*?-->)|(<script.*?</script>)|(<header.*?</header>)|(<footer.*?</footer>)|(<head.*?</head>)|(<figure.*?</figure>)|(<!\\[.*?\\]\\]>)|(<![^\\[].*?>)", "");

        // turn some tags into explicit line breaks
        html = html.replaceAll("(?xs)(<br[^>'\"]*?(('[^']*?'|\"[^\"]*?\")[^>'\"]*?)*?>)", "\r\n");
        // The quoted-value alternatives let an attribute containing '>' stay inside the match,
        // e.g. <tr title="a>b"> is replaced whole. The s flag lets a tag span line breaks.
        html = html.replaceAll("(?xs)(</tr[^>'\"]*?(('[^']*?'|\"[^\"]*?\")[^>'\"]*?)*?>)", "\r\n");
        html = html.replaceAll("(?xs)(</table[^>'\"]*?(('[^']*?'|\"[^\"]*?\")[^>'\"]*?)*?>)", "\r\n");
        html = html.replaceAll("(?xs)(</p[^>'\"]*?(('[^']*?'|\"[^\"]*?\")[^>'\"]*?)*?>)", "\r\n\r\n");
        html = html.replaceAll("(?xs)(</h[0-9][^>'\"]*?(('[^']*?'|\"[^\"]*?\")[^>'\"]*?)*?>)", "\r\n\r\n");

        // strip out remaining tags
        html = html.replaceAll("(?xs)(<[^!\\[>][^>'\"]*?(('[^']*?'|\"[^\"]*?\")[^>'\"]*?)*?>)", "");

        // remove spaces at the start and end of each line
        html = html.replaceAll("(?m)(^[ ]+)|([ ]+$)", "");

        // finally, replace entities, like &amp; - line by line, so the line breaks are kept
        String[] lines = html.split("\r\n", -1);
        // Each line is trimmed by stringByStrippingHTML, and any space runs left inside a line are
        // collapsed.
        for (int i = 0; i < lines.length; i++)
            lines[i] = stringByStrippingHTML(lines[i]);
        html = TextUtils.join("\r\n", lines).trim();

        return html;
    }

    /**
     * Splits on the characters of CharacterSet.newlineCharacterSet; null gives null.
     */
    public static ArrayList componentsSeparatedByNewlineCharacters(String str) {
        return str == null ? null : CharacterSet.newlineCharacterSet.splitStringWithSet(str);
    }

    /**
     * separator is a regular expression for String.split, so "." matches any character. Trailing
     * empty pieces are dropped: "a,b,," with "," gives [a, b]. A null str gives null even when the
     * separator is null.
     */
    public static ArrayList componentsSeparatedByString(String str, String separator) {
        ArrayList list;
        if (str == null) {
            list = null;
        } else {
            if (separator == null)
                throw new IllegalArgumentException();
            list = new ArrayList<String>(Arrays.asList(str.split(separator)));
        }
        return list;
    }

    /**
     * Null elements add no text but still get separators: [a, null, b] joined with "," gives
     * "a,,b". A null list gives null, and an empty list gives "". Every element must be a String
     * for the cast.
     */
    public static String componentsJoinedByString(ArrayList strs, String separator) {
        String result;
        if (strs == null) {
            result = null;
        } else {
            StringBuilder joinedStr = new StringBuilder(strs.size() * 64);
            boolean needSeperator = false;
            for (Iterator iter = strs.iterator(); iter.hasNext(); ) {
                String str = (String)iter.next();

                if (needSeperator)
                    joinedStr.append(separator);

                if (str != null)
                    joinedStr.append(str);

                needSeperator = true;
            }
            result = joinedStr.toString();
        }
        return result;
    }

    public static Size stringSizeWithLabel(String message, Label label, Size constrainedToSize) {
        // Measures with the label's own paint, so its typeface and size apply.
        return stringSizeWithPaint(message, label.getPaint(), constrainedToSize);
    }

    public static Size stringSizeWithFont(String message, Font font, Size constrainedToSize) {

        // Builds an anti-aliased paint from the font's typeface and size.
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(font.typeface);
        paint.setTextSize(font.size);

        return stringSizeWithPaint(message, paint, constrainedToSize);
    }

    public static Size stringSizeWithPaint(String message, TextPaint paint, Size constrainedToSize) {

        // negative width constraints measure as an empty size
        if (constrainedToSize.width < 0) {
            return new Size(0,0);
        }

        // Use the StaticLayout class to measure out the size of the string
        StaticLayout layout = new StaticLayout(message, paint, (int)constrainedToSize.width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);

        float width = 0;

        for (int i=0; i<layout.getLineCount(); i++) {
            width = Math.max(layout.getLineWidth(i), width);
        }

        // A constraint height smaller than the text height clips the reported height; it does not
        // change the wrapping.
        float height = Math.min(layout.getHeight(), constrainedToSize.height);

        // Round up the results of the string measuring
        return new Size((float)Math.ceil(width), (float)Math.ceil(height));
    }

    /**
     * Looks up a string resource by name in the app's package. getIdentifier returns 0 when there
     * is no such resource, in which case defaultValue is returned.
     */
    public static String getLocalizedString(String id, String defaultValue) {
        Resources resources = Application.context().getResources();
        int resId = resources.getIdentifier(id, "string", Application.context().getPackageName());
        return resId != 0 ? resources.getString(resId) : defaultValue;
    }
}
