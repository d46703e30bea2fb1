// Stand-in engine internal: the plain functions the chat's prompt teaches: todate, todatetime,
// gmt, today, text and tointeger (see README.md).
package com.torneno.host.engine;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BuiltInFunctions {
  /**
   * Only these six names are served here, while Appian offers many more plain functions; any other
   * name passes on to the reaction lookup in Evaluator.
   */
  private static final Set<String> NAMES = Set.of("todate", "todatetime", "gmt", "today", "text", "tointeger");
  /** Runs of one date format letter (y, m, d, h, s), AM/PM, or other characters. */
  private static final Pattern FORMAT_PART = Pattern.compile("(?i)am/pm|y+|m+|d+|h+|s+|[^ymdhsa]+|a");

  private BuiltInFunctions() {}

  static boolean has(String name) {
    return NAMES.contains(name);
  }

  static Value call(String name, List<Value> args, AppianScriptContext context) throws ScriptException {
    Value[] values = args.toArray(new Value[0]);
    ZoneId zone = context.getTimeZone().toZoneId();
    switch (name) {
      case "today":
        ParameterCountException.check(values, 0, 0);
        return Type.DATE.valueOf(LocalDate.now(zone));
      case "todate":
        ParameterCountException.check(values, 1, 1);
        return Evaluator.cast(Type.DATE, values[0], context);
      case "todatetime":
        ParameterCountException.check(values, 1, 1);
        return Evaluator.cast(Type.DATETIME, values[0], context);
      case "tointeger":
        ParameterCountException.check(values, 1, 1);
        return Evaluator.cast(Type.INTEGER, values[0], context);
      case "gmt":
        ParameterCountException.check(values, 1, 2);
        return gmt(Type.DATETIME.castStorage(values[0], context),
            values.length > 1 && !values[1].isNull() ? ZoneId.of(values[1].toString()) : zone);
      default:
        ParameterCountException.check(values, 1, 2);
        return Type.STRING.valueOf(values.length == 1 || values[1].isNull()
            ? values[0].toString() : text(values[0], values[1].toString(), zone));
    }
  }

  /** The date and time whose GMT clock reading is read as a clock reading in the zone. */
  private static Value gmt(Instant dateTime, ZoneId zone) {
    return Type.DATETIME.valueOf(dateTime == null ? null : LocalDateTime.ofInstant(dateTime, ZoneOffset.UTC).atZone(zone).toInstant());
  }

  /** A number by a decimal format such as #,##0.00; a date by a format such as mm/dd/yyyy. */
  private static String text(Value value, String format, ZoneId zone) throws ScriptException {
    Object storage = value.getValue();
    if (storage == null) {
      return "";
    } else if (storage instanceof Number number && value.getType() != Type.BOOLEAN) {
      return new DecimalFormat(format).format(number);
    } else if (storage instanceof LocalDate date) {
      return date.format(dateFormatter(format));
    } else if (storage instanceof Instant instant) {
      return instant.atZone(zone).format(dateFormatter(format));
    }
    throw new ScriptException("text() cannot apply the format " + format + " to " + value);
  }

  /** Appian-style date letters: m after h or before s is minutes, otherwise month. */
  private static DateTimeFormatter dateFormatter(String format) {
    boolean twelveHour = format.toLowerCase(Locale.ROOT).contains("am/pm");
    Matcher part = FORMAT_PART.matcher(format);
    StringBuilder pattern = new StringBuilder();
    boolean afterHour = false;
    while (part.find()) {
      String run = part.group();
      char letter = Character.toLowerCase(run.charAt(0));
      int n = run.length();
      boolean minutes = letter == 'm' && (afterHour || format.substring(part.end()).matches("(?i)[^a-z]*s.*"));
      if (run.equalsIgnoreCase("am/pm")) {
        pattern.append('a');
      } else if (letter == 'y') {
        pattern.append(n <= 2 ? "yy" : "yyyy");
      } else if (letter == 'm') {
        pattern.append(minutes ? (n == 1 ? "m" : "mm") : n >= 4 ? "MMMM" : n == 3 ? "MMM" : n == 2 ? "MM" : "M");
      } else if (letter == 'd') {
        pattern.append(n >= 4 ? "EEEE" : n == 3 ? "EEE" : n == 2 ? "dd" : "d");
      } else if (letter == 'h') {
        pattern.append(twelveHour ? (n == 1 ? "h" : "hh") : (n == 1 ? "H" : "HH"));
      } else if (letter == 's') {
        pattern.append(n == 1 ? "s" : "ss");
      } else {
        pattern.append('\'').append(run.replace("'", "''")).append('\'');
      }
      afterHour = letter == 'h' || (afterHour && !Character.isLetter(letter));
    }
    return DateTimeFormatter.ofPattern(pattern.toString(), Locale.ENGLISH);
  }
}
