/*
 * Extends Drawable with methods that register and unregister resources and look up Images by a
 * string key.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface Renderable extends Drawable {
	
	 public abstract void registerResource(String s, String s1, int i);
	  
	 public abstract void unregisterResource(String s, String s1, int i);
	  
	 public abstract Image getImage(String s);
	  

}
