package unnamed;

public final class FileEntry implements ListItem {

	public String name;
	public String path;
	public byte[] data;
	public int kind;
	public long lastModified;

    public FileEntry(String s, String s1, byte[] bytes, int j, long l) {
        name = s;
        path = s1;
        data = bytes;
        kind = j;
        lastModified = l;
    }

    public final int compareWith(ListItem lik) {
        FileEntry _lr = (FileEntry)lik;
        if(isDirectoryPath(path) == isDirectoryPath(_lr.path)) {
            return TextUtil.compareIgnoreCase(path, _lr.path);
        } else if(isDirectoryPath(path)) {
            return -1;
        } else {
            return 1;
        }
    }

	private static boolean isDirectoryPath(String s) {
		if(TextUtil.isEmpty(s) || !s.endsWith("/") && !s.equals("..")) {
			return false;
		} else {
			return true;
		}
    }

	public final boolean isDirectory() {
		return isDirectoryPath(path);
	}
}
