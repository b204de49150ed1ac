/*
 * Callback interface whose one method receives a Vector of loaded albums.
 */
package unnamed;

import java.util.Vector;

public interface ResultCallback
{
	void onResults(Vector loadedAlbums);
}
