/*
 * Serves translated UI text from key=value resource files and app properties. The static block
 * reads the name, version, domain and website from the app descriptor and creates an empty table.
 * loadTables must then be called to fill the table from '/lang.txt' and '/langext.txt' and to
 * build the day and month name arrays. get returns the table entry, falling back to the key
 * through TextUtil.orDefault, after swapping in the app's brand name and website when these differ
 * from the defaults.
 */
package unnamed;

import Main.MORANGE;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public final class Strings {
   public static final String defaultDomain;
   public static String appName;
   public static String appVersion;
   public static String fullVersion;
   public static String websiteUrl;
   private static boolean brandOverride;
   private static boolean websiteOverride;
   private static Hashtable table;
   public static String[] dayNames;
   public static String[] monthNames;

   public static void loadTables() {
      loadFile("/lang.txt", table, null);
      // The extension file is loaded second, so any key it repeats replaces the base entry.
      loadFile("/langext.txt", table, null);
      // Date names are looked up only after both files are loaded, so they pick up translations.
      loadDateNames();
   }

   private static void loadFile(String path, Hashtable target, Vector keys) {
      InputStream stream;
      // A missing resource is skipped and leaves the table unchanged.
      if((stream = MORANGE.instance.getClass().getResourceAsStream(path)) == null) {
         return;
      } else {
         InputStreamReader reader;
         try {
            reader = new InputStreamReader(stream, "UTF-8");
         } catch (Exception e) {
            reader = new InputStreamReader(stream);
         }

         // Lines are key=value; a leading '#' marks a comment line, and backslash escapes n, backslash and '='
         try {
            StringBuffer buffer = new StringBuffer();
            String key = null;

            char c;
            while((c = (char)reader.read()) != '\uffff') {
               // '#' starts a comment only as the first character of a line; the inner loop skips
               // to the newline.
               if(c == '#' && buffer.length() == 0 && key == null) {
                  for(; c != '\n' && c != '\uffff'; c = (char)reader.read()) {
                     ;
                  }
               } else if(c == 61 && key == null) {
                  key = buffer.toString();
                  buffer.delete(0, buffer.length());
               } else if(c == '\\') {
                  // Escape sequences: 'n' gives a newline, and backslash and '=' give themselves;
                  // any other character after a backslash is dropped together with the backslash.
                  if((c = (char)reader.read()) == 110) {
                     buffer.append('\n');
                  } else if(c == '\\') {
                     buffer.append('\\');
                  } else if(c == 61) {
                     buffer.append('=');
                  }
               } else if(c != '\n') {
                  // Carriage returns are dropped, so CRLF files parse like LF files.
                  if(c != '\r') {
                     buffer.append(c);
                  }
               } else {
                  // A line with no '=' or with an empty key is discarded.
                  if(!TextUtil.isEmpty(key)) {
                     target.put(key, buffer.toString());
                     if(keys != null) {
                        keys.addElement(key);
                     }
                  }

                  buffer.delete(0, buffer.length());
                  key = null;
               }
            }

            // the last line may have no newline
            if(!TextUtil.isEmpty(key)) {
               target.put(key, buffer.toString());
               if(keys != null) {
                  keys.addElement(key);
               }
            }
         } catch (Exception e) {
            // A read error ends loading but keeps the entries stored so far.
            return;
         } finally {
            try {
               reader.close();
            } catch (Exception e) {
            }
         }
      }
   }

   public static String get(String key) {
      return lookup(table, key);
   }

   // Replaces the default brand name and website in the text when the build is rebranded
   private static String lookup(Hashtable cache, String key) {
      String text = TextUtil.orDefault((String)cache.get(key), key);
      // The test is on the key containing 'Vendor'. For example, key 'About Vendor' with no table
      // entry gives text 'About Vendor', which becomes 'About ' plus appName. The rewritten text
      // is stored back, so later calls find appName and skip this step.
      if(brandOverride && key.indexOf("Vendor") >= 0 && text.indexOf(appName) < 0) {
         String brand = null;
         if(text.indexOf("Vendor") >= 0) {
            brand = "Vendor";
         } else if(text.indexOf("\u5382\u5546") >= 0) {
            brand = "\u5382\u5546";
         }

         if(!TextUtil.isEmpty(brand)) {
            text = TextUtil.replaceAll(text, brand, appName);
            cache.put(key, text);
         }
      }

      if(websiteOverride && key.indexOf("www.vendor.example") >= 0 && text.indexOf(websiteUrl) < 0) {
         String site = null;
         if(text.indexOf("www.vendor.example") >= 0) {
            site = "www.vendor.example";
         } else if(text.indexOf("www.vendor-cn.example") >= 0) {
            site = "www.vendor-cn.example";
         }

         text = TextUtil.replaceAll(text, site, websiteUrl);
         cache.put(key, text);
      }

      return text;
   }

   private static void loadDateNames() {
      dayNames = new String[]{get("Sun"), get("Mon"), get("Tue"), get("Wed"), get("Thu"), get("Fri"), get("Sat")};
      monthNames = new String[]{get("Jan"), get("Feb"), get("Mar"), get("Apr"), get("May"), get("Jun"), get("Jul"), get("Aug"), get("Sep"), get("Oct"), get("Nov"), get("Dec")};
   }

   static {
      defaultDomain = TextUtil.orDefault(MORANGE.instance.getAppProperty("DefaultDomain"), "@vendor.example");
      appName = MORANGE.instance.getAppProperty("MIDlet-Name");
      appVersion = MORANGE.instance.getAppProperty("MIDlet-Version");
      String subVersion = MORANGE.instance.getPropertyOrDefault("SubV", "");
      // For example, version '2.1' with SubV '3' gives '2.1.3', and an empty SubV gives '2.1'.
      fullVersion = appVersion + (subVersion.equals("")?"":"." + subVersion);
      websiteUrl = MORANGE.instance.getPropertyOrDefault("Website", "www.vendor.example");
      brandOverride = !"Vendor".equals(appName);
      websiteOverride = !"www.vendor.example".equals(websiteUrl);
      table = new Hashtable();
   }
}
