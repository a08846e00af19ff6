/*
 * Turns a stream of '%', '{', '}%', quote, ID and OTHER tokens into calls on a
 * LiteralJavaCodeBuilder, which collects the resulting Java code. parse() repeats block(), and
 * block() picks one of three things: a variable reference (complexvar, then variable), a loop
 * section (loopstart, nested blocks, loopend) or a single text token. Several alternatives begin
 * with '%', so the synpred methods first try them on a marked stream and then rewind. Builder
 * calls happen only while state.backtracking is zero, so these trial runs emit nothing, and rule
 * outcomes during trials are memoized by input index. Callers run parse() and then read
 * getJavaCode().
 */
package nl.evlavel.cheyenne.compiler.antlr;

import java.util.HashMap;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * Recognition state lives in the inherited state object: backtracking depth, failure flag, memo
 * tables and follow stack. Parsers built on the same RecognizerSharedState share it.
 */
public class LiteralParser extends Parser {
    /**
     * Display names indexed by token type: tokenNames[6] is '%', [7] is '{', [8] is '}%' and [9]
     * is the single quote, matching the T__6 to T__9 constants below.
     */
    public static final String[] tokenNames = new String[] { "<invalid>",
            "<EOR>", "<DOWN>", "<UP>", "ID", "OTHER", "'%'", "'{'", "'}%'",
            "'\\''" };

    /**
     * EOF is -1, so it never matches a case in the lookahead switches below, and every repeat loop
     * ends at end of input.
     */
    public static final int EOF = -1;
    public static final int T__6 = 6;
    public static final int T__7 = 7;
    public static final int T__8 = 8;
    public static final int T__9 = 9;
    public static final int ID = 4;
    public static final int OTHER = 5;

    /**
     * Starts with a fresh shared state, so backtracking depth and memo tables begin empty.
     */
    public LiteralParser(TokenStream input) {
        this(input, new RecognizerSharedState());
    }

    /**
     * With a shared state supplied, its memo array is still replaced here, so memo entries from an
     * earlier parser are dropped.
     */
    public LiteralParser(TokenStream input, RecognizerSharedState state) {
        super(input, state);
        // One memo map per rule index; this class uses indexes 1 (parse) through 9 (other), so the
        // 21 slots leave room.
        this.state.ruleMemo = new HashMap[21];
    }

    @Override
    public String[] getTokenNames() {
        return LiteralParser.tokenNames;
    }

    @Override
    public String getGrammarFileName() {
        return "nl\\evlavel\\cheyenne\\compiler\\antlr\\Literal.g";
    }

    /**
     * Exposes the same builder instance that the rule actions write to, so callers can work with
     * it directly around parse().
     */
    public LiteralJavaCodeBuilder getJavaCodeBuilder() {
        return this.iBuilder;
    }

    /**
     * Every output action goes to this builder, and each parser instance creates its own.
     */
    private LiteralJavaCodeBuilder iBuilder = new LiteralJavaCodeBuilder();

    /**
     * Delegates to the builder, which the rule actions fill during parse(), so the result reflects
     * what has been parsed so far.
     */
    public String getJavaCode() {
        return iBuilder.getJavaCode();
    }

    /**
     * Entry rule: consumes blocks until the lookahead is not '%', '{', the quote, ID or OTHER. End
     * of input and a stray '}%' both end the loop, and parse() returns without consuming them.
     */
    public final void parse() throws RecognitionException {
        final int parse_StartIndex = input.index();

        try {
            // Memo check for rule index 1: while speculating, a rule already tried at this input
            // position is not re-run; alreadyParsedRule applies the remembered outcome instead.
            if (state.backtracking > 0 && alreadyParsedRule(input, 1)) {
                return;
            }

            {
                loop1: do {
                    // alt1 becomes 1 only for a token that can start a block; anything else leaves
                    // it at 2, which exits the loop.
                    int alt1 = 2;
                    switch (input.LA(1)) {
                    case 6:
                    case 7:
                    case 9:
                    case ID:
                    case OTHER:
                        alt1 = 1;
                        break;
                    }

                    switch (alt1) {
                    case 1:
                        // The follow set is pushed so error recovery inside block() knows which
                        // tokens may come next, and it is popped right after the call returns.
                        pushFollow(FOLLOW_block_in_parse61);
                        block();
                        state._fsp--;
                        // A failed speculative run travels upward by early returns instead of an
                        // exception.
                        if (state.failed) {
                            return;
                        }
                        break;

                    default:
                        break loop1;
                    }
                } while (true);
            }
        } catch (final RecognitionException re) {
            // Outside backtracking, errors are reported and recovered here, so parse() does not
            // throw for bad input.
            reportError(re);
            recover(input, re);
        } finally {
            // Records this attempt's outcome against its start index only while speculating, so
            // later trials at the same position are not repeated.
            if (state.backtracking > 0) {
                memoize(input, 1, parse_StartIndex);
            }
        }
    }

    /**
     * Only '%' is ambiguous, so for it the two synpreds are tried in order and text is the
     * fallback. With '%' ID('a') '%', synpred2 succeeds and complexvar runs. With '%' '{' ...
     * '}%', synpred2 fails because no ID follows '%', and synpred4 succeeds. A lone '%' fails both
     * and is appended as text.
     */
    public final void block() throws RecognitionException {
        final int block_StartIndex = input.index();

        try {
            if (state.backtracking > 0 && alreadyParsedRule(input, 2)) {
                return;
            }

            int alt2 = 3;
            switch (input.LA(1)) {
            case 6: {
                input.LA(2);

                // Order matters: the variable form is tried before the loop form, and a '%'
                // matching neither drops to alternative 3.
                if (synpred2_Literal()) {
                    alt2 = 1;
                } else if (synpred4_Literal()) {
                    alt2 = 2;
                } else {
                    alt2 = 3;
                }
            }
                break;
            case 7:
            case 9:
            case ID:
            case OTHER:
                alt2 = 3;
                break;
            // '}%' and end of input cannot start a block, and the loops that call block() check
            // for the same start tokens first.
            default:
                if (state.backtracking > 0) {
                    state.failed = true;
                    return;
                }
                // When not speculating, the exception is caught by this rule's own catch below,
                // which reports and recovers.
                final NoViableAltException nvae = new NoViableAltException("",
                        3, 0, input);

                throw nvae;
            }

            switch (alt2) {
            case 1:
                pushFollow(FOLLOW_complexvar_in_block69);
                complexvar();
                state._fsp--;
                if (state.failed) {
                    return;
                }
                break;
            case 2:
                pushFollow(FOLLOW_loopstart_in_block79);
                loopstart();
                state._fsp--;
                if (state.failed) {
                    return;
                }

                {
                    // Nested blocks are taken until a token outside the start set appears. The
                    // closing '}%' is such a token and hands control to loopend(). An inner loop
                    // consumes its own '}%' inside its own block() call, so nesting pairs up
                    // correctly.
                    loop3: do {
                        int alt3 = 2;
                        switch (input.LA(1)) {
                        case 6:
                        case 7:
                        case 9:
                        case ID:
                        case OTHER:
                            alt3 = 1;
                            break;
                        }

                        switch (alt3) {
                        case 1:
                            pushFollow(FOLLOW_block_in_block81);
                            block();
                            state._fsp--;
                            if (state.failed) {
                                return;
                            }
                            break;

                        default:
                            break loop3;
                        }
                    } while (true);
                }

                // If the body stops on anything other than '}%', the match inside loopend() fails
                // and recovery happens there.
                pushFollow(FOLLOW_loopend_in_block84);
                loopend();
                state._fsp--;
                if (state.failed) {
                    return;
                }
                break;
            // Text alternative: taken directly for '{', the quote, ID and OTHER, and for a '%'
            // that neither speculative check accepted.
            case 3:
                pushFollow(FOLLOW_text_in_block94);
                text();
                state._fsp--;
                if (state.failed) {
                    return;
                }
                break;

            }
        } catch (final RecognitionException re) {
            reportError(re);
            recover(input, re);
        } finally {
            if (state.backtracking > 0) {
                memoize(input, 2, block_StartIndex);
            }
        }
    }

    /**
     * Two forms open a loop: '%' '{' and '%' ID '{'. The second token decides, so no speculation
     * is needed. For '%' ID('x') '{', alternative 2 is picked and startLoop("x") is called.
     */
    public final void loopstart() throws RecognitionException {
        final int loopstart_StartIndex = input.index();
        Token id = null;

        try {
            if (state.backtracking > 0 && alreadyParsedRule(input, 3)) {
                return;
            }

            int alt4 = 2;
            switch (input.LA(1)) {
            case 6: {
                final int LA4_1 = input.LA(2);

                switch (LA4_1) {
                case 4: {
                    alt4 = 2;
                }
                    break;
                case 7: {
                    alt4 = 1;
                }
                    break;
                // Any other second token, such as a quote, cannot open a loop; while speculating
                // this only marks failure for synpred4.
                default:
                    if (state.backtracking > 0) {
                        state.failed = true;
                        return;
                    }
                    final NoViableAltException nvae = new NoViableAltException(
                            "", 4, 1, input);

                    throw nvae;
                }

            }
                break;
            default:
                if (state.backtracking > 0) {
                    state.failed = true;
                    return;
                }
                final NoViableAltException nvae = new NoViableAltException("",
                        4, 0, input);

                throw nvae;
            }

            switch (alt4) {
            case 1:
                match(input, T__6, FOLLOW_6_in_loopstart111);
                if (state.failed) {
                    return;
                }
                match(input, T__7, FOLLOW_7_in_loopstart113);
                if (state.failed) {
                    return;
                }

                // Skipped while backtracking, so synpred4 can run this rule without emitting a
                // loop start.
                if (state.backtracking == 0) {
                    iBuilder.startLoop();
                }
                break;
            case 2:
                match(input, T__6, FOLLOW_6_in_loopstart263);
                if (state.failed) {
                    return;
                }
                id = (Token) match(input, ID, FOLLOW_ID_in_loopstart265);
                if (state.failed) {
                    return;
                }
                match(input, T__7, FOLLOW_7_in_loopstart267);
                if (state.failed) {
                    return;
                }

                if (state.backtracking == 0) {
                    // The ID token's text is passed to the one-argument startLoop, unlike the bare
                    // '%' '{' form above.
                    final String idString = id != null ? id.getText() : null;
                    iBuilder.startLoop(idString);
                }
                break;

            }
        } catch (final RecognitionException re) {
            reportError(re);
            recover(input, re);
        } finally {
            if (state.backtracking > 0) {
                memoize(input, 3, loopstart_StartIndex);
            }
        }
    }

    /**
     * Closes a loop on '}%'. block() runs it after loopstart() and the body, so in a
     * non-speculative run each startLoop call is followed by endLoop once the closing token is
     * present.
     */
    public final void loopend() throws RecognitionException {
        final int loopend_StartIndex = input.index();

        try {
            if (state.backtracking > 0 && alreadyParsedRule(input, 4)) {
                return;
            }

            match(input, T__8, FOLLOW_8_in_loopend439);
            if (state.failed) {
                return;
            }

            if (state.backtracking == 0) {
                iBuilder.endLoop();
            }
        } catch (final RecognitionException re) {
            reportError(re);
            recover(input, re);
        } finally {
            if (state.backtracking > 0) {
                memoize(input, 4, loopend_StartIndex);
            }
        }
    }

    /**
     * Wraps a whole variable reference in variablePre() and variablePost(). The builder sees one
     * outer pair around all the calls that the nested variable() recursion makes.
     */
    public final void complexvar() throws RecognitionException {
        final int complexvar_StartIndex = input.index();

        try {
            if (state.backtracking > 0 && alreadyParsedRule(input, 5)) {
                return;
            }

            if (state.backtracking == 0) {
                iBuilder.variablePre();
            }
            pushFollow(FOLLOW_variable_in_complexvar681);
            variable();
            state._fsp--;
            if (state.failed) {
                return;
            }
            if (state.backtracking == 0) {
                iBuilder.variablePost();
            }
        } catch (final RecognitionException re) {
            reportError(re);
            recover(input, re);
        } finally {
            if (state.backtracking > 0) {
                memoize(input, 5, complexvar_StartIndex);
            }
        }
    }

    /**
     * Three forms, each opened and closed by '%': '%' variable ID '%', '%' ID variable '%', and
     * '%' ID '%'. Recursion handles nesting. For '%' ID('x') '%' ID('a') '%' '%', alternative 1
     * fails because a variable cannot start with ID. Alternative 2 matches and calls
     * variablePrefixedIdPre("x"), variable("a"), then variablePrefixedIdPost().
     */
    public final void variable() throws RecognitionException {
        final int variable_StartIndex = input.index();
        Token innerId = null;
        Token leftId = null;
        Token rightId = null;

        try {
            if (state.backtracking > 0 && alreadyParsedRule(input, 6)) {
                return;
            }

            int alt5 = 3;
            switch (input.LA(1)) {
            case 6: {
                input.LA(2);

                // Alternatives are tried in order 1 then 2, and 3 is assumed otherwise; if 3 does
                // not fit either, its own match() calls fail or report.
                if (synpred6_Literal()) {
                    alt5 = 1;
                } else if (synpred7_Literal()) {
                    alt5 = 2;
                } else {
                    alt5 = 3;
                }
            }
                break;
            // A variable must start with '%'. This is how nested speculation rejects an ID
            // appearing where a variable was expected.
            default:
                if (state.backtracking > 0) {
                    state.failed = true;
                    return;
                }
                final NoViableAltException nvae = new NoViableAltException("",
                        5, 0, input);

                throw nvae;
            }

            switch (alt5) {
            // Postfixed form. For '%' '%' ID('a') '%' ID('b') '%', the builder sees
            // variablePostfixedIdPre(), then variable("a"), then
            // variablePostfixedIdPostfixedIdPost("b").
            case 1:
                match(input, T__6, FOLLOW_6_in_variable773);
                if (state.failed) {
                    return;
                }

                if (state.backtracking == 0) {
                    iBuilder.variablePostfixedIdPre();
                }
                pushFollow(FOLLOW_variable_in_variable922);
                variable();
                state._fsp--;
                if (state.failed) {
                    return;
                }
                innerId = (Token) match(input, ID, FOLLOW_ID_in_variable924);
                if (state.failed) {
                    return;
                }

                if (state.backtracking == 0) {
                    final String id = innerId != null ? innerId.getText()
                            : null;
                    iBuilder.variablePostfixedIdPost(id);
                }
                match(input, T__6, FOLLOW_6_in_variable1007);
                if (state.failed) {
                    return;
                }
                break;
            case 2:
                match(input, T__6, FOLLOW_6_in_variable1029);
                if (state.failed) {
                    return;
                }
                // The leading ID is passed to the builder before the inner variable is parsed, so
                // the Pre call comes ahead of the inner variable's actions.
                leftId = (Token) match(input, ID, FOLLOW_ID_in_variable1031);
                if (state.failed) {
                    return;
                }

                if (state.backtracking == 0) {
                    final String id = leftId != null ? leftId.getText() : null;
                    iBuilder.variablePrefixedIdPre(id);
                }
                pushFollow(FOLLOW_variable_in_variable1175);
                variable();
                state._fsp--;
                if (state.failed) {
                    return;
                }
                match(input, T__6, FOLLOW_6_in_variable1177);
                if (state.failed) {
                    return;
                }

                if (state.backtracking == 0) {
                    iBuilder.variablePrefixedIdPost();
                }
                break;
            case 3:
                match(input, T__6, FOLLOW_6_in_variable1241);
                if (state.failed) {
                    return;
                }
                rightId = (Token) match(input, ID, FOLLOW_ID_in_variable1243);
                if (state.failed) {
                    return;
                }
                match(input, T__6, FOLLOW_6_in_variable1245);
                if (state.failed) {
                    return;
                }

                // Plain form: the builder is called only when token text was obtained.
                if (state.backtracking == 0) {
                    final String id = rightId != null ? rightId.getText()
                            : null;
                    if (id != null) {
                        iBuilder.variable(id);
                    }
                }
                break;

            }
        } catch (final RecognitionException re) {
            reportError(re);
            recover(input, re);
        } finally {
            if (state.backtracking > 0) {
                memoize(input, 6, variable_StartIndex);
            }
        }
    }

    /**
     * Copies one token into the output. ID and OTHER tokens are appended with their own text,
     * while '%', the quote and '{' are appended as fixed one-character strings. '}%' has no text
     * alternative.
     */
    public final void text() throws RecognitionException {
        final int text_StartIndex = input.index();
        LiteralParser.id_return id = null;

        LiteralParser.other_return other = null;

        try {
            if (state.backtracking > 0 && alreadyParsedRule(input, 7)) {
                return;
            }

            int alt6 = 5;
            switch (input.LA(1)) {
            case ID: {
                alt6 = 1;
            }
                break;
            case T__6: {
                alt6 = 2;
            }
                break;
            case T__9: {
                alt6 = 3;
            }
                break;
            case T__7: {
                alt6 = 4;
            }
                break;
            case OTHER: {
                alt6 = 5;
            }
                break;
            default:
                if (state.backtracking > 0) {
                    state.failed = true;
                    return;
                }
                final NoViableAltException nvae = new NoViableAltException("",
                        6, 0, input);

                throw nvae;
            }

            switch (alt6) {
            case 1:
                pushFollow(FOLLOW_id_in_text1388);
                id = id();
                state._fsp--;
                if (state.failed) {
                    return;
                }

                if (state.backtracking == 0) {
                    // input.toString(start, stop) rebuilds the text of the tokens spanned by id(),
                    // here the single ID token.
                    final String cur = id != null ? input.toString(id.start,
                            id.stop) : null;
                    if (cur != null) {
                        iBuilder.append(cur);
                    }
                }
                break;
            case 2:
                // A '%' reaches this case only after block() found it was neither a variable nor a
                // loop start, so it is echoed literally.
                match(input, T__6, FOLLOW_6_in_text1468);
                if (state.failed) {
                    return;
                }

                if (state.backtracking == 0) {
                    iBuilder.append("%");
                }
                break;
            case 3:
                match(input, T__9, FOLLOW_9_in_text1548);
                if (state.failed) {
                    return;
                }

                if (state.backtracking == 0) {
                    iBuilder.append("'");
                }
                break;
            case 4:
                match(input, T__7, FOLLOW_7_in_text1627);
                if (state.failed) {
                    return;
                }

                if (state.backtracking == 0) {
                    iBuilder.append("{");
                }
                break;
            case 5:
                pushFollow(FOLLOW_other_in_text1707);
                other = other();
                state._fsp--;
                if (state.failed) {
                    return;
                }
                if (state.backtracking == 0) {

                    final String cur = other != null ? input.toString(
                            other.start, other.stop) : null;

                    if (cur != null) {
                        iBuilder.append(cur);
                    }
                }
                break;

            }
        } catch (final RecognitionException re) {
            reportError(re);
            recover(input, re);
        } finally {
            if (state.backtracking > 0) {
                memoize(input, 7, text_StartIndex);
            }
        }
    }

    /**
     * Carries the start and stop tokens of an id() match so text() can recover the matched text.
     */
    public static class id_return extends ParserRuleReturnScope {
    };

    /**
     * Matches one ID. stop is set only after a successful match, so on an early failed return it
     * keeps its default null.
     */
    public final LiteralParser.id_return id() throws RecognitionException {
        final LiteralParser.id_return retval = new LiteralParser.id_return();
        retval.start = input.LT(1);
        final int id_StartIndex = input.index();

        try {
            if (state.backtracking > 0 && alreadyParsedRule(input, 8)) {
                return retval;
            }

            match(input, ID, FOLLOW_ID_in_id1872);
            if (state.failed) {
                return retval;
            }

            retval.stop = input.LT(-1);
        } catch (final RecognitionException re) {
            reportError(re);
            recover(input, re);
        } finally {
            if (state.backtracking > 0) {
                memoize(input, 8, id_StartIndex);
            }
        }
        return retval;
    }

    public static class other_return extends ParserRuleReturnScope {
    };

    /**
     * Same shape as id(), for a single OTHER token.
     */
    public final LiteralParser.other_return other()
            throws RecognitionException {
        final LiteralParser.other_return retval = new LiteralParser.other_return();
        retval.start = input.LT(1);
        final int other_StartIndex = input.index();

        try {
            if (state.backtracking > 0 && alreadyParsedRule(input, 9)) {
                return retval;
            }

            match(input, OTHER, FOLLOW_OTHER_in_other1879);
            if (state.failed) {
                return retval;
            }

            retval.stop = input.LT(-1);
        } catch (final RecognitionException re) {
            reportError(re);
            recover(input, re);
        } finally {
            if (state.backtracking > 0) {
                memoize(input, 9, other_StartIndex);
            }
        }
        return retval;
    }

    /**
     * Trial body for block() alternative 1. It runs complexvar() with backtracking raised, so no
     * builder calls happen and only state.failed carries the result.
     */
    public final void synpred2_Literal_fragment() throws RecognitionException {
        pushFollow(FOLLOW_complexvar_in_synpred2_Literal69);
        complexvar();
        state._fsp--;
        if (state.failed) {
            return;
        }
    }

    /**
     * Trial body for the loop alternative. It reads all the way to the matching '}%', so '%' '{'
     * with no closing token fails here; the '%' then falls back to text and the '{' becomes the
     * next text block.
     */
    public final void synpred4_Literal_fragment() throws RecognitionException {
        pushFollow(FOLLOW_loopstart_in_synpred4_Literal79);
        loopstart();
        state._fsp--;
        if (state.failed) {
            return;
        }

        {
            loop7: do {
                int alt7 = 2;
                switch (input.LA(1)) {
                case 6:
                case 7:
                case 9:
                case ID:
                case OTHER:
                    alt7 = 1;
                    break;
                }

                switch (alt7) {
                case 1:
                    pushFollow(FOLLOW_block_in_synpred4_Literal81);
                    block();
                    state._fsp--;
                    if (state.failed) {
                        return;
                    }
                    break;

                default:
                    break loop7;
                }
            } while (true);
        }

        pushFollow(FOLLOW_loopend_in_synpred4_Literal84);
        loopend();
        state._fsp--;
        if (state.failed) {
            return;
        }
    }

    /**
     * Repeats variable() alternative 1 without actions: '%', a nested variable, ID, '%'.
     */
    public final void synpred6_Literal_fragment() throws RecognitionException {
        match(input, T__6, FOLLOW_6_in_synpred6_Literal773);
        if (state.failed) {
            return;
        }

        pushFollow(FOLLOW_variable_in_synpred6_Literal922);
        variable();
        state._fsp--;
        if (state.failed) {
            return;
        }
        match(input, ID, FOLLOW_ID_in_synpred6_Literal924);
        if (state.failed) {
            return;
        }
        match(input, T__6, FOLLOW_6_in_synpred6_Literal1007);
        if (state.failed) {
            return;
        }

    }

    /**
     * Repeats variable() alternative 2 without actions: '%', ID, a nested variable, '%'.
     */
    public final void synpred7_Literal_fragment() throws RecognitionException {
        match(input, T__6, FOLLOW_6_in_synpred7_Literal1029);
        if (state.failed) {
            return;
        }

        match(input, ID, FOLLOW_ID_in_synpred7_Literal1031);
        if (state.failed) {
            return;
        }
        pushFollow(FOLLOW_variable_in_synpred7_Literal1175);
        variable();
        state._fsp--;
        if (state.failed) {
            return;
        }
        match(input, T__6, FOLLOW_6_in_synpred7_Literal1177);
        if (state.failed) {
            return;
        }

    }

    /**
     * Runs a fragment as a lookahead test. It raises the backtracking depth, marks the stream and
     * runs the fragment. It then rewinds, restores the depth and clears the failure flag, leaving
     * the stream and state as before with only the boolean answer. Nested synpreds inside the
     * fragment stack their own marks and depths.
     */
    public final boolean synpred4_Literal() {
        state.backtracking++;
        final int start = input.mark();
        try {
            synpred4_Literal_fragment();
        } catch (final RecognitionException re) {
            // While backtracking, the shown rules set state.failed or catch RecognitionException
            // themselves, so this handler only prints what still escapes.
            System.err.println("impossible: " + re);
        }

        final boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        // Clearing the flag keeps the speculative failure from being seen by the real parse that
        // follows.
        state.failed = false;
        return success;
    }

    /**
     * Same procedure as synpred4_Literal, testing the prefixed form for variable() alternative 2.
     */
    public final boolean synpred7_Literal() {
        state.backtracking++;
        final int start = input.mark();
        try {
            synpred7_Literal_fragment();
        } catch (final RecognitionException re) {
            System.err.println("impossible: " + re);
        }

        final boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        state.failed = false;
        return success;
    }

    /**
     * Same procedure, testing whether block() can take the variable-reference alternative.
     */
    public final boolean synpred2_Literal() {
        state.backtracking++;
        final int start = input.mark();
        try {
            synpred2_Literal_fragment();
        } catch (final RecognitionException re) {
            System.err.println("impossible: " + re);
        }

        final boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        state.failed = false;
        return success;
    }

    /**
     * Same procedure, testing the postfixed form for variable() alternative 1.
     */
    public final boolean synpred6_Literal() {
        state.backtracking++;
        final int start = input.mark();
        try {
            synpred6_Literal_fragment();
        } catch (final RecognitionException re) {
            System.err.println("impossible: " + re);
        }

        final boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        state.failed = false;
        return success;
    }

    /**
     * Follow sets, one per call or match site. Each is pushed by pushFollow or passed to match()
     * so that error recovery can resynchronise on tokens that may legally come next.
     */
    public static final BitSet FOLLOW_block_in_parse61 = new BitSet(
            new long[] { 0x00000000000002F2L });
    public static final BitSet FOLLOW_complexvar_in_block69 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_loopstart_in_block79 = new BitSet(
            new long[] { 0x00000000000003F0L });
    public static final BitSet FOLLOW_block_in_block81 = new BitSet(
            new long[] { 0x00000000000003F0L });
    public static final BitSet FOLLOW_loopend_in_block84 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_text_in_block94 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_6_in_loopstart111 = new BitSet(
            new long[] { 0x0000000000000080L });
    public static final BitSet FOLLOW_7_in_loopstart113 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_6_in_loopstart263 = new BitSet(
            new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_ID_in_loopstart265 = new BitSet(
            new long[] { 0x0000000000000080L });
    public static final BitSet FOLLOW_7_in_loopstart267 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_8_in_loopend439 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_variable_in_complexvar681 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_6_in_variable773 = new BitSet(
            new long[] { 0x0000000000000040L });
    public static final BitSet FOLLOW_variable_in_variable922 = new BitSet(
            new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_ID_in_variable924 = new BitSet(
            new long[] { 0x0000000000000040L });
    public static final BitSet FOLLOW_6_in_variable1007 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_6_in_variable1029 = new BitSet(
            new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_ID_in_variable1031 = new BitSet(
            new long[] { 0x0000000000000040L });
    public static final BitSet FOLLOW_variable_in_variable1175 = new BitSet(
            new long[] { 0x0000000000000040L });
    public static final BitSet FOLLOW_6_in_variable1177 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_6_in_variable1241 = new BitSet(
            new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_ID_in_variable1243 = new BitSet(
            new long[] { 0x0000000000000040L });
    public static final BitSet FOLLOW_6_in_variable1245 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_id_in_text1388 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_6_in_text1468 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_9_in_text1548 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_7_in_text1627 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_other_in_text1707 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_ID_in_id1872 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_OTHER_in_other1879 = new BitSet(
            new long[] { 0x0000000000000002L });
    /**
     * The synpred sets hold the same values as the sets at the matching points of the real rules,
     * because the fragments repeat those same steps.
     */
    public static final BitSet FOLLOW_complexvar_in_synpred2_Literal69 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_loopstart_in_synpred4_Literal79 = new BitSet(
            new long[] { 0x00000000000003F0L });
    public static final BitSet FOLLOW_block_in_synpred4_Literal81 = new BitSet(
            new long[] { 0x00000000000003F0L });
    public static final BitSet FOLLOW_loopend_in_synpred4_Literal84 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_6_in_synpred6_Literal773 = new BitSet(
            new long[] { 0x0000000000000040L });
    public static final BitSet FOLLOW_variable_in_synpred6_Literal922 = new BitSet(
            new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_ID_in_synpred6_Literal924 = new BitSet(
            new long[] { 0x0000000000000040L });
    public static final BitSet FOLLOW_6_in_synpred6_Literal1007 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_6_in_synpred7_Literal1029 = new BitSet(
            new long[] { 0x0000000000000010L });
    public static final BitSet FOLLOW_ID_in_synpred7_Literal1031 = new BitSet(
            new long[] { 0x0000000000000040L });
    public static final BitSet FOLLOW_variable_in_synpred7_Literal1175 = new BitSet(
            new long[] { 0x0000000000000040L });
    public static final BitSet FOLLOW_6_in_synpred7_Literal1177 = new BitSet(
            new long[] { 0x0000000000000002L });
}
