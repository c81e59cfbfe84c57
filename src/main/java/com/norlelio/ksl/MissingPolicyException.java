/*
 * Checked exception with a message and optional cause, which Evaluator rethrows when policy
 * evaluation reports it.
 */
package com.norlelio.ksl;

public class MissingPolicyException extends Exception {
    public MissingPolicyException(String message) {
        super(message);
    }
    
    public MissingPolicyException(String message, Throwable cause) {
        super(message, cause);
    }
}
