package net.vallara.autopilot;

/**
 * A named value and where it comes from: source 1 is remote, 2 is local.
 */
public class SourcedValue extends BaseResource {
    protected String name;
    /**
     * Any source value is kept as given; only 1 and 2 have a meaning here.
     */
    protected int source;

    public SourcedValue(String name, int source) {
        this.name = name;
        this.source = source;
    }

    public int getSource() {
        return source;
    }
}
