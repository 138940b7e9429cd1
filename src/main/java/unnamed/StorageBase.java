/*
 * Every method ignores its arguments: loadRecord gives null, exists gives false, size gives 0, and
 * the void operations return at once without throwing.
 */
package unnamed;

import java.io.IOException;

// Storage base whose record operations all do nothing.
public class StorageBase {

  
  public void storeRecord(String name, byte recordName, byte[] value) throws IOException
  {

  }
  
  public byte[] loadRecord(String name) {
    return null;
  }

  public boolean exists(String name)
  {
    return false;
  }
  
  public void deleteRecord2(String name) {
    
  }
  
  public void setMode(int i) {
    
  }
  
  public int size()
  {
    return 0;
  }
  
  public void removeKey(String name) {
    
  }
  
  public void clear()
  {

  }

  public void setIntValue(String name, int value)
  {

  }

    /**
     * close holds no resource, so repeated calls or calls before any store have no effect.
     */
    public void close()
    {

    }
}
