/*
 * Collects the per-tag headers of one Content-Language line under
 * ContentLanguageEntityHeader.NAME; add appends each header to the end of the list, keeping
 * insertion order.
 */
package com.normetro.mimemessage.entityheaders;

import java.util.LinkedList;
import java.util.List;

/**
 * A Content-Language header: its comma-separated language tags, in order.
 */
public class ContentLanguageEntityHeaderList extends EntityHeader {

    private List<EntityHeader> m_list = new LinkedList<EntityHeader>();

    public ContentLanguageEntityHeaderList() {
        super(ContentLanguageEntityHeader.NAME);
    }

    public void add(final EntityHeader header) {
        this.m_list.add(header);
    }
}
