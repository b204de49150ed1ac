package unnamed;

import java.util.Vector;

public interface VectorListener {
    void onItems(Vector vector);
}
