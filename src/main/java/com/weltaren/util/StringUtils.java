/*
 * Single-pass unescaper: backslash sequences are decoded while copying, then the entity
 * replacements run on the result.
 */
package com.weltaren.util;

/**
 * Un-escapes the XML that the bid reply carries as a string ("vastFeed"): backslash escapes and
 * the HTML entities for markup characters.
 */
public class StringUtils {

    public static String unescape(String escaped) {
        if (escaped == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(escaped.length());
        for (int i = 0; i < escaped.length(); i++) {
            char c = escaped.charAt(i);
            if (c == '\\' && i + 1 < escaped.length()) {
                char next = escaped.charAt(++i);
                switch (next) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'u':
                        // Needs four characters after the u; with fewer, the case falls through to
                        // default and the u is kept as a plain letter.
                        if (i + 4 < escaped.length()) {
                            sb.append((char) Integer.parseInt(escaped.substring(i + 1, i + 5), 16));
                            i += 4;
                            break;
                        }
                    // Any other escaped character, a backslash or quote included, is copied
                    // without its backslash; a lone trailing backslash never enters this branch
                    // and is kept.
                    default: sb.append(next); break;
                }
            } else {
                sb.append(c);
            }
        }
        // &amp; is replaced last so that "&amp;lt;" yields "&lt;" and not "<".
        return sb.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
