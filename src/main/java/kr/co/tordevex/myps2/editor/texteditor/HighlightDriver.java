/*
 * Turns a block of text into colored spans for the editor by choosing a set of regex patterns from
 * the file extension and collecting every match of each. highlightText picks the patterns and
 * their order. MatchColor maps each pattern to a color from the shared HighlightColorProvider by
 * identity and shifts match positions by the caller's offset. The extension and provider are fixed
 * at construction, so one driver serves one file type.
 */
package kr.co.tordevex.myps2.editor.texteditor;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HighlightDriver {
    @NonNull
    private final HighlightColorProvider m_colorProvider;
    @NonNull
    private final String m_szFileExtension;

    /**
     * The extension is compared as given, by substring for some branches and by exact equality for
     * others, so its case and spelling must match the MimeTypes lists and the literals below.
     */
    public HighlightDriver(@NonNull HighlightColorProvider colorProvider,@NonNull  String szFileExtension) {
        this.m_colorProvider = colorProvider;
        this.m_szFileExtension = szFileExtension;
    }


    /**
     * Returns the matches of every selected pattern, appended pattern by pattern rather than
     * sorted by position; spans from different patterns may overlap and all are kept. An extension
     * that fits no earlier branch falls into the final else, so some patterns are applied for
     * every extension.
     */
    @NonNull
    public List<HighlightInfo> highlightText(@NonNull CharSequence source, final int mOffset) {
        List<HighlightInfo> result = new ArrayList<>();
        // These are substring tests, so "html", "htm" and "xhtml" all take this branch, and being
        // checked first it wins over the later branches.
        if (this.m_szFileExtension.contains("htm") || this.m_szFileExtension.contains("xml")) {
            result.addAll(MatchColor(Patterns.HTML_TAGS, source, mOffset));
            result.addAll(MatchColor(Patterns.HTML_ATTRS, source, mOffset));
            result.addAll(MatchColor(Patterns.GENERAL_STRINGS, source, mOffset));
            result.addAll(MatchColor(Patterns.XML_COMMENTS, source, mOffset));

        } else if (this.m_szFileExtension.contains("css")) {
            // Reached by any extension containing "css", "scss" included.
            result.addAll(MatchColor(Patterns.CSS_ATTRS, source, mOffset));
            result.addAll(MatchColor(Patterns.CSS_ATTR_VALUE, source, mOffset));
            result.addAll(MatchColor(Patterns.SYMBOLS, source, mOffset));
            result.addAll(MatchColor(Patterns.GENERAL_COMMENTS, source, mOffset));
        } else if (Arrays.asList(MimeTypes.MIME_CODE).contains(this.m_szFileExtension)) {
            if (this.m_szFileExtension.equals("lua")) {
                result.addAll(MatchColor(Patterns.LUA_KEYWORDS, source, mOffset));
            }else if (this.m_szFileExtension.equals("py")) {
                result.addAll(MatchColor(Patterns.PY_KEYWORDS, source, mOffset));
            } else {
                result.addAll(MatchColor(Patterns.GENERAL_KEYWORDS, source, mOffset));
            }
            result.addAll(MatchColor(Patterns.NUMBERS_OR_SYMBOLS, source, mOffset));
            result.addAll(MatchColor(Patterns.GENERAL_STRINGS, source, mOffset));
            result.addAll(MatchColor(Patterns.GENERAL_COMMENTS, source, mOffset));
            if (this.m_szFileExtension.equals("php")) {
                result.addAll(MatchColor(Patterns.PHP_VARIABLES, source, mOffset));
            }
        } else if (Arrays.asList(MimeTypes.MIME_SQL).contains(this.m_szFileExtension)) {
            result.addAll(MatchColor(Patterns.SYMBOLS, source, mOffset));
            result.addAll(MatchColor(Patterns.GENERAL_STRINGS, source, mOffset));
            result.addAll(MatchColor(Patterns.SQL_KEYWORDS, source, mOffset));
        } else {
            // Markdown skips keywords. Markdown, "prop" and anything containing "conf" use the
            // comment pattern without slashes, and only markdown adds link spans.
            if (!Arrays.asList(MimeTypes.MIME_MARKDOWN).contains(this.m_szFileExtension)) {
                result.addAll(MatchColor(Patterns.GENERAL_KEYWORDS, source, mOffset));
            }
            result.addAll(MatchColor(Patterns.NUMBERS_OR_SYMBOLS, source, mOffset));
            result.addAll(MatchColor(Patterns.GENERAL_STRINGS, source, mOffset));
            if (this.m_szFileExtension.equals("prop") || this.m_szFileExtension.contains("conf") || Arrays.asList(MimeTypes.MIME_MARKDOWN).contains(this.m_szFileExtension)) {
                result.addAll(MatchColor(Patterns.GENERAL_COMMENTS_NO_SLASH, source, mOffset));
            } else {
                result.addAll(MatchColor(Patterns.GENERAL_COMMENTS, source, mOffset));
            }
            if (Arrays.asList(MimeTypes.MIME_MARKDOWN).contains(this.m_szFileExtension)) {
                result.addAll(MatchColor(Patterns.LINK, source, mOffset));
            }
        }


        return result;
    }


    /**
     * Colors are chosen by reference equality with the Patterns constants, so a pattern built
     * elsewhere from the same regex, or one not listed here, keeps color 0.
     */
    private List<HighlightInfo> MatchColor(Pattern pattern, CharSequence source, final int mOffset) {
        int color = 0;
        if (pattern == Patterns.HTML_TAGS) {
            color = this.m_colorProvider.keywordColor;
        } else if (pattern == Patterns.GENERAL_KEYWORDS || pattern == Patterns.SQL_KEYWORDS || pattern == Patterns.PY_KEYWORDS || pattern == Patterns.LUA_KEYWORDS) {
            color = this.m_colorProvider.keywordColor;
        } else if (pattern == Patterns.HTML_ATTRS || pattern == Patterns.CSS_ATTRS || pattern == Patterns.LINK) {
            color = this.m_colorProvider.attrColor;
        } else if (pattern == Patterns.CSS_ATTR_VALUE) {
            color = this.m_colorProvider.attrValueColor;
        } else if (pattern == Patterns.XML_COMMENTS || pattern == Patterns.GENERAL_COMMENTS || pattern == Patterns.GENERAL_COMMENTS_NO_SLASH) {
            color = this.m_colorProvider.commentColor;
        } else if (pattern == Patterns.GENERAL_STRINGS) {
            color = this.m_colorProvider.stringColor;
        } else if (pattern == Patterns.NUMBERS || pattern == Patterns.SYMBOLS || pattern == Patterns.NUMBERS_OR_SYMBOLS) {
            color = this.m_colorProvider.numberColor;
        } else if (pattern == Patterns.PHP_VARIABLES) {
            color = this.m_colorProvider.variableColor;
        }
        Matcher m = pattern.matcher(source);

        final List<HighlightInfo> result = new ArrayList<>();
        while (m.find()) {
            // Positions are shifted from the slice to the document: with mOffset 100, a match at 3
            // to 8 in source is stored as 103 to 108.
            result.add(new HighlightInfo(color, m.start() + mOffset, m.end() + mOffset));
        }
        return result;
    }
}
