package unnamed;

import java.io.IOException;

public interface Saveable {
   void save() throws IOException;
}
