/* Stand-in for the maker's print library: PglTaskImpl, a print task (an assignment on a layout):
 * its story, the objects correlated with the story, and the task's system metadata. */
package com.evmefen.print;

import EOM.CorrelationItem;
import EOM.CorrelationItemIteratorHolder;
import EOM.CorrelationItemsHolder;
import EOM.LinkAdmin;
import EOM.LinkAdminHelper;
import EOM.ObjectItem;
import EOM.ObjectRoleExItem;
import EOM.ObjectRoleExItemIteratorHolder;
import EOM.ObjectRoleExItemsHolder;
import EOM._Object;

import com.evmefen.siteconfig.SiteConfig;
import com.evmefen.wa.util.EomDb;
import com.evmefen.wa.util.EomDbObject;
import com.evmefen.wa.util.SystemMetadata;

/**
 * A task is linked to its story by EOM::Linked roles (named EOM::ObjTskRel); the story's
 * correlations are the task's other objects.
 */
public class PglTaskImpl
{
    public static final String RT_LINKED = "EOM::Linked";
    public static final String RN_OBJ_TSK_REL = "EOM::ObjTskRel";

    public static class TaskData
    {
        private final EomDbObject story;
        private final CorrelationItem[] correlationItems;
        private final SystemMetadata taskSystemMetadata;

        TaskData(EomDbObject story, CorrelationItem[] correlationItems, SystemMetadata smeta)
        {
            this.story = story;
            this.correlationItems = correlationItems;
            this.taskSystemMetadata = smeta;
        }

        public EomDbObject getStoryObject()
        {
            return story;
        }

        /** The objects correlated with the story, or null when they were not asked for. */
        public CorrelationItem[] getCorrelationItems()
        {
            return correlationItems;
        }

        public SystemMetadata getTaskSystemMetadata()
        {
            return taskSystemMetadata;
        }
    }

    private PglTaskImpl()
    {
    }

    /**
     * Finds the task by its loid string and its story; with withCorrelations, also lists the
     * objects correlated with the story. Throws when the task or its story cannot be found.
     */
    public static TaskData getTaskDataAndStory(String taskLoid, EomDb db, SiteConfig siteConfig, boolean withCorrelations)
            throws Exception
    {
        byte[] loid = EomDb.deserialiseLoid(taskLoid);
        if (loid == null)
            throw new Exception("invalid task loid: " + taskLoid);
        ObjectItem[] items = db.getRepositoryAdmin().get_objects_with_loids(new byte[][] {loid});
        if (items == null || items.length == 0 || items[0] == null || items[0].reference == null)
            throw new Exception("task not found: " + taskLoid);
        _Object task = items[0].reference;

        ObjectItem story = null;
        ObjectRoleExItemsHolder h = new ObjectRoleExItemsHolder();
        ObjectRoleExItemIteratorHolder ith = new ObjectRoleExItemIteratorHolder();
        db.getRelationshipAdmin().list_ex(task, RT_LINKED, "*", 0, h, ith);
        try
        {
            if (h.value != null)
                for (ObjectRoleExItem it : h.value)
                {
                    // the task-story link first; any other linked object only when there is none
                    if (RN_OBJ_TSK_REL.equals(it.source_role_item.name) || RN_OBJ_TSK_REL.equals(it.role_item.name))
                    {
                        story = it.object_item;
                        break;
                    }
                    if (story == null)
                        story = it.object_item;
                }
        }
        finally
        {
            if (ith.value != null)
                ith.value.destroy();
        }
        if (story == null)
            throw new Exception("task without story: " + taskLoid);
        EomDbObject storyObj = new EomDbObject(db, story.reference, story.info);

        CorrelationItem[] cia = null;
        if (withCorrelations)
        {
            LinkAdmin la = LinkAdminHelper.narrow(db.resolve("LinkAdmin"));
            CorrelationItemsHolder ch = new CorrelationItemsHolder();
            CorrelationItemIteratorHolder cith = new CorrelationItemIteratorHolder();
            la.list_correlated_objects(story.reference, "*", 0, ch, cith);
            cia = ch.value;
            if (cith.value != null)
                cith.value.destroy();
        }
        return new TaskData(storyObj, cia, new SystemMetadata(task.get_system_attributes()));
    }
}
