/*
 * Parses a token stream of template text and drives the SqlJavaCodeBuilder held in iBuilder, whose
 * accumulated Java code getJavaCode returns once parse() has run. parse() repeats block(). Each
 * block is one of five things: a variable, a variable in single quotes, an output variable, a loop
 * whose body is further blocks up to '}%', or a single token copied through as literal text.
 * Several of these start with '%', so block, variable and DFA3 choose between them by speculative
 * parsing: the synpred methods try a rule with state.backtracking raised, then rewind the input,
 * and the results are memoized per rule and position. Every builder call is guarded by
 * backtracking == 0, so trial parses leave no output and the builder sees each construct exactly
 * once, in input order.
 */
package nl.evlavel.cheyenne.compiler.antlr;

import java.util.HashMap;

import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.BitSet;
import org.antlr.runtime.DFA;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

public class SqlParser extends Parser {
    /**
     * Display names indexed by token type, so for example tokenNames[6] is '%' and tokenNames[8]
     * is '}%'. The literal tokens T__6 to T__12 are therefore, in order: '%', '{', '}%', '#', ':',
     * single quote, ':='.
     */
    public static final String[] tokenNames = new String[] {
        "<invalid>", "<EOR>", "<DOWN>", "<UP>", "ID", "OTHER", "'%'", "'{'", "'}%'", "'#'", "':'", "'\\''", "':='"
    };
    /**
     * Token type numbers used in the LA() comparisons below. The range tests in parse and block
     * rely on ID(4) and OTHER(5) sitting just below '%'(6) and '{'(7), and on '}%'(8) being the
     * only gap before '#'(9) through ':='(12).
     */
    public static final int OTHER=5;
    public static final int T__12=12;
    public static final int T__11=11;
    public static final int T__10=10;
    public static final int ID=4;
    public static final int EOF=-1;
    public static final int T__9=9;
    public static final int T__8=8;
    public static final int T__7=7;
    public static final int T__6=6;

    public SqlParser(TokenStream input) {
        this(input, new RecognizerSharedState());
    }
    public SqlParser(TokenStream input, RecognizerSharedState state) {
        super(input, state);
        // One memo map per rule index, consulted by alreadyParsedRule and filled by memoize while
        // backtracking. Rules use indices 1 to 11.
        this.state.ruleMemo = new HashMap[28];
    }


    public String[] getTokenNames() { return SqlParser.tokenNames; }
    public String getGrammarFileName() { return "nl\\evlavel\\cheyenne\\compiler\\antlr\\Sql.g"; }



    //------------------------------------------------------------------------------------------------------------------
    // Build the Java code.

    public SqlJavaCodeBuilder getJavaCodeBuilder() { return iBuilder; }

    /**
     * Receives every code-building event the rules emit. It is created with the parser and never
     * replaced, so getJavaCodeBuilder and getJavaCode always reach the same instance.
     */
    private SqlJavaCodeBuilder iBuilder = new SqlJavaCodeBuilder();

    /**
     * Only meaningful after parse() has consumed the input, because the builder is filled as a
     * side effect of the rule methods.
     */
    public String getJavaCode() { return iBuilder.getJavaCode(); }




    // $ANTLR start "parse"
    // parse : ( block )* ;
    public final void parse() throws RecognitionException {
        // Start position, kept so memoize in the finally block can record this rule's outcome at
        // the position where it began.
        int parse_StartIndex = input.index();
        try {
            // During a trial parse, a rule already tried at this position is not parsed again:
            // alreadyParsedRule skips ahead over the recorded result or marks failure.
            if ( state.backtracking>0 && alreadyParsedRule(input, 1) ) { return; }

            // ( block )*
            {
            loop1:
            do {
                int alt1=2;
                int LA1_0 = input.LA(1);

                // Keep looping while the next token can start a block: ID, OTHER, '%', '{', '#',
                // ':', quote or ':='. Only '}%' and end of input stop the loop, so at top level a
                // '}%' with no matching loop start ends parse without being consumed.
                if ( ((LA1_0>=ID && LA1_0<=T__7)||(LA1_0>=T__9 && LA1_0<=T__12)) ) {
                    alt1=1;
                }


                switch (alt1) {
            	case 1 :
            	    // block
            	    {
            	    // The follow set is pushed before each sub-rule so that recover() knows which
            	    // tokens may come next, and it is popped right after the call returns.
            	    pushFollow(FOLLOW_block_in_parse61);
            	    block();

            	    state._fsp--;
            	    // state.failed is set only while backtracking, so at the top level this return
            	    // is not taken; inside a trial it abandons the rest of the rule at once.
            	    if (state.failed) return ;

            	    }
            	    break;

            	default :
            	    break loop1;
                }
            } while (true);


            }

        }
        catch (RecognitionException re) {
            // A syntax error is reported and recover() skips tokens, so parsing continues instead
            // of throwing to the caller. Whatever the builder received before the error stays in
            // it.
            reportError(re);
            recover(input,re);
        }
        finally {
            // Memoizing happens only during trial parses; a normal parse has backtracking == 0 and
            // records nothing.
            if ( state.backtracking>0 ) { memoize(input, 1, parse_StartIndex); }
        }

        return ;
    }
    // $ANTLR end "parse"



    // $ANTLR start "block"
    // 41:1: block : ( quotedvariable | complexvar | outputvar | loopstart ( block )* loopend | text );
    public final void block() throws RecognitionException {
        int block_StartIndex = input.index();
        try {
            if ( state.backtracking>0 && alreadyParsedRule(input, 2) ) { return; }

            int alt3=5;
            // The five alternatives cannot be told apart by a fixed number of tokens. DFA3 looks
            // at the first token and, for the ambiguous start tokens, runs trial parses in
            // specialStateTransition to choose.
            alt3 = dfa3.predict(input);
            switch (alt3) {
                case 1 :
                    // quotedvariable
                    {
                    pushFollow(FOLLOW_quotedvariable_in_block69);
                    quotedvariable();

                    state._fsp--;
                    if (state.failed) return ;

                    }
                    break;
                case 2 :
                    // complexvar
                    {
                    pushFollow(FOLLOW_complexvar_in_block79);
                    complexvar();

                    state._fsp--;
                    if (state.failed) return ;

                    }
                    break;
                case 3 :
                    // outputvar
                    {
                    pushFollow(FOLLOW_outputvar_in_block89);
                    outputvar();

                    state._fsp--;
                    if (state.failed) return ;

                    }
                    break;
                case 4 :
                    // loopstart ( block )* loopend
                    {
                    pushFollow(FOLLOW_loopstart_in_block99);
                    // Alternative 4 is a loop. loopstart tells the builder the loop has begun, the
                    // nested blocks emit the body, and loopend closes it, so the builder receives
                    // start and end calls in matching pairs even when loops are nested.
                    loopstart();

                    state._fsp--;
                    if (state.failed) return ;

                    // ( block )*
                    loop2:
                    do {
                        int alt2=2;
                        int LA2_0 = input.LA(1);

                        // Same start-token test as in parse: the body runs until '}%' (or end of
                        // input), which loopend below must then match. A body with no blocks at
                        // all is allowed.
                        if ( ((LA2_0>=ID && LA2_0<=T__7)||(LA2_0>=T__9 && LA2_0<=T__12)) ) {
                            alt2=1;
                        }


                        switch (alt2) {
                    	case 1 :
                    	    // block
                    	    {
                    	    pushFollow(FOLLOW_block_in_block101);
                    	    block();

                    	    state._fsp--;
                    	    if (state.failed) return ;

                    	    }
                    	    break;

                    	default :
                    	    break loop2;
                        }
                    } while (true);


                    	pushFollow(FOLLOW_loopend_in_block104);
                    	// If the body stopped at end of input rather than at '}%', this match
                    	// fails and the error is reported through the catch below. In that case
                    	// endLoop is never sent for this loop.
                    	loopend();

                    	state._fsp--;
                    	if (state.failed) return ;

                    }
                    break;
                case 5 :
                    // text
                    {
                    pushFollow(FOLLOW_text_in_block114);
                    text();

                    state._fsp--;
                    if (state.failed) return ;

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
            if ( state.backtracking>0 ) { memoize(input, 2, block_StartIndex); }
        }

        return ;
    }
    // $ANTLR end "block"



    // $ANTLR start "loopstart"
    // loopstart : ( '%' '{' | '%' ID '{' );
    public final void loopstart() throws RecognitionException {
        int loopstart_StartIndex = input.index();
        Token ID1=null;

        try {
            if ( state.backtracking>0 && alreadyParsedRule(input, 3) ) { return; }

            int alt4=2;
            int LA4_0 = input.LA(1);

            // Both loop forms begin with '%', so a second token of lookahead decides: '{' picks
            // the plain form and ID picks the named form. Example: tokens '%' 'rows' '{' choose
            // alternative 2 and call startLoop("rows").
            if ( (LA4_0==6) ) {
                int LA4_1 = input.LA(2);

                if ( (LA4_1==7) ) {
                    alt4=1;
                }
                else if ( (LA4_1==ID) ) {
                    alt4=2;
                }
                else {
                    // In a trial parse a dead end is just a failed guess, so the rule marks
                    // failure and returns without building an exception.
                    if (state.backtracking>0) {state.failed=true; return ;}
                    NoViableAltException nvae =
                        new NoViableAltException("", 4, 1, input);

                    throw nvae;
                }
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 4, 0, input);

                throw nvae;
            }
            switch (alt4) {
                case 1 :
                    // '%' '{'
                    {
                    match(input,6,FOLLOW_6_in_loopstart131); if (state.failed) return ;

                    match(input,7,FOLLOW_7_in_loopstart133); if (state.failed) return ;


                    			// Unnamed loop start. Like every builder call, it runs only
                    			// outside trial parses.
                    			if ( state.backtracking==0 ) iBuilder.startLoop();
                    	
                    }
                    break;
                case 2 :
                    // '%' ID '{'
                    {
                    match(input,6,FOLLOW_6_in_loopstart283); if (state.failed) return ;

                    ID1=(Token)match(input,ID,FOLLOW_ID_in_loopstart285); if (state.failed) return ;

                    match(input,7,FOLLOW_7_in_loopstart287); if (state.failed) return ;


                    			if ( state.backtracking==0 ) {
                    				// The ID text names the loop and is passed to the one-argument
                    				// startLoop.
                    				String var = (ID1!=null?ID1.getText():null);
                    				iBuilder.startLoop(var);
                    			}
                    	
                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
            if ( state.backtracking>0 ) { memoize(input, 3, loopstart_StartIndex); }
        }

        return ;
    }
    // $ANTLR end "loopstart"



    // $ANTLR start "loopend"
    // loopend : '}%' ;
    public final void loopend() throws RecognitionException {
        int loopend_StartIndex = input.index();
        try {
            if ( state.backtracking>0 && alreadyParsedRule(input, 4) ) { return; }

            // '}%'
            {
            // '}%' is a single token, so a '}' followed by '%' must reach the parser already
            // joined to count as a loop end.
            match(input,8,FOLLOW_8_in_loopend459); if (state.failed) return ;


            	if ( state.backtracking==0 ) iBuilder.endLoop();
            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
            if ( state.backtracking>0 ) { memoize(input, 4, loopend_StartIndex); }
        }

        return ;
    }
    // $ANTLR end "loopend"



    // $ANTLR start "outputvar"
    // outputvar : ( '%' ID '#' | ':' ID );
    public final void outputvar() throws RecognitionException {
        int outputvar_StartIndex = input.index();
        Token ID2=null;
        Token ID3=null;

        try {
            if ( state.backtracking>0 && alreadyParsedRule(input, 5) ) { return; }

            int alt5=2;
            int LA5_0 = input.LA(1);

            // One token of lookahead is enough here: '%' starts the '%name#' form and ':' starts
            // the ':name' form.
            if ( (LA5_0==6) ) {
                alt5=1;
            }
            else if ( (LA5_0==10) ) {
                alt5=2;
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 5, 0, input);

                throw nvae;
            }
            switch (alt5) {
                case 1 :
                    // '%' ID '#'
                    {
                    match(input,6,FOLLOW_6_in_outputvar617); if (state.failed) return ;

                    ID2=(Token)match(input,ID,FOLLOW_ID_in_outputvar619); if (state.failed) return ;

                    match(input,9,FOLLOW_9_in_outputvar621); if (state.failed) return ;


                    			// For '%amount#', the ID token between '%' and '#' is handed to
                    			// the builder, here "amount".
                    			if ( state.backtracking == 0 ) {
                    				String var = (ID2!=null?ID2.getText():null);
                    				if ( var != null ) iBuilder.outputvar(var);
                    			}
                    	
                    }
                    break;
                case 2 :
                    // ':' ID
                    {
                    match(input,10,FOLLOW_10_in_outputvar771); if (state.failed) return ;

                    ID3=(Token)match(input,ID,FOLLOW_ID_in_outputvar773); if (state.failed) return ;


                    			
                    			if ( state.backtracking == 0 ) {
                    				String var = (ID3!=null?ID3.getText():null);
             
                    				// The ':name' form produces the same builder call as '%name#',
                    				// so both forms generate identical code.
                    				if ( var != null ) iBuilder.outputvar(var);
                    				
                    				// The warning goes to standard error every time this form is
                    				// parsed outside a trial. It asks the user to rewrite ':name'
                    				// as '%name#'.
                    				System.err.println("DEPRICATION WARNING: er wordt een " + 
                    								   "gevoelige OUTPUT VARIABLE notatie gebruikt, " + 
                    								   "graag '" + var + "' vervangen door " + 
                    								   "'%" + var + "#'");
                    			}
                    		
                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
            if ( state.backtracking>0 ) { memoize(input, 5, outputvar_StartIndex); }
        }

        return ;
    }
    // $ANTLR end "outputvar"



    // $ANTLR start "quotedvariable"
    // quotedvariable : '\\'' complexvar '\\'' ;
    public final void quotedvariable() throws RecognitionException {
        int quotedvariable_StartIndex = input.index();
        try {
            if ( state.backtracking>0 && alreadyParsedRule(input, 6) ) { return; }

            // '\\'' complexvar '\\''
            {
            // The quotes are matched and dropped here, and no builder call is made for them. Only
            // the inner complexvar reports to the builder, and it does so through its own Pre/Post
            // calls.
            match(input,11,FOLLOW_11_in_quotedvariable865); if (state.failed) return ;

            pushFollow(FOLLOW_complexvar_in_quotedvariable867);
            complexvar();

            state._fsp--;
            if (state.failed) return ;

            match(input,11,FOLLOW_11_in_quotedvariable869); if (state.failed) return ;

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
            if ( state.backtracking>0 ) { memoize(input, 6, quotedvariable_StartIndex); }
        }

        return ;
    }
    // $ANTLR end "quotedvariable"



    // $ANTLR start "complexvar"
    // complexvar : ( variable );
    public final void complexvar() throws RecognitionException {
        int complexvar_StartIndex = input.index();
        try {
            if ( state.backtracking>0 && alreadyParsedRule(input, 7) ) { return; }

            // ( variable )
            {
            // variable
            {

            		// Brackets every variable, however deeply nested, with variablePre and
            		// variablePost. The builder can therefore treat the nested variable() events
            		// in between as one unit.
            		if ( state.backtracking==0 ) iBuilder.variablePre();
            	
            pushFollow(FOLLOW_variable_in_complexvar989);
            variable();

            state._fsp--;
            if (state.failed) return ;

            		// Not reached if variable() failed during a trial. In a normal parse it runs
            		// even after variable() reported and recovered from an error, which keeps Pre
            		// and Post paired.
            		if ( state.backtracking==0 ) iBuilder.variablePost();
            	

            }


            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
            if ( state.backtracking>0 ) { memoize(input, 7, complexvar_StartIndex); }
        }

        return ;
    }
    // $ANTLR end "complexvar"



    // $ANTLR start "variable"
    // variable : ( '%' variable ID '%' | '%' ID variable '%' | '%' ID '%' );
    public final void variable() throws RecognitionException {
        int variable_StartIndex = input.index();
        Token ID4=null;
        Token ID5=null;
        Token ID6=null;

        try {
            if ( state.backtracking>0 && alreadyParsedRule(input, 8) ) { return; }

            int alt6=3;
            int LA6_0 = input.LA(1);

            // All three forms start with '%', so the choice is made by trying them in order. First
            // '%' variable ID '%' is tried, then '%' ID variable '%', and only if both fail does
            // it fall back to '%' ID '%'. Example: tokens '%' 'a' '%' fail synpred9 (the nested
            // variable would need '%' where 'a' stands) and fail synpred10 (the nested variable
            // runs out of tokens), so alternative 3 is used.
            if ( (LA6_0==6) ) {
                input.LA(2);

                if ( (synpred9_Sql()) ) {
                    alt6=1;
                }
                else if ( (synpred10_Sql()) ) {
                    alt6=2;
                }
                else {
                    alt6=3;}
            }
            else {
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 6, 0, input);

                throw nvae;
            }
            switch (alt6) {
                case 1 :
                    // '%' variable ID '%'
                    {
                    match(input,6,FOLLOW_6_in_variable1081); if (state.failed) return ;


                    				// Postfixed form. Example: '%' '%' 'a' '%' 'x' '%' passes
                    				// synpred9, which produces the calls variablePostfixedIdPre(),
                    				// then variable("a") from the nested rule, then
                    				// variablePostfixedIdPost("x"). The closing '%' is matched
                    				// after the Post call.
                    				if ( state.backtracking==0 ) iBuilder.variablePostfixedIdPre();
                    	
                    pushFollow(FOLLOW_variable_in_variable1230);
                    variable();

                    state._fsp--;
                    if (state.failed) return ;

                    ID4=(Token)match(input,ID,FOLLOW_ID_in_variable1232); if (state.failed) return ;

                    // The trailing ID is reported only after the nested variable has emitted its
                    // own events, so the builder always gets the inner part before the suffix.
                    if ( state.backtracking==0 ) {
                    					String id = (ID4!=null?ID4.getText():null);
                    					iBuilder.variablePostfixedIdPost(id);
                    				}
                    match(input,6,FOLLOW_6_in_variable1315); if (state.failed) return ;

                    }
                    break;
                case 2 :
                    // '%' ID variable '%'
                    {
                    match(input,6,FOLLOW_6_in_variable1337); if (state.failed) return ;

                    ID5=(Token)match(input,ID,FOLLOW_ID_in_variable1339); if (state.failed) return ;


                    				// Prefixed form. Example: '%' 'x' '%' 'a' '%' '%' fails
                    				// synpred9 (an ID follows the first '%') but passes synpred10.
                    				// It produces variablePrefixedIdPre("x"), then variable("a"),
                    				// then variablePrefixedIdPost() once the outer '%' has
                    				// matched.
                    				if ( state.backtracking==0 ) {
                    					String id = (ID5!=null?ID5.getText():null);
                    					iBuilder.variablePrefixedIdPre(id);
                    				}
                    			
                    pushFollow(FOLLOW_variable_in_variable1483);
                    variable();

                    state._fsp--;
                    if (state.failed) return ;

                    match(input,6,FOLLOW_6_in_variable1485); if (state.failed) return ;

                    if ( state.backtracking==0 ) iBuilder.variablePrefixedIdPost();
                    }
                    break;
                case 3 :
                    // '%' ID '%'
                    {
                    match(input,6,FOLLOW_6_in_variable1549); if (state.failed) return ;

                    ID6=(Token)match(input,ID,FOLLOW_ID_in_variable1551); if (state.failed) return ;

                    match(input,6,FOLLOW_6_in_variable1553); if (state.failed) return ;

                    // Simplest form '%name%': one builder call with the name, for example
                    // variable("a") for '%' 'a' '%'.
                    if ( state.backtracking==0 ) {
                    					String var = (ID6!=null?ID6.getText():null);
                    					if ( var != null ) iBuilder.variable(var);
                    				}
                    			
                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
            if ( state.backtracking>0 ) { memoize(input, 8, variable_StartIndex); }
        }

        return ;
    }
    // $ANTLR end "variable"



    // $ANTLR start "text"
    // text : ( id | '%' | '\\'' | '{' | ':=' | '#' | other );
    public final void text() throws RecognitionException {
        int text_StartIndex = input.index();
        id_return id7 =null;

        other_return other8 =null;


        try {
            if ( state.backtracking>0 && alreadyParsedRule(input, 9) ) { return; }

            int alt7=7;
            // Every token that can start a block, except ':', can also stand alone as text. block
            // only reaches here after the trial parses for the other alternatives have failed, for
            // example a lone '%' that is not followed by a valid variable.
            switch ( input.LA(1) ) {
            case ID:
                {
                alt7=1;
                }
                break;
            case 6:
                {
                alt7=2;
                }
                break;
            case 11:
                {
                alt7=3;
                }
                break;
            case 7:
                {
                alt7=4;
                }
                break;
            case 12:
                {
                alt7=5;
                }
                break;
            case 9:
                {
                alt7=6;
                }
                break;
            case OTHER:
                {
                alt7=7;
                }
                break;
            default:
                if (state.backtracking>0) {state.failed=true; return ;}
                NoViableAltException nvae =
                    new NoViableAltException("", 7, 0, input);

                throw nvae;
            }

            switch (alt7) {
                case 1 :
                    // id
                    {
                    pushFollow(FOLLOW_id_in_text1696);
                    id7=id();

                    state._fsp--;
                    if (state.failed) return ;

                    if ( state.backtracking==0 ) {
                    					// The text is taken from the token range between the start
                    					// and stop that id() recorded. For an ID this is just that
                    					// token's text, copied unchanged into the output.
                    					String text = (id7!=null?input.toString(id7.start,id7.stop):null);
                    					if ( text != null ) iBuilder.append(text);
                    				}
                    	
                    }
                    break;
                case 2 :
                    // '%'
                    {
                    match(input,6,FOLLOW_6_in_text1776); if (state.failed) return ;

                    // The literal tokens are written back as their own characters, so template
                    // syntax that does not form a construct passes through to the output
                    // unchanged.
                    if ( state.backtracking==0 ) iBuilder.append("%");
                    }
                    break;
                case 3 :
                    // '\\''
                    {
                    match(input,11,FOLLOW_11_in_text1856); if (state.failed) return ;

                    if ( state.backtracking==0 ) iBuilder.append("'");
                    }
                    break;
                case 4 :
                    // '{'
                    {
                    match(input,7,FOLLOW_7_in_text1935); if (state.failed) return ;

                    if ( state.backtracking==0 ) iBuilder.append("{");
                    }
                    break;
                case 5 :
                    // ':='
                    {
                    match(input,12,FOLLOW_12_in_text2015); if (state.failed) return ;

                    if ( state.backtracking==0 ) iBuilder.append(":=");
                    }
                    break;
                case 6 :
                    // '#'
                    {
                    match(input,9,FOLLOW_9_in_text2044); if (state.failed) return ;

                    if ( state.backtracking==0 ) iBuilder.append("#");
                    }
                    break;
                case 7 :
                    // other
                    {
                    pushFollow(FOLLOW_other_in_text2073);
                    other8=other();

                    state._fsp--;
                    if (state.failed) return ;

                    if ( state.backtracking==0 ) {
                    					String text = (other8!=null?input.toString(other8.start,other8.stop):null);
                    					if ( text != null ) iBuilder.append(text);
                    				}
                    	
                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
            if ( state.backtracking>0 ) { memoize(input, 9, text_StartIndex); }
        }

        return ;
    }
    // $ANTLR end "text"


    public static class id_return extends ParserRuleReturnScope {
    };


    // $ANTLR start "id"
    // id : ID ;
    public final SqlParser.id_return id() throws RecognitionException {
        SqlParser.id_return retval = new SqlParser.id_return();
        // start is taken before matching and stop after, so text() can recover the exact source
        // text of the matched tokens through input.toString(start, stop).
        retval.start = input.LT(1);

        int id_StartIndex = input.index();
        try {
            if ( state.backtracking>0 && alreadyParsedRule(input, 10) ) { return retval; }

            // ID
            {
            match(input,ID,FOLLOW_ID_in_id2238); if (state.failed) return retval;

            }

            // LT(-1) is the token just consumed, here the matched ID.
            retval.stop = input.LT(-1);

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
            if ( state.backtracking>0 ) { memoize(input, 10, id_StartIndex); }
        }

        return retval;
    }
    // $ANTLR end "id"


    public static class other_return extends ParserRuleReturnScope {
    };


    // $ANTLR start "other"
    // other : OTHER ;
    public final SqlParser.other_return other() throws RecognitionException {
        // Same start/stop capture as id(), for a single OTHER token.
        SqlParser.other_return retval = new SqlParser.other_return();
        retval.start = input.LT(1);

        int other_StartIndex = input.index();
        try {
            if ( state.backtracking>0 && alreadyParsedRule(input, 11) ) { return retval; }

            // OTHER
            {
            match(input,OTHER,FOLLOW_OTHER_in_other2245); if (state.failed) return retval;

            }

            retval.stop = input.LT(-1);

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
            if ( state.backtracking>0 ) { memoize(input, 11, other_StartIndex); }
        }

        return retval;
    }
    // $ANTLR end "other"

    // $ANTLR start synpred2_Sql
    public final void synpred2_Sql_fragment() throws RecognitionException {   
        // quotedvariable
        {
        // Trial body for block alternative 1. It only runs with backtracking raised, so
        // quotedvariable emits nothing to the builder.
        pushFollow(FOLLOW_quotedvariable_in_synpred2_Sql69);
        quotedvariable();

        state._fsp--;
        if (state.failed) return ;

        }

    }
    // $ANTLR end synpred2_Sql

    // $ANTLR start synpred3_Sql
    public final void synpred3_Sql_fragment() throws RecognitionException {   
        // complexvar
        {
        pushFollow(FOLLOW_complexvar_in_synpred3_Sql79);
        complexvar();

        state._fsp--;
        if (state.failed) return ;

        }

    }
    // $ANTLR end synpred3_Sql

    // $ANTLR start synpred4_Sql
    public final void synpred4_Sql_fragment() throws RecognitionException {   
        // outputvar
        {
        pushFollow(FOLLOW_outputvar_in_synpred4_Sql89);
        outputvar();

        state._fsp--;
        if (state.failed) return ;

        }

    }
    // $ANTLR end synpred4_Sql

    // $ANTLR start synpred6_Sql
    public final void synpred6_Sql_fragment() throws RecognitionException {   
        // loopstart ( block )* loopend
        {
        // Trial body for the loop alternative: a whole loop including every nested block and the
        // closing '}%' must parse for the guess to succeed. This makes the check cost as much as
        // the loop itself, though memoization prevents repeating inner rules at the same position.
        pushFollow(FOLLOW_loopstart_in_synpred6_Sql99);
        loopstart();

        state._fsp--;
        if (state.failed) return ;

        // ( block )*
        loop8:
        do {
            int alt8=2;
            int LA8_0 = input.LA(1);

            if ( ((LA8_0>=ID && LA8_0<=T__7)||(LA8_0>=T__9 && LA8_0<=T__12)) ) {
                alt8=1;
            }


            switch (alt8) {
        	case 1 :
        	    // block
        	    {
        	    pushFollow(FOLLOW_block_in_synpred6_Sql101);
        	    block();

        	    state._fsp--;
        	    if (state.failed) return ;

        	    }
        	    break;

        	default :
        	    break loop8;
            }
        } while (true);


        	pushFollow(FOLLOW_loopend_in_synpred6_Sql104);
        	loopend();

        	state._fsp--;
        	if (state.failed) return ;

        }

    }
    // $ANTLR end synpred6_Sql

    // $ANTLR start synpred9_Sql
    public final void synpred9_Sql_fragment() throws RecognitionException {   
        // '%' variable ID '%'
        {
        // Trial body for variable's postfixed form, with no builder actions. Its recursive
        // variable() call runs its own trials, which are nested one backtracking level deeper.
        match(input,6,FOLLOW_6_in_synpred9_Sql1081); if (state.failed) return ;

        pushFollow(FOLLOW_variable_in_synpred9_Sql1230);
        variable();

        state._fsp--;
        if (state.failed) return ;

        match(input,ID,FOLLOW_ID_in_synpred9_Sql1232); if (state.failed) return ;

        match(input,6,FOLLOW_6_in_synpred9_Sql1315); if (state.failed) return ;

        }

    }
    // $ANTLR end synpred9_Sql

    // $ANTLR start synpred10_Sql
    public final void synpred10_Sql_fragment() throws RecognitionException {   
        // '%' ID variable '%'
        {
        // Trial body for variable's prefixed form, with no builder actions.
        match(input,6,FOLLOW_6_in_synpred10_Sql1337); if (state.failed) return ;

        match(input,ID,FOLLOW_ID_in_synpred10_Sql1339); if (state.failed) return ;

        pushFollow(FOLLOW_variable_in_synpred10_Sql1483);
        variable();

        state._fsp--;
        if (state.failed) return ;

        match(input,6,FOLLOW_6_in_synpred10_Sql1485); if (state.failed) return ;

        }

    }
    // $ANTLR end synpred10_Sql

    public final boolean synpred9_Sql() {
        // Raising backtracking makes every rule reached from here skip builder calls and signal
        // failure through state.failed instead of throwing. mark() records the position the input
        // is rewound to afterwards.
        state.backtracking++;
        int start = input.mark();
        try {
            synpred9_Sql_fragment(); // can never throw exception
        } catch (RecognitionException re) {
            System.err.println("impossible: "+re);
        }
        // Success is read before the reset below, because the reset clears the failure flag.
        boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        // failed is cleared so that the caller's own parse continues normally whatever the guess
        // returned; the result travels only through the return value.
        state.failed=false;
        return success;
    }
    public final boolean synpred4_Sql() {
        state.backtracking++;
        int start = input.mark();
        try {
            synpred4_Sql_fragment(); // can never throw exception
        } catch (RecognitionException re) {
            System.err.println("impossible: "+re);
        }
        boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        state.failed=false;
        return success;
    }
    public final boolean synpred6_Sql() {
        state.backtracking++;
        int start = input.mark();
        try {
            synpred6_Sql_fragment(); // can never throw exception
        } catch (RecognitionException re) {
            System.err.println("impossible: "+re);
        }
        boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        state.failed=false;
        return success;
    }
    public final boolean synpred10_Sql() {
        state.backtracking++;
        int start = input.mark();
        try {
            synpred10_Sql_fragment(); // can never throw exception
        } catch (RecognitionException re) {
            System.err.println("impossible: "+re);
        }
        boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        state.failed=false;
        return success;
    }
    public final boolean synpred3_Sql() {
        state.backtracking++;
        int start = input.mark();
        try {
            synpred3_Sql_fragment(); // can never throw exception
        } catch (RecognitionException re) {
            System.err.println("impossible: "+re);
        }
        boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        state.failed=false;
        return success;
    }
    public final boolean synpred2_Sql() {
        state.backtracking++;
        int start = input.mark();
        try {
            synpred2_Sql_fragment(); // can never throw exception
        } catch (RecognitionException re) {
            System.err.println("impossible: "+re);
        }
        boolean success = !state.failed;
        input.rewind(start);
        state.backtracking--;
        state.failed=false;
        return success;
    }


    /**
     * Prediction machine for block's five alternatives. Its state tables are the packed strings
     * below, which the DFA base class unpacks and walks.
     */
    protected DFA3 dfa3 = new DFA3(this);
    static final String DFA3_eotS =
        "\14\uffff";
    static final String DFA3_eofS =
        "\14\uffff";
    static final String DFA3_minS =
        "\1\4\2\0\11\uffff";
    static final String DFA3_maxS =
        "\1\14\2\0\11\uffff";
    static final String DFA3_acceptS =
        "\3\uffff\1\3\1\5\4\uffff\1\1\1\2\1\4";
    static final String DFA3_specialS =
        "\1\uffff\1\0\1\1\11\uffff}>";
    static final String[] DFA3_transitionS = {
            "\2\4\1\2\1\4\1\uffff\1\4\1\3\1\1\1\4",
            "\1\uffff",
            "\1\uffff",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
    };

    static final short[] DFA3_eot = DFA.unpackEncodedString(DFA3_eotS);
    static final short[] DFA3_eof = DFA.unpackEncodedString(DFA3_eofS);
    static final char[] DFA3_min = DFA.unpackEncodedStringToUnsignedChars(DFA3_minS);
    static final char[] DFA3_max = DFA.unpackEncodedStringToUnsignedChars(DFA3_maxS);
    static final short[] DFA3_accept = DFA.unpackEncodedString(DFA3_acceptS);
    static final short[] DFA3_special = DFA.unpackEncodedString(DFA3_specialS);
    static final short[][] DFA3_transition;

    static {
        // Each transition row is unpacked separately into its own short array, one per DFA state.
        int numStates = DFA3_transitionS.length;
        DFA3_transition = new short[numStates][];
        for (int i=0; i<numStates; i++) {
            DFA3_transition[i] = DFA.unpackEncodedString(DFA3_transitionS[i]);
        }
    }

    class DFA3 extends DFA {

        public DFA3(BaseRecognizer recognizer) {
            this.recognizer = recognizer;
            this.decisionNumber = 3;
            this.eot = DFA3_eot;
            this.eof = DFA3_eof;
            this.min = DFA3_min;
            this.max = DFA3_max;
            this.accept = DFA3_accept;
            this.special = DFA3_special;
            this.transition = DFA3_transition;
        }
        public String getDescription() {
            return "41:1: block : ( quotedvariable | complexvar | outputvar | loopstart ( block )* loopend | text );";
        }
        /**
         * Called by DFA.predict for states whose choice needs trial parses. It returns the next
         * state, or -1 if none applies.
         */
        public int specialStateTransition(int s, IntStream _input) throws NoViableAltException {
            TokenStream input = (TokenStream)_input;
        	int _s = s;
            switch ( s ) {
                    case 0 : 
                        input.LA(1);

                         
                        // The current index is saved, then rewind() returns the input to the mark
                        // that predict set at the decision start. The trial parses therefore begin
                        // at the block's first token, and seek() restores the saved index
                        // afterwards.
                        int index3_1 = input.index();
                        input.rewind();
                        s = -1;
                        // Only the quoted-variable trial is tried here. If it fails, the (true)
                        // fallback selects state 4, so the tokens are treated as something else.
                        if ( (synpred2_Sql()) ) {s = 9;}

                        else if ( (true) ) {s = 4;}

                         
                        input.seek(index3_1);
                        if ( s>=0 ) return s;
                        break;
                    case 1 : 
                        input.LA(1);

                         
                        int index3_2 = input.index();
                        input.rewind();
                        s = -1;
                        // The trials run in a fixed order: complexvar, then outputvar, then a
                        // whole loop. The first success wins, so input that fits more than one is
                        // read as a variable before an output variable, and either before a loop.
                        // If none fits, the (true) fallback selects state 4.
                        if ( (synpred3_Sql()) ) {s = 10;}

                        else if ( (synpred4_Sql()) ) {s = 3;}

                        else if ( (synpred6_Sql()) ) {s = 11;}

                        else if ( (true) ) {s = 4;}

                         
                        input.seek(index3_2);
                        if ( s>=0 ) return s;
                        break;
            }
            // Reached only for states other than 0 and 1, since both cases above always set s. In
            // a trial this is a silent failure; otherwise the error is reported and thrown to
            // block's catch.
            if (state.backtracking>0) {state.failed=true; return -1;}
            NoViableAltException nvae =
                new NoViableAltException(getDescription(), 3, _s, input);
            error(nvae);
            throw nvae;
        }
    }
 

    /**
     * Follow sets of token types, one per rule reference. pushFollow puts them on the follow stack
     * so that recover() can resynchronize after an error.
     */
    public static final BitSet FOLLOW_block_in_parse61 = new BitSet(new long[]{0x0000000000001EF2L});
    public static final BitSet FOLLOW_quotedvariable_in_block69 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_complexvar_in_block79 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_outputvar_in_block89 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_loopstart_in_block99 = new BitSet(new long[]{0x0000000000001FF0L});
    public static final BitSet FOLLOW_block_in_block101 = new BitSet(new long[]{0x0000000000001FF0L});
    public static final BitSet FOLLOW_loopend_in_block104 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_text_in_block114 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_6_in_loopstart131 = new BitSet(new long[]{0x0000000000000080L});
    public static final BitSet FOLLOW_7_in_loopstart133 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_6_in_loopstart283 = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_ID_in_loopstart285 = new BitSet(new long[]{0x0000000000000080L});
    public static final BitSet FOLLOW_7_in_loopstart287 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_8_in_loopend459 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_6_in_outputvar617 = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_ID_in_outputvar619 = new BitSet(new long[]{0x0000000000000200L});
    public static final BitSet FOLLOW_9_in_outputvar621 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_10_in_outputvar771 = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_ID_in_outputvar773 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_11_in_quotedvariable865 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_complexvar_in_quotedvariable867 = new BitSet(new long[]{0x0000000000000800L});
    public static final BitSet FOLLOW_11_in_quotedvariable869 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_variable_in_complexvar989 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_6_in_variable1081 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_variable_in_variable1230 = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_ID_in_variable1232 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_6_in_variable1315 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_6_in_variable1337 = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_ID_in_variable1339 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_variable_in_variable1483 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_6_in_variable1485 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_6_in_variable1549 = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_ID_in_variable1551 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_6_in_variable1553 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_id_in_text1696 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_6_in_text1776 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_11_in_text1856 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_7_in_text1935 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_12_in_text2015 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_9_in_text2044 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_other_in_text2073 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ID_in_id2238 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_OTHER_in_other2245 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_quotedvariable_in_synpred2_Sql69 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_complexvar_in_synpred3_Sql79 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_outputvar_in_synpred4_Sql89 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_loopstart_in_synpred6_Sql99 = new BitSet(new long[]{0x0000000000001FF0L});
    public static final BitSet FOLLOW_block_in_synpred6_Sql101 = new BitSet(new long[]{0x0000000000001FF0L});
    public static final BitSet FOLLOW_loopend_in_synpred6_Sql104 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_6_in_synpred9_Sql1081 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_variable_in_synpred9_Sql1230 = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_ID_in_synpred9_Sql1232 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_6_in_synpred9_Sql1315 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_6_in_synpred10_Sql1337 = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_ID_in_synpred10_Sql1339 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_variable_in_synpred10_Sql1483 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_6_in_synpred10_Sql1485 = new BitSet(new long[]{0x0000000000000002L});

}
