package unnamed;

public interface Stateful {
    boolean isReady2();
}
