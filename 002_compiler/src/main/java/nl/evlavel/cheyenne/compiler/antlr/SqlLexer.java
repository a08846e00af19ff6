package nl.evlavel.cheyenne.compiler.antlr;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;

/**
 * Lexer for templated SQL text, giving the token types SqlParser expects. An ID is a run of
 * letters, digits and underscores; every other character is a token of its own, whitespace and
 * newlines included, so nothing is skipped.
 */
public class SqlLexer extends Lexer {
    public static final int ID = SqlParser.ID;
    public static final int OTHER = SqlParser.OTHER;

    public SqlLexer(CharStream input) {
        super(input, new RecognizerSharedState());
    }

    public String getGrammarFileName() { return "nl\\evlavel\\cheyenne\\compiler\\antlr\\Sql.g"; }

    public void mTokens() throws RecognitionException {
        int c = input.LA(1);
        // Two-character literals first: '}%' and ':='.
        if (c == '}' && input.LA(2) == '%') {
            input.consume();
            input.consume();
            state.type = SqlParser.T__8;
        } else if (c == ':' && input.LA(2) == '=') {
            input.consume();
            input.consume();
            state.type = SqlParser.T__12;
        } else if (isIdChar(c)) {
            while (isIdChar(input.LA(1))) {
                input.consume();
            }
            state.type = ID;
        } else {
            input.consume();
            switch (c) {
                case '%': state.type = SqlParser.T__6; break;
                case '{': state.type = SqlParser.T__7; break;
                case '#': state.type = SqlParser.T__9; break;
                case ':': state.type = SqlParser.T__10; break;
                case '\'': state.type = SqlParser.T__11; break;
                default: state.type = OTHER; break;
            }
        }
    }

    private static boolean isIdChar(int c) {
        return c == '_' || (c >= 0 && c < Character.MAX_VALUE && Character.isLetterOrDigit(c));
    }
}
