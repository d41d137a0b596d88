/*
 * Four status values: queued, cloning, online and failed.
 */
package se.pelrabex.mt.server;

public enum RepositoryStatus {
    QUEUED,
    CLONING,
    ONLINE,
    FAILED
}
