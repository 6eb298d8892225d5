/*
 * A dataset deletion request with no fields of its own. Its hashCode and compareTo add only a type
 * check, then reuse DatasetRequest's comparison of the dataset identifier and the parent fields.
 */
package com.amazon.whispersync;

public class DeleteDatasetRequest extends DatasetRequest
{
  /**
   * With no fields, the hash is 31 plus DatasetRequest's hash.
   */
  public int hashCode()
  {
    int $result = 1;
    return $result * 31 + super.hashCode();
  }

  public boolean equals(Object obj)
  {
    if (obj == this) {
      return true;
    }
    if ((obj instanceof DeleteDatasetRequest)) {
      return compareTo((DeleteDatasetRequest)obj) == 0;
    }
    return false;
  }

  /**
   * Any request that is not a DeleteDatasetRequest returns 1; two deletion requests are ordered
   * entirely by DatasetRequest.compareTo.
   */
  public int compareTo(HttpRequest httpRequest)
  {
    if (httpRequest == null) {
      return -1;
    }
    if (httpRequest == this) {
      return 0;
    }
    if (!(httpRequest instanceof DeleteDatasetRequest)) {
      return 1;
    }
    DeleteDatasetRequest deleteDatasetRequest = (DeleteDatasetRequest)httpRequest;
    return super.compareTo(deleteDatasetRequest);
  }
}
