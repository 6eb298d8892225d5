/*
 * Lists the two dataset kinds: string maps and the directory.
 */
package com.amazon.device.sync;

/**
 * The kinds of datasets a {@link SyncableDataStore} holds.
 */
public enum DatasetType {
    StringMap,
    Directory
}
