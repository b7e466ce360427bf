// Stand-in of the platform's capacity scene: a named limit.
package kd.bos.capacity.limiter;

/**
 * The enable, log and reject flags are not kept.
 */
public class CapacityScene {
    private final String number;
    private final String name;
    private final int limit;

    public CapacityScene(String number, String name, int limit, boolean enable, boolean log, boolean reject) {
        this.number = number;
        this.name = name;
        this.limit = limit;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getLimit() {
        return limit;
    }
}
