/*
 * Looks up a scalar setting in a YAML stream by an optional group name and a key, reparsing the
 * file on each getValue call. Documents are searched in order and the first match wins, with a
 * missing file replaced by the default text.
 */
package com.mitavo.portal;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.ho.yaml.Yaml;
import org.ho.yaml.YamlStream;

class YamlConfig {

  /**
   * Logs through WebPortal's logger, so messages reach the portal's log appender.
   */
  private static Logger       logger = Logger.getLogger(WebPortal.class);

  public YamlConfig(String yamlFileName,String yamlDefaultContents) {
    m_yamlFilename = yamlFileName;
    m_yamlDefaultContents = yamlDefaultContents;
  }
  /**
   * Returns null and logs a warning when no document yields the key.
   */
  public Object getValue(String group, String keyname) {
    loadYamlStream();
    if (m_yamlStream != null) {
      Iterator<Object> iter = m_yamlStream.iterator();
      while (iter.hasNext()) {
        Object obj = iter.next();
        if (obj != null) {
          Object found = findKey(group, keyname, obj);
          if (found != null) {
            return found;
          }
        }
      }
    }
    logger.warn("Yaml: Could not find " + group + ":" + keyname);
    return null;
  }
  
  private Object findKey(String group, String keyname, Object node) { 
    // Only maps are searched; lists and scalars give null.
    if (node != null && node instanceof HashMap<?,?> ) {
      return findKey(group, keyname, (HashMap)node);
    }
    return null;
  }
  /**
   * A null group matches only top-level scalar keys; an empty group searches the whole tree, since
   * it recurses into every nested value; a named group searches the subtree under that key, so
   * {portal: {mode: x}} with group "portal" and key "mode" gives x.
   */
  private Object findKey(String group, String keyname, HashMap map) {
    Iterator<Object> iter = map.keySet().iterator();
    while (iter.hasNext()) {
      Object key = iter.next();
      if (key instanceof String) {
        if (group == null || group.isEmpty() || (group.compareTo((String)key) == 0)) {
          Object keyvalue = map.get(key);
          if (keyvalue instanceof String ||
              keyvalue instanceof Double ||
              keyvalue instanceof Integer ||
              keyvalue instanceof Long) {
            if (((String) key).compareTo(keyname) == 0) {
              return keyvalue;
            }           
          } else if (group != null ){
            // assume we found the group so try and find a string match in the sub tree
            Object found = findKey("", keyname, keyvalue);
            if (found != null) {
              return found;
            }
          }
        }
      }
    }            
    return null;
  }

  /**
   * Only a missing file triggers the defaults; any other parse failure reaches the caller.
   */
  private void loadYamlStream() {
    try
    {
      m_yamlStream = Yaml.loadStream(new File(m_yamlFilename));
    }
    catch (FileNotFoundException e)
    {
      // use defaults rather that barf
      m_yamlStream = Yaml.loadStream(m_yamlDefaultContents);
      logger.info("Exception caught in loadYamlStream " + e + "\nUsing YAML defaults");
    }
  }
  
  private YamlStream m_yamlStream = null;
  private String m_yamlFilename   = null;
  private String m_yamlDefaultContents   = null;

}
