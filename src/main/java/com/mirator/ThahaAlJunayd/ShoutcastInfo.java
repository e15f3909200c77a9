package com.mirator.ThahaAlJunayd;

import java.util.Locale;

/**
 * What a SHOUTcast server tells about its stream on its status page /7.html:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    // Number of fields on the status page; the song title is the last one.
    private static final int FIELD_COUNT = 7;

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private String songTitle = "";

    /**
     * The one "no information" instance; callers compare with it by reference.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }

    /**
     * Reads the body of a /7.html page. Returns null when the body is not a
     * status line: fewer than seven fields, or one of the first six is not a
     * whole number of zero or more.
     */
    static ShoutcastInfo parse(String body) {
        if (body == null) {
            return null;
        }

        String text = stripTags(body).trim();
        if (text.length() == 0) {
            return null;
        }

        // The song title may itself hold commas: it takes the rest of the line.
        String[] parts = text.split(",", FIELD_COUNT);
        if (parts.length < FIELD_COUNT) {
            return null;
        }

        int[] numbers = new int[FIELD_COUNT - 1];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = parseCount(parts[i]);
            if (numbers[i] < 0) {
                return null;
            }
        }

        ShoutcastInfo info = new ShoutcastInfo();
        info.currentListeners = numbers[0];
        info.serverStatus = numbers[1];
        info.peakListeners = numbers[2];
        info.maxListeners = numbers[3];
        info.uniqueListeners = numbers[4];
        info.bitrate = numbers[5];
        info.songTitle = decodeEntities(parts[6].trim());
        return info;
    }

    // Keeps what is inside <body>…</body> (when there is one) without its tags.
    private static String stripTags(String html) {
        String text = html;
        String lower = html.toLowerCase(Locale.US);

        int bodyStart = lower.indexOf("<body");
        if (bodyStart >= 0) {
            int contentStart = lower.indexOf('>', bodyStart);
            if (contentStart >= 0) {
                int bodyEnd = lower.indexOf("</body", contentStart);
                text = bodyEnd >= 0 ?
                        html.substring(contentStart + 1, bodyEnd) :
                        html.substring(contentStart + 1);
            }
        }

        return text.replaceAll("<[^>]*>", "");
    }

    // A whole number of zero or more, or -1 when the field is anything else.
    private static int parseCount(String field) {
        String value = field != null ? field.trim() : "";
        if (value.length() == 0 || value.length() > 9) {
            return -1;
        }

        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < '0' || value.charAt(i) > '9') {
                return -1;
            }
        }

        return Integer.parseInt(value);
    }

    // Turns the HTML entities a server may write into a song title back into text.
    private static String decodeEntities(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }

        StringBuilder result = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i) : -1;
            String decoded = (end > i && end - i <= 10) ? decodeEntity(text.substring(i + 1, end)) : null;

            if (decoded != null) {
                result.append(decoded);
                i = end + 1;
            }
            else {
                result.append(c);
                i++;
            }
        }

        return result.toString();
    }

    // The text of one entity (without '&' and ';'), or null when unknown.
    private static String decodeEntity(String name) {
        if (name.equals("amp")) {
            return "&";
        }
        if (name.equals("lt")) {
            return "<";
        }
        if (name.equals("gt")) {
            return ">";
        }
        if (name.equals("quot")) {
            return "\"";
        }
        if (name.equals("apos")) {
            return "'";
        }
        if (name.equals("nbsp")) {
            return " ";
        }

        if (name.length() > 1 && name.charAt(0) == '#') {
            try {
                boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
                int codePoint = hex ?
                        Integer.parseInt(name.substring(2), 16) :
                        Integer.parseInt(name.substring(1));
                if (Character.isValidCodePoint(codePoint)) {
                    return new String(Character.toChars(codePoint));
                }
            }
            catch (NumberFormatException e) {
                return null;
            }
        }

        return null;
    }
}
