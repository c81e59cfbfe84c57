/*
 * Runs two access checks against the policy file named by the first command-line argument and
 * prints whether each was allowed, with the denial reasons when it was not. Both checks need the
 * "owner" and "weekday" policies to pass. Logging is set to TRACE first so that policy output
 * appears, and the evaluator is shut down once both checks finish.
 */
import com.norlelio.ksl.Evaluator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Example {

    public static void main(String[] args) throws Exception {
        // Show what the policies print, which the Evaluator logs at TRACE.
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.TRACE);

        // Throws ArrayIndexOutOfBoundsException when the program is started without an argument.
        Evaluator evaluator = new Evaluator(args[0]);
        List<String> policies = Arrays.asList("owner", "weekday");
        check(evaluator, policies, "ann", "Monday");
        check(evaluator, policies, "bob", "Sunday");
        evaluator.shutdown();
    }

    private static void check(Evaluator evaluator, List<String> policies, String user, String day) throws Exception {
        Map<String, Object> variables = new HashMap<String, Object>();
        variables.put("user", user);
        variables.put("owner", "ann");
        variables.put("day", day);
        boolean allowed = evaluator.checkAccess(policies, variables);
        // getReasonsForDenial is read straight after checkAccess, so the reasons it returns belong
        // to this check.
        System.out.println(user + " on " + day + ": " + (allowed ? "allowed" : "denied " + evaluator.getReasonsForDenial()));
    }
}
