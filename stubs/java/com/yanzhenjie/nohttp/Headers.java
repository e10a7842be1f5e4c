// Stand-in for the NoHttp library (com.yanzhenjie.nohttp), written for this project: only the
// members the app calls.
package com.yanzhenjie.nohttp;

import java.util.List;
import java.util.Map;

/**
 * The headers of a server reply.
 */
public class Headers {

    private final Map<String, List<String>> fields;

    public Headers(Map<String, List<String>> fields) {
        this.fields = fields;
    }

    /**
     * The first value of the header name (case ignored), or null if the reply has none.
     */
    public String getValue(String name) {
        for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }
}
