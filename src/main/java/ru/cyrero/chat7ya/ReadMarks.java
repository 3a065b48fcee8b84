/*
 * Keeps per-account "read up to" message ids in private SharedPreferences, keyed by account and by
 * group or peer. Both mark methods go through markMax, so a stored mark only ever grows.
 */
package ru.cyrero.chat7ya;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Локальные отметки «прочитано до» — отдельно для групп и для чатов 1:1,
 * по каждому пользователю устройства. Хранится максимальный id сообщения,
 * отметка никогда не уменьшается.
 */
final class ReadMarks {
    private static final String PREFS = "7ya_read_marks";
    private final SharedPreferences prefs;

    ReadMarks(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String groupKey(int userId, int groupId) { return "g_" + userId + "_" + groupId; }
    private static String userKey(int userId, int peerUserId) { return "u_" + userId + "_" + peerUserId; }

    /**
     * Returns -1 when the group has never been marked.
     */
    int getGroup(int userId, int groupId) {
        return prefs.getInt(groupKey(userId, groupId), -1);
    }

    void markGroup(int userId, int groupId, int upToMessageId) {
        markMax(groupKey(userId, groupId), upToMessageId);
    }

    /**
     * Unlike getGroup, a chat that has never been marked reads as 0.
     */
    int getUser(int userId, int peerUserId) {
        return prefs.getInt(userKey(userId, peerUserId), 0);
    }

    void markUser(int userId, int peerUserId, int upToMessageId) {
        markMax(userKey(userId, peerUserId), upToMessageId);
    }

    /**
     * Synchronized so the read, compare and write happen together within this instance. Negative
     * ids are dropped. With 120 stored, marking 100 is ignored while 150 replaces it; an unset key
     * counts as -1, so even 0 gets stored.
     */
    private synchronized void markMax(String key, int upToMessageId) {
        if (upToMessageId < 0) return;
        int current = prefs.getInt(key, -1);
        if (upToMessageId > current) prefs.edit().putInt(key, upToMessageId).apply();
    }
}
