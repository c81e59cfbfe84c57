/*
 * Checked exception thrown when a policy cannot be evaluated; it can carry the underlying cause.
 */
package com.norlelio.ksl;

public class PolicyEvaluationException extends Exception {
    public PolicyEvaluationException(String message) {
        super(message);
    }

    public PolicyEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }
}
