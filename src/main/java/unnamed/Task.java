/*
 * One unit of work whose run may throw an IOException.
 */
package unnamed;

import java.io.IOException;

public interface Task {
   void run() throws IOException;
}
