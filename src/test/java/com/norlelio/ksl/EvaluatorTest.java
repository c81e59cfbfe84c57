/*
 * Tests a single Evaluator that loads the shared policies.rb fixture with lib on its load path.
 * The evaluator is created once before all tests, shut down after them and shared by every test,
 * so each assertion reads reasons from its own immediately preceding check. The tests cover
 * combining several policies, unknown names, wrapping of failures in PolicyEvaluationException,
 * requiring code from the load path and logging of policy output.
 */
package com.norlelio.ksl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EvaluatorTest {

    /**
     * The relative path resolves against the working directory, so the tests must run from the
     * project root; EvaluatorReloadTest uses it too.
     */
    static final String RESOURCES = "src/test/resources/ksl/";
    private static Evaluator evaluator;

    @BeforeClass
    public static void startEvaluator() {
        evaluator = new Evaluator(RESOURCES + "policies.rb", RESOURCES + "lib");
    }

    @AfterClass
    public static void shutdownEvaluator() {
        evaluator.shutdown();
    }

    /**
     * Arguments alternate key and value, so ("day", "Monday") gives {day=Monday}. An odd count
     * throws ArrayIndexOutOfBoundsException when keysAndValues[i + 1] is read.
     */
    static Map<String, Object> variables(String... keysAndValues) {
        Map<String, Object> variables = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            variables.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return variables;
    }

    @Test
    public void passesOnlyWhenEveryPolicyPasses() throws Exception {
        List<String> names = Arrays.asList("open", "owner");
        assertTrue(evaluator.checkAccess(names, variables("day", "Monday", "user", "ann", "owner", "ann")));
        // A passing check leaves the reason list empty.
        assertTrue(evaluator.getReasonsForDenial().isEmpty());

        assertFalse(evaluator.checkAccess(names, variables("day", "Sunday", "user", "bob", "owner", "ann")));
        // Both policies are evaluated even after the first one fails, and the reasons follow the
        // order of the names.
        assertEquals(Arrays.asList("closed on Sunday", "bob is not the owner"), evaluator.getReasonsForDenial());

        assertFalse(evaluator.checkAccess(names, variables("day", "Monday", "user", "bob", "owner", "ann")));
        // Only the owner reason remains, so nothing carries over from the previous call.
        assertEquals(Arrays.asList("bob is not the owner"), evaluator.getReasonsForDenial());
    }

    @Test(expected = MissingPolicyException.class)
    public void unknownPolicyIsMissing() throws Exception {
        // "open" would pass, but the unknown name still makes the whole check throw.
        evaluator.checkAccess(Arrays.asList("open", "nonexistent"), variables("day", "Monday"));
    }

    @Test
    public void failingPoliciesThrowPolicyEvaluationException() throws Exception {
        for (String name : Arrays.asList("raises", "number")) {
            try {
                evaluator.checkAccess(Arrays.asList(name), variables());
                fail(name + " should have thrown");
            } catch (PolicyEvaluationException e) {
                // The message must contain the failing policy's name in single quotes.
                assertTrue(e.getMessage(), e.getMessage().contains("'" + name + "'"));
            }
        }
        try {
            evaluator.checkAccess(Arrays.asList("exception"), variables());
            fail("exception should have thrown");
        } catch (PolicyEvaluationException e) {
            // A Java exception thrown by the policy becomes the cause of the wrapper.
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }

    @Test
    public void policyFileRequiresFromLoadPath() throws Exception {
        // The admin policy relies on code required from the lib directory.
        assertTrue(evaluator.checkAccess(Arrays.asList("admin"), variables("user", "root")));
        assertFalse(evaluator.checkAccess(Arrays.asList("admin"), variables("user", "bob")));
    }

    @Test
    public void policyOutputIsLogged() throws Exception {
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%p %m|"), log);
        Logger logger = Logger.getLogger(Evaluator.class);
        // TRACE is needed because the Evaluator logs policy output at that level.
        logger.setLevel(Level.TRACE);
        logger.addAppender(appender);
        evaluator.checkAccess(Arrays.asList("loud"), variables("user", "ann"));
        // The appender is removed so that logging from other tests does not go to this writer.
        logger.removeAppender(appender);
        // Standard output and standard error lines are logged separately at TRACE, with the
        // prefixes [STDOUT] and [STDERR].
        assertTrue(log.toString(), log.toString().contains("TRACE [STDOUT] user ann|"));
        assertTrue(log.toString(), log.toString().contains("TRACE [STDERR] warning|"));
    }
}
