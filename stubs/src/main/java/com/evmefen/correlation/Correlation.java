/* Stand-in for the maker's correlation library: Correlation, a named link between two repository
 * objects as seen from one of them (the left object). */
package com.evmefen.correlation;

import org.w3c.dom.Node;

import EOM.CorrelationItem;
import EOM.ObjectInfo;
import EOM.ObjectItem;

import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.SystemMetadata;

/**
 * One correlation of the left object, from a LinkAdmin listing (list_correlated_objects: outgoing;
 * list_correlating_objects: ingoing). The right object is the other end, in the same repository.
 * A correlation may instead name an object of another repository in its system attributes:
 * <code>&lt;indirect&gt;&lt;repository&gt;REPOSITORY-ID&lt;/repository&gt;&lt;uuid&gt;UUID&lt;/uuid&gt;&lt;/indirect&gt;</code>;
 * such a right object is loaded by Correlations.loadIndirectObjects.
 */
public class Correlation
{
    private EomDbObject rightObject;
    private String indirectRepositoryId;
    private String indirectUuid;

    /** outgoing is not used: the item already names the other end. */
    public Correlation(EomDbObject leftObject, CorrelationItem ci, boolean outgoing)
    {
        if (ci.correlation_info != null)
        {
            ObjectItem oi = ci.correlation_info.object_item;
            if (oi != null && oi.reference != null)
                rightObject = new EomDbObject(leftObject.getEomDb(), oi.reference, oi.info);
        }
        ObjectInfo info = ci.info;
        if (info != null && info.system_attributes != null && info.system_attributes.length() > 0)
        {
            try
            {
                SystemMetadata sm = new SystemMetadata(info.system_attributes);
                Node ind = sm.getNode(null, "indirect", false);
                if (ind != null)
                {
                    indirectRepositoryId = trimToNull(sm.getProp(ind, "repository"));
                    indirectUuid = trimToNull(sm.getProp(ind, "uuid"));
                }
            }
            catch (Exception ex)
            {
                // system attributes that do not parse name no indirect object
            }
        }
    }

    private static String trimToNull(String s)
    {
        return s == null || s.trim().length() == 0 ? null : s.trim();
    }

    /** The other end, or null when it is not loaded (an indirect one before loadIndirectObjects). */
    public EomDbObject getRightObject()
    {
        return rightObject;
    }

    void setRightObject(EomDbObject rightObject)
    {
        this.rightObject = rightObject;
    }

    boolean isIndirect()
    {
        return indirectRepositoryId != null && indirectUuid != null;
    }

    String getIndirectRepositoryId()
    {
        return indirectRepositoryId;
    }

    String getIndirectUuid()
    {
        return indirectUuid;
    }
}
