package com.raltelin.androidim.freelite.protocol.oscar;

/**
 * Provides methods to strip HTML formatting tags out of a message and to
 * format a message as HTML.
 */
public class HTMLTagRemover
{
    /**
     * Pairs an HTML character entity name with the character it stands for.
     */
    private class Tag
    {
        private String name;
        private char chr;

        public Tag(String name, char chr)
        {
            this.name = name;
            this.chr = chr;
        }
    }


    private class DecodeHelper
    {
        /**
        *  Result of decoding a character entity: the decoded character
        *  and the text remaining after the entity.
        */
        private char extractedChar;
        private String restOfStringAfterDecode;
    }

    //HTML character entities recognised after '&'; the list ends with a null name.
    private final Tag[] preprocHtmlTags = {
                                new Tag("lt", (char) 60), // <  
                                new Tag("gt", (char) 62), // >
                                new Tag("amp", (char) 38), //&
                                new Tag("quot", (char) 34), // "
                                new Tag("nbsp", (char) 32),
                                new Tag("iexcl", (char) 161), // ¡
                                new Tag("cent", (char) 162), // ¢
                                new Tag("pound", (char) 163), // £
                                new Tag("curren", (char) 164), // ¤
                                new Tag("yen", (char) 165), // ¥
                                new Tag("brvbar", (char) 166), // ¦
                                new Tag("sect", (char) 167), // §
                                new Tag("uml", (char) 168), // &uml
                                new Tag("copy", (char) 169), // &copy
                                new Tag("ordf", (char) 170), // &ordf
                                new Tag("laquo", (char) 171), // &laquo
                                new Tag("not", (char) 172), // &not
                                new Tag("shy", (char) 173), // &shy
                                new Tag("reg", (char) 174), // ®
                                new Tag("macr", (char) 175), // ¯
                                new Tag("deg", (char) 176), // °
                                new Tag("plusmn", (char) 177), // ±
                                new Tag("sup2", (char) 178), // ²
                                new Tag("sup3", (char) 179), // ³
                                new Tag("acute", (char) 180), // &acute
                                new Tag("micro", (char) 181), // &micro
                                new Tag("para", (char) 182), // ¶
                                new Tag("middot", (char) 183), // ·
                                new Tag("cedil", (char) 184), // &cedil
                                new Tag("sup1", (char) 185), // &sup1
                                new Tag("ordm", (char) 186), // &ordm
                                new Tag("raquo", (char) 187), // &raquo
                                new Tag("frac14", (char) 188), // &frac14
                                new Tag("frac12", (char) 189), // &frac12
                                new Tag("frac34", (char) 190), // &frac34
                                new Tag("iquest", (char) 191), // &iquest
                                new Tag("Agrave", (char) 192), // &Agrave
                                new Tag("Aacute", (char) 193), // &Aacute
                                new Tag("Acirc", (char) 194), // &Acirc
                                new Tag("Atilde", (char) 195), // &Atilde
                                new Tag("Auml", (char) 196), // &Auml
                                new Tag("Aring", (char) 197), // &Aring
                                new Tag("AElig", (char) 198), // Æ
                                new Tag("Ccedil", (char) 199), // &Ccedil
                                new Tag("Egrave", (char) 200), // &Egrave
                                new Tag("Eacute", (char) 201), // &Eacute
                                new Tag("Ecirc", (char) 202), // &Ecirc
                                new Tag("Euml", (char) 203), // &Euml
                                new Tag("Igrave", (char) 204), // &Igrave
                                new Tag("Iacute", (char) 205), // &Iacute
                                new Tag("Icirc", (char) 206), // &Icirc
                                new Tag("Iuml", (char) 207), // &Iuml
                                new Tag("ETH", (char) 208), // &ETH
                                new Tag("Ntilde", (char) 209), // &Ntilde
                                new Tag("Ograve", (char) 210), // &Ograve
                                new Tag("Oacute", (char) 211), // &Oacute
                                new Tag("Ocirc", (char) 212), // &Ocirc
                                new Tag("Otilde", (char) 213), // &Otilde
                                new Tag("Ouml", (char) 214), // &Ouml
                                new Tag("times", (char) 215), // &times
                                new Tag("Oslash", (char) 216), // &Oslash
                                new Tag("Ugrave", (char) 217), // &Ugrave
                                new Tag("Uacute", (char) 218), // &Uacute
                                new Tag("Ucirc", (char) 219), // &Ucirc
                                new Tag("Uuml", (char) 220), // &Uuml
                                new Tag("Yacute", (char) 221), // &Yacute
                                new Tag("THORN", (char) 222), // &THORN
                                new Tag("szlig", (char) 223), // &szlig
                                new Tag("agrave", (char) 224), // &agrave
                                new Tag("aacute", (char) 225), // &aacute
                                new Tag("acirc", (char) 226), // &acirc
                                new Tag("atilde", (char) 227), // &atilde
                                new Tag("auml", (char) 228), // &auml
                                new Tag("aring", (char) 229), // &aring
                                new Tag("aelig", (char) 230), // æ
                                new Tag("ccedil", (char) 231), // &ccedil
                                new Tag("egrave", (char) 232), // &egrave
                                new Tag("eacute", (char) 233), // &eacute
                                new Tag("ecirc", (char) 234), // &ecirc
                                new Tag("euml", (char) 235), // &euml
                                new Tag("igrave", (char) 236), // &igrave
                                new Tag("iacute", (char) 237), // &iacute
                                new Tag("icirc", (char) 238), // &icirc
                                new Tag("iuml", (char) 239), // &iuml
                                new Tag("eth", (char) 240), // &eth
                                new Tag("ntilde", (char) 241), // &ntilde
                                new Tag("ograve", (char) 242), // &ograve
                                new Tag("oacute", (char) 243), // &oacute
                                new Tag("ocirc", (char) 244), // &ocirc
                                new Tag("otilde", (char) 245), // &otilde
                                new Tag("ouml", (char) 246), // &ouml
                                new Tag("divide", (char) 247), // &divide
                                new Tag("oslash", (char) 248), // &oslash
                                new Tag("ugrave", (char) 249), // &ugrave
                                new Tag("uacute", (char) 250), // &uacute
                                new Tag("ucirc", (char) 251), // &ucirc
                                new Tag("uuml", (char) 252), // &uuml
                                new Tag("yacute", (char) 253), // &yacute
                                new Tag("thorn", (char) 254), // &thorn
                                new Tag("yuml", (char) 255), // ÿ
                                new Tag(null, (char) 0)};

    /**
     * Determines whether the given string contains HTML tags
     * @param body the string in which to lookup HTML tags
     * @return true or false depending on whether the string contains HTML tags
     */
    public boolean isHTML(String body)
    {
        //todo could be more thorough and perhaps more efficient
        return body.indexOf("<HTML>") != -1 || body.indexOf("<html") != -1 || body.indexOf("<BODY") != -1
                || body.indexOf("<body") != -1 || body.indexOf("<A HREF") != -1 || body.indexOf("<a href") != -1
                || body.indexOf("<A href") != -1 || body.indexOf("<FONT") != -1 || body.indexOf("<font") != -1;
    }

    /**
     * Strips HTML tags and comments out of the text and decodes character entities.
     * @param htmlText the original html text
     * @return the stripped out text with no html tag
     */
    public String htmlStrip(String htmlText)
    {
        //Trivial case: no text.
        if (htmlText == null) return null;
        boolean sgml = false; //Flag: are we inside a "<!" declaration?
        boolean tag = false; //Flag: are we in a tag?
        char last = 0; //Last char. (0 is not valid).
        char quote = 0; //Flag: Are we in a quote? This is
                        //set to the quote char we expect to see
                        //on closure.

        String plainText = "";
        char cur;

        // Consumes htmlText from the front one char per pass; an entity consumes its whole name at
        // once.
        while (htmlText.length() > 0)
        {
            cur = htmlText.charAt(0);
            htmlText = htmlText.substring(1);

            // Checked before the markup cases, so inside a quote or comment every char, '>'
            // included, is skipped until the closing char.
            if (cur == quote)
            { //this is the end of the quote
                //an SGML comment only closes on "--"
                if (cur == '-')
                {
                    // A lone '-' inside a comment only records itself; the second of two adjacent
                    // '-' closes it. In "<!-- x -->" the first '-' of the final "--" is held and
                    // the second ends the quote.
                    if (last != '-')
                    {
                        last = cur;
                        continue;
                    }
                }
                quote = 0;
            }
            else if (quote == 0)
            {
                //OK, we're not in a quote.
                switch (cur)
                {
                    case '<':
                        tag = true;
                        // A '!' right after '<' marks a declaration and is consumed here, so it
                        // never reaches the switch.
                        if (htmlText.length() > 0 && htmlText.charAt(0) == '!')
                        {
                            sgml = true;
                            htmlText = htmlText.substring(1);
                        }
                        break;
                    case '-':
                        // Two adjacent '-' start a comment only inside "<!"; outside a tag a '-'
                        // is plain text.
                        if (sgml && last == '-')
                        { //start of an SGML comment
                            quote = '-';
                        }
                        else if (!tag)
                        {
                            plainText += cur;
                        }
                        break;
                    case '"':
                    case '\'':
                        // Quotes delimit only inside a tag, so apostrophes in message text are
                        // kept.
                        if (tag)
                        {
                            quote = cur;
                        }
                        else
                        {
                            //if not tagged, treat the quote as a char
                            plainText += cur;
                        }
                        break;
                    // A '>' outside a tag is dropped, not kept as text.
                    case '>':
                        if (tag)
                        {
                            tag = false;
                            // Closing any tag also ends the "<!" declaration state.
                            sgml = tag; //tag implies !sgml
                        }
                        break;
                    // Default sits before case '&', but matching is by value and its break keeps
                    // it from falling into '&', so this order changes nothing.
                    default:
                        if (!tag)
                        {
                            plainText += cur;
                        }
                        break;
                    // htmlText is replaced by the text after the entity; e.g. "lt;b" yields '<'
                    // and leaves "b".
                    case '&':
                        //character entities are decoded by the sub-method:

                        DecodeHelper decodeHelper = specialCharDecode(htmlText);
                        if (!tag)
                        {
                            plainText += decodeHelper.extractedChar;
                        }
                        htmlText = decodeHelper.restOfStringAfterDecode;

                }
            }
            // last is updated for every char, skipped ones too, so the '-' checks only ever see
            // directly adjacent chars.
            last = cur;
        }
        return plainText;

    }

    /**
     * Decodes the character entity at the start of the given text (the text
     * following an '&'). If no known entity matches, '&' itself is returned.
     */
    private DecodeHelper specialCharDecode(String htmlText)
    {
        DecodeHelper result = null;

        //Scan the array linearly for the first matching entity name.
        if (htmlText != null && htmlText.length() != 0)
        {
            // Names match as prefixes and the first match wins. The null-named last entry ends the
            // scan; without it an unmatched name would index past the array end.
            for (int index = 0; preprocHtmlTags[index].name != null && result == null; index++)
            {
                if (htmlText.startsWith(preprocHtmlTags[index].name))
                {
                    result = new DecodeHelper();
                    result.restOfStringAfterDecode = htmlText
                            .substring((preprocHtmlTags[index].name.length()));
                    result.extractedChar = preprocHtmlTags[index].chr;
                }
            }
        }
        // No known name, or null or empty text: '&' is kept and the text is returned unchanged for
        // the caller to read on.
        if (result == null)
        {
            result = new DecodeHelper();
            result.restOfStringAfterDecode = htmlText;
            result.extractedChar = '&';

        }
        else
        {
            // The closing ';' is optional and dropped only when present: "amp;x" and "ampx" both
            // give '&' and "x".
            if (result.restOfStringAfterDecode.startsWith(";"))
            {
                result.restOfStringAfterDecode = result.restOfStringAfterDecode
                        .substring(1);
            }
        }
        return result;
    }

    /**
     * match must not be empty, or indexOf keeps finding it and the loop never ends.
     */
    public static void substitute(StringBuffer sbuff, String match, String subst)
    {
        /*
         * Replaces every occurrence of match in sbuff with subst.
         */
        int index = 0;
        int substLen = subst.length();
        int matchLen = match.length();
        while ((index = sbuff.toString().indexOf(match, index)) >= 0)
        {
            sbuff.delete(index, index + matchLen);
            sbuff.insert(index, subst);
            // Search resumes after the inserted text, so a subst containing match is not replaced
            // again: "a" to "aa" in "a" gives "aa".
            index += substLen;
        }
    }

    public String getMessageInHTMLFormat(String htmlMsg1, boolean isBold, boolean isItalic, boolean isUnderline, String colour)
    {
        StringBuffer htmlMsg = new StringBuffer(htmlMsg1);
        // Order matters: short emoticons are normalised, then '<' and '>' are escaped, and only
        // then are FONT tags added, so those tags are not escaped.
        replaceEmoticonsMunduToICQ(htmlMsg);
        StringBuffer htmlMsg2 = new StringBuffer(replaceChars(htmlMsg.toString()));
        replaceEmoticonsToHTML(htmlMsg2);
        // Styles nest with bold innermost: all three give <U><I><B>text</B></I></U>.
        if (isBold)
        {
            htmlMsg2 = new StringBuffer().append("<B>").append(htmlMsg2).append("</B>");
        }
        if (isItalic)
        {
            htmlMsg2 = new StringBuffer().append("<I>").append(htmlMsg2).append("</I>");
        }
        if (isUnderline)
        {
            htmlMsg2 = new StringBuffer().append("<U>").append(htmlMsg2).append("</U>");
        }
        // colour follows a literal '#', so it is passed without one, e.g. "ff0000".
        return new StringBuffer().append("<HTML><BODY BGCOLOR=\"#ffffff\"><FONT COLOR=\"#").append(colour).append("\" LANG=\"0\">").append(htmlMsg2).append("</FONT></BODY></HTML>").toString();
    }

    public void replaceEmoticonsMunduToICQ(StringBuffer msg1)
    {
        // Rewrites the short forms into the dashed forms that replaceEmoticonsToHTML wraps.
        substitute(msg1, ":)", ":-)");
        substitute(msg1, ":(", ":-(");
        substitute(msg1, ";)", ";-)");
    }

    public void replaceEmoticonsToHTML(StringBuffer msg1)
    {

        String[] arr = {":-)", ":-(", ";-)", ":-P", "=-O", ":-O", ":-*"};

        //escaped &gt; and &lt; are hidden so their ';' is not taken for part of an emoticon
        substitute(msg1, "&gt;", "@munduSpecialgt");
        substitute(msg1, "&lt;", "@munduSpeciallt");
        for (int i = 0; i < arr.length; i++)
        {
            substitute(msg1, arr[i], "<FONT sml=\"MGljcVNtaWxleVNldDAz\">" + arr[i] + "</FONT>");
        }
        // Placeholder text already present in a message is also turned into the entity here.
        substitute(msg1, "@munduSpecialgt", "&gt;");
        substitute(msg1, "@munduSpeciallt", "&lt;");
    }

    public String replaceChars(String str)
    {
        int i = 0;
        String c = "";
        // '<' becomes "&lt;"; i += 4 resumes right after the inserted entity. '&' is not escaped,
        // so "&lt;" already in str stays as is. "a<b>" ends as "a&lt;b&gt;".
        while ((i = str.indexOf('<', i)) != -1)
        {
            c = new StringBuilder(String.valueOf(str.substring(0, i))).append("&lt;").toString();
            String c2 = str.substring(i + 1, str.length());
            str = new StringBuilder(String.valueOf(c)).append(c2).toString();
            i += 4;
        }
        i = 0;
        while ((i = str.indexOf('>', i)) != -1)
        {
            c = new StringBuilder(String.valueOf(str.substring(0, i))).append("&gt;").toString();
            String c2 = str.substring(i + 1, str.length());
            str = new StringBuilder(String.valueOf(c)).append(c2).toString();
            i += 4;
        }
        return str;
    }
}
