/*
 * Adds two optional fields, a redirect URL string and an S3Location, to the HttpResponse state.
 * compareTo checks the redirect URL, then the location, then the parent's state, returning at the
 * first difference. equals is compareTo returning 0, and hashCode mixes in the same fields. A
 * response of any other type is never compared field by field.
 */
package com.amazon.whispersync;

public class GetBlobResponse extends HttpResponse {
    private String redirectUrl;
    private S3Location s3Location;

    public GetBlobResponse() {
        super();
    }

    // redirectUrl
    public String getRedirectUrl() {
        return this.redirectUrl;
    }

    public void setRedirectUrl(final String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    // s3Location
    public S3Location getS3Location() {
        return this.s3Location;
    }

    public void setS3Location(final S3Location s3Location) {
        this.s3Location = s3Location;
    }

    // Object
    @Override
    public int hashCode() {
        int hashCode = 1;

        // RedirectUrl
        hashCode += (getRedirectUrl() == null) ? 0 : getRedirectUrl().hashCode();

        // S3Location
        hashCode += (getS3Location() == null) ? 0 : getS3Location().hashCode();

        // The result is (1 + URL hash + location hash) * 31 + parent hash, with nulls counting as
        // 0, so two null fields give 31 + parent hash.
        hashCode *= 31;
        hashCode += super.hashCode();

        return hashCode;
    }

    @Override
    public boolean equals(final Object o) {
        return (o == this) || (o instanceof GetBlobResponse) && (compareTo((GetBlobResponse) o) == 0);
    }

    // Comparable
    @SuppressWarnings("unchecked")
    public int compareTo(HttpResponse o) {
        // A null argument returns -1 rather than throwing.
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        // A response of any other type gets result 1 before any field is read.
        if (!(o instanceof GetBlobResponse)) {
            return 1;
        }

        GetBlobResponse that = (GetBlobResponse) o;

        // RedirectUrl
        String thisRedirectUrl = this.getRedirectUrl();
        String thatRedirectUrl = that.getRedirectUrl();

        // A null URL sorts before a non-null one. Two non-null URLs compare lexicographically by
        // String.compareTo, and a tie moves on to the location.
        if (thisRedirectUrl != thatRedirectUrl) {
            if (thisRedirectUrl == null) {
                return -1;
            }
            if (thatRedirectUrl == null) {
                return 1;
            }

            if (thisRedirectUrl instanceof Comparable) {
                int result = thisRedirectUrl.compareTo(thatRedirectUrl);
                if (result != 0) {
                    return result;
                }
            } else if (!thisRedirectUrl.equals(thatRedirectUrl)) {
                int thisHashcode = thisRedirectUrl.hashCode();
                int thatHashcode = thatRedirectUrl.hashCode();
                if (thisHashcode < thatHashcode) {
                    return -1;
                }
                if (thisHashcode > thatHashcode) {
                    return 1;
                }
            }
        }

        // S3Location
        S3Location thisS3Location = this.getS3Location();
        S3Location thatS3Location = that.getS3Location();

        // A null location sorts first. Otherwise S3Location's own compareTo decides, and a tie
        // moves on to the parent.
        if (thisS3Location != thatS3Location) {
            if (thisS3Location == null) {
                return -1;
            }
            if (thatS3Location == null) {
                return 1;
            }

            if (thisS3Location instanceof Comparable) {
                int result = thisS3Location.compareTo(thatS3Location);
                if (result != 0) {
                    return result;
                }
            } else if (!thisS3Location.equals(thatS3Location)) {
                int thisHashcode = thisS3Location.hashCode();
                int thatHashcode = thatS3Location.hashCode();
                if (thisHashcode < thatHashcode) {
                    return -1;
                }
                if (thisHashcode > thatHashcode) {
                    return 1;
                }
            }
        }

        // This is reached only when both URL and location tie, so the parent's fields break the
        // tie.
        return super.compareTo(o);
    }
}
