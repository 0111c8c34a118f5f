package kr.co.tordevex.myps2.editor.texteditor;

/**
 * File extensions, lower case without the dot. LocalExplorer opens TEXT, CODE, HTML and MARKDOWN
 * files in the editor; HighlightDriver picks its passes from CODE, SQL and MARKDOWN.
 */
public class MimeTypes {
    public static final String[] MIME_TEXT = {"txt", "log", "prop", "properties", "conf", "cfg", "ini", "csv", "json", "yml", "yaml", "sql"};
    // "sql" is not here: the code branch of HighlightDriver is tested before the SQL one.
    public static final String[] MIME_CODE = {"c", "cpp", "h", "hpp", "java", "kt", "js", "ts", "cs", "go", "rb", "pl", "swift", "sh", "py", "php", "lua"};
    public static final String[] MIME_HTML = {"htm", "html", "xhtml", "xml", "css"};
    public static final String[] MIME_MARKDOWN = {"md", "markdown"};
    public static final String[] MIME_SQL = {"sql"};
}
