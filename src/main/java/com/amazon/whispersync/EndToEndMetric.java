/*
 * Records a reason-type string and a string-to-string metadata map, with equality, hashing and
 * ordering derived from both. compareTo orders by reason type first and looks at the metadata only
 * when the types tie. equals is compareTo returning 0. The setter stores the map reference it is
 * given and the getter returns it, so later edits through any holder of that map change this
 * object's hash and comparisons.
 */
package com.amazon.whispersync;

import java.util.Map;

public class EndToEndMetric implements Comparable<EndToEndMetric> {
    private String reasonType;
    private Map<String, String> reasonMetadata;

    public EndToEndMetric() {
        super();
    }

    // EndToEndMetric
    public String getReasonType() {
        return this.reasonType;
    }

    public void setReasonType(final String reasonType) {
        this.reasonType = reasonType;
    }

    public Map<String, String> getReasonMetadata() {
        return this.reasonMetadata;
    }

    public void setReasonMetadata(final Map<String, String> reasonMetadata) {
        this.reasonMetadata = reasonMetadata;
    }

    // Object
    @Override
    public int hashCode() {
        // The hash is 1 plus the sum of both field hashes, with null counting as 0. For example,
        // reasonType "a" with null metadata gives 1 + 97 = 98; both null gives 1.
        int hashCode = 1;

        // ReasonType
        hashCode += (getReasonType() == null) ? 0 : getReasonType().hashCode();
        // ReasonMetadata
        hashCode += (getReasonMetadata() == null) ? 0 : getReasonMetadata().hashCode();

        return hashCode;
    }

    @Override
    public boolean equals(final Object o) {
        return (o == this) || (o instanceof EndToEndMetric) && (compareTo((EndToEndMetric) o) == 0);
    }

    // Comparable
    @SuppressWarnings("unchecked")
    public int compareTo(EndToEndMetric o) {
        // A null argument sorts after this instance (result -1).
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        EndToEndMetric that = o;

        // ReasonType
        String thisReasonType = this.getReasonType();
        String thatReasonType = that.getReasonType();

        // Null reason types sort first. Two non-null types compare lexicographically via
        // String.compareTo, and only a tie moves on to the metadata.
        if (thisReasonType != thatReasonType) {
            if (thisReasonType == null) {
                return -1;
            }
            if (thatReasonType == null) {
                return 1;
            }

            if (thisReasonType instanceof Comparable) {
                int result = thisReasonType.compareTo(thatReasonType);
                if (result != 0) {
                    return result;
                }
            } else if (!thisReasonType.equals(thatReasonType)) {
                int thisHashcode = thisReasonType.hashCode();
                int thatHashcode = thatReasonType.hashCode();
                if (thisHashcode < thatHashcode) {
                    return -1;
                }
                if (thisHashcode > thatHashcode) {
                    return 1;
                }
            }
        }

        // ReasonMetadata
        Map<String, String> thisReasonMetadata = this.getReasonMetadata();
        Map<String, String> thatReasonMetadata = that.getReasonMetadata();

        // Metadata is consulted only after the reason types tie; a null map sorts before a
        // non-null one.
        if (thisReasonMetadata != thatReasonMetadata) {
            if (thisReasonMetadata == null) {
                return -1;
            }
            if (thatReasonMetadata == null) {
                return 1;
            }

            // A map that implements Comparable is asked directly, and the raw cast here is what
            // the unchecked suppression covers. A map that does not, such as java.util.HashMap, is
            // checked with Map.equals (same key-value pairs) and, when unequal, ordered by
            // hashCode; for example, hashes 5 and 9 give -1.
            if (thisReasonMetadata instanceof Comparable) {
                int result = ((Comparable) thisReasonMetadata).compareTo(thatReasonMetadata);
                if (result != 0) {
                    return result;
                }
            } else if (!thisReasonMetadata.equals(thatReasonMetadata)) {
                int thisHashcode = thisReasonMetadata.hashCode();
                int thatHashcode = thatReasonMetadata.hashCode();
                if (thisHashcode < thatHashcode) {
                    return -1;
                }
                if (thisHashcode > thatHashcode) {
                    return 1;
                }
            }
        }

        // Both fields tied.
        return 0;
    }

}
