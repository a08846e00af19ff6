/*
 * Runs the compiler's command-line entry point over the test dialogs and checks the Java it
 * generates, both by substring and line by line. The class setup compiles once into a shared
 * temporary output, and most tests read that output back through generated(). The incremental, Ant
 * and usage tests run the compiler again, on their own folders or arguments. Two tests call
 * SqlJavaCodeBuilder.parse directly to fix the exact code it emits for markers, loops and out
 * binds.
 */
package nl.evlavel.cheyenne.compiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import nl.evlavel.cheyenne.compiler.antlr.SqlJavaCodeBuilder;

import org.apache.tools.ant.Project;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The compiler command on the dialogs under src/test/resources/dialogs, as a user runs it.
 */
public class CompilerTest {

    /**
     * A class rule keeps one folder for all tests and deletes it after the last one; the static
     * fields below point into it.
     */
    @ClassRule
    public static TemporaryFolder cTemp = new TemporaryFolder();

    /**
     * Set once in compileDialogs and read by every test that goes through generated().
     */
    static File cOut;
    /**
     * Package folder of application shop: the -a value appears as the last segment of
     * nl/evlavel/chyapp/shop.
     */
    static File cShop;

    @BeforeClass
    public static void compileDialogs() throws IOException {
        cOut = cTemp.newFolder("out");
        cShop = new File(cOut, "nl/evlavel/chyapp/shop");
        // The arguments give the application name, the output root and a translation file, then
        // the dialog directory; the translation lookup test depends on the -language file.
        new Compiler().go(new String[] {"-a", "shop", "-d", cOut.getPath(), "-language",
                resource("translations.xml"), resource("dialogs")});
    }

    /**
     * The path is relative to the working directory, so the tests must run from the module root.
     */
    static String resource(String name) {
        return new File("src/test/resources", name).getPath();
    }

    static String generated(String name) throws IOException {
        // Decodes as UTF-8 and throws if the compiler did not write that file.
        return new String(Files.readAllBytes(new File(cShop, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void dialogsOfADirectoryBecomeJavaThatCompilesAgainstTheEngine() throws IOException {
        // Builds javac arguments: an output folder, then the test class path, which must hold the
        // engine the generated classes extend, then each source.
        List<String> lArgs = new ArrayList<String>();
        lArgs.add("-d");
        lArgs.add(cTemp.newFolder("classes").getPath());
        lArgs.add("-cp");
        lArgs.add(System.getProperty("java.class.path"));
        // A subfolder of the dialogs becomes a subpackage, as the package line of
        // admin/Addresses.java shows.
        for (String lName : new String[] {"Customers.java", "Orders.java", "Sum.java", "admin/Addresses.java"}) {
            assertTrue(lName, new File(cShop, lName).isFile());
            lArgs.add(new File(cShop, lName).getPath());
        }
        assertTrue(generated("admin/Addresses.java").startsWith("package nl.evlavel.chyapp.shop.admin;"));
        // With null streams javac writes diagnostics to the console; 0 means every listed file
        // compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, lArgs.toArray(new String[0])));
    }

    @Test
    public void incrementalCompileSkipsOnlyUpToDateDialogs() throws IOException {
        // Uses its own output folder so the shared output of compileDialogs is left alone.
        File lOut = cTemp.newFolder("incremental");
        String[] lArgs = {"-a", "shop", "-i", "-d", lOut.getPath(), resource("dialogs")};
        new Compiler().go(lArgs);
        File lJava = new File(lOut, "nl/evlavel/chyapp/shop/Sum.java");
        // Overwrites the Java with a marker and dates it a minute ahead, so the file looks newer
        // than its dialog and the second run must skip it.
        Files.write(lJava.toPath(), "marker".getBytes());
        lJava.setLastModified(System.currentTimeMillis() + 60000);
        new Compiler().go(lArgs);
        assertEquals("marker", new String(Files.readAllBytes(lJava.toPath())));
        // Time 0 makes the Java older than its dialog, so the third run regenerates it and the
        // marker is replaced.
        lJava.setLastModified(0);
        new Compiler().go(lArgs);
        assertTrue(new String(Files.readAllBytes(lJava.toPath())).contains("class Sum extends Dialog"));
    }

    @Test
    public void translationKeysBecomeLookupsInTheTranslationTable() throws IOException {
        String lJava = generated("Customers.java");
        // The language array starts with a null slot, followed by nl and en; each translation row
        // holds the key, then one text per language, and key title at row 0 is picked by
        // iLanguageIdx at run time.
        assertTrue(lJava.contains("cLanguages = {null,\"nl\",\"en\"};"));
        assertTrue(lJava.contains("{\"title\",\"Klanten\",\"Customers\"}"));
        assertTrue(lJava.contains("print(\"<page title=\\\"\" + cTranslations[0][iLanguageIdx]+ \"\\\">\");"));
    }

    @Test
    public void assignSplitsEntriesWithoutEatingTheNextName() throws IOException {
        String lJava = generated("Customers.java");
        // Two entries of one assign must come out as two separate calls, neither value swallowing
        // the following name.
        assertTrue(lJava.contains(".assign(\"greeting\",\"Hello\");"));
        assertTrue(lJava.contains(".assign(\"pageTitle\",\"Customers\");"));
    }

    @Test
    public void sqlMarkersJoinedByConcatenationAreTwoParameters() throws IOException {
        // %a%||%b% gives two placeholders and two IN parameters, each resolved without escaping.
        String lJava = generated("Orders.java");
        assertTrue(lJava.contains("Sql7.append(\"select ?||? from dual\\n\");"));
        assertTrue(lJava.contains("Sql7.addParameters(resolve(\"%a%\", Dialog.ESCAPING.NONE), Sql.InOutType.IN);"));
        assertTrue(lJava.contains("Sql7.addParameters(resolve(\"%b%\", Dialog.ESCAPING.NONE), Sql.InOutType.IN);"));
    }

    @Test
    public void sqlOfLoadTypeSqlKeepsBackslashesLoopsOverLinesAndIndentedBlocks() throws IOException {
        // The expected text is escaped twice, once for this literal and once for the generated
        // literal, so four backslashes here stand for one backslash in the SQL.
        String lJava = generated("Orders.java");
        assertTrue(lJava.contains("lSql9.append(\"and n like 'a\\\\_%' escape '\\\\'\\n\");"));
        // The loop over lines must start right after its setOver, and the block of the or clause
        // must close right after it.
        assertTrue(lJava.contains("Loop.setOver(\"lines\");\n\t\t\t\tlSqlLoop14Loop.start();"));
        assertTrue(lJava.contains("lSql9.append(\"or nr = ?\\n\");\n\t\t\t\t}"));
        assertTrue(lJava.contains("lSqlLoop14Loop.setOver(\"codes\");"));
        assertTrue(lJava.contains("lSql10.addParameters(\"indented\", Sql.InOutType.OUT);"));
        assertTrue(lJava.contains("lTextfile11.setData(\"C:\\\\data\");"));
    }

    @Test
    public void antTaskWithOneFileAndNoOtherDirsCompilesBesideItAndWritesNoWsdl() throws IOException {
        // The Ant task gets a single file relative to the project base and no destination, so
        // output must land beside the file under the package path.
        File lDir = cTemp.newFolder("ant");
        Files.copy(new File(resource("dialogs"), "Sum.xml").toPath(), new File(lDir, "Sum.xml").toPath());
        Project lProject = new Project();
        lProject.setBaseDir(lDir);
        CompilerAntTask lTask = new CompilerAntTask();
        lTask.setProject(lProject);
        lTask.setSrcdir("Sum.xml");
        lTask.setApplication("shop");
        lTask.execute();
        assertTrue(new File(lDir, "nl/evlavel/chyapp/shop/Sum.java").isFile());
        // A missing option must not turn into a file named null in the working directory.
        assertFalse(new File("null").exists());
    }

    @Test
    public void absentAttributesAreNotWrittenAsTheTextNull() throws IOException {
        String lJava = generated("Orders.java");
        // No quoted null anywhere: an absent attribute must not be written as a string.
        assertFalse(lJava.contains("\"null\""));
        assertTrue(lJava.contains("lWFGet.setVar(\"state\");"));
    }

    @Test
    public void soapDialogOnTheCommandLineGetsItsOutParameters() throws IOException {
        // The SOAP dialog's out parameter is put into retVal with its unresolved marker as value.
        assertTrue(generated("Sum.java").contains("retVal.put(\"sum\",\"%sum%\");"));
    }

    @Test
    public void sqlBlockBindsInAndOutParametersAndLoops() {
        // Worked case: the quoted '%a%' loses its quotes and becomes ?, while "x" stays and is
        // escaped. Markers are bound as IN parameters before their append, %rows{ ... }% opens
        // loop sLoopl1 over rows with its body indented by a tab, and :tot and %out# become OUT
        // parameters named tot and out.
        String lCode = SqlJavaCodeBuilder.parse("s", "select '%a%', \"x\" from t where b = %b%||%c% {\n"
                + "%rows{ or n = %n% }% begin :tot := 1; %out# := 2; end;", 0);
        String[] lLines = lCode.trim().split("\n");
        assertEquals("s.addParameters(resolve(\"%a%\", Dialog.ESCAPING.NONE), Sql.InOutType.IN);", lLines[0]);
        assertEquals("s.addParameters(resolve(\"%b%\", Dialog.ESCAPING.NONE), Sql.InOutType.IN);", lLines[1]);
        assertEquals("s.addParameters(resolve(\"%c%\", Dialog.ESCAPING.NONE), Sql.InOutType.IN);", lLines[2]);
        assertEquals("s.append(\"select ?, \\\"x\\\" from t where b = ?||? {\\n\");", lLines[3]);
        assertEquals("Loop sLoopl1 = newLoop();", lLines[4]);
        assertEquals("sLoopl1.setOver(\"rows\");", lLines[5]);
        assertEquals("\ts.addParameters(resolve(\"%n%\", Dialog.ESCAPING.NONE), Sql.InOutType.IN);", lLines[9]);
        assertEquals("\ts.append(\" or n = ? \");", lLines[10]);
        assertEquals("}", lLines[11]);
        assertEquals("sLoopl1.finish();", lLines[12]);
        assertEquals("s.addParameters(\"tot\", Sql.InOutType.OUT);", lLines[13]);
        assertEquals("s.addParameters(\"out\", Sql.InOutType.OUT);", lLines[14]);
        assertEquals("s.append(\" begin ? := 1; ? := 2; end;\");", lLines[15]);
    }

    @Test
    public void nestedVariablesResolveInsideOut() {
        // For %%a%b% the inner %a% is resolved first and its value is spliced between the leading
        // % and b%, and the outer name is then resolved.
        assertEquals("s.addParameters(resolve(\"%\" + resolve(\"%a%\", Dialog.ESCAPING.NONE) + \"b%\", Dialog.ESCAPING.NONE), Sql.InOutType.IN);",
                SqlJavaCodeBuilder.parse("s", "%%a%b%", 0).trim().split("\n")[0]);
    }

    @Test
    public void helpAndAMissingApplicationPrintTheUsage() {
        // The real System.out is kept and restored in finally, so later output is not captured
        // even if go throws.
        PrintStream lOut = System.out;
        ByteArrayOutputStream lBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(lBytes));
        try {
            new Compiler().go(new String[] {"-help"});
            new Compiler().go(new String[] {"-d", cOut.getPath(), resource("dialogs")});
        } finally {
            System.setOut(lOut);
        }
        // Splitting gives one piece more than the number of matches, so 3 pieces means two usage
        // texts: one for -help and one for the call without -a.
        assertEquals(3, lBytes.toString().split("usage: Compiler -a").length);
    }
}
