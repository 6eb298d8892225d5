/*
 * Result of posting record updates: per-key conflicts, acknowledgments of saved updates, records
 * resolved by the server, and a links object, on top of the HttpResponse fields. All four fields
 * start null and are set through the setters. compareTo orders by conflicts, saved, links and
 * resolved in that sequence, then defers to super.compareTo. equals is true only when that
 * comparison returns 0 against another PostUpdatesResponse, and hashCode sums the same four
 * fields.
 */
package com.amazon.whispersync;

import java.util.List;
import java.util.Map;

/**
 * Result of updating one or more records within the dataset. 
 */
@SuppressWarnings("unused")
public class PostUpdatesResponse
  extends HttpResponse 
{
  /**
   * The setters store the collections they receive, and the getters return those same instances,
   * so callers share them with this response.
   */
  private Map<String, Conflict> conflicts = null;
  
  private List<Acknowledgment> saved = null;
  
  private PostUpdatesLinks links = null;
  
  private List<Record> resolved = null;

  /**
   * A map of keys to conflict objects.
   * @return
   *     the conflicts object 
   */
  public Map<String, Conflict> getConflicts() {
    return this.conflicts;  
  }
  
  /**
   * A map of keys to conflict objects.
   * @param conflicts
   *     the new conflicts object 
   */
  public void setConflicts(Map<String, Conflict> conflicts) {
    this.conflicts = conflicts;
  }
  
  /**
   * acknowledgments of saved updates
   * @return
   *     the saved object contents
   */
  public List<Acknowledgment> getSaved() {
    return this.saved;  
  }
  
  /**
   * acknowledgments of saved updates
   * @param saved
   *     The new saved object contents
   */
  public void setSaved(List<Acknowledgment> saved) {
    this.saved = saved;
  }  

  /**
   * _links object
   * @return
   *     the _links object content
   */
  public PostUpdatesLinks getLinks() {
    return this.links;    
  }

  /**
   * _links object
   * @param links
   *      The new _links object content
   */
  public void setLinks(PostUpdatesLinks links) {
    this.links = links;
  }
  
  /**
   * The records resolved by the server.
   * @return
   *     the resolved object contents
   */
  public List<Record> getResolved() {
    return this.resolved; 
  }
  
  /**
   * The records resolved by the server.
   * @param resolved
   *     the resolved object contents
   */
  public void setResolved(List<Record> resolved) {
    this.resolved = resolved;
  }  
  
  @Override
  public int hashCode() {
    int result = 1;
    // A null field adds 0; e.g. conflicts 2, saved 3, null links, resolved 4 and super 6 give (1 +
    // 2 + 3 + 0 + 4) * 31 + 6 = 316.
    result += ((null == this.getConflicts()) ? 0 : this.getConflicts().hashCode());
    result += ((null == this.getSaved()) ? 0 : this.getSaved().hashCode());
    result += ((null == this.getLinks()) ? 0 : this.getLinks().hashCode());
    result += ((null == this.getResolved()) ? 0 : this.getResolved().hashCode());
    result = (31 * result) + super.hashCode();
    return result;
  }
    
  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (other instanceof PostUpdatesResponse) {
      return (0 == compareTo(((PostUpdatesResponse) other)));
    }
    return false;
  }

  @Override
  public int compareTo(HttpResponse another) {
    if (null == another) {
      return -1;
    }
    if (another == this) {
      return 0;
    }
    // A response of any other class sorts after this one.
    if (!(another instanceof PostUpdatesResponse)) {
      return 1;
    }
    PostUpdatesResponse t = ((PostUpdatesResponse) another);
    int comp = 0;
    Map<String, Conflict> o1 = this.getConflicts();
    Map<String, Conflict> o2 = t.getConflicts();
    // Each field follows the same steps. Identical references, including both null, move to the
    // next field, and a lone null sorts first. A Comparable value decides by its own compareTo;
    // otherwise equal values move on and unequal ones are ordered by hashCode.
    if (o1 != o2) {
      if (null == o1) {
        return -1;
      }
      if (null == o2) {
        return 1;
      }
      if (o1 instanceof Comparable) {
        @SuppressWarnings("unchecked")
        Comparable<Map<String, Conflict>> c1 = ((Comparable<Map<String, Conflict>>) o1);
        comp = c1.compareTo(o2);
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
    // Saved acknowledgments come second in the order, so they only decide the result when the
    // conflicts tie.
    List<Acknowledgment> o11 = this.getSaved();
    List<Acknowledgment> o21 = t.getSaved();
    if (o11 != o21) {
      if (null == o11) {
        return -1;
      }
      if (null == o21) {
        return 1;
      }
      if (o11 instanceof Comparable) {
        @SuppressWarnings("unchecked")
        Comparable<List<Acknowledgment>> c1 = ((Comparable<List<Acknowledgment>>) o11);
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
    // Links are compared with PostUpdatesLinks' own compareTo, called directly without a cast.
    PostUpdatesLinks o12 = this.getLinks();
    PostUpdatesLinks o22 = t.getLinks();
    if (o12 != o22) {
      if (null == o12) {
        return -1;
      }
      if (null == o22) {
        return 1;
      }
      if (o12 instanceof Comparable) {
        comp = o12.compareTo(o22);
        if (0 != comp) {
          return comp;
        }
      } else {
        if (false == o12.equals(o22)) {
          int h1 = o12.hashCode();
          int h2 = o22.hashCode();
          if (h1 < h2) {
            return -1;
          }
          if (h1 > h2) {
            return 1;
          }
        }
      }
    }
    // Example of the hash step: two unequal, non-Comparable lists hashing to 12 and 40 make this
    // response sort first with -1.
    List<Record> o13 = this.getResolved();
    List<Record> o23 = t.getResolved();
    if (o13 != o23) {
      if (null == o13) {
        return -1;
      }
      if (null == o23) {
        return 1;
      }
      if (o13 instanceof Comparable) {
        @SuppressWarnings("unchecked")
        Comparable<List<Record>> c13 = ((Comparable<List<Record>>) o13);
        comp = c13.compareTo(o23);
        if (0 != comp) {
          return comp;
        }
      } else {
        if (false == o13.equals(o23)) {
          int h1 = o13.hashCode();
          int h2 = o23.hashCode();
          if (h1 < h2) {
            return -1;
          }
          if (h1 > h2) {
            return 1;
          }
        }
      }
    }
    // The superclass comparison runs only after all four fields tie.
    comp = super.compareTo(another);
    if (0 != comp) {
      return comp;
    }
    return comp;
  }
}
