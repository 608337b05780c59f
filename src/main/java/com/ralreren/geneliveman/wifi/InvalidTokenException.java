/*
 * Checked exception whose only content is the message passed to its constructor.
 */
package com.ralreren.geneliveman.wifi;

public class InvalidTokenException extends Exception {
    public InvalidTokenException(String errorMessage) {
        super(errorMessage);
    }
}
