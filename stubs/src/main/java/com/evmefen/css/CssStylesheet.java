/* Stand-in for the maker's CSS library: CssStylesheet, a parsed style sheet (rule sets and
 * at-rules) that can be written back out. */
package com.evmefen.css;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A style sheet as a list of rules. A rule is a selector text with its declarations, or an at-rule:
 * a statement ("@import url(a.css)", no block) or a block ("@media print", whose block text is kept
 * as it is). Comments are dropped when parsing.
 */
public class CssStylesheet
{
    public static class Rule
    {
        /** Selector group, or the at-rule prelude starting with '@'. */
        public final String selector;
        /** Declarations (or the raw block of an at-rule); null for an at-rule statement. */
        public final String declarations;

        Rule(String selector, String declarations)
        {
            this.selector = selector;
            this.declarations = declarations;
        }
    }

    private final List<Rule> rules = new ArrayList<Rule>();

    CssStylesheet()
    {
    }

    void addRule(String selector, String declarations)
    {
        rules.add(new Rule(selector, declarations));
    }

    List<Rule> getRules()
    {
        return Collections.unmodifiableList(rules);
    }

    /** Appends the sheet to sb, one rule a line, and returns sb. An empty sheet appends nothing. */
    public StringBuffer serialise(StringBuffer sb)
    {
        for (Rule r : rules)
        {
            sb.append(r.selector);
            if (r.declarations == null)
                sb.append(";\n");
            else
                sb.append(" { ").append(r.declarations).append(" }\n");
        }
        return sb;
    }

    public String toString()
    {
        return serialise(new StringBuffer()).toString();
    }

    /** Parses CSS text. Unbalanced input ends the sheet at the point where it breaks off. */
    static CssStylesheet parse(String css)
    {
        CssStylesheet sheet = new CssStylesheet();
        String s = stripComments(css);
        int n = s.length();
        int i = 0;
        while (i < n)
        {
            while (i < n && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ';'))
                i++;
            if (i >= n)
                break;
            if (s.startsWith("<!--", i) || s.startsWith("-->", i))
            {
                i += s.charAt(i) == '<' ? 4 : 3;
                continue;
            }
            int j = scan(s, i, "{;");
            String prelude = s.substring(i, Math.min(j, n)).trim();
            if (j >= n)
            {
                if (prelude.startsWith("@"))
                    sheet.addRule(prelude, null);
                break;
            }
            if (s.charAt(j) == ';')
            {
                // a statement: only at-rules end this way; anything else is dropped
                if (prelude.startsWith("@"))
                    sheet.addRule(prelude, null);
                i = j + 1;
                continue;
            }
            int k = blockEnd(s, j);
            String body = s.substring(j + 1, Math.min(k, n)).trim();
            if (prelude.length() > 0)
                sheet.addRule(prelude, body);
            i = k + 1;
        }
        return sheet;
    }

    /** Removes CSS comments, leaving strings untouched. */
    static String stripComments(String s)
    {
        StringBuilder sb = new StringBuilder(s.length());
        int n = s.length();
        for (int i = 0; i < n; i++)
        {
            char c = s.charAt(i);
            if (c == '"' || c == '\'')
            {
                int e = stringEnd(s, i);
                sb.append(s, i, Math.min(e + 1, n));
                i = e;
            }
            else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*')
            {
                int e = s.indexOf("*/", i + 2);
                i = e < 0 ? n : e + 1;
                sb.append(' ');
            }
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /** Index of the closing quote of the string starting at i (or the end of s). */
    static int stringEnd(String s, int i)
    {
        char q = s.charAt(i);
        int n = s.length();
        for (int j = i + 1; j < n; j++)
        {
            char c = s.charAt(j);
            if (c == '\\')
                j++;
            else if (c == q)
                return j;
        }
        return n - 1;
    }

    /** Index of the first of stops at parenthesis depth 0 outside strings, from i; s.length() if none. */
    static int scan(String s, int i, String stops)
    {
        int n = s.length();
        int depth = 0;
        for (; i < n; i++)
        {
            char c = s.charAt(i);
            if (c == '"' || c == '\'')
                i = stringEnd(s, i);
            else if (c == '(')
                depth++;
            else if (c == ')')
            {
                if (depth > 0)
                    depth--;
            }
            else if (depth == 0 && stops.indexOf(c) >= 0)
                return i;
        }
        return n;
    }

    /** Index of the '}' closing the block opened at s[open]; s.length() if unbalanced. */
    static int blockEnd(String s, int open)
    {
        int n = s.length();
        int depth = 0;
        for (int i = open; i < n; i++)
        {
            char c = s.charAt(i);
            if (c == '"' || c == '\'')
                i = stringEnd(s, i);
            else if (c == '{')
                depth++;
            else if (c == '}' && --depth == 0)
                return i;
        }
        return n;
    }

    /** Splits a declaration block at ';' outside strings and parentheses; parts are trimmed, empty ones dropped. */
    static List<String> splitDeclarations(String decls)
    {
        List<String> l = new ArrayList<String>();
        int i = 0;
        int n = decls.length();
        while (i < n)
        {
            int j = scan(decls, i, ";");
            String d = decls.substring(i, j).trim();
            if (d.length() > 0)
                l.add(d);
            i = j + 1;
        }
        return l;
    }

    /** Splits at top-level commas outside strings and parentheses; parts trimmed. */
    static List<String> splitCommas(String s)
    {
        List<String> l = new ArrayList<String>();
        int i = 0;
        int n = s.length();
        while (i <= n)
        {
            int j = scan(s, i, ",");
            l.add(s.substring(i, j).trim());
            i = j + 1;
        }
        return l;
    }
}
