package com.norlelio.ksl;

import com.norlelio.jruby.LogOutputStreamWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jruby.RubyObject;
import org.jruby.embed.InvokeFailedException;
import org.jruby.embed.LocalContextScope;
import org.jruby.embed.ScriptingContainer;

/**
 * Evaluates KSL policies in one JRuby container. It reloads the policy file when its modification
 * time moves forward and keeps denial reasons per thread.
 */
public class Evaluator {

    private static final Logger logger = Logger.getLogger(Evaluator.class);
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private ScriptingContainer container;
    private File policyFile;
    private Long policyFileLastLoaded;
    private RubyObject proxy;
    // Each thread keeps its own reasons, so concurrent callers of
    // checkAccess don't clear or add to each other's list.
    private final ThreadLocal<List<String>> reasonsForDenial = new ThreadLocal<List<String>>() {
        @Override
        protected List<String> initialValue() {
            return new ArrayList<String>();
        }
    };

    public Evaluator(String policyFilePath, String ...loadPaths) {
        if (logger.isTraceEnabled()) {
            logger.trace("Initializing KSL Evaluator for " + policyFilePath);
            for (String loadPath : loadPaths) {
                logger.trace("  " + loadPath);
            }
        }

        final LogOutputStreamWriter stdout = new LogOutputStreamWriter(logger, Level.TRACE, "[STDOUT] ");
        final LogOutputStreamWriter stderr = new LogOutputStreamWriter(logger, Level.TRACE, "[STDERR] ");

        // One container serves every thread that calls checkAccess, so changes to Ksl::Policies go
        // through the lock.
        container = new ScriptingContainer(LocalContextScope.CONCURRENT);
        container.setError(stderr);
        container.setOutput(stdout);

        // Explicitly add the specified load paths.
        List<String> loadPathList = new ArrayList<String>();
        Collections.addAll(loadPathList, loadPaths);
        container.setLoadPaths(loadPathList);

        // Require the main KSL definition file.
        container.runScriptlet("require 'com/norlelio/ksl/ksl'");

        // The Ksl::Policies constant is used as a proxy.
        proxy = (RubyObject)container.runScriptlet("Ksl::Policies");

        // Hold on to the policy file as a java.io.File object so we can check
        // for changes to it before every evaluation and reload it if needed.
        policyFile = new File(policyFilePath);
    }

    public File getPolicyFile() {
        return policyFile;
    }

    public boolean checkAccess(List<String> policyNames, Map<String, Object> variables)
        throws MissingPolicyException, PolicyEvaluationException {
        // Without this, reasons from an earlier call on the same thread would pile up and make
        // this call return false.
        reasonsForDenial.get().clear();

        // Check to see if the policy file has been modified and reload if
        // needed. We need to lock before modifying Ksl::Policies.
        lock.writeLock().lock();
        try {
            // If the policy file is not loaded, this is the first evaluation
            // so just load it directly.
            if (policyFileLastLoaded == null) {
                logger.trace("Loading policy file: " + policyFile.getAbsolutePath());
                // The time is recorded before loading. If the load throws, that version is not
                // retried until the file changes again. A file that doesn't exist reports 0 here.
                policyFileLastLoaded = policyFile.lastModified();
                container.runScriptlet("load '" + escapeSingleQuoted(policyFile.getAbsolutePath()) + "'");
            }
            // If the policy file has been modified, reset Ksl::Policies and
            // reload the file.
            else if (policyFile.lastModified() > policyFileLastLoaded) {
                logger.trace("Reloading policy file: " + policyFile.getAbsolutePath());
                // Clear ensures a clean Ksl::Policies when loading a new
                // version of the policy file.
                container.callMethod(proxy, "clear");
                // Set the last modified time to match the policy file.
                policyFileLastLoaded = policyFile.lastModified();
                // Reload the policy file.
                container.runScriptlet("load '" + escapeSingleQuoted(policyFile.getAbsolutePath()) + "'");
            }
        } finally {
            lock.writeLock().unlock();
        }

        // Step through each of the policies and call the Ksl::Policies#evaluate
        // with the given policy name and variables. The read lock keeps a
        // reload by another thread from clearing Ksl::Policies meanwhile.
        for (String policyName : policyNames) {
            Object result;
            // The read lock is taken per policy, not for the whole loop. Another thread may reload
            // between two policies, so one call can see two versions of the file.
            lock.readLock().lock();
            try {
                result = container.callMethod(proxy, "evaluate", new Object[] {
                    policyName, variables
                });
            } catch (Exception e) {
                // A MissingPolicyException raised in Ruby arrives wrapped in InvokeFailedException
                // and is unwrapped here. Any other failure becomes a PolicyEvaluationException.
                if (e instanceof InvokeFailedException && e.getCause() instanceof MissingPolicyException) {
                    throw (MissingPolicyException)e.getCause();
                } else {
                    throw new PolicyEvaluationException("The '" + policyName + "' policy encountered " +
                        "an unexpected exception: " + e.getMessage(), e);
                }
            } finally {
                lock.readLock().unlock();
            }

            // Only Boolean.TRUE passes. false, null or any other value ends in an exception.
            if (Boolean.TRUE.equals(result)) {
                // If the policy passed, we just move on to the next policy.
            } else if (result instanceof String) {
                // If the policy failed, the reason for the denial will be in
                // the String that was returned, so add it to the list.
                reasonsForDenial.get().add((String)result);
            } else if (result instanceof MissingPolicyException) {
                // If there was no policy with the given name, we will have
                // returned the MissingPolicyException itself, so we can throw
                // that directly.
                throw (MissingPolicyException)result;
            } else {
                String message = "The '" + policyName + "' policy returned a value other than " +
                    "true or a String: " + result + " (" +
                    (result == null ? "null" : result.getClass().getName()) + ")";
                // If the policy returned an exception, include that as the
                // exception cause.
                if (result instanceof Throwable) {
                    throw new PolicyEvaluationException(message, (Throwable)result);
                } else {
                    throw new PolicyEvaluationException(message);
                }
            }
        }
        // If we didn't throw an exception and the list of reasons for denial is
        // empty, the policies MUST have all passed, so we return true.
        return reasonsForDenial.get().isEmpty();
    }

    /**
     * Returns this thread's live list. The next checkAccess on the same thread clears it.
     */
    public List<String> getReasonsForDenial() {
        return reasonsForDenial.get();
    }

    public void shutdown() {
        container.terminate();
    }

    // Escapes backslashes and single quotes so the value can be embedded in a
    // single-quoted Ruby string literal.
    private static String escapeSingleQuoted(String value) {
        // Backslashes go first so the ones added before quotes aren't doubled, for example C:\a'b
        // becomes C:\\a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
