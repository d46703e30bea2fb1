// Stand-in engine internal: parses the expression text described in README.md into a tree.
package com.torneno.host.engine;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParseException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.expr.tree.Tree;
import com.torneno.core.expr.tree.Variable;
import com.torneno.expr.lor.records.LiteralRecordFieldReference;
import com.torneno.expr.lor.records.LiteralRecordTypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Parser {
  private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
  private static final Pattern NUMBER = Pattern.compile("-?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
  private static final Pattern UUID_PART = Pattern.compile("\\{([^{}]+)}");
  private static final String RELATIONSHIP_MARK = ".relationships.{";
  private static final String FIELD_MARK = ".fields.{";

  private final String text;
  private int pos;

  private Parser(String text) {
    this.text = text;
  }

  public static Tree parse(String text) throws ParseException {
    if (text == null) {
      throw new ParseException("There is no expression to parse");
    }
    Parser parser = new Parser(text);
    Tree tree = parser.expression();
    parser.skipSpace();
    if (parser.pos < text.length()) {
      throw parser.error("Unexpected text");
    }
    return tree;
  }

  /**
   * Reads a single operand with no infix operators, unlike the platform's expression language,
   * which accepts 1 + 2 or "a" & "b". Here such text stops after the first operand: at the top
   * level, parse then reports Unexpected text, and inside a call or list, items reports Expected ,
   * or ).
   */
  private Tree expression() throws ParseException {
    skipSpace();
    if (pos >= text.length()) {
      throw error("Expected an expression");
    }
    char c = text.charAt(pos);
    if (c == '"') {
      return new Literal(Type.STRING.valueOf(quoted('"')));
    } else if (c == '\'') {
      return reference(quoted('\''));
    } else if (c == '{') {
      pos++;
      return new ListLiteral(items('}', false));
    } else if (Character.isDigit(c) || c == '-' || c == '.') {
      return number();
    }
    String word = word();
    if (pos < text.length() && text.charAt(pos) == '!') {
      pos++;
      return domainName(word.toLowerCase(Locale.ROOT), word());
    }
    String name = word.toLowerCase(Locale.ROOT);
    if (name.equals("true") || name.equals("false") || name.equals("null")) {
      if (peek('(')) {
        pos++;
        if (!items(')', true).isEmpty()) {
          throw error(name + "() takes no arguments");
        }
      }
      return new SpecialFunction(name);
    }
    if (!peek('(')) {
      throw error("Unknown name " + word);
    }
    pos++;
    return new FunctionCall(new Id(Domain.FN, name), items(')', true));
  }

  private Tree domainName(String domain, String name) throws ParseException {
    switch (domain) {
      case "local":
        return new Variable(new Id(Domain.LOCAL, name));
      case "ri":
        return new Variable(new Id(Domain.RI, name));
      case "a":
      case "sys":
      case "type":
      case "fn":
        if (!peek('(')) {
          throw error("Expected ( after " + domain + "!" + name);
        }
        pos++;
        List<Tree> arguments = items(')', true);
        if (domain.equals("a")) {
          return new FreeformRule(new Id(Domain.FN, "a!" + name.toLowerCase(Locale.ROOT)), arguments);
        }
        Domain callDomain = domain.equals("sys") ? Domain.SYS : domain.equals("type") ? Domain.TYPE : Domain.FN;
        return new FunctionCall(new Id(callDomain, callDomain == Domain.FN ? name.toLowerCase(Locale.ROOT) : name), arguments);
      default:
        throw error("Unknown domain " + domain + "!");
    }
  }

  /** Items up to the closing character; in a call, name: value items are keyword arguments. */
  private List<Tree> items(char close, boolean call) throws ParseException {
    List<Tree> items = new ArrayList<>();
    skipSpace();
    if (peek(close)) {
      pos++;
      return items;
    }
    while (true) {
      items.add(call ? argument() : expression());
      skipSpace();
      if (peek(',')) {
        pos++;
      } else if (peek(close)) {
        pos++;
        return items;
      } else {
        throw error("Expected , or " + close);
      }
    }
  }

  private Tree argument() throws ParseException {
    skipSpace();
    int start = pos;
    Matcher matcher = WORD.matcher(text).region(pos, text.length());
    if (matcher.lookingAt()) {
      pos = matcher.end();
      skipSpace();
      if (peek(':')) {
        pos++;
        return new KeywordArgument(matcher.group(), expression());
      }
    }
    pos = start;
    return expression();
  }

  private Tree number() throws ParseException {
    Matcher matcher = NUMBER.matcher(text).region(pos, text.length());
    if (!matcher.lookingAt()) {
      throw error("Expected a number");
    }
    pos = matcher.end();
    String number = matcher.group();
    if (number.matches("-?\\d+") && number.length() < 10) {
      return new Literal(Type.INTEGER.valueOf(Integer.parseInt(number)));
    }
    return new Literal(Type.DOUBLE.valueOf(Double.parseDouble(number)));
  }

  private String word() throws ParseException {
    Matcher matcher = WORD.matcher(text).region(pos, text.length());
    if (!matcher.lookingAt()) {
      throw error("Expected a name");
    }
    pos = matcher.end();
    return matcher.group();
  }

  /** The text between quotes; a doubled quote stands for one. */
  private String quoted(char quote) throws ParseException {
    StringBuilder result = new StringBuilder();
    int start = pos++;
    while (pos < text.length()) {
      char c = text.charAt(pos++);
      if (c != quote) {
        result.append(c);
      } else if (peek(quote)) {
        result.append(quote);
        pos++;
      } else {
        return result.toString();
      }
    }
    pos = start;
    throw error("Unclosed " + quote);
  }

  /** recordType!{uuid}Name, then .relationships.{uuid}name hops and .fields.{uuid}name. */
  private Tree reference(String reference) throws ParseException {
    if (!reference.startsWith("recordType!{")) {
      throw error("Only 'recordType!{uuid}...' references may be quoted with ' but got '" + reference + "'");
    }
    String body = reference.substring("recordType!".length());
    Matcher root = UUID_PART.matcher(body);
    if (!root.lookingAt()) {
      throw error("A record type reference needs a uuid in braces: " + reference);
    }
    String rootUuid = root.group(1);
    int at = nextMark(body, root.end());
    String rootName = body.substring(root.end(), at);
    List<String> relationships = new ArrayList<>();
    Map<String, String> relationshipNames = new HashMap<>();
    while (body.startsWith(RELATIONSHIP_MARK, at)) {
      Matcher hop = UUID_PART.matcher(body).region(at + RELATIONSHIP_MARK.length() - 1, body.length());
      if (!hop.lookingAt()) {
        throw error("Malformed relationship in " + reference);
      }
      at = nextMark(body, hop.end());
      relationships.add(hop.group(1));
      relationshipNames.put(hop.group(1), body.substring(hop.end(), at));
    }
    if (at == body.length() && relationships.isEmpty()) {
      return new LiteralRecordTypeReference(rootUuid, rootName);
    }
    Matcher field = UUID_PART.matcher(body);
    if (!body.startsWith(FIELD_MARK, at) || !field.region(at + FIELD_MARK.length() - 1, body.length()).lookingAt()
        || nextMark(body, field.end()) != body.length()) {
      throw error("A record reference must end with .fields.{uuid}name: " + reference);
    }
    String fieldName = body.substring(field.end());
    return new LiteralRecordFieldReference(
        LiteralRecordFieldReference.asId(rootUuid, rootName, relationships, relationshipNames, field.group(1), fieldName),
        rootUuid, relationships, field.group(1));
  }

  private static int nextMark(String body, int from) {
    int relationship = body.indexOf(RELATIONSHIP_MARK, from);
    int field = body.indexOf(FIELD_MARK, from);
    int next = relationship < 0 ? field : field < 0 ? relationship : Math.min(relationship, field);
    return next < 0 ? body.length() : next;
  }

  private boolean peek(char c) {
    return pos < text.length() && text.charAt(pos) == c;
  }

  private void skipSpace() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
      pos++;
    }
  }

  private ParseException error(String message) {
    return new ParseException(message + " at position " + (pos + 1) + " of the expression: " + text);
  }
}
