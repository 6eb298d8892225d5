/*
 * Request carrying a batch of record updates for a dataset, keyed by string, together with a links
 * object, on top of the DatasetRequest fields. compareTo orders by links, then updates, then
 * super.compareTo. equals is true only when that comparison returns 0 against another
 * PostUpdatesRequest, and hashCode sums the same parts.
 */
package com.amazon.whispersync;

import java.util.Map;

/**
 * Update one or more records within the dataset. 
 */
@SuppressWarnings("unused")
public class PostUpdatesRequest
  extends DatasetRequest 
{
  /**
   * Both fields start null; a null field adds 0 to the hash and sorts before a non-null one.
   */
  private DirectoryRequestLinks links = null;
  
  /**
   * Map from key to the Record carrying its contents; the setter stores the instance it receives,
   * so the caller shares it with this request.
   */
  private Map<String, Record> updates = null;

  /**
   * _links object
   * @return
   *     the _links object content
   */
  public DirectoryRequestLinks getLinks() {
    return this.links;    
  }

  /**
   * _links object
   * @param links
   *      The new _links object content
   */
  public void setLinks(DirectoryRequestLinks links) {
    this.links = links;
  }
  
  /**
   * The records being updated, identified by unique key.
   * @return
   *     the updates object contents
   */
  public Map<String, Record> getUpdates() {
    return this.updates;  
  }

  /**
   * The records being updated, identified by unique key.
   * @param updates
   *     the new updates object contents
   */
  public void setUpdates(Map<String, Record> updates) {
    this.updates = updates;
  }
  
  @Override
  public int hashCode() {
    int result = 1;
    // Field hashes are summed before the single multiply; e.g. links 3, updates 4 and super 5 give
    // (1 + 3 + 4) * 31 + 5 = 253.
    result += ((null == this.getLinks()) ? 0 : this.getLinks().hashCode());
    result += ((null == this.getUpdates()) ? 0 : this.getUpdates().hashCode());
    result = (31 * result) + super.hashCode();
    return result;
  }
    
  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (other instanceof PostUpdatesRequest) {
      return (0 == compareTo(((PostUpdatesRequest) other)));
    }
    return false;
  }

  @Override
  public int compareTo(HttpRequest another) {
    if (null == another) {
      return -1;
    }
    if (another == this) {
      return 0;
    }
    if (!(another instanceof PostUpdatesRequest)) {
      return 1;
    }
    PostUpdatesRequest t = ((PostUpdatesRequest) another);
    int comp = 0;
    DirectoryRequestLinks o1 = this.getLinks();
    DirectoryRequestLinks o2 = t.getLinks();
    // Links are compared first, through DirectoryRequestLinks' own compareTo; identical
    // references, including both null, move on to the updates.
    if (o1 != o2) {
      if (null == o1) {
        return -1;
      }
      if (null == o2) {
        return 1;
      }
      if (o1 instanceof Comparable) {
        comp = o1.compareTo(o2);
        if (0 != comp) {
          return comp;
        }
      } else {
        if (false == o1.equals(o2)) {
          int h1 = o1.hashCode();
          int h2 = o2.hashCode();
          if (h1 < h2) {
            return -1;
          }
          if (h1 > h2) {
            return 1;
          }
        }
      }
    }
    Map<String, Record> o11 = this.getUpdates();
    Map<String, Record> o21 = t.getUpdates();
    if (o11 != o21) {
      if (null == o11) {
        return -1;
      }
      if (null == o21) {
        return 1;
      }
      // The map is compared through Comparable only when the runtime map implements it. Otherwise
      // equal maps fall through, and unequal ones are ordered by hash code, with matching hashes
      // falling through to the superclass step.
      if (o11 instanceof Comparable) {
        @SuppressWarnings("unchecked")
        Comparable<Map<String, Record>> c1 = ((Comparable<Map<String, Record>>) o11);
        comp = c1.compareTo(o21);
        if (0 != comp) {
          return comp;
        }
      } else {
        if (false == o11.equals(o21)) {
          int h1 = o11.hashCode();
          int h2 = o21.hashCode();
          if (h1 < h2) {
            return -1;
          }
          if (h1 > h2) {
            return 1;
          }
        }
      }
    }
    comp = super.compareTo(another);
    if (0 != comp) {
      return comp;
    }
    return comp;
  }
}
