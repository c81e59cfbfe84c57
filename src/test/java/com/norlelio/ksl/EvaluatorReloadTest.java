/*
 * Checks that Evaluator reloads its policy file after the file's modification time changes. Each
 * test copies the shared policies.rb into a temporary folder so that it can be overwritten, and
 * passes the lib directory as the second argument. One test swaps in changed.rb and expects the
 * new rules to apply and the removed policy to be missing. The other runs checks on two threads
 * while one of them keeps touching the file, and expects each thread to see its own result and
 * reasons.
 */
package com.norlelio.ksl;

import static com.norlelio.ksl.EvaluatorTest.RESOURCES;
import static com.norlelio.ksl.EvaluatorTest.variables;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EvaluatorReloadTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void policyFileIsReloadedWhenChanged() throws Exception {
        File policyFile = temporaryFolder.newFile("policies.rb");
        Files.copy(new File(RESOURCES + "policies.rb").toPath(), policyFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Evaluator reloading = new Evaluator(policyFile.getPath(), RESOURCES + "lib");
        try {
            assertTrue(reloading.checkAccess(Arrays.asList("open"), variables("day", "Monday")));

            long loaded = policyFile.lastModified();
            Files.copy(new File(RESOURCES + "changed.rb").toPath(), policyFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The timestamp is set explicitly to ten seconds after the load time, so the change is
            // detected even when the copy lands within the file system's timestamp resolution.
            assertTrue(policyFile.setLastModified(loaded + 10000));

            assertFalse(reloading.checkAccess(Arrays.asList("open"), variables("day", "Monday")));
            // The denial reason now comes from changed.rb.
            assertEquals(Arrays.asList("closed for good"), reloading.getReasonsForDenial());
            try {
                // A policy name that the reloaded file no longer defines must raise
                // MissingPolicyException.
                reloading.checkAccess(Arrays.asList("admin"), variables("user", "root"));
                fail("admin is no longer in the policy file");
            } catch (MissingPolicyException expected) {
            }
        } finally {
            reloading.shutdown();
        }
    }

    @Test
    public void concurrentChecksKeepTheirOwnReasonsAcrossReloads() throws Exception {
        File policyFile = temporaryFolder.newFile("policies.rb");
        Files.copy(new File(RESOURCES + "policies.rb").toPath(), policyFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        final Evaluator evaluator = new Evaluator(policyFile.getPath(), RESOURCES + "lib");
        final List<String> owner = Arrays.asList("owner");
        // Vector is synchronized, so both threads can add failures to it.
        final List<Object> failures = new Vector<Object>();
        Thread denied = new Thread() {
            public void run() {
                for (int i = 0; i < 2000; i++) {
                    try {
                        // bob is never the owner, so each check must fail with exactly one reason.
                        // Reasons are read straight after this thread's own check, so any other
                        // count means they came from another check.
                        if (evaluator.checkAccess(owner, variables("user", "bob", "owner", "ann"))
                            || evaluator.getReasonsForDenial().size() != 1) {
                            failures.add("bob: " + evaluator.getReasonsForDenial());
                        }
                    } catch (Exception e) {
                        failures.add(e);
                    }
                }
            }
        };
        try {
            denied.start();
            // The main thread keeps checking and touching the file until the worker finishes its
            // 2000 iterations.
            while (denied.isAlive()) {
                // Every check by this thread reloads the policy file.
                assertTrue(policyFile.setLastModified(policyFile.lastModified() + 1000));
                if (!evaluator.checkAccess(owner, variables("user", "ann", "owner", "ann"))) {
                    failures.add("ann: " + evaluator.getReasonsForDenial());
                }
            }
            // Comparing the list's string form with "[]" puts every recorded failure into the
            // assertion message.
            assertEquals("[]", failures.toString());
        } finally {
            // The shutdown is in finally, so it runs even when an assertion fails.
            evaluator.shutdown();
        }
    }
}
