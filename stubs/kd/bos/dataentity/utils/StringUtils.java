// Stand-in of the platform's string helpers; isBlank and isNotBlank take any object.
package kd.bos.dataentity.utils;

import java.util.Collection;

public class StringUtils {
    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNotEmpty(CharSequence s) {
        return s != null && s.length() > 0;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean containsIgnoreCase(String s, String part) {
        return s != null && part != null && s.toLowerCase().contains(part.toLowerCase());
    }

    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        return s != null && prefix != null && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean startsWithAny(String s, String... prefixes) {
        for (String p : prefixes) {
            if (startsWith(s, p)) {
                return true;
            }
        }
        return false;
    }

    public static boolean endsWith(String s, String suffix) {
        return s != null && suffix != null && s.endsWith(suffix);
    }

    public static boolean endsWithIgnoreCase(String s, String suffix) {
        return s != null && suffix != null && s.regionMatches(true, s.length() - suffix.length(), suffix, 0, suffix.length());
    }

    public static String substringAfter(String s, String sep) {
        if (s == null || sep == null) {
            return s;
        }
        int i = s.indexOf(sep);
        return i < 0 ? "" : s.substring(i + sep.length());
    }

    public static String[] split(String s, String sep) {
        if (s == null) {
            return null;
        }
        return java.util.Arrays.stream(s.split(java.util.regex.Pattern.quote(sep))).filter(p -> !p.isEmpty()).toArray(String[]::new);
    }

    public static String join(Object[] parts, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(parts[i] == null ? "" : parts[i]);
        }
        return sb.toString();
    }

    public static String join(Collection<?> parts, String sep) {
        return join(parts.toArray(), sep);
    }
}
