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
    private final EomDbObject leftObject;
    private final boolean outgoing;
    private final String leftLinkName;
    private final String rightLinkName;
    private final EOM.Correlation reference;
    private final ObjectInfo info;
    private EomDbObject rightObject;
    private String indirectRepositoryId;
    private String indirectUuid;

    public Correlation(EomDbObject leftObject, CorrelationItem ci, boolean outgoing)
    {
        this.leftObject = leftObject;
        this.outgoing = outgoing;
        this.reference = ci.reference;
        this.info = ci.info;
        String ln = null, rn = null;
        if (ci.correlation_info != null)
        {
            if (ci.correlation_info.source_role_item != null)
                ln = ci.correlation_info.source_role_item.name;
            if (ci.correlation_info.role_item != null)
                rn = ci.correlation_info.role_item.name;
            ObjectItem oi = ci.correlation_info.object_item;
            if (oi != null && oi.reference != null)
                rightObject = new EomDbObject(leftObject.getEomDb(), oi.reference, oi.info);
        }
        leftLinkName = ln;
        rightLinkName = rn;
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

    public void setRightObject(EomDbObject rightObject)
    {
        this.rightObject = rightObject;
    }

    public ObjectInfo getInfo()
    {
        return info;
    }

    public boolean isIndirect()
    {
        return indirectRepositoryId != null && indirectUuid != null;
    }

    public String getIndirectRepositoryId()
    {
        return indirectRepositoryId;
    }

    public String getIndirectUuid()
    {
        return indirectUuid;
    }
}
