/*
 * Turns text lines of the form "key: value", fed one per accept call, into a JSONArray of
 * JSONObject sections. The current section lives in the shared JsonHolder, whose value must
 * already be a JSONObject. A blank line closes the current section and starts a new one. Other
 * lines add an entry when their trimmed key is in allowedKeys.
 */
package telemetry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.base.StringUtilsKt;
import core.LineResult;
import functions.Callback;
import internal.JsonHolder;

public final class LineParser implements Callback {
    public final JsonHolder state;
    public final JSONArray sections;
    public final Set allowedKeys;

    public LineParser(JsonHolder state, JSONArray sections, Set allowedKeys) {
        this.state = state;
        this.sections = sections;
        this.allowedKeys = allowedKeys;
    }

    @Override
    public final Object accept(Object value) throws JSONException {
        String line = (String) value;
        if (StringUtilsKt.isBlank(line)) {
            // An empty section is dropped, so runs of blank lines add nothing; a section is
            // appended only when a blank line follows it.
            if (((JSONObject) this.state.value).length() > 0) {
                this.sections.put(this.state.value);
            }

            this.state.value = new JSONObject();
        } else {
            // Split on the first ':' only
            String separator = String.valueOf((new char[]{':'}) [0]);
            int index = StringUtilsKt.indexOf(line, separator, 0, false);
            List parts;
            if (index != -1) {
                ArrayList pieces = new ArrayList(2);
                int start = 0;

                do {
                    pieces.add(line.subSequence(start, index).toString());
                    start = index + separator.length();
                    // Breaking after the first piece caps the split at two parts, so later colons
                    // stay in the value: "Model name : A: B" gives key "Model name" and value "A:
                    // B".
                    if (pieces.size() == 1) {
                        break;
                    }

                    index = StringUtilsKt.indexOf(line, separator, start, false);
                } while (index != -1);

                pieces.add(line.subSequence(start, line.length()).toString());
                parts = (List) pieces;
            } else {
                parts = Collections.singletonList(line.toString());
            }

            // Lines with no colon yield one part and are skipped; a repeated allowed key in one
            // section overwrites the earlier value.
            if (parts.size() == 2) {
                String key = StringUtilsKt.trim((String) parts.get(0)).toString();
                if (this.allowedKeys.contains(key)) {
                    ((JSONObject) this.state.value)
                            .put(
                                    StringUtilsKt.trim((String) parts.get(0)).toString(),
                                    StringUtilsKt.truncate(
                                            2048,
                                            StringUtilsKt.trim((String) parts.get(1)).toString()
                                    )
                            );
                }
            }
        }

        return LineResult.INSTANCE;
    }
}
