/*
 * Tracks whether a Sha1Digest has been seeded and has already produced output bytes.
 */
package app.util;

enum DigestState {
    Undefined,
    SetSeed,
    NextBytes,
}
