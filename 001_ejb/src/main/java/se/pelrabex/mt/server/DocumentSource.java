package se.pelrabex.mt.server;

/**
 * Where the content of a document comes from: a link (URL) or a file managed by the server.
 */
public enum DocumentSource {
    URL,
    MANAGED
}
