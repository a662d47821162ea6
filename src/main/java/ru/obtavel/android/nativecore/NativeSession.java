/*
 * Pairs a required session id with a memory budget. A null id is rejected with
 * IllegalArgumentException, and a budget below one is raised to one byte.
 */
package ru.obtavel.android.nativecore;

public final class NativeSession {
    private final SessionId sessionId;
    private final long memoryBudgetBytes;

    public NativeSession(SessionId sessionId, long memoryBudgetBytes) {
        if (sessionId == null) {
            throw new IllegalArgumentException("session id is null");
        }
        this.sessionId = sessionId;
        this.memoryBudgetBytes = Math.max(1L, memoryBudgetBytes);
    }

    public SessionId sessionId() {
        return sessionId;
    }

    public long memoryBudgetBytes() {
        return memoryBudgetBytes;
    }
}
