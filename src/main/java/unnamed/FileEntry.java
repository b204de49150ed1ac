/*
 * A file or directory entry for a listing. compareWith sorts directories first, meaning names
 * ending in "/" or equal to "..", and orders names case-insensitively within each group.
 */
package unnamed;

public final class FileEntry implements ListItem {

	public String url;
	public String name;
	public byte[] data;
	public int size;
	public long lastModified;

    public FileEntry(String url, String name, byte[] data, int size, long lastModified) {
        this.url = url;
        this.name = name;
        this.data = data;
        this.size = size;
        this.lastModified = lastModified;
    }

    public final int compareWith(ListItem lik) {
        FileEntry _lr = (FileEntry)lik;
        if(isDirectoryPath(name) == isDirectoryPath(_lr.name)) {
            return TextUtil.compareIgnoreCase(name, _lr.name);
        } else if(isDirectoryPath(name)) {
            return -1;
        } else {
            return 1;
        }
    }

	/**
	 * An empty name never counts as a directory.
	 */
	private static boolean isDirectoryPath(String s) {
		if(TextUtil.isEmpty(s) || !s.endsWith("/") && !s.equals("..")) {
			return false;
		} else {
			return true;
		}
    }

	public final boolean isDirectory() {
		return isDirectoryPath(name);
	}
}
