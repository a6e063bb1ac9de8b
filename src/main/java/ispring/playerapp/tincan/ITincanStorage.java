/*
 * Queue of postponed TincanRequests: store one, delete one, prune outdated entries for a new
 * request, and fetch the next one.
 */
package ispring.playerapp.tincan;

public interface ITincanStorage {
    void storeRequest(TincanRequest request);

    void deleteRequest(TincanRequest request);

    void removeOutdatedRequests(TincanRequest request);

    TincanRequest getNextStoredRequest();
}
