package stub.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Part of the stand-in chat server (see ChatServer): what the reminder alarm, the bug reports and the
 * crash reports call. {@code GET /schedule/{id}} answers the owner's scheduled item from the area
 * "schedule" (id → item with "owner"; POST /schedule fills it), else 404; {@code POST /bug-reports}
 * and {@code POST /errors} keep each body with its sender in the areas "bug_reports" and "errors".
 */
final class NotifyRoutes {

    private NotifyRoutes() {}

    static void register(ChatServer s) {
        Store st = s.store;
        Map<Integer, JSONObject> schedule = st.area("schedule", LinkedHashMap::new);
        List<JSONObject> bugs = st.area("bug_reports", ArrayList::new);
        List<JSONObject> errors = st.area("errors", ArrayList::new);

        s.route("GET", "/schedule/{id}", r -> {
            JSONObject item = schedule.get(r.paramInt("id"));
            if (item == null || item.optInt("owner") != r.uid) throw new Fail(404, "Напоминание не найдено");
            return item;
        });
        s.route("POST", "/bug-reports", r -> {
            JSONObject b = r.json();
            if (b.optString("reason").isEmpty()) throw new Fail(400, "Нет причины");
            bugs.add(b.put("user_id", r.uid));
            return new JSONObject().put("ok", true);
        });
        s.route("POST", "/errors", r -> {
            JSONObject b = r.json();
            if (b.optString("message").isEmpty()) throw new Fail(400, "Пустой отчёт");
            errors.add(b.put("user_id", r.uid));
            return new JSONObject().put("ok", true);
        });
    }
}
