package Client;

/**
 * One change seen in the watched folder: its name, its kind (CREATE, MODIFY, DELETE, RENAME) and,
 * for a rename, the new name.
 */
public class Action {

    private final String name;
    private final String kind;
    private final String newName;

    public Action(String name, String kind) {
        this(name, kind, null);
    }

    public Action(String name, String kind, String newName) {
        this.name = name;
        this.kind = kind;
        this.newName = newName;
    }

    @Override
    public String toString() {
        return kind + ": " + name + (newName != null ? " -> " + newName : "");
    }
}
