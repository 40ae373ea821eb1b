package unnamed;

import java.util.List;

// Collects form fields; FormBody encodes them
public final class FormBuilder {
    public List<String> names;
    public List<String> values;

    /**
     * Both lists must be set before the first add; adding to both keeps them index-aligned.
     */
    public void add(String name, String value) {
        names.add(name);
        values.add(value);
    }
}
