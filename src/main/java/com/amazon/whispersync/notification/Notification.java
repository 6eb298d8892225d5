package com.amazon.whispersync.notification;

import java.util.Map;

/**
 * Generic notification.
 */

public abstract class Notification implements Comparable<Notification> {

    /**
     * Back-channel information providing context for this notification from the sender.
     */
    private Map<String, String> originInfo;

    /**
     * Type of notification.
     */
    private String notificationType;

    /**
     * Consumer ID of the notification consumer.
     */
    private String consumerId;

    /**
     * User ID of sender.
     */
    private String sender;

    /**
     * User ID of owner of the data.
     */
    private String owner;

    /**
     * Gets the information providing context for this
     * notification defined by the sender.
     *
     * @return the context information
     */
    public Map<String, String> getOriginInfo() {
        return this.originInfo;
    }

    /**
     * Sets the information providing context for this
     * notification defined by the sender.
     *
     * @param originInfo
     *            context information
     */
    public void setOriginInfo(final Map<String, String> originInfo) {
        this.originInfo = originInfo;
    }

    /**
     * Gets the notification type.
     *
     * @return type of notification
     */
    public String getNotificationType() {
        return this.notificationType;
    }

    /**
     * Sets the notification type.
     *
     * @param notificationType type of notification
     */
    public void setNotificationType(final String notificationType) {
        this.notificationType = notificationType;
    }

    /**
     * Gets consumer ID of the notification consumer.
     *
     * @return consumer ID
     */
    public String getConsumerId() {
        return this.consumerId;
    }

    /**
     * Sets consumer ID of the notification consumer.
     *
     * @param consumerId
     *            consumer ID
     */
    public void setConsumerId(final String consumerId) {
        this.consumerId = consumerId;
    }

    /**
     * Gets user ID of sender.
     *
     * @return user ID
     */
    public String getSender() {
        return this.sender;
    }

    /**
     * Sets user ID of sender.
     *
     * @param sender
     *            user ID
     */
    public void setSender(final String sender) {
        this.sender = sender;
    }

    /**
     * Gets user ID of owner of the data.
     *
     * @return user ID
     */
    public String getOwner() {
        return this.owner;
    }

    /**
     * Sets user ID of owner of the data.
     *
     * @param owner
     *            user ID
     */
    public void setOwner(final String owner) {
        this.owner = owner;
    }

    /**
     * Field hashes are added rather than mixed with a multiplier, so the result does not depend on
     * field order. Null fields add 0. For example, a notification with only sender "a" set hashes
     * to 1 + 97 = 98. Subclasses add this value to 31 times their own sum.
     */
    @Override
    public int hashCode() {
        int hashCode = 1;

        hashCode += (getOriginInfo() == null ? 0 : getOriginInfo().hashCode());
        hashCode += (getNotificationType() == null ? 0 : getNotificationType()
                .hashCode());
        hashCode += (getConsumerId() == null ? 0 : getConsumerId().hashCode());
        hashCode += (getSender() == null ? 0 : getSender().hashCode());
        hashCode += (getOwner() == null ? 0 : getOwner().hashCode());

        return hashCode;
    }

    /**
     * Equal exactly when compareTo returns 0, which keeps equals consistent with the ordering used
     * by sorted collections.
     */
    @Override
    public boolean equals(final Object other) {
        boolean value = true;
        if (other != this) {
            if (other instanceof Notification) {
                value = compareTo((Notification) other) == 0;
            } else {
                value = false;
            }
        }
        return value;
    }

    /**
     * Fields are compared in a fixed order: originInfo, notificationType, consumerId, sender,
     * owner. The first difference decides. Subclasses call this only after their own fields tie. A
     * null argument sorts this instance first.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public int compareTo(final Notification other) {
        Object c1;
        Object c2;
        int compareValue;

        if (other == null) {
            return -1;
        } else if (other == this) {
            return 0;
        } else {
            // originInfo is a Map, and the java.util Map implementations are not Comparable, so
            // these maps are ordered by hash code. Unequal maps with the same hash code tie on
            // this field and the next field decides.
            c1 = getOriginInfo();
            c2 = other.getOriginInfo();

            // Compare originInfo
            if (c1 != c2) {
                if (c1 == null) {
                    return -1;
                } else if (c2 == null) {
                    return 1;
                } else if (c1 instanceof Comparable) {
                    compareValue = ((Comparable) c1).compareTo(c2);

                    if (compareValue != 0) {
                        return compareValue;
                    }
                } else if (!c1.equals(c2)) {
                    final int c1HashCode = c1.hashCode();
                    final int c2HashCode = c2.hashCode();

                    if (c1HashCode < c2HashCode) {
                        return -1;
                    } else if (c1HashCode > c2HashCode) {
                        return 1;
                    }
                }
            }

            // This field and the three after it are Strings, so non-null values compare in
            // case-sensitive lexicographic order.
            c1 = getNotificationType();
            c2 = other.getNotificationType();

            // Compare notificationType
            if (c1 != c2) {
                if (c1 == null) {
                    return -1;
                } else if (c2 == null) {
                    return 1;
                } else if (c1 instanceof Comparable) {
                    compareValue = ((Comparable) c1).compareTo(c2);

                    if (compareValue != 0) {
                        return compareValue;
                    }
                } else if (!c1.equals(c2)) {
                    final int c1HashCode = c1.hashCode();
                    final int c2HashCode = c2.hashCode();

                    if (c1HashCode < c2HashCode) {
                        return -1;
                    } else if (c1HashCode > c2HashCode) {
                        return 1;
                    }
                }
            }

            c1 = getConsumerId();
            c2 = other.getConsumerId();

            // Compare consumerId
            if (c1 != c2) {
                if (c1 == null) {
                    return -1;
                } else if (c2 == null) {
                    return 1;
                } else if (c1 instanceof Comparable) {
                    compareValue = ((Comparable) c1).compareTo(c2);

                    if (compareValue != 0) {
                        return compareValue;
                    }
                } else if (!c1.equals(c2)) {
                    final int c1HashCode = c1.hashCode();
                    final int c2HashCode = c2.hashCode();

                    if (c1HashCode < c2HashCode) {
                        return -1;
                    } else if (c1HashCode > c2HashCode) {
                        return 1;
                    }
                }
            }

            c1 = getSender();
            c2 = other.getSender();

            // Compare sender
            if (c1 != c2) {
                if (c1 == null) {
                    return -1;
                } else if (c2 == null) {
                    return 1;
                } else if (c1 instanceof Comparable) {
                    compareValue = ((Comparable) c1).compareTo(c2);

                    if (compareValue != 0) {
                        return compareValue;
                    }
                } else if (!c1.equals(c2)) {
                    final int c1HashCode = c1.hashCode();
                    final int c2HashCode = c2.hashCode();

                    if (c1HashCode < c2HashCode) {
                        return -1;
                    } else if (c1HashCode > c2HashCode) {
                        return 1;
                    }
                }
            }

            c1 = getOwner();
            c2 = other.getOwner();

            // Compare owner
            if (c1 != c2) {
                if (c1 == null) {
                    return -1;
                } else if (c2 == null) {
                    return 1;
                } else if (c1 instanceof Comparable) {
                    compareValue = ((Comparable) c1).compareTo(c2);

                    if (compareValue != 0) {
                        return compareValue;
                    }
                } else if (!c1.equals(c2)) {
                    final int c1HashCode = c1.hashCode();
                    final int c2HashCode = c2.hashCode();

                    if (c1HashCode < c2HashCode) {
                        return -1;
                    } else if (c1HashCode > c2HashCode) {
                        return 1;
                    }
                }
            }
        }

        // Reached only when all five fields tie, so equals then returns true.
        return 0;
    }
}
