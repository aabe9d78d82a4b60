/*
 * Value object for one entitlement with four string fields, any of which may be null. equals and
 * hashCode use the same four fields with null-safe comparison, so equal objects hash alike.
 * toString prints them as Entitlement{productId=..., type=..., subscriberId=...,
 * subscriberType=...}.
 */
package com.brironix.subaru.drive.android.entitlement;

import com.google.common.base.Objects;

public class Entitlement
{
    public String productId = null;
    public String type = null;
    public String subscriberId = null;
    public String subscriberType = null;

    /*
     *  (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return com.google.common.base.MoreObjects.toStringHelper(this)
                .add("productId", productId)
                .add("type", type)
                .add("subscriberId", subscriberId)
                .add("subscriberType", subscriberType)
                .toString();
    }

    /*
     *  (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Must list the same fields as equals, since adding a field to one but not the other
        // breaks hash-based collections.
        return Objects.hashCode(productId, type, subscriberId, subscriberType);
    }

    /*
     *  (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;

        // A null or non-Entitlement argument returns false.
        if(obj instanceof Entitlement)
        {
            Entitlement entitlement = (Entitlement)obj;

            result = (Objects.equal(this.productId, entitlement.productId) &&
                      Objects.equal(this.type, entitlement.type) &&
                      Objects.equal(this.subscriberId, entitlement.subscriberId) &&
                      Objects.equal(this.subscriberType, entitlement.subscriberType));
        }

        return result;
    }
}
