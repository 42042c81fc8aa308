package unnamed;

import java.io.IOException;

public final class Strings {
    /**
     * a string table container for an application
     */
    private Strings() { }

    /**
     * string table
     */
    private static String[] strings;
    
    /**
     * localized string table
     */
    private static String[] localizedStrings;
    
    /**
     * number of locale strings in localizedStrings
     */
    public static int localeCount;
    
    /**
     * reads a string table from a DataReader.
     * @return the new string table
     * @param s the reader
     * @throws IOException if an IO-error occurs
     */
    private static String[] readStringTable(final DataReader s) throws IOException {
        // decode character map
        final char[] charMap = new char[s.read()];
        // Each map entry is a 16-bit char stored as two byte planes: all low bytes come first,
        // then all high bytes are ORed in.
        for (int i=0; i<charMap.length; ++i) charMap[i] = (char) s.readUnsignedByte();
        // The high byte goes in bits 8-15 after the low byte is set, so a low byte 0x41 and a high
        // byte 0x01 give 0x0141.
        for (int i=0; i<charMap.length; ++i) charMap[i] |= s.readUnsignedByte() << 8;
        // read string table
        final String[] strings = new String[s.readUnsignedShortLE()];
        // One buffer is reused for every string and emptied after each one to avoid allocating per
        // string.
        final StringBuffer buffer = new StringBuffer();
        for (int i=0; i<strings.length; ++i) {
            // Each byte carries a map index in its low 7 bits, and bit 7 marks the last character
            // of a string, so every string has at least one character.
            do {
                final int c = s.readUnsignedByte();
                // Only the first 128 map entries can be addressed; an index beyond the map length
                // throws.
                buffer.append(charMap[c &0x7f]);
                // The end bit is checked after appending, so the byte that ends a string also adds
                // a character.
                if ((c &0x80) != 0) break;
            } while (true);
            strings[i] = buffer.toString();
            buffer.delete(0, buffer.length());
        }
        // The reader is closed here, so callers must not use it after loading.
        s.close();
        return strings;
    }
    
    /**
     * loads the string table from the reader. All previous data is liberated from
     * the memory to free enough memory for the new string table.
     * @param r a reader, which can deliver the data in the defined string table format.
     * @throws IOException if an IO-error occurs
     */
    public final static void loadStrings(final DataReader r) throws IOException {
        // The old table is dropped before reading so that both tables are never held in memory at
        // once.
        strings = null;
        strings = readStringTable(r);
    }
    
    /**
     * get string from table
     * @param index the index of the string in the table
     * @return the string
     */
    public final static String getString(final int index) {
        // Lookups are only valid after loadStrings and before clearStrings.
        if (strings == null) throw new IllegalStateException();
        if ((index < 0) || (index >= strings.length)) throw new IllegalArgumentException();
        return strings[index];
    }
    
    /**
     * get string from table and replace placeholder by a value. A placeholder is in the form
     * {number} where number starts with 0 and is the index of the value. One placeholder can be
     * used multiple times by putting multiple placeholders with the same number into the string.
     * Two successive { wont be interpreted.
     * If the string contains invalid placeholders (eg. out of bounds), they'll
     * be replaced by "???". If a value can't be replaced, it's toString-method may not
     * be called.
     * Example: "Hello, {0}! {0}, you're level is {1}."
     * @param index the index of the string in the table
     * @param param the value to be inserted into the string
     * @return the formated string
     */
    public final static String formatString(final int index, final Object param) {
        // The single value is wrapped so that it fills placeholder {0}.
        return expandPlaceholders(strings, index, new Object[] {param});
    }
    
    /**
     * get string from table and replace placeholders by a value. A placeholder is in the form
     * {number} where number starts with 0 and is the index of the value. One placeholder can be
     * used multiple times by putting multiple placeholders with the same number into the string.
     * Two successive { wont be interpreted.
     * If the string contains invalid placeholders (eg. out of bounds), they'll
     * be replaced by "???". If a value can't be replaced, it's toString-method may not
     * be called.
     * Example: "Hello, {0}! {0}, you're level is {1}."
     * @param index the index of the string in the table
     * @param param the values to be inserted into the string
     * @return the formated string
     */
    public final static String formatString(final int index, final Object[] param) {
        return expandPlaceholders(strings, index, param);
    }
    
    /**
     * loads the localized string table from the reader. All previous data is liberated from
     * the memory to free enough memory for the new string table.
     * @param r a reader, which can deliver the data in the defined string table format.
     * @throws IOException if an IO-error occurs
     */
    public final static void loadLocalized(final DataReader r) throws IOException {
        // The old table is dropped before reading so that both tables are never held in memory at
        // once.
        localizedStrings = null;
        localizedStrings = readStringTable(r);
        
        // count prefixed languages
        final char separator = "$".charAt(0);
        // Only the leading run of entries in that form counts; the first entry that does not match
        // ends the count, so locale entries must come first in the table.
        localeCount = 0;
        for (int i=0; i<localizedStrings.length; ++i) {
            // An entry shorter than three characters is not in that form either.
            if (localizedStrings[i].length() < 3) break;
            final char c0 = localizedStrings[i].charAt(0);
            final char c1 = localizedStrings[i].charAt(1);
            final char c2 = localizedStrings[i].charAt(2);
            if (c0 < 'a' || c0 > 'z' || c1 < 'a' || c1 > 'z' || c2 != separator) {
                break;
            } else {
                ++localeCount;
            }
        }
    }
    
    /**
     * get the code for the system locale
     * @return the locale code (e.g. "en")
     */
    public final static String getSystemLocale() {
        // Only the first two characters of the platform locale are used, so "en-US" becomes "en".
        return System.getProperty("microedition.locale").toLowerCase().substring(0, 2);
    }
    
    /**
     * find the index of a locale code
     * @param locale the code, e.g. en
     * @return the index or -1 if this locale is not available
     */
    public final static int findLocaleIndex(final String locale) {
        // If no locale prefixes were counted, the search is skipped.
        if (localeCount <= 0) return -1;
        // The "$" is part of the prefix so that a code only matches the full two-letter field,
        // such as "en$".
        final String prefix = locale + "$";
        for (int i=0; i<localeCount; ++i) {
            if (getLocalizedString(i).startsWith(prefix)) return i;
        }
        return -1;
    }
    
    /**
     * get the code of a locale with a specific index
     * @param index the index
     * @return the code, e.g. "en" or null if no locale is available
     */
    public final static String getLocaleCode(final int index) {
        if ((index < 0) || (index >= localeCount)) return null;
        // The code is the two letters before the separator.
        return getLocalizedString(index).substring(0, 2);
    }
    
    /**
     * get the name of a locale with a specific index
     * @param index the index
     * @return the name, e.g. "English" or null if no locale is available
     */
    public final static String getLocaleName(final int index) {
        if ((index < 0) || (index >= localeCount)) return null;
        final String topic = getLocalizedString(index);
        // The name starts after "xx$", so "en$English" gives "English".
        return topic.substring(3, topic.length());
    }
    
    /**
     * get localized string from table
     * @param index the index of the string in the table
     * @return the localized string
     */
    public final static String getLocalizedString(final int index) {
        if (localizedStrings == null) throw new IllegalStateException();
        if ((index < 0) || (index >= localizedStrings.length)) throw new IllegalArgumentException();
        return localizedStrings[index];
    }
    
    /**
     * get localized string from table and conflate it with the format string. 
     * A placeholder is in the form {number} where number starts with 0 and is the index 
     * of the value. One placeholder can be used multiple times by putting multiple 
     * placeholders with the same number into the string. Two successive { wont be interpreted.
     * If the string contains invalid placeholders (eg. out of bounds), they'll
     * be replaced by "???". If a value can't be replaced, it's toString-method may not
     * be called.
     * Example: "Hello, {0}! {0}, you're level is {1}."
     * @param index the index of the string in the table
     * @param param the value to be inserted into the string
     * @return the formated string
     */
    public final static String formatLocalized(final int index, final Object param) {
        return expandPlaceholders(localizedStrings, index, new Object[] {param});
    }
    
    /**
     * get localized string from table and conflate it with the format string. 
     * see formatLocalized(int,Object) for more information.
     * @param index the index of the string in the table
     * @param param the values to be inserted into the string
     * @return the formated string
     */
    public final static String formatLocalized(final int index, final Object[] param) {
        return expandPlaceholders(localizedStrings, index, param);
    }
    
    /**
     * get a range of localized strings
     * @param index0 first string id
     * @param index1 last string id
     * @return string array
     */
    public final static String[] getLocalizedRange(final int index0, final int index1) {
        if (localizedStrings == null) throw new IllegalStateException();
        // Both bounds are inclusive, and the range must not be reversed.
        if (index0 < 0 || index0 >= localizedStrings.length || index1 < 0 || index1 >= localizedStrings.length || index1 < index0) throw new IllegalArgumentException();
        // For an inclusive range, 3..5 gives 3 entries.
        final String[] strings = new String[index1 - index0 + 1];
        for (int i=index0; i<=index1; ++i) strings[i-index0] = localizedStrings[i];
        return strings;
    }
    
    /**
     * replace the placeholders of a string in a table
     * @param table string table
     * @param index string id
     * @param param parameter
     * @return expanded string
     */
    private final static String expandPlaceholders(final String[] table, final int index, final Object[] param) {
        // The chosen table must be loaded, and the index must be within it.
        if (table == null) throw new IllegalStateException();
        if ((index < 0) || (index >= table.length)) throw new IllegalArgumentException();
        final StringBuffer result = new StringBuffer();
        String s = table[index];
        
        // find next variable and copy intermediate
        int phNestingLevel = 0;
        int phNestingStart = -1;
        int lastPHEnd = 0;
        for (int i=0, len=s.length(); i<len; ++i) {
            if (s.charAt(i) == '{') {
                ++phNestingLevel;
                if (phNestingLevel == 1) {
                    phNestingStart = i;
                    // The literal text before the opening brace is copied.
                    result.append(s.substring(lastPHEnd, i));
                    lastPHEnd = i;
                }
            }
            if (s.charAt(i) == '}') {
                // A closing brace with no open placeholder lowers the level without output. The
                // level can then go negative, so later braces at level 1 are not seen as
                // placeholders.
                if (phNestingLevel == 1) {
                    final String varId = s.substring(phNestingStart+1, i);
                    result.append(resolvePlaceholder(varId, param));
                    phNestingStart = -1;
                    // Copying resumes after the closing brace.
                    lastPHEnd = i+1;
                }
                --phNestingLevel;
            }
        }
        // An unclosed placeholder still takes the rest of the string as its id, so "a{0" resolves
        // "0".
        if (phNestingLevel > 0) {
            final String varId = s.substring(phNestingStart+1);
            result.append(resolvePlaceholder(varId, param));
        } else {
            result.append(s.substring(lastPHEnd));
        }
        return result.toString();
    }
    
    /**
     * Returns "???" for a non-numeric id, a missing or short param array, or a null value;
     * toString is only called for a valid value.
     */
    private final static String resolvePlaceholder(final String varId, final Object[] param) {
        try {
            final int index = Integer.parseInt(varId);
            return ((param != null) && (index >= 0) && (index < param.length) && (param[index] != null))
            ? param[index].toString()
            : "???";
        } catch (NumberFormatException ex) {
            return "???";
        }
    }
    
    /**
     * release both string tables
     */
    public static void clearStrings() {
        localizedStrings = null;
        strings = null;
        // localeCount is reset too, so the locale lookups see no locales after the tables are
        // released.
        localeCount = 0;
    }
}
