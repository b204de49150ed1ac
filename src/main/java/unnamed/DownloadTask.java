/*
 * Connects file save, upload and download through an ExportListener back to a running script. Each
 * static starter builds a task bound to a PageController and a ScriptRunner resume point, then
 * hands it to the listener; without a listener nothing starts. fetchData and storeData turn
 * transfer calls into PendingRequests on the controller and block until the lock is notified.
 * onProgress and onEvent write results into the runner's frame and resume the script at index.
 */
package unnamed;

import java.util.Vector;

public final class DownloadTask implements DataSink {
   private String url;
   private PageController queue;
   private ScriptRunner target;
   private int index;
   /**
    * Chooses the onEvent payload: true sends one JSON object, false sends the url and code in
    * separate frame slots.
    */
   private boolean sendDetails = false;

   public static void startWithArgs(PageController queue, ScriptRunner target, int index, String[] args) {
      ExportListener listener = FileSystemProvider.getProvider(true);
      if (listener != null) {
         DownloadTask task;
         (task = new DownloadTask()).queue = queue;
         task.target = target;
         task.index = index;
         listener.selectFileForSave(task, args);
      }
   }

   public static void startWithUrl(PageController queue, String uploadUrl, String fileUrl, ScriptRunner target, int index) {
      ExportListener listener = FileSystemProvider.getProvider(true);
      if (listener != null) {
         DownloadTask task;
         (task = new DownloadTask()).url = fileUrl;
         task.queue = queue;
         task.target = target;
         task.index = index;
         listener.startUpload(task, fileUrl, 0, uploadUrl);
      }
   }

   public static void startWithDetails(PageController queue, String url, String path, ScriptRunner target, int index, boolean sendDetails) {
      ExportListener listener = FileSystemProvider.getProvider(true);
      if (listener != null) {
         DownloadTask task;
         (task = new DownloadTask()).url = url;
         task.queue = queue;
         task.target = target;
         task.index = index;
         task.sendDetails = sendDetails;
         listener.startDownload(task, path, -1);
      }
   }

   /**
    * Sends [url, start, count] and waits on lock. The request is queued while lock is held, so a
    * notifier needing that monitor cannot run before wait releases it. statusOut[0] receives
    * request.total, and the data is returned only when request.code is 0, otherwise null.
    */
   public final byte[] fetchData(int start, int count, Object lock, int[] statusOut) {
      Vector vector = new Vector();
      vector.addElement(this.url);
      vector.addElement(new Integer(start));
      vector.addElement(new Integer(count));
      PendingRequest request = new PendingRequest(this.url, vector, lock);
      synchronized(lock) {
         this.queue.sendSync(request);

         try {
            // An interrupt ends the wait early and is ignored, so the request fields are read as
            // they are at that moment.
            lock.wait();
         } catch (Exception e) {
         }
      }

      statusOut[0] = request.total;
      return request.code == 0 ? request.data : null;
   }

   /**
    * Resumes the script at index with strings[0] set to a JSON object of path, name, size and
    * lastModified, the last as a decimal string.
    */
   public final void onProgress(String path, String name, int size, long lastModified) {
      this.target.jumpToEnd();
      this.target.frame.pc = this.index;
      JsonObject o = new JsonObject();
      o.put("path", path);
      o.put("name", name);
      o.put("size", new Integer(size));
      o.put("lastModified", Long.toString(lastModified));
      this.target.frame.strings[0] = o.toString();
      this.target.run();
   }

   /**
    * Example: with sendDetails false, strings[0] gets the url and ints[0] the status code before
    * the script resumes at index.
    */
   public final void onEvent(String path, String name, byte code) {
      this.target.jumpToEnd();
      this.target.frame.pc = this.index;
      if (this.sendDetails) {
         JsonObject o = new JsonObject();
         o.put("url", this.url);
         o.put("path", path);
         o.put("name", name);
         o.put("status", new Integer(code));
         this.target.frame.strings[0] = o.toString();
      } else {
         this.target.frame.strings[0] = this.url;
         this.target.frame.ints[0] = code;
      }

      this.target.run();
   }

   /**
    * Same blocking pattern as fetchData, but sends resource, header, content, range and payload
    * through sendRequest and returns the request's status.
    */
   public final byte storeData(String resource, String header, String content, int start, int count, byte[] payload, Object lock) {
      Vector vector = new Vector();
      vector.addElement(resource);
      vector.addElement(header);
      vector.addElement(content);
      vector.addElement(new Integer(start));
      vector.addElement(new Integer(count));
      vector.addElement(payload);
      PendingRequest request = new PendingRequest(resource, vector, lock);
      synchronized(lock) {
         this.queue.sendRequest(request);

         try {
            lock.wait();
         } catch (Exception e) {
         }
      }

      return request.status;
   }

   public final void logFile(String key, byte[] data) {
   }
}
