/*
 * Wraps one named MIDP record store with a reference count, so nested operations share one open
 * handle. Each operation takes a hold with ensureOpen, which opens the store on demand, and ends
 * with release, which closes it once the count reaches zero. When opening or enumerating fails,
 * the store is deleted and recreated, which discards its records. The static helpers writeSingle
 * and readFirstRecord treat a store as holding one record.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class RecordStoreWrapper {
   private String name;
   private RecordStore store;
   /**
    * Number of outstanding ensureOpen holds; the store closes when release brings it to zero.
    */
   private int openCount;

   public RecordStoreWrapper(String name) {
      this.name = name;
      this.openCount = 0;
   }

   public static RecordStoreWrapper forName(String name) {
      RecordStoreWrapper wrapper = new RecordStoreWrapper(name);
      return wrapper;
   }

   /**
    * Deletes any existing store first, so afterwards it holds only data; every failure, including
    * a full store, is swallowed.
    */
   public static void writeSingle(String storeName, byte[] data) {
      RecordStoreWrapper storeWrapper = forName(storeName);
      storeWrapper.deleteStore();

      try {
         storeWrapper.addRecord(data);
      } catch (Exception e) {
      }
   }

   /**
    * Opens without creating, so a missing store yields null. Without a comparator RMS defines no
    * enumeration order, so the record returned is whichever the enumeration yields first.
    */
   public static byte[] readFirstRecord(String storeName) {
      RecordStore recordStore = null;

      try {
         recordStore = RecordStore.openRecordStore(storeName, false);
      } catch (Exception e) {
      }

      if (recordStore == null) {
         return null;
      } else {
         byte[] data = null;

         RecordEnumeration enumeration;
         try {
            enumeration = recordStore.enumerateRecords(null, null, false);
         } catch (Exception e) {
            enumeration = null;
         }

         if (enumeration == null) {
            try {
               recordStore.closeRecordStore();
            } catch (Exception e) {
            }

            return null;
         } else {
            if (enumeration.hasNextElement()) {
               try {
                  data = enumeration.nextRecord();
               } catch (Exception e) {
               }
            }

            enumeration.destroy();

            try {
               recordStore.closeRecordStore();
            } catch (Exception e) {
            }

            return data;
         }
      }
   }

   /**
    * Counts the hold before opening and rolls it back if the open fails, so a failed open leaves
    * openCount unchanged; a missing store is created.
    */
   private boolean openStore() throws Exception {
      ++this.openCount;
      if (this.isOpen()) {
         return true;
      } else {
         try {
            this.store = RecordStore.openRecordStore(this.name, true);
            return true;
         } catch (Exception e) {
            --this.openCount;
            logError(e, "openStore", this.name);
            throw e;
         }
      }
   }

   /**
    * If opening fails again after the store is deleted, it returns false and no hold is taken.
    */
   public final synchronized boolean ensureOpen() {
      try {
         return this.openStore();
      } catch (Exception e) {
         this.deleteStore();

         try {
            return this.openStore();
         } catch (Exception retryError) {
            return false;
         }
      }
   }

   public final synchronized boolean isOpen() {
      if (this.store != null) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * With no holds and no open store it does nothing; extra calls clamp the count at 0 instead of
    * letting it go negative.
    */
   public final synchronized void release() {
      if (this.openCount != 0 || this.isOpen()) {
         --this.openCount;
         if (this.openCount <= 0) {
            if (this.openCount < 0) {
               this.openCount = 0;
            }

            if (this.isOpen()) {
               try {
                  this.store.closeRecordStore();
                  this.store = null;
               } catch (Exception e) {
                  logError(e, "closeStore", this.name);
               }

            }
         }
      }
   }

   private static void logError(Throwable error, String operation, String name) {
      MORANGE.logMessage(operation + ": " + error + " " + name);
   }

   public final RecordEnumeration enumerateRecords() {
      if (!this.ensureOpen()) {
         return null;
      } else {
         RecordEnumeration enumeration = null;

         // Up to 4 attempts; each failure deletes and recreates the store, so a returned
         // enumeration may cover an empty store.
         for(int i = 0; i < 4; ++i) {
            try {
               enumeration = this.store.enumerateRecords(null, null, false);
               break;
            } catch (Exception e) {
               logError(e, "enumerateRecords", this.name);
               this.deleteStore();
               this.ensureOpen();
            }
         }

         // Drops this call's hold before returning; getAllRecordIds takes its own hold first, so
         // the store stays open while it reads the enumeration.
         this.release();
         return enumeration;
      }
   }

   public final RecordStoreWrapper deleteStore() {
      // Releases every hold so the store is closed, since RMS refuses to delete an open store; a
      // failed delete, for example of a missing store, is ignored.
      while(this.isOpen()) {
         this.release();
      }

      try {
         RecordStore.deleteRecordStore(this.name);
      } catch (Exception e) {
      }

      return this;
   }

   public final void addNameSuffix(String suffix) {
      this.name += "_" + suffix;
      // RMS store names allow at most 32 characters, and longer names are cut to 31. Only later
      // opens use the new name.
      if (this.name.length() > 32) {
         this.name = this.name.substring(0, 31);
      }

   }

   public final synchronized int[] getAllRecordIds() {
      if (!this.ensureOpen()) {
         return null;
      } else {
         RecordEnumeration enumeration;
         if ((enumeration = this.enumerateRecords()) == null) {
            return null;
         } else {
            // Sized by numRecords; if reading stops on an error, the remaining slots stay 0.
            int[] ids = new int[enumeration.numRecords()];
            int count = 0;

            try {
               while(enumeration.hasNextElement()) {
                  ids[count++] = enumeration.nextRecordId();
               }

               enumeration.destroy();
            } catch (Exception e) {
               logError(e, "getAllRecordIds", this.name);
            }

            this.release();
            return ids;
         }
      }
   }

   public final synchronized boolean deleteRecord(int recordId) {
      if (!this.ensureOpen()) {
         return false;
      } else {
         boolean deleted = false;

         try {
            this.store.deleteRecord(recordId);
            deleted = true;
         } catch (Exception e) {
            // On failure the hold is released and taken again, which closes and reopens the store
            // when this is the only hold; the trailing release still drops this call's own hold.
            logError(e, "delRecord", this.name);
            this.release();
            this.ensureOpen();
         }

         this.release();
         return deleted;
      }
   }

   public final synchronized byte[] getRecord(int recordId) {
      if (!this.ensureOpen()) {
         return null;
      } else {
         byte[] buffer = null;

         try {
            int size = this.store.getRecordSize(recordId);
            // A zero-length record, or an allocation that returns null, gives a null result.
            if (size > 0) {
               buffer = StreamUtil.allocBytes(size);
               if (buffer != null) {
                  this.store.getRecord(recordId, buffer, 0);
               }
            }
         } catch (Throwable e) {
            logError(e, "getRecord", "id=" + recordId + ", " + this.name);
            this.release();
            this.ensureOpen();
         }

         this.release();
         return buffer;
      }
   }

   public final synchronized boolean setRecord(int recordId, byte[] data) throws RecordStoreFullException {
      if (this.ensureOpen()) {
         boolean result;
         try {
            this.store.setRecord(recordId, data, 0, data.length);
            result = true;
            return result;
         } catch (RecordStoreFullException e) {
            throw e;
         } catch (Exception e) {
            logError(e, "setRecord", this.name);
            this.release();
            this.ensureOpen();
         } finally {
            this.release();
         }
      }
      return false;
   }

   public final synchronized int addRecord(byte[] buf) throws RecordStoreFullException {
      return this.addRecord(buf, 0, buf.length);
   }

   /**
    * Returns the new record id. A full store is logged and rethrown, and other failures return -1.
    */
   public final synchronized int addRecord(byte[] data, int offset, int length) throws RecordStoreFullException {
      if (this.ensureOpen()) {
         int recordId;
         try {
            recordId = this.store.addRecord(data, offset, length);
            return recordId;
         } catch (RecordStoreFullException e) {
            MORANGE.logMessage("addRecord: " + e + " " + this.name);
            throw e;
         } catch (Exception e) {
            logError(e, "addRecord", this.name);
            this.release();
            this.ensureOpen();
         } finally {
            this.release();
         }
      }
      return -1;
   }

   /**
    * Returns -1 when the store cannot be opened; errors from getSize propagate to the caller.
    */
   public final synchronized int getSize() throws Exception {
      if (!this.ensureOpen()) {
         return -1;
      } else {
         int size = this.store.getSize();
         this.release();
         return size;
      }
   }
}
