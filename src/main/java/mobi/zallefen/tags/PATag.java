package mobi.zallefen.tags;

/**
 * A tag of the device: a name and a value.
 */
public class PATag {

    private final String name;
    private final String value;

    public PATag(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
