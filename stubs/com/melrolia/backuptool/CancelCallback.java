/*
 * Stands in for the maker's backup tool library: what a backup service runs when the client
 * cancels a backup or restore.
 */
package com.melrolia.backuptool;

public interface CancelCallback {
    void onCancel();
}
