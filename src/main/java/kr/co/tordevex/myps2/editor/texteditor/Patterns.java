package kr.co.tordevex.myps2.editor.texteditor;

import java.util.regex.Pattern;

/**
 * Regex passes for HighlightDriver. HighlightDriver picks the colour by identity, so these shared
 * instances must be used as they are.
 */
public class Patterns {
    private static final String NUMBER = "\\b(?:0[xX][0-9a-fA-F]+|\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?[fFdDlL]?)\\b";
    private static final String SYMBOL = "[!%&*+\\-/<=>?^|~:;,.(){}\\[\\]]";

    // Tag names with their opening bracket ("<div", "</div", "<!DOCTYPE", "<?xml") and the closing
    // bracket (">", "/>", "?>").
    public static final Pattern HTML_TAGS = Pattern.compile("</?[!?]?[A-Za-z][\\w:.-]*|[/?]?>");
    // Attribute names followed by "=".
    public static final Pattern HTML_ATTRS = Pattern.compile("(?<=\\s)[A-Za-z_:][\\w:.-]*(?=\\s*=)");
    public static final Pattern XML_COMMENTS = Pattern.compile("<!--[\\s\\S]*?-->");
    // Double- or single-quoted strings on one line, with backslash escapes.
    public static final Pattern GENERAL_STRINGS = Pattern.compile("\"(?:[^\"\\\\\\n]|\\\\.)*\"|'(?:[^'\\\\\\n]|\\\\.)*'");
    // Property names of a declaration ("color" in "color: red;"); "a:hover {" is not a declaration.
    public static final Pattern CSS_ATTRS = Pattern.compile("(?<![\\w-])-?[A-Za-z][\\w-]*(?=\\s*:[^;{}]*[;}])");
    // Property values between ":" and ";" or "}".
    public static final Pattern CSS_ATTR_VALUE = Pattern.compile("(?<=:)[^;{}\\n]+(?=[;}])");
    public static final Pattern SYMBOLS = Pattern.compile(SYMBOL);
    public static final Pattern NUMBERS = Pattern.compile(NUMBER);
    public static final Pattern NUMBERS_OR_SYMBOLS = Pattern.compile(NUMBER + "|" + SYMBOL);
    // "/* ... */", "// ..." to the end of the line (not the "//" of "://"), and "#" followed by a
    // space to the end of the line (not "#include" nor the CSS "#fff").
    public static final Pattern GENERAL_COMMENTS = Pattern.compile("/\\*[\\s\\S]*?\\*/|(?<!:)//.*|(?<!\\S)#+(?!\\S).*");
    // Whole-line "#" or ";" comments of properties and config files, and markdown headings.
    public static final Pattern GENERAL_COMMENTS_NO_SLASH = Pattern.compile("(?m)^[ \\t]*[#;].*");
    public static final Pattern GENERAL_KEYWORDS = Pattern.compile("\\b(?:abstract|boolean|break|byte|case|catch|char|class|const|continue|default|delete|do|done|double|echo|elif|else|enum|esac|export|extends|false|fi|final|finally|float|for|foreach|func|function|goto|if|implements|import|include|instanceof|int|interface|let|long|namespace|new|null|package|private|protected|public|require|return|short|static|struct|super|switch|then|this|throw|throws|true|try|typedef|typeof|unsigned|using|val|var|void|volatile|while)\\b");
    public static final Pattern PY_KEYWORDS = Pattern.compile("\\b(?:False|None|True|and|as|assert|async|await|break|class|continue|def|del|elif|else|except|finally|for|from|global|if|import|in|is|lambda|nonlocal|not|or|pass|raise|return|self|try|while|with|yield)\\b");
    public static final Pattern LUA_KEYWORDS = Pattern.compile("\\b(?:and|break|do|else|elseif|end|false|for|function|goto|if|in|local|nil|not|or|repeat|return|then|true|until|while)\\b");
    public static final Pattern PHP_VARIABLES = Pattern.compile("\\$[A-Za-z_]\\w*");
    public static final Pattern SQL_KEYWORDS = Pattern.compile("(?i)\\b(?:add|all|alter|and|as|asc|between|by|case|column|constraint|create|database|default|delete|desc|distinct|drop|else|end|exists|foreign|from|group|having|in|index|inner|insert|into|is|join|key|left|like|limit|not|null|on|or|order|outer|primary|references|right|select|set|table|then|union|unique|update|values|view|when|where)\\b");
    // Markdown links "[text](url)" and bare http/https addresses.
    public static final Pattern LINK = Pattern.compile("\\[[^\\]\\n]*\\]\\([^)\\n]*\\)|https?://[^\\s)>\\]]+");
}
