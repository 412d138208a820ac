// Stand-in for the platform's CloseableIterator, which can't be had here.
package co.renvarel.cdap.api.dataset.lib;

import java.util.Iterator;

/**
 * An iterator that holds resources until it is closed.
 */
public interface CloseableIterator<T> extends Iterator<T> {

  void close();
}
