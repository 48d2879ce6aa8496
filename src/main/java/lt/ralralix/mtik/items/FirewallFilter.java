/*
 * Holds one firewall rule as a map of string parameters. The map is built either from a line-based
 * reply text or from a ready map; lookups of absent keys give "", and the two state checks read
 * the "invalid" and "disabled" values.
 */
package lt.ralralix.mtik.items;

import java.util.HashMap;
import java.util.Map;

public class FirewallFilter {

    private final String TAG = getClass().getName();

    private Map<String,String> filterParameters = new HashMap<>();

    public FirewallFilter(String rule) {
        parseRule(rule);
    }

    public FirewallFilter(Map<String,String> map) {
        filterParameters.putAll(map);
    }

    /**
     * Only lines of the form "=key=value" are kept. "=comment=web" stores "web", "=comment="
     * stores "", and a value may itself contain '=', since only the first one splits.
     */
    private void parseRule(String rule) {
        // A null rule leaves the map empty, so every getParam returns "".
        if (rule == null) {
            return;
        }

        String parts[] = rule.split("\\r?\\n");

        for (String part: parts) {
            if (part.isEmpty() || part.charAt(0) != '=') {
                continue;
            }

            part = part.substring(1);

            // A limit of 2 splits only at the first '='. A line like "=disabled", with no second
            // '=', gives one part, and "" is stored for it.
            String keyValue[] = part.split("=", 2);
            switch (keyValue.length) {
                case 1:
                    filterParameters.put(keyValue[0], "");
                    break;
                case 2:
                    filterParameters.put(keyValue[0], keyValue[1]);
                    break;
            }
        }
    }

    public String getParam(String name) {
        return filterParameters.containsKey(name) ? filterParameters.get(name) : "";
    }

    public boolean isActive() {
        // A rule with no "invalid" key counts as not active, while a rule with no "disabled" key
        // counts as enabled.
        return filterParameters.containsKey("invalid") && filterParameters.get("invalid").equals("false");
    }

    public boolean isEnabled() {
        return !filterParameters.containsKey("disabled") || !filterParameters.get("disabled").equals("true");
    }
}
