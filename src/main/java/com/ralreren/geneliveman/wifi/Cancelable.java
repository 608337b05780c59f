/*
 * Handle through which a caller can cancel an operation already started.
 */
package com.ralreren.geneliveman.wifi;

public interface Cancelable {
    void cancel();
}
