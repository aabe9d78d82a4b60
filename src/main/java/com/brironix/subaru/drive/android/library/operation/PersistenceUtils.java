/*
 * Stores content collections, maps of content lists and single objects as Base64 text of
 * Java-serialized data, and reads them back. Writers store each content item's local storage id
 * instead of the item itself, and readers turn each id back into an object through a Queryable,
 * logging and skipping ids that return null. Readers take an ObjectInputStream that is already
 * open, so Base64 decoding happens before they are called. Each reader must match its writer's
 * field order exactly.
 */
package com.brironix.subaru.drive.android.library.operation;

import android.util.Base64;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;
import com.brironix.subaru.drive.android.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils {

   @Inject
   public PersistenceUtils() {}

   /**
    * Reads one count-prefixed id list, the layout written for each collection by
    * writeObjectCollectionsForPersistence. Several collections are read with one call each, in the
    * order they were written. For example, a stream holding 2, "a", "b" makes two lookups; if "b"
    * is missing, only "a" is added and an error is logged.
    */
   public <T> void readPersistedObjectCollection(ObjectInputStream ois, Collection<T> desiredCollect, Queryable<T> db) throws IOException, SQLException {
      int size = ois.readInt();
      for (int i = 0; i < size; i++) {
         String dbId = ois.readUTF();
         T queried = db.queryForId(dbId);
         
         if (queried != null) {
            desiredCollect.add(queried);
         } else {
            DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + dbId);
         }
      }
   }

   /**
    * Writes, for each collection in turn, its size followed by that many local storage ids. It
    * returns null when serialization fails, because the catch only logs the error and data stays
    * null.
    */
   public String writeObjectCollectionsForPersistence(Iterable<? extends Collection<? extends Content<?>>> objects) throws IOException {
      String data = null;
      ByteArrayOutputStream baos = null;

      try {
         baos = new ByteArrayOutputStream();

         ObjectOutputStream oos = new ObjectOutputStream(baos);
         for (Collection<? extends Content<?>> objColl : objects) {
            // Locking the collection keeps the written size equal to the number of ids that
            // follow, as long as other writers lock the same object.
            synchronized (objColl){
               oos.writeInt(objColl.size());
               for (Content<?> section : objColl) {
                  oos.writeUTF(section.getLocalStorageId());
               }
            }
         }
         // Closing flushes the ObjectOutputStream's internal buffer. Reading the bytes before this
         // could leave data out.
         oos.close();

         data = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
      } catch (IOException ioe) {
         DpsLog.e(DpsLogCategory.DATABASE, ioe, "There was a problem serializing the collections of content");
      } finally {
         try {
            if (baos != null) {
               baos.close();
            }
         } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
         }
      }

      return data;
   }

   /**
    * Reads the layout of writeObjectMapForPersistence: an entry count, then for each entry the
    * list size, the key and the ids. An empty list still creates a key, and a repeated key
    * overwrites the earlier list.
    */
   public <T> void readPersistedObjectMap(ObjectInputStream ois, Map<String, ArrayList<T>> map, Queryable<T> db) throws IOException, SQLException {
      int mapSize = ois.readInt();

      for (int i = 0; i < mapSize; i++) {
         int listSize = ois.readInt();
         // The size comes before the key because the writer emits them in that order. Swapping
         // these reads would misparse the whole stream.
         String key = ois.readUTF();

         ArrayList<T> entry = new ArrayList<T>();
         for (int ii = 0; ii < listSize; ii++) {
            String dbId = ois.readUTF();
            T queried = db.queryForId(dbId);
            if (queried != null) {
               entry.add(queried);
            } else {
               DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + dbId);
            }
         }

         map.put(key, entry);
      }
   }
 
   public String writeObjectMapForPersistence(Map<String, ? extends Collection<? extends Content<?>>> map) throws IOException {
      String data = null;
      ByteArrayOutputStream baos = null;

      try {
         baos = new ByteArrayOutputStream();

         ObjectOutputStream oos = new ObjectOutputStream(baos);

         oos.writeInt(map.size());

         Set<? extends Entry<String, ? extends Collection<? extends Content<?>>>> entrySet = map.entrySet();
         for (Entry<String, ? extends Collection<? extends Content<?>>> entry : entrySet) {
            // The lock is taken on the map entry, not on the collection it holds.
            synchronized (entry){
               Collection<? extends Content<?>> entryValue = entry.getValue();
               oos.writeInt(entryValue.size());
               oos.writeUTF(entry.getKey());
               for (Content<?> section : entryValue) {
                  oos.writeUTF(section.getLocalStorageId());
               }
            }
         }
         oos.close();

         data = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
      } catch (IOException ioe) {
         DpsLog.e(DpsLogCategory.DATABASE, ioe, "There was a problem serializing the collections of content");
      } finally {
         try {
            if (baos != null) {
               baos.close();
            }
         } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
         }
      }

      return data;
   }


   /**
    * Returns null both when the stream holds a null and when the class cannot be found; only the
    * log message tells the two apart. An IOException propagates to the caller.
    */
   public Object readPersistedObject(ObjectInputStream ois) throws IOException {
        Object obj = null;
        try {
           obj = ois.readObject();

        if (obj == null) 
           DpsLog.e(DpsLogCategory.DATABASE, "Read object return null");

        } catch (ClassNotFoundException ce) {
            DpsLog.e(DpsLogCategory.DATABASE, "ClassNotFoundException: There was a problem de-serializing the content ");
        }

        return obj;
  }

   /**
    * Serializes the whole object graph. A value that cannot be serialized raises
    * NotSerializableException, an IOException, which the catch logs before the method returns
    * null.
    */
   public <T> String writeObjectForPersistence(T object) throws IOException {
      String data = null;
      ByteArrayOutputStream baos = null;

      try {
         baos = new ByteArrayOutputStream();

         ObjectOutputStream oos = new ObjectOutputStream(baos);
         oos.writeObject(object);
         oos.close();

         data = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
      } catch (IOException ioe) {
         DpsLog.e(DpsLogCategory.DATABASE, ioe, "There was a problem serializing the content");
      } finally {
         try {
            if (baos != null) {
               baos.close();
            }
         } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the content");
         }
      }

      return data;
   }
   
}
