package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class PropertyList
{
  /** Table used to store the properties as (key,value) entries */
  public Hashtable properties;

  /** Whether the last character that readLine read was a '\r' */
  private boolean afterCarriageReturn;

  /**
   * Creates a new property list object using the properties from the given
   * stream.  The stream is closed after reading.
   *
   * @param stream   Stream containing the properties to be parsed
   *
   * @throws NullPointerException if the stream is null
   */
  public PropertyList(InputStream stream)
  {
    // Checked before the reader is built, so a null stream fails here rather than on the first
    // read.
    if(stream == null)
      throw new NullPointerException();

    InputStreamReader reader = new InputStreamReader(stream);
    try
    {
      load(reader);
    }
    finally
    {
      try
      {
        // The stream is closed after load has read it to the end, or failed; an IOException from
        // close leaves the constructor unchecked through sneakyThrow.
        stream.close();
      }
      catch(IOException e)
      {
        // sneakyThrow always throws itself; this throw only tells the compiler that the block
        // never completes normally.
        throw sneakyThrow(e);
      }
    }
  }

  /**
   * Looks up the property for the given key and replaces each top-level
   * {n} placeholder with the string form of args[n] ("???" if that argument
   * is missing or invalid).
   *
   * @param key key corresponding to particular property
   * @param args arguments substituted for the placeholders
   * @param elseVal value returned if the key is not present
   * @return the property value with its placeholders substituted
   */
  public final String getFormatted(String key, Object args[], String elseVal)
  {
    StringBuffer recomposed;
    String       parse;
    int          i, start, base, len;
    int          depth;

    recomposed = new StringBuffer();

    // An unknown key returns elseVal as given, without placeholder substitution.
    if((parse = (String)properties.get(key)) == null)
      return elseVal;

    // depth is the current brace depth. Only a '{' that raises it to 1 opens a placeholder, and
    // only the '}' that closes depth 1 substitutes it. "a{0}b" with args {"X"} gives "aXb";
    // "{{1}}" passes "{1}", which is no number, so it gives "???".
    len    = parse.length();
    i      = 0;
    base   = 0;
    start  = -1;
    depth = 0;
    while(i < len)
    {
      /* start of composition */
      if(parse.charAt(i) == '{')
        depth++;
      if((depth == 1) && (parse.charAt(i) == '{'))
      {
        start = i;
        recomposed.append(parse.substring(base, i));
        base = i;
      }

      /* end of composition */
      if(parse.charAt(i) == '}')
      {
        if(depth == 1) {
          recomposed.append(formatArgument(parse.substring(start + 1, i), args));
          start = -1;
          base  = i + 1;
        }
        // A '}' outside any placeholder stands for itself and leaves the depth at 0.
        if(depth > 0)
          depth--;
      }
      i++;
    }

    // A placeholder still open at the end is substituted from the text after its '{', so "x{2"
    // yields "x" followed by args[2].
    if(depth >0)
      recomposed.append(formatArgument(parse.substring(start + 1), args));
    else
      recomposed.append(parse.substring(base));

    return recomposed.toString();
  }

  /**
   * Parse a binary integer (prefixed by "0x").
   *
   * @param  number Binary string to parse as int
   * @return Parsed int
   */
  public static int parseBinary(String number)
  {
    return parseDigits(number.trim(), 1);
  }

  /**
   * Parse a hexadecimal integer (prefixed by "0x", at most 8 digits).
   *
   * @param  number Hexadecimal string to parse as int
   * @return Parsed int
   */
  public static int parseHex(String number)
  {
    String trimmed = number.trim();
    // "0x" plus more than 8 digits would shift past 32 bits, so longer strings are rejected.
    if(trimmed.length() > 10)
      throw new NumberFormatException();
    return parseDigits(trimmed, 4);
  }

  /**
   * Parse a decimal integer.
   *
   * @param  number Decimal string to parse as int
   * @return Parsed int
   */
  public static int parseDecimal(String number)
  {
    return Integer.parseInt(number.trim(), 10);
  }

  /**
   * Parse a "0x"-prefixed number whose digits each carry the given number of
   * bits (1 = binary, 4 = hexadecimal).
   *
   * @param  number    Numeric string to parse as int
   * @param  usebits   Number of bits per digit
   * @return Parsed int
   */
  private static int parseDigits(String number, int usebits)
  {
    int valtable[] = {2, 4, 8, 16};
    int i, val, result, counter;

    /* requires the "0x" prefix and at least one digit */
    if(!number.startsWith("0x") || (number.length() < 3))
      throw new NumberFormatException();

    result  = 0;
    counter = 0;
    // Digits are read right to left, each shifted usebits further than the last. "0x1F" gives 15 |
    // (1 << 4) = 31, and parseBinary("0x101") gives 5.
    for(i = number.length() - 1; i >= 2; i--)
    {
      // usebits n selects radix valtable[n - 1], so 1 gives radix 2 and 4 gives radix 16.
      val = Character.digit(number.charAt(i), valtable[usebits - 1]);
      if(val < 0)
        throw new NumberFormatException();
      result |= (val << counter);
      counter += usebits;
    }
    return result;
  }

  /**
   * Reads "key=value" / "key:value" / "key value" lines from the reader into
   * the property table.  Lines starting with '#' or '!' are comments, and a
   * line ending with an odd number of '\' is continued on the next line.
   *
   * @param reader      inputstream reader
   */
  private synchronized void load(InputStreamReader reader)
  {
    String line;

    // Every load starts a fresh table; a repeated key keeps the last value read.
    properties = new Hashtable();
    while((line = readLine(reader)) != null)
    {
      if(line.length() <= 0)
        continue;

      int i, len, keyStart, keyEnd, valueStart;
      char ch;
      String value;
  
      len = line.length();
      for(keyStart = 0; keyStart < len; keyStart++)
      {
        char whitespace[] = {' ', '\t', '\r', '\n', '\f'};
        if(new String(whitespace).indexOf(line.charAt(keyStart)) == -1)
          break;
      }
  
      /* blank lines or starting with comment */
      if((keyStart == len) ||
        ((ch = line.charAt(keyStart)) == '#') ||
        (ch == '!'))
        continue;
  
      /* continue if line ends with '\' */
      while(hasContinuation(line))	
      {
        String nextLine = readLine(reader);
        if(nextLine == null)
  	      nextLine = "";
  
        // Drops one trailing backslash, which turns an odd run even. The loop ends once the
        // appended text does not end in an odd run. At end of stream the appended text is empty,
        // so the loop stops.
        String loppedLine = line.substring(0, len - 1);
        // Advance beyond whitespace on new line
        for(i = 0; i < nextLine.length(); i++)
        {
          char whitespace[] = {' ', '\t', '\r', '\n', '\f'};
          if(new String(whitespace).indexOf(nextLine.charAt(i)) == -1)
            break;
        }
        // Leading whitespace of a continuation line is dropped, so "a=1,\" followed by "   2"
        // gives the value "1,2".
        nextLine = nextLine.substring(i, nextLine.length());
  	
        line = new String(loppedLine + nextLine);
        len = line.length();
      }
  
      /* extract key */
      for(keyEnd = keyStart; keyEnd < len; keyEnd++)
      {
        // A backslash skips the next character, so an escaped '=', ':' or blank stays in the key.
        // Continuation has removed any odd trailing run, so a backslash always has a character
        // after it.
        if((ch = line.charAt(keyEnd)) == '\\')
  	      keyEnd++;
        else if("=: \t\r\n\f".indexOf(ch) != -1)
  	      break;
      }
  
      /* skip white space */
      for(valueStart = keyEnd; valueStart < len; valueStart++)
      {
        char whitespace[] = {' ', '\t', '\r', '\n', '\f'};
        if(new String(whitespace).indexOf(line.charAt(valueStart)) == -1)
          break;
      }
  
      // At most one '=' or ':' is consumed, with whitespace allowed on both sides. "a = b", "a:b"
      // and "a b" all give key "a" and value "b".
      if((valueStart < len) && ("=:".indexOf(line.charAt(valueStart)) != -1))
        valueStart++;
  
      for(; valueStart < len; valueStart++)
      {
        char whitespace[] = {' ', '\t', '\r', '\n', '\f'};
        if(new String(whitespace).indexOf(line.charAt(valueStart)) == -1)
          break;
      }

      String key = line.substring(keyStart, keyEnd);
      // A key that runs to the end of the line gets an empty value.
      if(keyEnd < len)
        value = line.substring(valueStart, len);
      else
        value = "";

      /* to accommodate escaped characters */
      key = unescape(key);
      value = unescape(value);
      properties.put(key, value);
    }
  }

  /**
   * Reads one line from the reader.  Lines end at '\r', '\n' or end of
   * stream.
   *
   * @param reader inputstream reader
   * @return the line, or null at the end of the stream
   */
  private String readLine(InputStreamReader reader)
  {
    StringBuffer line;
    int          c;

    line = new StringBuffer("");

    try
    {
      while((c = reader.read()) != -1)
      {
        // '\r' and '\n' each end a line, but the '\n' of a "\r\n" pair ends none of its own, so a
        // continued line goes on with the next line of text.
        boolean pairEnd = ((char)c == '\n') && afterCarriageReturn;
        afterCarriageReturn = ((char)c == '\r');
        if(pairEnd)
          continue;
        if((char)c == '\r' || (char)c == '\n')
          break;
        else
          line.append((char)c);
      }
      // null only when the stream ended with nothing read; a last line without a terminator is
      // still returned.
      if((c == -1) && (line.length() <= 0))
        return null;
    }
    catch(IOException e) { throw sneakyThrow(e); }
    return line.toString();
  }

  /**
   * Determines if the line, perhaps a portion of a multi-line property spec.,
   * is "continued".  A line is continued if it ends with an odd number of
   * '\' characters.
   *
   * @param line String to check for continuation
   * @return true if the line is continued
   */
  private boolean hasContinuation(String line)
  {
    int len = line.length(), count = 0, i;

    /* count number of contiguous occurrences of '\' */
    i = len - 1;
    // Only the trailing run counts. One trailing backslash continues the line, two do not (an
    // escaped backslash), three do.
    while((i >= 0) && (line.charAt(i--) == '\\'))
      count++;

    /* if odd number of '\' at the end, line is continued */
    if((count % 2) == 1)
      return true;

    /* else, line is not continued */
    else
      return false;
  }

  /**
   * Resolves the escape sequences (\\uXXXX, \t, \r, \n, \f and escaped
   * characters) in a key or value.
   *
   * @param line key or value text to unescape
   * @return the unescaped text, or "???" if a \\u sequence is malformed
   */
  private String unescape(String line)
  {
    StringBuffer unesc = new StringBuffer(line.length());
    char         digit;
    int          i, j, unescaped;
    char         c, c2;

    i = 0;
    while(i < line.length())
    {
      c = line.charAt(i++);
      if(c == '\\')
      {
        c2 = line.charAt(i++);			
        if(c2 == 'u')
        {
          /* get the following 4 digits as the unicode */
          unescaped = 0;
          for(j = 0; j < 4; j++)
          {
            if(i >= line.length())
              return "???";    // unicode escape cut off by the end
            digit = line.charAt(i++);
            switch(digit)
            {
              case '0':
              case '1':
              case '2':
              case '3':
              case '4':
              case '5':
              case '6':
              case '7':
              case '8':
              case '9':
                // Each hex digit adds four bits, so the backslash-u escape with digits 0041 gives
                // 0x41, 'A'.
                unescaped = (unescaped << 4) + digit - '0';
                break;

              case 'a':
              case 'b':
              case 'c':
              case 'd':
              case 'e':
              case 'f':
                unescaped = (unescaped << 4) + 10 + digit - 'a';
                break;

              case 'A':
              case 'B':
              case 'C':
              case 'D':
              case 'E':
              case 'F':
                unescaped = (unescaped << 4) + 10 + digit - 'A';
                break;

              default:
                // A malformed escape replaces the whole key or value with "???", not just the
                // sequence.
                return "???";    // malformed unicode escape
            }
          }
          unesc.append((char)unescaped);
        }
        else
        {
          if(c2 == 't')
            c2 = '\t';
          else if(c2 == 'r')
            c2 = '\r';
          else if(c2 == 'n')
            c2 = '\n';
          else if(c2 == 'f')
            c2 = '\f';

          // Any other escaped character stands for itself, so an escaped '=' gives '='.
          unesc.append(c2);
        }
      }
      else
        unesc.append(c);
    }
    return unesc.toString();
  }

  /**
   * Formats an argument of the set of arguments passed to <code>getFormatted
   * </code> and return the String representation.
   *
   * @return String representation of an argument
   */
  private String formatArgument(String strval, Object args[])
  {
    try
    {
      // parseInt does not trim, so "{ 1}" gives "???". A null args, an out-of-range index or a
      // null entry also give "???".
      int i = Integer.parseInt(strval);

      if((args != null) && (i >= 0) && (i < args.length)
          && (args[i] != null))
        return args[i].toString();
      else
        return "???";  /* substitute for blank parameters */
    }
    catch(NumberFormatException e) 
    {
      return "???";    /* invalid parameter substitute */
    }
  }

  /* rethrows a checked exception without declaring it */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // Callers infer T as RuntimeException, so a checked exception passes without a throws clause.
    // The return type only lets call sites write throw.
    throw (T)thrown;
  }
}
